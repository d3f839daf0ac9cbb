/*
 * Loads images by name from an IFileSystem stream source, passing fsOptions through, and swaps in
 * the cached image when OPT_CACHE_IMAGE_DATA is set in options; an IOException yields null.
 */
package melvotra.image;

import java.io.IOException;

import melvotra.io.IFileSystem;

public class FileImageCreator implements IImageCreator {
	public static final int OPT_CACHE_IMAGE_DATA = 2;
	
	private final IFileSystem d_fileSystem;
	private final int d_options;
	private final int d_fsOptions;
	
	public FileImageCreator(IFileSystem fs, int options, int fsOptions) {
		d_fileSystem = fs;
		d_options = options;
		d_fsOptions = fsOptions;
	}

	public int getOptions() {
		return d_options;
	}
	
	/**
	 * True only when every bit of view is set, so with options 3, opt(2) is true and opt(6) is
	 * false.
	 */
	protected boolean opt(int view) {
		return (d_options & view) == view;
	}
	
	@Override
	public Image create(String name) {
		try {
			Image image = Image.load(name, d_fileSystem.getStreamSrc(name, d_fsOptions));
			if (opt(OPT_CACHE_IMAGE_DATA)) {
				image = image.cacheImage();
			}
			return image;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
}
