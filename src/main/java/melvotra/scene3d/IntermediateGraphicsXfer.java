package melvotra.scene3d;

import java.util.LinkedHashMap;
import java.util.Map;

import melvotra.scene3d.nativebuffered.RasterObj;

/**
 * Hands graphics built in one view (e.g. the background-image dialog) over to
 * the program's main view, by name. A user acquires it while it works with it
 * and releases it when done.
 */
public class IntermediateGraphicsXfer {
	private final Map<String, RasterObj> d_graphics = new LinkedHashMap<String, RasterObj>();
	private int d_users = 0;

	public synchronized void acquire() {
		d_users++;
	}

	public synchronized void release() {
		assert d_users > 0;
		d_users--;
	}

	public synchronized void registerGraphics(String name, RasterObj obj) {
		assert d_users > 0;
		d_graphics.put(name, obj);
	}

	public synchronized void unregisterGraphics(String name) {
		d_graphics.remove(name);
	}

	public synchronized RasterObj getGraphics(String name) {
		return d_graphics.get(name);
	}
}
