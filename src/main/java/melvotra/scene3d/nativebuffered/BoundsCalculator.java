package melvotra.scene3d.nativebuffered;

import melvotra.geometry.AABox;
import melvotra.io.nativexfer.ANativelyMirrored;
import melvotra.io.nativexfer.INativeStream;
import melvotra.io.nativexfer.Native;

/**
 * collects on the native side the bounds of the objects it is passed to.
 */
public class BoundsCalculator extends ANativelyMirrored
{
	private static final int method_getBounds = 0;

	public BoundsCalculator()
	{
		nativeConstructed(BoundsCalculator.class);
	}

	@Override
	public Class resolveNativeClass()
	{
		return BoundsCalculator.class;
	}

	@Override
	public void writeNativeData(INativeStream s)
	{
	}

	/**
	 * @return the bounds collected so far, or an empty box.
	 */
	public AABox getBounds()
	{
		Native.manager.lockWriteBuffer();
		Native.manager.execMethod(BoundsCalculator.class, this, method_getBounds);
		Native.manager.flush();
		boolean valid = Native.manager.readBoolean();
		double[] d = new double[6];
		Native.manager.readDoubles(d);
		Native.manager.unlockWriteBuffer();
		return valid ? new AABox(d[0], d[1], d[2], d[3], d[4], d[5]) : new AABox();
	}
}
