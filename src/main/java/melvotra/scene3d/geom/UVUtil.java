/*
 * Helpers that turn a texture object into a plain per-primitive array, or rebuild a flattened one.
 */
package melvotra.scene3d.geom;

public class UVUtil {
	public static IUVPrim[] flatten(IUVObj obj, int start, int range) {
		// A flattened object already holds its array, which is returned as is, so start is not
		// used on this path.
		if (obj instanceof UVFlattened) {
			IUVPrim[] array = ((UVFlattened)obj).getArray();
			assert (array.length == range);
			return array;
		} else {
			IUVPrimIterator it = obj.iterator(start);
			IUVPrim[] array = new IUVPrim[range];
			for (int c = 0; c < range; c++)
				array[c] = it.next();
			return array;				
		}
	}
	
	public static IUVObj compact(IUVPrim... items) {
		UVBuilder b = new UVBuilder();
		for (IUVPrim i : items)
			b.add(i);
		return b.finish();
	}
	
	/**
	 * Only flattened objects are rebuilt through a builder, and any other object comes back
	 * unchanged.
	 */
	public static IUVObj compact(IUVObj obj) {
		if (obj instanceof UVFlattened)
			return compact(((UVFlattened)obj).getArray());
		else
			return obj;
	}
}
