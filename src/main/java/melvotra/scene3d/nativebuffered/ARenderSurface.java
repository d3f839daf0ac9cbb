/*
 * Java side of a natively mirrored drawing surface that holds a root panel and a pixel size, which
 * writeNativeData serializes for the native peer. Every render, pause and resume call goes to a
 * private ARenderCounter, whose callbacks come back into the subclass's forceRender. Changing the
 * root panel or the size marks the mirror dirty, while updateLayout calls a native method directly
 * by index.
 */
package melvotra.scene3d.nativebuffered;

import melvotra.io.nativexfer.ANativelyMirrored;
import melvotra.io.nativexfer.INativeStream;
import melvotra.io.nativexfer.INativelyMirrored;
import melvotra.io.nativexfer.Native;
import melvotra.scene3d.FPSTimer;

public abstract class ARenderSurface extends ANativelyMirrored implements INativelyMirrored, IRenderSurface
{
	private RenderPanel d_rootPanel = null;
	private int d_width, d_height;
	private FPSTimer d_fpsTimer = new FPSTimer();
	private Thread d_animatingThread = null;

	/**
	 * The callbacks route back to this surface. The full viewport is rebuilt from the current size
	 * on each call, so after setSize(800, 600) it is (0, 0, 800, 600).
	 */
	private ARenderCounter d_renderCounter = new ARenderCounter() {
		@Override
		protected void forceRender(Viewport vp)
		{
			ARenderSurface.this.forceRender(vp);
		}
		@Override
		protected Viewport getFullVP()
		{
			return new Viewport(0, 0, ARenderSurface.this.getWidth(), ARenderSurface.this.getHeight());
		}
	};

	protected abstract void forceRender(Viewport vp);

	public ARenderSurface()
	{
		setRootPanel(new RenderPanel());
	}

	@Override
	public void writeNativeData(INativeStream xfer)
	{
		// The panel is written first, then width and height, and the native reader depends on this
		// order.
		xfer.write(d_rootPanel);
		xfer.writeInts(d_width, d_height);
	}

	@Override
	public Class resolveNativeClass()
	{
		return ARenderSurface.class;
	}


	@Override
	public void setRootPanel(RenderPanel rootPanel)
	{
		d_rootPanel = rootPanel;
		markNativeDirty();
	}

	@Override
	public RenderPanel getRootPanel()
	{
		return d_rootPanel;
	}

	@Override
	public void updateLayout()
	{
		Native.manager.execMethod(ARenderSurface.class, this, method_updateLayout);
	}
	private static final int method_updateLayout = 0;


	@Override
	public void setSize(int width, int height)
	{
		d_width = width;
		d_height = height;
		markNativeDirty();
	}

	@Override
	public int getWidth()
	{
		return d_width;
	}

	@Override
	public int getHeight()
	{
		return d_height;
	}

	public FPSTimer getFPSTimer()
	{
		return d_fpsTimer;
	}

	@Override
	public void pauseRender() {
		d_renderCounter.pauseRender();
	}

	@Override
	public void render() {
		d_renderCounter.render();
	}

	@Override
	public void render(Viewport vp) {
		d_renderCounter.render(vp);
	}

	@Override
	public void resumeRender() {
		d_renderCounter.resumeRender();
	}

	@Override
	public void resumeRender(boolean immediate) {
		d_renderCounter.resumeRender(immediate);
	}

}
