/*
 * Gives the local file system as one shared instance that hands out file sources by name. Each
 * source keeps only the file system and the name, and goes to the disk anew on every open, size or
 * time query, so the file may change or vanish between calls.
 */
package melvotra.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.ObjectStreamException;

import melvotra.io.streamsrc.IFileSrc;
import melvotra.io.streamsrc.IStreamSrc;

/**
 * The local file system. Plain files have no access options, so opts are not used.
 */
public class FileSystem implements IFileSystem {
	private static final long serialVersionUID = 0L;

	public static final FileSystem INSTANCE = new FileSystem();

	private FileSystem() {
	}

	@Override
	public IFileSrc getStreamSrc(String name, int opts) {
		return new FileSrc(this, name);
	}

	/**
	 * Deserialization yields the shared instance, so every stored reference to the local file
	 * system resolves to INSTANCE and identity comparisons keep holding.
	 */
	private Object readResolve() throws ObjectStreamException {
		return INSTANCE;
	}

	private static class FileSrc implements IFileSrc {
		private static final long serialVersionUID = 0L;

		private final IFileSystem d_fileSystem;
		private final String d_filename;

		FileSrc(IFileSystem fs, String filename) {
			d_fileSystem = fs;
			d_filename = filename;
		}

		@Override
		public IFileSystem getFileSystem() {
			return d_fileSystem;
		}

		@Override
		public String getFilename() {
			return d_filename;
		}

		@Override
		public InputStream open(int accessHints) throws FileNotFoundException {
			return new FileInputStream(d_filename);
		}

		@Override
		public long getSize(int accessHints) throws FileNotFoundException {
			File f = new File(d_filename);
			// A directory and a missing path both fail here, instead of returning whatever length
			// File reports for them.
			if (!f.isFile()) {
				throw new FileNotFoundException(d_filename);
			}
			return f.length();
		}

		@Override
		public long getModTime() {
			// File.lastModified gives 0 for a missing file, which is the interface's value for an
			// unknown time.
			return new File(d_filename).lastModified();
		}

		@Override
		public boolean isLocal() {
			return false;
		}

		@Override
		public IStreamSrc refilter(IStreamSrc baseSrc) {
			return baseSrc;
		}
	}
}
