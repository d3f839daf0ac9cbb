package melvotra.scene3d.nativebuffered;

/**
 * a rectangle of a render surface in pixels, with its origin at the bottom-left.
 */
public class Viewport
{
	public final int x, y, width, height;

	public Viewport(int x, int y, int width, int height)
	{
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	/**
	 * @return the smallest viewport holding this one and the given one.
	 */
	public Viewport union(Viewport vp)
	{
		int x0 = Math.min(x, vp.x), y0 = Math.min(y, vp.y);
		int x1 = Math.max(x + width, vp.x + vp.width), y1 = Math.max(y + height, vp.y + vp.height);
		return new Viewport(x0, y0, x1 - x0, y1 - y0);
	}
}
