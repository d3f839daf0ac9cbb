package melvotra.io.streamsrc;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;

/**
 * A source of data that can be opened as a stream as often as needed.
 * accessHints: bit 1 asks filters to be looked through to the base data (see IOUtil.loadData).
 */
public interface IStreamSrc extends Serializable {
	InputStream open(int accessHints) throws IOException;

	long getSize(int accessHints) throws IOException;

	/** @return the time of the last change, in ms since the epoch, or 0 if not known */
	long getModTime();

	/** @return true if the data is held in memory */
	boolean isLocal();

	/**
	 * @return this source's filters applied over baseSrc, or baseSrc itself if this
	 *         source is no filter
	 */
	IStreamSrc refilter(IStreamSrc baseSrc);
}
