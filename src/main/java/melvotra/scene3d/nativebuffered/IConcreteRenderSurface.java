package melvotra.scene3d.nativebuffered;

/**
 * a render surface with its own pixels.
 */
public interface IConcreteRenderSurface extends IRenderSurface
{
	/**
	 * @return the depth at the pixel (bottom-left origin): 0 at the near plane, 1 at the far plane.
	 */
	public float getZValue(int x, int y);
}
