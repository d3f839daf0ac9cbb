/*
 * Exposes an in-memory ByteBuffer as a local stream source, reporting its limit as the size and
 * handing out duplicates for direct access. Serialization writes a version ordinal, the direct and
 * little-endian flags, the limit, then the bytes; readObject reads them in that order and assigns
 * the rebuilt buffer to the final field reflectively.
 */
package melvotra.io.streamsrc;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import melvotra.io.ByteBufferInputStream;
import melvotra.io.IOUtil;
import melvotra.util.theUtil;

public class ByteBufferStreamSrc implements ILocalStreamSrc, Serializable
{
	private static final long serialVersionUID = 0L;
	
	/**
	 * Transient because writeObject and readObject carry the contents themselves.
	 */
	public final transient ByteBuffer buffer;
	
	public ByteBufferStreamSrc(ByteBuffer b)
	{
		buffer = b;
	}
	
	private enum Version
	{
		VERSION_0000,
		;
		
		public static Version curr()
		{
			return values()[values().length-1];
		}
	}
	
	private void writeObject(ObjectOutputStream out) throws IOException
	{
		out.writeInt(Version.curr().ordinal());
		
		out.writeBoolean(buffer.isDirect());
		out.writeBoolean(buffer.order() == ByteOrder.LITTLE_ENDIAN);
		out.writeInt(buffer.limit());
		IOUtil.write(out, buffer);
	}
	
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		// The version ordinal is read and discarded, since only one version exists.
		in.readInt();
		boolean direct = in.readBoolean();
		ByteOrder order = in.readBoolean() ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN;
		
		// The limit is read before the bytes, matching the order writeObject used.
		ByteBuffer buf = IOUtil.readByteBuffer(in, in.readInt(), direct, order);
		try {
			theUtil.assignFinalField(this, "buffer", buf);
		}
		catch (Exception e)
		{
			throw new IOException(e);
		}
	}
	
	@Override
	public ByteBuffer getLocalData()
	{
		// The duplicate shares the contents but has its own position, limit and mark.
		return buffer.duplicate();
	}

	@Override
	public InputStream open(int accessHints) throws IOException
	{
		return new ByteBufferInputStream(buffer);
	}

	@Override
	public long getSize(int accessHints) throws IOException
	{
		return buffer.limit();
	}

	@Override
	public long getModTime()
	{
		return 0;
	}

	@Override
	public boolean isLocal()
	{
		return true;
	}

	public void transferData(OutputStream out) throws IOException
	{
		IOUtil.write(out, buffer);
	}

	@Override
	public IStreamSrc refilter(IStreamSrc baseSrc)
	{
		return baseSrc;
	}

}
