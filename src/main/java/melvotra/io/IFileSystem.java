package melvotra.io;

import java.io.Serializable;

import melvotra.io.streamsrc.IStreamSrc;

/**
 * Gives the data of named files as stream sources.
 */
public interface IFileSystem extends Serializable {
	/**
	 * @param name the file's name
	 * @param opts access options of the file system
	 * @return a source for the file; it need not exist yet (opening the source then fails)
	 */
	IStreamSrc getStreamSrc(String name, int opts);
}
