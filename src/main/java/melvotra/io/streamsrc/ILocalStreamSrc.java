package melvotra.io.streamsrc;

import java.nio.ByteBuffer;

/**
 * A source whose data is held in memory.
 */
public interface ILocalStreamSrc extends IStreamSrc {
	/** @return a buffer over the data, positioned at its start */
	ByteBuffer getLocalData();
}
