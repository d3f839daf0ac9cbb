package melvotra.scene3d.nativebuffered;

import java.io.Serializable;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * the state of a camera, to be applied to a camera later.
 */
public class CameraRecord implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * the projection-specific part of a camera's state.
	 */
	public static interface IFrustumRecord extends Serializable
	{
		public boolean tolEquals(IFrustumRecord record, double tol);

		/**
		 * @return the record between this (t = 0) and the given one (t = 1).
		 */
		public IFrustumRecord slerp(IFrustumRecord record, double t);
	}

	public final Point3d loc;
	public final Point3d ref;
	public final Vector3d up;
	public final double zoom;
	public final Point2d zoomLoc;
	public final double near;
	public final double far;
	public final IFrustumRecord frustum;

	public CameraRecord(Point3d loc, Point3d ref, Vector3d up, double zoom, Point2d zoomLoc, double near, double far,
			IFrustumRecord frustum)
	{
		this.loc = loc;
		this.ref = ref;
		this.up = up;
		this.zoom = zoom;
		this.zoomLoc = zoomLoc;
		this.near = near;
		this.far = far;
		this.frustum = frustum;
	}
}
