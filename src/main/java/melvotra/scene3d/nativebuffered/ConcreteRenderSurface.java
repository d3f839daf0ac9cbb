/*
 * Drives the native mirror of a surface by method index: render calls are flushed at once, and
 * depth queries wait for a float reply.
 */
package melvotra.scene3d.nativebuffered;

import melvotra.io.nativexfer.Native;

/**
 * a render surface the native renderer draws into directly.
 */
public abstract class ConcreteRenderSurface extends ARenderSurface implements IConcreteRenderSurface
{
	private static final int method_render = 0;
	private static final int method_getZValue = 1;

	@Override
	protected void forceRender(Viewport vp)
	{
		Native.manager.execMethod(ConcreteRenderSurface.class, this, method_render, vp.x, vp.y, vp.width, vp.height);
		// Flushing sends the queued render call now instead of leaving it buffered.
		Native.manager.flush();
	}

	@Override
	public void repaint()
	{
		render();
	}

	@Override
	public float getZValue(int x, int y)
	{
		// The lock spans the call, the flush and the read, so the float read is the reply to this
		// query.
		Native.manager.lockWriteBuffer();
		Native.manager.execMethod(ConcreteRenderSurface.class, this, method_getZValue, x, y);
		Native.manager.flush();
		float z = Native.manager.readFloat();
		Native.manager.unlockWriteBuffer();
		return z;
	}
}
