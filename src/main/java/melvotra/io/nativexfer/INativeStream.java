package melvotra.io.nativexfer;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Collection;

import melvotra.util.Keyable;

/**
 * A stream of raw values (no type tags, native byte order) between Java and native code.
 * A Keyable goes as its int key (0 for null), a String as its int length and UTF-16 chars.
 * The write methods of plain values throw no IOException.
 */
public interface INativeStream extends DataOutput {
	void write(Keyable keyable);
	void write(Keyable... keyables);

	@Override
	void writeBoolean(boolean b);
	void writeBooleans(boolean... bs);
	void writeByte(byte b);
	void writeBytes(byte... bs);
	void writeShort(short s);
	void writeChar(char c);
	@Override
	void writeInt(int i);
	void writeInts(int... is);
	@Override
	void writeLong(long l);
	@Override
	void writeFloat(float f);
	void writeFloats(float... fs);
	@Override
	void writeDouble(double d);
	void writeDoubles(double... ds);
	void writeString(String s);
	/** writes a boxed value, array, Keyable or String as its raw value(s); null as int 0 */
	void writeObject(Object obj);

	Keyable read();
	void read(Keyable... dst);
	void read(int n, Collection<Keyable> dst);
	boolean readBoolean();
	void readBooleans(boolean[] dst);
	byte readByte();
	void readBytes(byte[] dst);
	short readShort();
	void readShorts(short[] dst);
	long readLong();
	void readLongs(long[] dst);
	char readChar();
	void readChars(char[] dst);
	int readInt();
	void readInts(int[] dst);
	float readFloat();
	void readFloats(float[] dst);
	double readDouble();
	void readDoubles(double[] dst);
	String readString();
	void readStrings(String[] dst);

	void flush();
	void close() throws IOException;
}
