/*
 * Gathers shared geometry constants: a 4x4 identity matrix given by its sixteen row-major entries,
 * and zero and axis direction vectors that come from Util3D.
 */
package melvotra.geometry;

import javax.vecmath.Matrix4d;
import javax.vecmath.Vector3d;

/** shared constants; do not modify them */
public class GeomConstants {
	public static final Matrix4d IDENTITY4d = new Matrix4d(1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1);

	/**
	 * These fields refer to the same objects as the Util3D fields, so changing one changes the
	 * other.
	 */
	public static final Vector3d VEC3D_ZERO = Util3D.VEC_ZERO;
	public static final Vector3d VEC3D_XPOS = Util3D.VEC3D_XPOS;
	public static final Vector3d VEC3D_XNEG = Util3D.VEC3D_XNEG;
	public static final Vector3d VEC3D_YPOS = Util3D.VEC3D_YPOS;
	public static final Vector3d VEC3D_YNEG = Util3D.VEC3D_YNEG;
	public static final Vector3d VEC3D_ZPOS = Util3D.VEC3D_ZPOS;
	public static final Vector3d VEC3D_ZNEG = Util3D.VEC3D_ZNEG;
}
