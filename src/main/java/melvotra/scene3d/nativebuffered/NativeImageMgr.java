/*
 * Shares one NativeImage per Image among its callers, building a new one only when none is still
 * held.
 */
package melvotra.scene3d.nativebuffered;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

import melvotra.image.Image;

/**
 * keeps one NativeImage per image while it is in use.
 */
public class NativeImageMgr
{
	/**
	 * Weak keys let an Image be dropped, and weak values let its NativeImage be collected once no
	 * caller holds it.
	 */
	private static final Map<Image, WeakReference<NativeImage>> s_images = new WeakHashMap<Image, WeakReference<NativeImage>>();

	public static synchronized NativeImage getImage(Image image)
	{
		WeakReference<NativeImage> ref = s_images.get(image);
		// A reference whose NativeImage was collected counts as missing and is replaced below.
		NativeImage nimg = (ref == null) ? null : ref.get();
		if (nimg == null)
		{
			nimg = new NativeImage(image);
			s_images.put(image, new WeakReference<NativeImage>(nimg));
		}
		return nimg;
	}
}
