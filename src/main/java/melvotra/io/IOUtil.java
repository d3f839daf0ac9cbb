package melvotra.io;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.function.Predicate;

import melvotra.Intl;
import melvotra.io.streamsrc.IFilterStreamSrc;
import melvotra.io.streamsrc.ILocalStreamSrc;
import melvotra.io.streamsrc.IStreamSrc;
import melvotra.util.Pair;

public class IOUtil {
	
	/**
	 * Constructs a DataInput for the native byte order.
	 */
	public static DataInput constructNativeDataInput(InputStream in) {
		return ByteOrder.nativeOrder().equals(ByteOrder.BIG_ENDIAN) ? 
				new DataInputStream(in) :
					new LEDataInputStream(in);
	}
	
	/**
	 * Constructs a DataOutput for the native byte order.
	 */
	public static DataOutput constructNativeDataOutput(OutputStream out) {
		return ByteOrder.nativeOrder().equals(ByteOrder.BIG_ENDIAN) ? 
				new DataOutputStream(out) :
					new LEDataOutputStream(out);
	}

	/**
	 * Write the contents of the buffer to the OutputStream.
	 * @param out
	 * @param buf
	 * @throws IOException
	 */
	public static void write(OutputStream out, ByteBuffer buf) throws IOException {
		buf = buf.duplicate();

		if (buf.hasArray()) {
			//write it all at once using the underlying array
			byte[] data = buf.array();
			out.write(data, buf.arrayOffset() + buf.position(), buf.remaining());
		} else {
			//write it out using the buffer
			byte[] tmp = new byte[8192];
			while (buf.hasRemaining()) {
				int read = Math.min(buf.remaining(), tmp.length);
				buf.get(tmp, 0, read);
				out.write(tmp, 0, read);
			}
		}
	}
	
	/**
	 * Utility method to force the reading of the inputStream into a ByteBuffer.
	 * 
	 * @param in
	 *            The inputStream to read.
	 * @param expectedLength
	 *            The expected length, or -1 if unknown.
	 * @param direct
	 *            true if a direct ByteBuffer should be created, false otherwise.
	 * @param order
	 * 			  the byte order to use
	 * @return ByteBuffer holding the data read
	 * @throws IOException
	 *             If the data could not be read.
	 */
	public static ByteBuffer readByteBuffer(InputStream in, int expectedLength, boolean direct, ByteOrder order) throws IOException {
		ByteBuffer buf;
		
		if (expectedLength == -1) {
			//we don't know the length, so collect everything first
			int tmpLength;
			CustomByteArrayOutputStream out = new CustomByteArrayOutputStream();
			byte[] tmp = new byte[8192];
			while ((tmpLength = in.read(tmp)) > 0) {
				out.write(tmp, 0, tmpLength);
			}
			int actualLength = out.getSize();
			buf = allocate(actualLength, direct, order);
			buf.put(out.getBuffer(), 0, actualLength);
			buf.position(0);
		} else {
			//we know the length, so allocate the buffer up front
			buf = allocate(expectedLength, direct, order);
			if (buf.hasArray()) {
				//it's a non-direct buffer, read straight into its array
				byte[] bufArray = buf.array();
				int remaining = expectedLength;
				while (remaining > 0) {
					int read = in.read(bufArray, expectedLength - remaining, remaining);
					if (read <= 0) {
						throw new IOException(Intl.intl("Could not read ByteBuffer."));
					}
					remaining -= read;
				}
			} else {
				//it's a direct buffer, read through a temporary array
				byte[] bufArray = new byte[8192];
				while (buf.hasRemaining()) {
					int read = in.read(bufArray);
					if (read <= 0) {
						throw new IOException(Intl.intl("Could not read ByteBuffer"));
					}
					buf.put(bufArray, 0, read);
				}
				buf.position(0);
			}
		}
		
		return buf;
	}
	
	private static ByteBuffer allocate(int expectedLength, boolean useDirectBuffer, ByteOrder order) {
		ByteBuffer buf;
		if (useDirectBuffer) {
			buf = ByteBuffer.allocateDirect(expectedLength);
		} else {
			buf = ByteBuffer.allocate(expectedLength);
		}
		buf.order(order);
		return buf;
	}

	public static Pair<ByteBuffer, Boolean> loadData(IStreamSrc streamSrc, int options, boolean useDirectBuffer, ByteOrder order) throws IOException {
		//expand the source to see the underlying data
		if ((options & 1) == 1) {
			while (streamSrc instanceof IFilterStreamSrc) {
				IFilterStreamSrc filterStreamSrc = (IFilterStreamSrc)streamSrc;
				streamSrc = filterStreamSrc.getBaseSource();
			}
		}
		
		if (streamSrc instanceof ILocalStreamSrc) {
			ILocalStreamSrc localStreamSrc = (ILocalStreamSrc)streamSrc;
			ByteBuffer data = localStreamSrc.getLocalData();
			if (!useDirectBuffer || data.isDirect()) {
				if (data.order() == order) {
					return new Pair<ByteBuffer, Boolean>(data, true);
				} else {
					return new Pair<ByteBuffer, Boolean>(data.order(order), true);
				}
			}
		}
		
		InputStream in = null;
		try {
			long length = streamSrc.getSize(options);
			if (length > Integer.MAX_VALUE) {
				throw new OutOfMemoryError(Intl.intl("Data is too big to fit into memory."));
			}
			in = streamSrc.open(options);
			ByteBuffer buf = readByteBuffer(in, (int)length, useDirectBuffer, order);
			return new Pair<ByteBuffer, Boolean>(buf, false);
		} catch (IOException e) {
			throw e;
		}catch (Throwable t) {
			IOException e = new IOException(t);
			throw e;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					//silently
				}
			}
		}
	}
	
	/**
	 * Attempt to resolve the path relative to the "root" of the repository.
	 * This idea is that the true location is something like "C:/workspace" or
	 * "/home/user/workspace", but the path may be from another location, like
	 * "D:/backups/otherstuff/workspace".
	 * <p>
	 * If isFile is null, no check will be made as to whether the returned value is a
	 * file or directory.
	 * 
	 * @return null if the file could not be determined
	 */
	public static File resolvePath(String path, File localRepoBase, Boolean isFile) {
		//check if it's exists
		File value = new File(path);
		if (value.exists() && (isFile == null || isFile.booleanValue() == value.isFile())) {
			return value;
		}
		
		//loop for the data
		String subPath = "";
		while (value != null) {
			subPath = subPath.isEmpty() ? value.getName() : value.getName() + File.separator + subPath; 
			File resolved = new File(localRepoBase, subPath);
			if (resolved.exists() && (isFile == null || isFile.booleanValue() == resolved.isFile())) {
				return resolved;
			}
			
			value = value.getParentFile();
		}
		
		//couldn't find file
		return null;
	}
	
	/**
	 * Resolve the path by either taking a relative path as-is, or taking the subdirectory
	 * within the context and that to the relative path.
	 * @return null if the file could not be determined
	 */
	public static File resolvePath2(String path, File localRepoBase, Predicate<File> testFile) {
		File value = new File(path);
		if (value.exists() && testFile.test(value)) {
			return value;
		}
		
		//check from root down
		while (value != null) {
			File resolved = new File(localRepoBase, value.getPath());
			if (resolved.exists() && testFile.test(resolved)) {
				return resolved;
			}
			
			value = removeRoot(value);
		}
		
		//couldn't find file
		return null;
	}
	
	private static File removeRoot(File file) {
		Deque<String> fileParts = new ArrayDeque<>();
		File parent;
		while (file != null) {
			parent = file.getParentFile();
			if (parent != null) {
				fileParts.addFirst(file.getName());
			}
			file = parent;
		}
		
		if (fileParts.isEmpty()) {
			return null;
		}
		
		File ret = new File(fileParts.removeFirst());
		while (!fileParts.isEmpty()) {
			ret = new File(ret, fileParts.removeFirst());
		}
		return ret;
	}

	public static void closeSilently(Closeable obj) {
		if (obj != null) {
			try {
				obj.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public static void main(String[] args) {
		Predicate<File> testFile = f -> f.isFile();
		File f = resolvePath2("C:\\.\\Temp\\MultiFloorStairwell.txt", new File("C:\\Users\\sampleuser\\Documents"), testFile);
		System.out.println(f.getAbsolutePath());
		
		f = resolvePath2("test.txt", new File("D:\\sampleuser\\Documents\\temp"), testFile);
		System.out.println(f.getAbsolutePath());
		
		f = resolvePath2("nodir\\blah\\test.txt", new File("D:\\sampleuser\\Documents\\temp"), testFile);
		System.out.println(f.getAbsolutePath());
	}
	
	private static class CustomByteArrayOutputStream extends ByteArrayOutputStream {
		/**
		 * Return the actual buffer.
		 */
		public byte[] getBuffer() {
			return buf;
		}
		
		/**
		 * Returns the number of valid bytes in the buffer.
		 */
		public int getSize() {
			return count;
		}
	}
}
