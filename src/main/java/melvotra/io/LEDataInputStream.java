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
	private final byte[] d_buf = new byte[8];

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
		return (short)readLE(2);
	}

	@Override
	public int readUnsignedShort() throws IOException {
		return (int)readLE(2);
	}

	@Override
	public char readChar() throws IOException {
		return (char)readLE(2);
	}

	@Override
	public int readInt() throws IOException {
		return (int)readLE(4);
	}

	@Override
	public long readLong() throws IOException {
		return readLE(8);
	}

	@Override
	public float readFloat() throws IOException {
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

	/** reads n bytes, least significant first, as an unsigned value */
	private long readLE(int n) throws IOException {
		d_in.readFully(d_buf, 0, n);
		long v = 0;
		for (int i = n - 1; i >= 0; i--) {
			v = (v << 8) | (d_buf[i] & 0xff);
		}
		return v;
	}
}
