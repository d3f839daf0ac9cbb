/*
 * Writes the DataOutput types little-endian by reversing the bytes of each multi-byte value before
 * handing it to the big-endian writer of the superclass. Floats, doubles and char strings go
 * through the overridden int, long and char writers, so they are reversed too.
 */
package melvotra.io;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A DataOutput writing little-endian (least significant byte first) values.
 * Strings written by {@link #writeUTF(String)} carry a little-endian length.
 */
public class LEDataOutputStream extends DataOutputProxy {
	public LEDataOutputStream(OutputStream out) {
		super(new DataOutputStream(out));
	}

	@Override
	public void writeShort(int v) throws IOException {
		// The cast keeps the low 16 bits; e.g. 0x1234 is handed on as 0x3412 and lands as bytes
		// 0x34 0x12.
		super.writeShort(Short.reverseBytes((short)v));
	}

	@Override
	public void writeChar(int v) throws IOException {
		super.writeChar(Character.reverseBytes((char)v));
	}

	@Override
	public void writeInt(int v) throws IOException {
		super.writeInt(Integer.reverseBytes(v));
	}

	@Override
	public void writeLong(long v) throws IOException {
		super.writeLong(Long.reverseBytes(v));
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
	public void writeChars(String s) throws IOException {
		for (int i = 0; i < s.length(); i++) {
			writeChar(s.charAt(i));
		}
	}

	@Override
	public void writeUTF(String s) throws IOException {
		//encode as DataOutputStream does: 2 byte length, then modified UTF-8
		ByteArrayOutputStream tmp = new ByteArrayOutputStream();
		// The temporary stream also enforces the 65535-byte limit, throwing UTFDataFormatException
		// before anything reaches the real output.
		new DataOutputStream(tmp).writeUTF(s);
		byte[] data = tmp.toByteArray();
		// The big-endian length in the first two bytes is dropped and rewritten little-endian;
		// "abc" goes out as 03 00 61 62 63.
		writeShort(data.length - 2);
		write(data, 2, data.length - 2);
	}
}
