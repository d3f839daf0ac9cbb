package melvotra.image;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import melvotra.io.FileSystem;

/**
 * Manages cached Images.
 * 
 */
public class ImageManager {
	private static final Map<String, WeakReference<Image>> s_imageCache = new HashMap<>();
	
	/**
	 * Retrieve the image from the reference cache, or attempt to load it from
	 * the FileSystem if not loaded or if it has been GC'd.
	 */
	public final static Image getImage(String name) {
		return getImage(name, 3, FileImageCreator.OPT_CACHE_IMAGE_DATA);
	}
	
	public final static Image getImage(String name, int fsOptions, int options) {
		return getImage(name, new FileImageCreator(FileSystem.INSTANCE, options, fsOptions));
	}
	
	public final static Image getImage(String name, IImageCreator creator) {
		WeakReference<Image> ref;
		
		Image img = null;
		if ((ref = s_imageCache.get(name)) != null){
			img = ref.get();
		}

		// With a null creator this only looks up.
		if (img == null && creator != null) {
			//not cached or already collected, so create it and remember it
			img = creator.create(name);
			// A failed load is not remembered, so the next call retries it.
			if (img != null) {
				s_imageCache.put(name, new WeakReference<>(img));
			}
		}
		return img;
	}

	public static void registerImage(String name, Image img) {
		WeakReference<Image> existing = s_imageCache.get(name);
		// A live image already under this name is kept; the new one is stored only when none
		// exists or the old one was collected.
		if (existing == null || existing.get() == null) {
			//register it
			s_imageCache.put(name, new WeakReference<>(img));
		}
	}
	
}
