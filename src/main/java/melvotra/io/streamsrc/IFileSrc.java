package melvotra.io.streamsrc;

import melvotra.io.IFileSystem;

/**
 * A source reading a named file of a file system.
 */
public interface IFileSrc extends IStreamSrc {
	IFileSystem getFileSystem();

	String getFilename();
}
