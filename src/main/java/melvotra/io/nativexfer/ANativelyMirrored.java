package melvotra.io.nativexfer;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

/**
 * Base of the objects with a native peer (see {@link NativelyMirroredHelper}). A copy made
 * by {@link #clone()} or by deserialization gets a peer of its own.
 */
public abstract class ANativelyMirrored implements INativelyMirrored, Serializable {
	private static final long serialVersionUID = 0L;

	private transient NativelyMirroredHelper d_helper = new NativelyMirroredHelper(this);

	/**
	 * Called by each class level when its construction is done, with that class.
	 */
	protected void nativeConstructed(Class c) {
		d_helper.nativeConstructed(c);
	}

	@Override
	public Integer getKey() {
		return d_helper.getKey();
	}

	/**
	 * The data has changed: it is written before the next native call.
	 */
	public void markNativeDirty() {
		d_helper.markNativeDirty();
	}

	@Override
	public void markNativeClean() {
		d_helper.markNativeClean();
	}

	/**
	 * Holds back the writing of changed data until the matching {@link #resumeUpdates()}.
	 */
	public void pauseUpdates() {
		d_helper.pauseUpdates();
	}

	public void resumeUpdates() {
		d_helper.resumeUpdates();
	}

	/**
	 * Writes the data to the peer now.
	 */
	protected void forceUpdate() {
		Native.manager.writeData(this);
	}

	@Override
	public Object clone() {
		try {
			ANativelyMirrored copy = (ANativelyMirrored)super.clone();
			copy.d_helper = new NativelyMirroredHelper(copy);
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new UnsupportedOperationException(e);
		}
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		d_helper = new NativelyMirroredHelper(this);
	}
}
