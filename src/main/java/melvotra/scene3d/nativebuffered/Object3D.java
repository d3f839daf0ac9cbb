/*
 * Base for natively mirrored scene objects, whose visibility is set by a direct native method
 * call.
 */
package melvotra.scene3d.nativebuffered;

import melvotra.io.nativexfer.ANativelyMirrored;
import melvotra.io.nativexfer.INativeStream;
import melvotra.io.nativexfer.Native;

/**
 * base of the objects placed in a scene.
 */
public abstract class Object3D extends ANativelyMirrored
{
	private static final int method_setVisible = 0;

	public void setVisible(boolean b)
	{
		// Visibility has no Java-side field, so writeNativeData sends nothing for it.
		Native.manager.execMethod(Object3D.class, this, method_setVisible, b);
	}

	@Override
	public void writeNativeData(INativeStream s)
	{
	}
}
