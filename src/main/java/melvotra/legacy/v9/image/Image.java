package melvotra.legacy.v9.image;

import java.io.ObjectStreamException;
import java.io.Serializable;

import melvotra.io.FileSystem;
import melvotra.io.streamsrc.IStreamSrc;

/**
 * The form of melvotra.image.Image in files older than version 10 (and of
 * melvotra.scene3d.nativebuffered.Image before version 3): its name and its source, without
 * the image information, which is read again. An image without a source is read from the
 * file of its name.
 */
@Deprecated
public class Image implements Serializable
{
	static final long serialVersionUID = 1L;

	private String d_filename;
	private IStreamSrc d_source;

	private Object readResolve() throws ObjectStreamException
	{
		IStreamSrc source = d_source != null ? d_source : FileSystem.INSTANCE.getStreamSrc(d_filename, 3);
		return melvotra.image.Image.loadUnchecked(d_filename, source);
	}
}
