/*
 * Checks that TeciEncrypt.ror and rol change a byte array in place and undo each other: each rol
 * test starts from an expected ror output and must give back ORIG_DATA.
 */
package melvotra.io;

import java.util.Arrays;

import junit.framework.TestCase;

public class TeciEncryptTest extends TestCase {
	private static final byte[] ORIG_DATA = new byte[]{(byte)0xEF, 0x18, 0x57, (byte)0xC7};
	/**
	 * Expected contents after ror by 7; testROL also uses it as input.
	 */
	private static final byte[] ROR7 = new byte[]{(byte)0x8F, (byte)0xde, 0x30, (byte)0xaf};
	private static final byte[] ROR11 = new byte[]{(byte)0xF8, (byte)0xfd, (byte)0xe3, 0x0A,};
	
	public void testROR() {
		// Works on a copy so the in-place call cannot alter the shared constant that other tests
		// read.
		byte[] rotArray = Arrays.copyOf(ORIG_DATA, ORIG_DATA.length);
		TeciEncrypt.ror(rotArray, 7);
		assertTrue(Arrays.equals(rotArray, ROR7));
	}

	public void testROR2() {
		byte[] rotArray = Arrays.copyOf(ORIG_DATA, ORIG_DATA.length);
		TeciEncrypt.ror(rotArray, 11);
		assertTrue(Arrays.equals(rotArray, ROR11));
	}

	public void testROL() {
		byte[] rotArray = Arrays.copyOf(ROR7, ROR7.length);
		TeciEncrypt.rol(rotArray, 7);
		assertTrue(Arrays.equals(rotArray, ORIG_DATA));
	}

	public void testROL2() {
		byte[] rotArray = Arrays.copyOf(ROR11, ROR11.length);
		TeciEncrypt.rol(rotArray, 11);
		assertTrue(Arrays.equals(rotArray, ORIG_DATA));
	}
}
