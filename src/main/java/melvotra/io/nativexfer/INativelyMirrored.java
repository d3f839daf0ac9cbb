package melvotra.io.nativexfer;

import melvotra.util.Keyable;

/**
 * An object with a peer in native code: the peer is of the native class named by
 * {@link #resolveNativeClass()}, known by the object's key, and receives the object's data
 * as {@link #writeNativeData(INativeStream)} writes it.
 */
public interface INativelyMirrored extends Keyable {
	void writeNativeData(INativeStream s);

	Class resolveNativeClass();

	/** the peer has been sent the current data */
	void markNativeClean();
}
