/*
 * Writes one value of each DataOutput kind through LEDataOutputStream into a byte array, then
 * reads them back in the same order with LEDataInputStream. The first four bytes check the byte
 * order directly. The other values check that reading undoes writing, including a negative short,
 * a char above 0x7FFF, a UTF string with a non-ASCII letter, and booleans.
 */
package melvotra.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.util.Arrays;

import org.junit.Test;

public class LEDataStreamTest {
	@Test
	public void valuesRoundTripLeastSignificantByteFirst() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutput out = new LEDataOutputStream(bytes);
		out.writeInt(0x01020304);
		out.writeShort(-3);
		out.writeChar(0xFFFE);
		out.writeLong(0x0102030405060708L);
		out.writeFloat(-1.5f);
		out.writeDouble(Math.PI);
		out.writeBoolean(true);
		out.writeByte(-7);
		out.writeUTF("h\u00e9llo");
		out.writeBoolean(false);

		byte[] data = bytes.toByteArray();
		// 0x01020304 is written as 4, 3, 2, 1, least significant byte first.
		assertArrayEquals(new byte[] { 4, 3, 2, 1 }, Arrays.copyOf(data, 4));

		DataInput in = new LEDataInputStream(new ByteArrayInputStream(data));
		assertEquals(0x01020304, in.readInt());
		assertEquals(-3, in.readShort());
		assertEquals(0xFFFE, in.readChar());
		assertEquals(0x0102030405060708L, in.readLong());
		assertEquals(-1.5f, in.readFloat(), 0);
		assertEquals(Math.PI, in.readDouble(), 0);
		assertTrue(in.readBoolean());
		assertEquals(-7, in.readByte());
		assertEquals("h\u00e9llo", in.readUTF());
		// Reading the final boolean checks that readUTF used exactly the bytes writeUTF wrote.
		assertFalse(in.readBoolean());
	}
}
