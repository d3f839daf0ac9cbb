package melvotra.io.nativexfer;

/**
 * Keeps the native peer of an {@link INativelyMirrored} object: creates it on first use,
 * and has the object's data written (through {@link Native#manager}) before the next
 * native call after it was marked dirty, unless updates are paused.
 */
public class NativelyMirroredHelper {
	private final INativelyMirrored d_owner;
	private volatile Integer d_key = null;
	private boolean d_dirty = true;
	private int d_pauseCount = 0;

	public NativelyMirroredHelper(INativelyMirrored owner) {
		d_owner = owner;
	}

	/**
	 * Creates the native peer unless it exists.
	 */
	public void createPeer() {
		if (d_key != null) {
			return;
		}
		Native.manager.lockWriteBuffer();
		try {
			if (d_key == null) {
				d_key = Native.manager.createPeer(d_owner);
				if (d_dirty && d_pauseCount == 0) {
					Native.manager.addPending(this);
				}
			}
		} finally {
			Native.manager.unlockWriteBuffer();
		}
	}

	/**
	 * @return the key of the native peer, which is created if need be
	 */
	public Integer getKey() {
		createPeer();
		return d_key;
	}

	/**
	 * Called by each class of the owner when its construction is done; the call of the
	 * owner's native class creates the peer and has the data written.
	 */
	public void nativeConstructed(Class c) {
		if (c == d_owner.resolveNativeClass()) {
			createPeer();
			markNativeDirty();
		}
	}

	public void markNativeDirty() {
		d_dirty = true;
		if (d_key != null && d_pauseCount == 0) {
			Native.manager.addPending(this);
		}
	}

	public void markNativeClean() {
		d_dirty = false;
	}

	void pauseUpdates() {
		d_pauseCount++;
	}

	void resumeUpdates() {
		if (--d_pauseCount == 0 && d_dirty) {
			markNativeDirty();
		}
	}

	/**
	 * Writes the owner's data if it is still dirty and not paused.
	 */
	void update() {
		if (!d_dirty || d_pauseCount > 0) {
			return;
		}
		if (d_owner instanceof ANativelyMirrored) {
			((ANativelyMirrored)d_owner).forceUpdate();
		} else {
			Native.manager.writeData(d_owner);
		}
	}
}
