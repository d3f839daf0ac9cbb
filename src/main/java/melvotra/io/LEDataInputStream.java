/*
 * Reads the DataInput types little-endian: a big-endian DataInputStream over the same stream reads
 * each value, and its bytes are then reversed. Single bytes, booleans, byte arrays and skips need
 * no reversal and pass straight through. readUTF reads its two-byte length through this object's
 * readUnsignedShort, so the length is little-endian while the modified UTF-8 body is read as
 * usual.
 */
package melvotra.io;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A DataInput reading little-endian (least significant byte first) values.
 * Strings read by {@link #readUTF()} carry a little-endian length.
 */
public class LEDataInputStream extends FilterInputStream implements DataInput {
	private final DataInputStream d_in;

	public LEDataInputStream(InputStream in) {
		super(in);
		d_in = new DataInputStream(in);
	}

	@Override
	public void readFully(byte[] b) throws IOException {
		d_in.readFully(b);
	}

	@Override
	public void readFully(byte[] b, int off, int len) throws IOException {
		d_in.readFully(b, off, len);
	}

	@Override
	public int skipBytes(int n) throws IOException {
		return d_in.skipBytes(n);
	}

	@Override
	public boolean readBoolean() throws IOException {
		return d_in.readBoolean();
	}

	@Override
	public byte readByte() throws IOException {
		return d_in.readByte();
	}

	@Override
	public int readUnsignedByte() throws IOException {
		return d_in.readUnsignedByte();
	}

	@Override
	public short readShort() throws IOException {
		return Short.reverseBytes(d_in.readShort());
	}

	@Override
	public int readUnsignedShort() throws IOException {
		// Masking after the swap gives 0..65535; e.g. bytes 0x34 0xFF read as 0x34FF, reverse to
		// 0xFF34 (-204 as a short) and mask to 65332.
		return readShort() & 0xffff;
	}

	@Override
	public char readChar() throws IOException {
		return Character.reverseBytes(d_in.readChar());
	}

	@Override
	public int readInt() throws IOException {
		return Integer.reverseBytes(d_in.readInt());
	}

	@Override
	public long readLong() throws IOException {
		return Long.reverseBytes(d_in.readLong());
	}

	@Override
	public float readFloat() throws IOException {
		// The IEEE bit pattern is reversed as a whole through the int path; readDouble does the
		// same through readLong.
		return Float.intBitsToFloat(readInt());
	}

	@Override
	public double readDouble() throws IOException {
		return Double.longBitsToDouble(readLong());
	}

	@Override
	@Deprecated
	public String readLine() throws IOException {
		return d_in.readLine();
	}

	@Override
	public String readUTF() throws IOException {
		return DataInputStream.readUTF(this);
	}
}
