/*
 * Forwards each DataOutput call unchanged to the output given at construction, returning nothing
 * of its own and passing on any IOException it throws. Because the class and its methods are not
 * final, a subclass can override single write methods while the others still reach the wrapped
 * output.
 */
package melvotra.io;

import java.io.DataOutput;
import java.io.IOException;

/**
 * A DataOutput handing every call on to another DataOutput.
 */
public class DataOutputProxy implements DataOutput {
	/**
	 * Set once in the constructor and never replaced; a null output is accepted here and fails
	 * only at the first call.
	 */
	private final DataOutput d_out;

	public DataOutputProxy(DataOutput out) {
		d_out = out;
	}

	/**
	 * Writes made straight through the returned output bypass any overrides in a subclass.
	 */
	public DataOutput getOutput() {
		return d_out;
	}

	@Override
	public void write(int b) throws IOException {
		d_out.write(b);
	}

	@Override
	public void write(byte[] b) throws IOException {
		d_out.write(b);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		d_out.write(b, off, len);
	}

	@Override
	public void writeBoolean(boolean v) throws IOException {
		d_out.writeBoolean(v);
	}

	@Override
	public void writeByte(int v) throws IOException {
		d_out.writeByte(v);
	}

	@Override
	public void writeShort(int v) throws IOException {
		d_out.writeShort(v);
	}

	@Override
	public void writeChar(int v) throws IOException {
		d_out.writeChar(v);
	}

	@Override
	public void writeInt(int v) throws IOException {
		d_out.writeInt(v);
	}

	@Override
	public void writeLong(long v) throws IOException {
		d_out.writeLong(v);
	}

	@Override
	public void writeFloat(float v) throws IOException {
		d_out.writeFloat(v);
	}

	@Override
	public void writeDouble(double v) throws IOException {
		d_out.writeDouble(v);
	}

	@Override
	public void writeBytes(String s) throws IOException {
		d_out.writeBytes(s);
	}

	@Override
	public void writeChars(String s) throws IOException {
		d_out.writeChars(s);
	}

	@Override
	public void writeUTF(String s) throws IOException {
		// Length limits and exceptions for long strings come from the wrapped output.
		d_out.writeUTF(s);
	}
}
