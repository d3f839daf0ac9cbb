package melvotra.scene3d.nativebuffered;

/**
 * counts nested pauses of rendering. A render asked for while paused only marks its region dirty;
 * the last resume renders the dirty region.
 */
public abstract class ARenderCounter
{
	private int d_pauseCount = 0;
	private Viewport d_dirty = null;

	protected abstract void forceRender(Viewport vp);

	protected abstract Viewport getFullVP();

	public synchronized void pauseRender()
	{
		d_pauseCount++;
	}

	public void render()
	{
		render(getFullVP());
	}

	public void render(Viewport vp)
	{
		synchronized (this)
		{
			d_dirty = (d_dirty == null) ? vp : d_dirty.union(vp);
			if (d_pauseCount > 0)
				return;
			vp = d_dirty;
			d_dirty = null;
		}
		forceRender(vp);
	}

	public void resumeRender()
	{
		resumeRender(true);
	}

	/**
	 * @param immediate - render the region dirtied while paused now; otherwise it stays dirty
	 * and goes with the next render.
	 */
	public void resumeRender(boolean immediate)
	{
		Viewport vp;
		synchronized (this)
		{
			d_pauseCount--;
			if (d_pauseCount > 0 || d_dirty == null || !immediate)
				return;
			vp = d_dirty;
			d_dirty = null;
		}
		forceRender(vp);
	}
}
