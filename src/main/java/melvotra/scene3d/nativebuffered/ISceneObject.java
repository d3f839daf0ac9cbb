package melvotra.scene3d.nativebuffered;

import melvotra.io.nativexfer.ANativelyMirrored;
import melvotra.io.nativexfer.INativeStream;

/**
 * base of the objects a ModelScene renders itself (as opposed to an IRenderable).
 */
public abstract class ISceneObject extends ANativelyMirrored implements IDisplayable
{
	@Override
	public void writeNativeData(INativeStream s)
	{
	}
}
