/*
 * Serializable holders that, on deserialization, replace themselves through readResolve with
 * stream source objects: a decrypting source, a byte buffer source, a byte array source, or a
 * source obtained from a file system. Each holder keeps only the fields needed to build its
 * replacement.
 */
package melvotra.legacy.v8.io;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import melvotra.io.IFileSystem;
import melvotra.io.IOUtil;
import melvotra.io.streamsrc.ByteArrayStreamSrc;
import melvotra.io.streamsrc.ByteBufferStreamSrc;
import melvotra.io.streamsrc.DecryptStreamSrc;
import melvotra.io.streamsrc.IStreamSrc;
import melvotra.util.theUtil;

public class StreamSources
{
	public static class DecryptSrc implements Serializable
	{
	    private static final long serialVersionUID = 0;
		
		private IStreamSrc baseSrc;
		
		public Object readResolve() throws ObjectStreamException
		{
			// A base that is itself a DecryptSrc is returned as is rather than wrapped again.
			if (baseSrc instanceof DecryptSrc)
				return baseSrc;
			else
				return new DecryptStreamSrc(baseSrc);
		}
	}
	
	public static class ByteBufferSrc implements Serializable
	{
	    private static final long serialVersionUID = 0;

	    /**
	     * Transient, so default serialization skips it; readObject fills it from the stream
	     * instead.
	     */
	    private transient ByteBuffer buffer;
	    
	    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
		{
			// The stream is read in this order: an int that is discarded, a direct flag, a byte
			// order flag (true means little-endian), a byte count, then the bytes handed to
			// IOUtil.readByteBuffer.
			in.readInt();
			boolean direct = in.readBoolean();
			ByteOrder order = in.readBoolean() ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN;
			
			ByteBuffer buf = IOUtil.readByteBuffer(in, in.readInt(), direct, order);
			try {
				// The field is assigned by name through theUtil.assignFinalField, so renaming
				// buffer breaks this; any failure is rethrown as an IOException.
				theUtil.assignFinalField(this, "buffer", buf);
			}
			catch (Exception e)
			{
				throw new IOException(e);
			}
		}
	    
		public Object readResolve() throws ObjectStreamException
		{
			return new ByteBufferStreamSrc(buffer);
		}		
	}
	
	public  static class ByteArraySrc implements Serializable
	{
	    private static final long serialVersionUID = 0;
		
		private byte[] data;
		private int offset;
		private int length;
		
		public Object readResolve() throws ObjectStreamException
		{
			// The array, offset and length are passed on unchanged.
			return new ByteArrayStreamSrc(data, offset, length);
		}
	}

	public static class FileSrc implements Serializable
	{
	    private static final long serialVersionUID = 0;
		
		private String filename;
		private IFileSystem fileSystem;
		private boolean buffered;
		
		public Object readResolve() throws ObjectStreamException
		{
			// The source comes from the deserialized file system, looked up by filename.
			return fileSystem.getStreamSrc(filename, 3);
		}
	}
}
