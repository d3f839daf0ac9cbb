/*
 * Packs primitives, strings, arrays and object keys into a direct, native-order write buffer and
 * hands it, together with a read buffer, to the subclass's dispatch. Dispatch runs when the next
 * value would not fit, on flush, or when a scheduled timer fires. After dispatch both buffers
 * rewind to position 0, so the read methods consume whatever dispatch left in the read buffer from
 * its start. Each Keyable written is held in a strong-reference list until a flush that follows
 * markStrongRefsFinished trims it. Buffer replacement and flushing run under a ReentrantLock,
 * while the flush timer field is guarded by the object's monitor.
 */
package melvotra.io.nativexfer;

import java.io.Flushable;
import java.io.IOException;
import java.io.UTFDataFormatException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.ReentrantLock;

import melvotra.util.Keyable;
import melvotra.util.KeyableObject;

/**a stream which allows pure-native arguments to be transferred between C++ and a Java environment
 * this class serves as an error-safe (assuming java bindings are ok) bridge assuming all classes implement the serialization from their respective {@link INativeStream} methods properly
 * 
 * 
 */
public abstract class ABufferedNativeStream implements INativeStream, Flushable{
	/**
	 * One mebibyte (1,048,576 bytes), used for both buffers by the no-argument constructor; a
	 * quarter of it sizes the strong-reference list.
	 */
	public static final int DEFAULT_CAPACITY = 1024*1024;
		
	private ByteBuffer d_writeBuffer;
	private final ReentrantLock d_bufferLock = new ReentrantLock();
	
	private ByteBuffer d_readBuffer;
	
	private Timer d_flushTimer = null;
		
	/**list holds strong references to objects. This is used to ensure objects don't get garbage collected before their handles are flushed.
	 * Clients of this stream must create "begin op" and "end op" style events such that all objects can be de-referenced safely.
	 */
	private final CustomList<Keyable> d_strongReferences = new CustomList<Keyable>(DEFAULT_CAPACITY/4);
	/**
	 * Count of leading entries in d_strongReferences that the next flush may drop; set by
	 * markStrongRefsFinished and rewritten by clearFinishedStrongRefs.
	 */
	private int d_numStrongRefsFinished = 0;
	
	//construction
	public ABufferedNativeStream(){
		this(DEFAULT_CAPACITY, DEFAULT_CAPACITY);
	}
	public ABufferedNativeStream(int writeCapacity, int readCapacity){
		// Direct buffers in the platform byte order let native code read the same memory and
		// decode primitives without swapping bytes.
		d_writeBuffer = ByteBuffer.allocateDirect(writeCapacity).order(ByteOrder.nativeOrder());
		d_readBuffer = ByteBuffer.allocateDirect(readCapacity).order(ByteOrder.nativeOrder());
	}
	
	//read/write buffer control
	
	public boolean setWriteCapacity(int capacity){
		lockWriteBuffer();
		// A nonzero position means bytes are still waiting to be dispatched, and swapping in a new
		// buffer would discard them, so the call refuses and returns false. A new capacity below 8
		// would trip the assertion in checkBuffer on a long or double write.
		if(getWritePosition() != 0){
			unlockWriteBuffer();
			return false;
		}
		d_writeBuffer = ByteBuffer.allocateDirect(capacity).order(ByteOrder.nativeOrder());
		unlockWriteBuffer();
		return true;
	}
	
	public void lockWriteBuffer(){
		d_bufferLock.lock();
	}
	public void unlockWriteBuffer(){
		d_bufferLock.unlock();
	}
	
	/**
	 * @return position within write buffer
	 */
	public final int getWritePosition(){
		// None of the write methods take d_bufferLock themselves; it is taken only here in
		// setWriteCapacity, flush, the timer task and by callers of lockWriteBuffer.
		return d_writeBuffer.position();
	}
	
	
	// INativeStream implementation - write methods
	
	public final void write(Keyable keyable) {
		// The reference is recorded even for null, so the list keeps one entry per key written and
		// stays in step with the buffer. A null is sent as key 0.
		d_strongReferences.add(keyable);
		checkBuffer(4);
		d_writeBuffer.putInt( keyable != null ? keyable.getKey() : 0);
	}
	public final void write(Keyable... keyables) {
		for(Keyable k : keyables){
			write(k);
		}
	}
	public void write(Collection<? extends Keyable> keyables) {
		for(Keyable k : keyables){
			write(k);
		}
	}
	
	public final void writeBoolean(boolean b) {
		checkBuffer(1);
		d_writeBuffer.put( (byte)( b ? 1 : 0 ));
	}
	public final void writeBooleans(boolean... bs) {
		for(boolean b : bs)
			writeBoolean(b);
	}

	public final void writeByte(byte b){
		checkBuffer(1);
		d_writeBuffer.put( b );
	}
	public final void writeBytes(byte... bs) {
		for(byte b : bs)
			writeByte(b);
	}
	public final void writeShort(short s) {
		checkBuffer(2);
		d_writeBuffer.putShort( s );
	}
	public final void writeShorts(short... ss) {
		for(short s : ss)
			writeShort(s);
	}
	public final void writeLong(long l) {
		checkBuffer(8);
		d_writeBuffer.putLong( l );
	}
	public final void writeLongs(long... ls) {
		for(long l : ls)
			writeLong(l);
	}
	
	public void writeChar(char c){
		checkBuffer(2);
		d_writeBuffer.putChar(c);
	}
	public void writeChars(char... cs) {
		for(char c : cs)
			writeChar(c);
	}
	
	public final void writeInt(int i) {
		checkBuffer(4);
		d_writeBuffer.putInt( i );
	}
	public final void writeInts(int... is) {
		for(int i : is)
			writeInt(i);
	}
	public final void writeFloat(float f) {
		checkBuffer(4);
		d_writeBuffer.putFloat( f );
	}
	public final void writeFloats(float... fs) {
		for(float f : fs)
			writeFloat(f);
	}
	public final void writeDouble(double d) {
		checkBuffer(8);
		d_writeBuffer.putDouble( d );
	}
	public final void writeDoubles(double... ds) {
		for(double d : ds)
			writeDouble(d);
	}
	
	/**
	 * Layout is a 4-byte length followed by one 2-byte UTF-16 unit per char, so "hi" takes 4 + 2*2
	 * = 8 bytes. A null string writes length 0 and comes back from readString as "".
	 */
	public void writeString(String s) {
		if(s == null){
			writeInt(0);
			return;
		}
		writeInt(s.length());
		for(int i = 0; i < s.length(); i++){
			writeChar(s.charAt(i));
		}
	}
	public void writeStrings(String... strs) {
		for(String s : strs){
			writeString(s);
		}
	}

	
	public void writeObject(Object obj) {
		// A null takes 4 bytes of int 0, the same as a null Keyable. Arrays are written as their
		// elements only, with no length prefix, so the reader must know the count. Any unmatched
		// type only fails the assertion, and with assertions disabled nothing is written.
		if(obj == null){
			writeInt(0);
		} else if(obj instanceof Byte){
			writeByte( (Byte)obj );
		} else if(obj instanceof byte[]){
			writeBytes((byte[]) obj);
		} else if(obj instanceof Short){
			writeShort( (Short)obj );
		} else if(obj instanceof short[]){
			writeShorts((short[]) obj);
		} else if(obj instanceof Long){
			writeLong( (Long)obj );
		} else if(obj instanceof long[]){
			writeLongs((long[]) obj);
		} else if(obj instanceof Boolean){
			writeBoolean( (Boolean)obj );
		} else if(obj instanceof boolean[]){
			writeBooleans((boolean[]) obj);
		} else if(obj instanceof Character){
			writeChar( (Character)obj );
		} else if(obj instanceof char[]){
			writeChars((char[]) obj);
		} else if(obj instanceof Integer){
			writeInt( (Integer)obj );
		} else if(obj instanceof int[]){
			writeInts((int[])obj);
		} else if(obj instanceof Float){
			writeFloat( (Float)obj );
		} else if(obj instanceof float[]){
			writeFloats((float[])obj);
		} else if(obj instanceof Double){
			writeDouble( (Double)obj );
		} else if(obj instanceof double[]){
			writeDoubles((double[])obj);
		} else if(obj instanceof Keyable){
			write( (Keyable) obj );
		} else if(obj instanceof Keyable[]){
			write((Keyable[]) obj);
		} else if(obj instanceof String){
			writeString( (String) obj);
		} else if(obj instanceof String[]){
			writeStrings((String[]) obj);
		} else if(obj instanceof Object[]){
			writeObjects((Object[]) obj);
		} else{
			assert false: "ABufferedNativeStream.writeObject failed: didn't recognize object type, " + obj.getClass();
		}
	}
	public void writeObjects(Object... objs) {
		for(Object obj : objs){
			writeObject(obj);
		}
	}
	
	
	// INativeStream implementation - read methods
	
	@Override
	public Keyable read() {
		//TODO: maybe should support strings? or other possible passable reads?
		int key = d_readBuffer.getInt();
		// Reads a 4-byte key and resolves it to an object through KeyableObject.KEY_GENERATOR.
		return KeyableObject.KEY_GENERATOR.get(key);
	}
	@Override
	public void read(Keyable... keyables) {
		int n = keyables.length;
		for(int i = 0; i < n; i++){
			keyables[i] = read();
		}
	}
	@Override
	public void read(int N, Collection<Keyable> container) {
		for(int i = 0; i < N; i++){
			container.add(read());
		}
	}
	
	@Override
	public boolean readBoolean() {
		// Any nonzero byte counts as true, matching the 1/0 that writeBoolean emits.
		return d_readBuffer.get() != 0;
	}
	@Override
	public void readBooleans(boolean[] dst) {
		for(int i = 0; i < dst.length; i++){
			dst[i] = d_readBuffer.get() != 0;
		}
	}
	
	@Override
	public byte readByte() {
		return d_readBuffer.get();
	}
	@Override
	public void readBytes(byte[] dst) { d_readBuffer.get(dst, 0, dst.length); }
	
	@Override
	public short readShort() { return d_readBuffer.getShort(); }
	@Override
	public void readShorts(short[] dst) {
		for(int i = 0; i < dst.length; i++){
			dst[i] = d_readBuffer.getShort();
		}
	}
	
	@Override
	public long readLong() { return d_readBuffer.getLong(); }
	@Override
	public void readLongs(long[] dst) {
		for(int i = 0; i < dst.length; i++){
			dst[i] = d_readBuffer.getLong();
		}
	}
	
	@Override
	public char readChar() {
		return d_readBuffer.getChar();
	}
	@Override
	public void readChars(char[] dst) {
		for(int i = 0; i < dst.length; i++){
			dst[i] = d_readBuffer.getChar();
		}
	}
	
	@Override
	public int readInt() { return d_readBuffer.getInt(); }
	@Override
	public void readInts(int[] dst) {
		for(int i = 0; i < dst.length; i++){
			dst[i] = d_readBuffer.getInt();
		}
	}
	 
	@Override
	public float readFloat() { return d_readBuffer.getFloat(); }
	@Override
	public void readFloats(float[] dst) {
		for(int i = 0; i < dst.length; i++){
			dst[i] = d_readBuffer.getFloat();
		}
	}

	@Override
	public double readDouble() { return d_readBuffer.getDouble(); }
	@Override
	public void readDoubles(double[] dst) {
		for(int i = 0; i < dst.length; i++){
			dst[i] = d_readBuffer.getDouble();
		}
	}
	public double[] readDoubles(int n) {
		double[] vals = new double[n];
		readDoubles(vals);
		return vals;
	}
	
	@Override
	public String readString() {
		// Mirrors writeString: an int count, then that many 2-byte chars.
		int n = readInt();
		char[] arr = new char[n];
		for(int i = 0; i < n; i++){
			arr[i] = readChar();
		}
		return new String(arr);
	}
	@Override
	public void readStrings(String[] dst) {
		for(int i = 0; i < dst.length; i++){
			dst[i] = readString();
		}
	}
	
	
	//stream methods
	
	private final void checkBuffer(int size){
		// Flushing first guarantees the next put fits, provided no single value is larger than the
		// whole buffer.
		assert size <= d_writeBuffer.capacity();
		if(size > d_writeBuffer.remaining())
			forceFlush();
	}
	
	protected void markStrongRefsFinished(){
		d_numStrongRefsFinished = d_strongReferences.size();
	}
	private void clearFinishedStrongRefs(){
		// Example: with 10 references of which 6 were marked finished, the first 6 are removed and
		// the 4 left become the new finished count.
		int n = d_strongReferences.size() - d_numStrongRefsFinished;
		if(n == 0)
			d_strongReferences.clear();
		else
			d_strongReferences.removeRange(0, d_numStrongRefsFinished);
		d_numStrongRefsFinished = n;
	}
	
	@Override
	public void flush() {
		lockWriteBuffer();
		forceFlush();
		unlockWriteBuffer();
	}
	
	//should only be called from within low-level functions, with the write buffer locked
	protected final void forceFlush(){
		// A manual or full-buffer flush cancels any pending timer, so a scheduled flush never
		// follows straight after one that just happened.
		cancelScheduledFlush();
		// An empty write buffer skips dispatch entirely, leaving the strong references and the
		// read position as they were.
		if(d_writeBuffer.position() == 0) return;
		
		// Dispatch comes before trimming the strong references, so every object whose key is in
		// the buffer stays reachable until the buffer has been handed over.
		dispatch(d_writeBuffer, d_readBuffer);
		clearFinishedStrongRefs();
		
		// Rewinding the write buffer reuses the whole capacity for the next batch. Rewinding the
		// read buffer makes later reads start at the reply's first byte.
		d_writeBuffer.position(0);
		d_readBuffer.position(0);
	}
	protected abstract void dispatch(ByteBuffer writeBuffer, ByteBuffer readBuffer);
	
	public final synchronized void scheduleFlush(long ms){
		// While a timer is pending, further calls do nothing, so the earliest requested deadline
		// wins and is never pushed back.
		if(d_flushTimer != null) return;
		
		d_flushTimer = new Timer();
		d_flushTimer.schedule(new FlushTask(), ms);
	}
	public final synchronized void cancelScheduledFlush(){
		if(d_flushTimer == null) return;
		
		// Cancelling also ends the Timer's background thread, and a fresh Timer is created for
		// each schedule.
		d_flushTimer.cancel();
		d_flushTimer = null;
	}
	
	//byte-oriented output methods
	
	@Override
	public void write(int i) throws IOException{
		writeByte((byte) i);
	}
	@Override
	public void write(byte[] b) throws IOException {
		writeBytes(b);
	}
	@Override
	public void write(byte[] b, int offset, int length) throws IOException {
		int end = offset + length;
		for(int i = offset; i < end; i++)
			writeByte(b[i]);
	}
	@Override
	public void writeByte(int v) throws IOException {
		writeByte((byte) v);
	}
	@Override
	public void writeShort(int v) throws IOException {
		writeShort((short) v);
	}
	@Override
	public void writeChar(int v) throws IOException {
		writeChar((char) v);
	}
	@Override
	public void writeBytes(String s) throws IOException {
		int n = s.length();
		for(int i = 0; i < n; i++)
			writeByte((byte)(0xff & s.charAt(i)));
	}
	@Override
	public void writeChars(String s) throws IOException {
		int n = s.length();
		for(int i = 0; i < n; i++)
			writeChar(s.charAt(i));
	}
	@Override
	public void writeUTF(String s) throws IOException {
		byte[] bytes = s.getBytes("UTF-8");
		// The length goes out as a 2-byte prefix, so 65,535 bytes is the largest payload it can
		// describe. The bytes come from String.getBytes with standard UTF-8.
		if(bytes.length > 65535)
			throw new UTFDataFormatException();
		writeShort(bytes.length);
		write(bytes);
	}
	/**
	 * Sends nothing and releases no buffers; pending bytes leave only through flush, a full buffer
	 * or the timer.
	 */
	@Override
	public void close() throws IOException {
	}
	
	
	
	// --------- Internal stuff ---------
	
	private static class CustomList<T> extends ArrayList<T>{
		public CustomList(int initialCapacity) {
			super(initialCapacity);
		}
		/**
		 * Widens ArrayList's protected removeRange so clearFinishedStrongRefs can drop a leading
		 * block in one call.
		 */
		public void removeRange(int fromIndex, int toIndex){
			super.removeRange(fromIndex, toIndex);
		}
	}
	
	private final class FlushTask extends TimerTask{ 
		public void run() {
			// Clearing the timer field first lets a new scheduleFlush be accepted while this flush
			// runs. The lock is then taken, as forceFlush requires.
			cancelScheduledFlush();
			lockWriteBuffer();
			forceFlush();
			unlockWriteBuffer();
		} 
	}
}
