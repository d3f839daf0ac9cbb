package melvotra.scene3d.nativebuffered;

/**
 * a render surface with no pixels of its own, drawn into a concrete surface.
 */
public interface VirtualRenderSurface extends IRenderSurface
{
	/**
	 * @return the concrete surface this one draws into, or null.
	 */
	public IConcreteRenderSurface getBackingSurface();
}
