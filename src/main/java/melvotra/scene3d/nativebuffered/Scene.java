/*
 * Holds the camera a scene renders through and sends it as the scene's native data.
 */
package melvotra.scene3d.nativebuffered;

import melvotra.io.nativexfer.ANativelyMirrored;
import melvotra.io.nativexfer.INativeStream;

/**
 * content rendered through a camera.
 */
public abstract class Scene extends ANativelyMirrored implements IRenderable
{
	private Camera d_camera = null;

	public Camera getCamera()
	{
		return d_camera;
	}

	public void setCamera(Camera camera)
	{
		d_camera = camera;
		// Marks the scene dirty so the new camera is written to the native side.
		markNativeDirty();
	}

	@Override
	public void writeNativeData(INativeStream s)
	{
		// d_camera is still null here if setCamera was never called.
		s.write(d_camera);
	}
}
