package melvotra.io.streamsrc;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import melvotra.io.TeciEncrypt;

/**
 * Decrypts the data of an encrypted base source. The data is encrypted in blocks of
 * {@link #BLOCK_SIZE} bytes (the last block may be shorter), each block rotated right
 * by {@link #ROTATE_BITS} bits as one bit string ({@link TeciEncrypt#ror(byte[], int)});
 * decryption rotates each block back.
 */
public class DecryptStreamSrc implements IFilterStreamSrc {
	private static final long serialVersionUID = 0L;

	public static final int BLOCK_SIZE = 256;
	public static final int ROTATE_BITS = 13;

	private final IStreamSrc d_base;

	public DecryptStreamSrc(IStreamSrc base) {
		d_base = base;
	}

	@Override
	public IStreamSrc getBaseSource() {
		return d_base;
	}

	@Override
	public InputStream open(int accessHints) throws IOException {
		return new DecryptInputStream(d_base.open(accessHints));
	}

	@Override
	public long getSize(int accessHints) throws IOException {
		// Rotation keeps the length, so the decrypted size equals the base size.
		return d_base.getSize(accessHints);
	}

	@Override
	public long getModTime() {
		return d_base.getModTime();
	}

	@Override
	public boolean isLocal() {
		return d_base.isLocal();
	}

	@Override
	public IStreamSrc refilter(IStreamSrc baseSrc) {
		// Keeps decryption on top of the base's own refiltered source.
		return new DecryptStreamSrc(d_base.refilter(baseSrc));
	}

	private static class DecryptInputStream extends FilterInputStream {
		private final byte[] d_block = new byte[BLOCK_SIZE];
		private byte[] d_last;
		private int d_len = 0;
		private int d_pos = 0;

		DecryptInputStream(InputStream in) {
			super(in);
		}

		/** reads and decrypts the next block; false at the end of the data */
		private boolean fill() throws IOException {
			int n = 0;
			// A read may return fewer bytes; only full 256-byte blocks line up with the encrypted
			// blocks, so keep reading until full or at end.
			while (n < BLOCK_SIZE) {
				int read = in.read(d_block, n, BLOCK_SIZE - n);
				if (read < 0) {
					break;
				}
				n += read;
			}
			if (n == 0) {
				return false;
			}
			// A short last block is copied to its exact length, since rol rotates the whole array:
			// 100 bytes rotate as 800 bits, not 2048.
			d_last = n == BLOCK_SIZE ? d_block : Arrays.copyOf(d_block, n);
			TeciEncrypt.rol(d_last, ROTATE_BITS);
			d_len = n;
			d_pos = 0;
			return true;
		}

		@Override
		public int read() throws IOException {
			// d_pos and d_len both start at 0, so the first read fills the first block.
			if (d_pos == d_len && !fill()) {
				return -1;
			}
			return d_last[d_pos++] & 0xff;
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			// A zero-length read returns 0 even at end of data, as InputStream requires.
			if (len == 0) {
				return 0;
			}
			if (d_pos == d_len && !fill()) {
				return -1;
			}
			int n = Math.min(len, d_len - d_pos);
			System.arraycopy(d_last, d_pos, b, off, n);
			d_pos += n;
			return n;
		}

		@Override
		public long skip(long n) throws IOException {
			long k = 0;
			// Skipping through read keeps block alignment; skipping the base stream would split a
			// block and break decryption.
			while (k < n && read() >= 0) {
				k++;
			}
			return k;
		}

		@Override
		public int available() {
			// Only the decrypted bytes left in the current block; 0 does not mean end of data.
			return d_len - d_pos;
		}

		@Override
		public boolean markSupported() {
			return false;
		}
	}
}
