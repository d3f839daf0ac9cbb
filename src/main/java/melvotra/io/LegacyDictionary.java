package melvotra.io;

import java.util.HashMap;
import java.util.Map;

/**
 * Resolves the class names read from a stored file of a given version. A name with a
 * legacy class resolves to that class if the file is older than the version that
 * introduced the current form; every other name loads as it is (primitive and array
 * names included).
 */
public class LegacyDictionary {
	private static final Map<String, Class<?>> s_primitives = new HashMap<>();
	static {
		for (Class<?> c : new Class<?>[] { boolean.class, byte.class, char.class, short.class, int.class,
				long.class, float.class, double.class, void.class }) {
			s_primitives.put(c.getName(), c);
		}
	}

	private final int d_fileVersion;
	private final Map<String, LegClass> d_legClasses = new HashMap<>();

	public LegacyDictionary(int fileVersion) {
		d_fileVersion = fileVersion;
	}

	/**
	 * @param legacyVersion the first file version that no longer holds the legacy form
	 * @param name the class name the older files hold
	 * @param clazz the legacy class reading the older form
	 */
	public void addLegClass(int legacyVersion, String name, Class clazz) {
		d_legClasses.put(name, new LegClass(legacyVersion, clazz));
	}

	public Class resolveClass(String name) throws ClassNotFoundException {
		LegClass leg = d_legClasses.get(name);
		if (leg != null && d_fileVersion < leg.version) {
			return leg.clazz;
		}

		Class<?> prim = s_primitives.get(name);
		if (prim != null) {
			return prim;
		}

		return Class.forName(name, false, getClass().getClassLoader());
	}

	private static class LegClass {
		final int version;
		final Class<?> clazz;

		LegClass(int version, Class<?> clazz) {
			this.version = version;
			this.clazz = clazz;
		}
	}
}
