package melvotra.util;

/**
 * An object known by an integer key, e.g. to its peer in native code.
 */
public interface Keyable {
	/**
	 * A boxed Integer: compare keys with equals, not ==.
	 */
	Integer getKey();
}
