package melvotra.scene3d.nativebuffered;

import melvotra.scene3d.geom.IDisplayProps;
import melvotra.scene3d.geom.IMaterial;

/**
 * display settings for geometry sent to the native renderer.
 */
public interface INativeDisplayProps extends IDisplayProps
{
	/**
	 * @return the largest distance allowed between a curve and its polyline.
	 */
	public double getCurveError();

	/**
	 * @return the largest distance allowed between a surface and its triangles.
	 */
	public double getFaceError();

	/**
	 * @return the native copy of the material, or null.
	 */
	public NativeMaterial getNativeMat(IMaterial mat);
}
