package melvotra.io;

import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A DataOutput writing little-endian (least significant byte first) values.
 * Strings written by {@link #writeUTF(String)} carry a little-endian length.
 */
public class LEDataOutputStream extends FilterOutputStream implements DataOutput {
	private final byte[] d_buf = new byte[8];

	public LEDataOutputStream(OutputStream out) {
		super(out);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		out.write(b, off, len);
	}

	@Override
	public void writeBoolean(boolean v) throws IOException {
		out.write(v ? 1 : 0);
	}

	@Override
	public void writeByte(int v) throws IOException {
		out.write(v);
	}

	@Override
	public void writeShort(int v) throws IOException {
		writeLE(v, 2);
	}

	@Override
	public void writeChar(int v) throws IOException {
		writeLE(v, 2);
	}

	@Override
	public void writeInt(int v) throws IOException {
		writeLE(v, 4);
	}

	@Override
	public void writeLong(long v) throws IOException {
		writeLE(v, 8);
	}

	@Override
	public void writeFloat(float v) throws IOException {
		writeInt(Float.floatToIntBits(v));
	}

	@Override
	public void writeDouble(double v) throws IOException {
		writeLong(Double.doubleToLongBits(v));
	}

	@Override
	public void writeBytes(String s) throws IOException {
		for (int i = 0; i < s.length(); i++) {
			out.write((byte)s.charAt(i));
		}
	}

	@Override
	public void writeChars(String s) throws IOException {
		for (int i = 0; i < s.length(); i++) {
			writeChar(s.charAt(i));
		}
	}

	@Override
	public void writeUTF(String s) throws IOException {
		//encode as DataOutputStream does: 2 byte length, then modified UTF-8
		ByteArrayOutputStream tmp = new ByteArrayOutputStream();
		new DataOutputStream(tmp).writeUTF(s);
		byte[] data = tmp.toByteArray();
		writeShort(data.length - 2);
		out.write(data, 2, data.length - 2);
	}

	private void writeLE(long v, int n) throws IOException {
		for (int i = 0; i < n; i++) {
			d_buf[i] = (byte)(v >>> (8 * i));
		}
		out.write(d_buf, 0, n);
	}
}
