package melvotra.util;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * Hands out the keys of {@link Keyable} objects and finds an object again by its key.
 * Objects are held weakly; keys are never reused.
 */
public class KeyableObject {
	public static final KeyGenerator KEY_GENERATOR = new KeyGenerator();

	public static class KeyGenerator {
		private final Map<Integer, KeyRef> d_objs = new HashMap<>();
		private final ReferenceQueue<Keyable> d_released = new ReferenceQueue<>();
		private int d_lastKey = 0;

		/**
		 * @return a new key (never 0) for obj
		 */
		public synchronized Integer register(Keyable obj) {
			Integer key = ++d_lastKey;
			d_objs.put(key, new KeyRef(key, obj, d_released));
			return key;
		}

		/**
		 * @return the object with the key, or null if there is none (0) or it was collected
		 */
		public synchronized Keyable get(int key) {
			KeyRef ref = d_objs.get(key);
			return ref != null ? ref.get() : null;
		}

		/**
		 * @return the key of a registered object that has been garbage collected since the
		 *         last call, or null if there is none
		 */
		public synchronized Integer pollReleased() {
			KeyRef ref = (KeyRef)d_released.poll();
			if (ref == null) {
				return null;
			}
			d_objs.remove(ref.d_key);
			return ref.d_key;
		}
	}

	private static class KeyRef extends WeakReference<Keyable> {
		private final Integer d_key;

		KeyRef(Integer key, Keyable obj, ReferenceQueue<Keyable> queue) {
			super(obj, queue);
			d_key = key;
		}
	}
}
