package melvotra.io;

import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * An InputStream over the remaining bytes of a ByteBuffer. The buffer itself is
 * not moved: the stream reads a duplicate.
 */
public class ByteBufferInputStream extends InputStream {
	private final ByteBuffer d_buf;

	public ByteBufferInputStream(ByteBuffer buf) {
		d_buf = buf.duplicate();
	}

	@Override
	public int read() {
		return d_buf.hasRemaining() ? d_buf.get() & 0xff : -1;
	}

	@Override
	public int read(byte[] b, int off, int len) {
		if (len == 0) {
			return 0;
		}
		if (!d_buf.hasRemaining()) {
			return -1;
		}
		int n = Math.min(len, d_buf.remaining());
		d_buf.get(b, off, n);
		return n;
	}

	@Override
	public int available() {
		return d_buf.remaining();
	}
}
