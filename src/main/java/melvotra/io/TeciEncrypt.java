package melvotra.io;

/**
 * Bit rotations of a whole byte array, taken as one big-endian bit string
 * (the most significant bit of data[0] first).
 */
public class TeciEncrypt {
	/**
	 * Rotates the bits of data right by bits places, in place.
	 */
	public static void ror(byte[] data, int bits) {
		int n = data.length;
		if (n == 0) {
			return;
		}
		bits = Math.floorMod(bits, 8 * n);
		int bytes = bits / 8;
		int shift = bits % 8;
		byte[] src = data.clone();
		for (int i = 0; i < n; i++) {
			int hi = src[Math.floorMod(i - bytes, n)] & 0xff;
			int lo = src[Math.floorMod(i - bytes - 1, n)] & 0xff;
			data[i] = (byte)((hi >>> shift) | (lo << (8 - shift)));
		}
	}

	/**
	 * Rotates the bits of data left by bits places, in place.
	 */
	public static void rol(byte[] data, int bits) {
		ror(data, -bits);
	}
}
