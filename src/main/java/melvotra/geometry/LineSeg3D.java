/*
 * Represents a straight 3D segment for IParametric3D, with t running linearly from p1 to p2.
 * Points and the direction come from Util3D, the nearest parameter from Inter3D, and plane
 * crossings from the plane values at the two ends.
 */
package melvotra.geometry;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/** straight segment from p1 (t = 0) to p2 (t = 1) */
public class LineSeg3D implements IParametric3D {
	private static final long serialVersionUID = 1L;

	public final Point3d p1, p2;

	public LineSeg3D(Point3d p1, Point3d p2) {
		this.p1 = p1;
		this.p2 = p2;
	}

	public Point3d getP1() {
		return p1;
	}

	public Point3d getP2() {
		return p2;
	}

	/** @return p2 - p1 */
	public Vector3d getDir() {
		return Util3D.vector(p1, p2);
	}

	/** @return unit direction */
	public Vector3d getDirN() {
		Vector3d v = getDir();
		v.normalize();
		return v;
	}

	@Override
	public Point3d get(double t) {
		if (t == 0)
			return new Point3d(p1);
		if (t == 1)
			return new Point3d(p2);
		return Util3D.linesegPoint(p1, p2, t);
	}

	@Override
	public Vector3d getTangent(double t) {
		// The tangent is the full p2 - p1 for every t, not a unit vector.
		return getDir();
	}

	@Override
	public double getClosestT(Point3d p) {
		return Inter3D.nearestTOnLineSeg(p1, p2, p);
	}

	@Override
	public double length() {
		return p1.distance(p2);
	}

	@Override
	public boolean isLinear() {
		return true;
	}

	@Override
	public LineSeg3D reverse() {
		return new LineSeg3D(p2, p1);
	}

	@Override
	public double[] getIsects(Plane3d plane, double tol) {
		double d1 = plane.dot(p1), d2 = plane.dot(p2);
		if (d1 == d2)
			return new double[0]; // parallel to the plane, or lying in it
		// The crossing is t = d1 / (d1 - d2); for d1 = 2 and d2 = -6 that gives t = 0.25. Dividing
		// tol by the length turns it into a parameter range; the floor on the length avoids
		// dividing by zero and the small extra term adds slack.
		double t = Util.clampTIfValid(d1 / (d1 - d2), 0, 1, tol / Math.max(length(), 1e-300) + 1e-12);
		return Double.isNaN(t) ? new double[0] : new double[] { t };
	}

	@Override
	public LineSeg3D transform(Matrix4d m) {
		return new LineSeg3D(Util3D.xform(m, p1), Util3D.xform(m, p2));
	}
}
