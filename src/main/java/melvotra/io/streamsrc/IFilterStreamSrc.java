package melvotra.io.streamsrc;

/**
 * A source that transforms the data of another source.
 */
public interface IFilterStreamSrc extends IStreamSrc {
	IStreamSrc getBaseSource();
}
