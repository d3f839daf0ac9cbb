/*
 * Serves a fixed window of a byte array, as a fresh stream on each open and as a ByteBuffer view
 * over the same array.
 */
package melvotra.io.streamsrc;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * A source over a range of a byte array.
 */
public class ByteArrayStreamSrc implements ILocalStreamSrc {
	private static final long serialVersionUID = 0L;

	private final byte[] d_data;
	private final int d_offset;
	private final int d_length;

	public ByteArrayStreamSrc(byte[] data, int offset, int length) {
		d_data = data;
		d_offset = offset;
		d_length = length;
	}

	@Override
	public ByteBuffer getLocalData() {
		// slice puts index 0 at the window's start; offset 10 and length 4 give bytes 10..13 at
		// indices 0..3.
		return ByteBuffer.wrap(d_data, d_offset, d_length).slice();
	}

	@Override
	public InputStream open(int accessHints) {
		return new ByteArrayInputStream(d_data, d_offset, d_length);
	}

	@Override
	public long getSize(int accessHints) {
		return d_length;
	}

	@Override
	public long getModTime() {
		// An array in memory has no change time, so 0 marks it unknown.
		return 0;
	}

	@Override
	public boolean isLocal() {
		return true;
	}

	@Override
	public IStreamSrc refilter(IStreamSrc baseSrc) {
		return baseSrc;
	}
}
