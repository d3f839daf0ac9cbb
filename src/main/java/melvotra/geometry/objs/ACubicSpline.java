/*
 * Evaluates a 3D parametric cubic whose coordinates are a*t^3 + b*t^2 + c*t + d, with one
 * coefficient set per axis. The tangent comes from the analytic derivative, and plane
 * intersections come from solving the cubic formed by substituting the curve into the plane
 * equation. Length, bounding box, picking and box tests all go through a fixed 24-segment polyline
 * from getSegments over t in [0,1].
 */
package melvotra.geometry.objs;

import java.util.ArrayList;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.ConvexHull;
import melvotra.geometry.Plane3d;
import melvotra.geometry.Util;
import melvotra.geometry.Util3D;
import melvotra.geometry.search.ITest;
import melvotra.scene3d.picking.IIsectCollector;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.util.theMath;
import melvotra.util.theUtil;

public abstract class ACubicSpline extends ACurve implements IParametricCurve
{
	static final long			serialVersionUID	= 1L;

	/**
	 * For each axis, a is the cubic, b the quadratic, c the linear and d the constant coefficient,
	 * so get(0) is (dx,dy,dz).
	 */
	public final double			ax, bx, cx, dx, ay, by, cy, dy, az, bz, cz, dz;

	public ACubicSpline(double ax, double bx, double cx, double dx, //
			double ay, double by, double cy, double dy, //
			double az, double bz, double cz, double dz)
	{
		this.ax = ax;
		this.ay = ay;
		this.az = az;
		this.bx = bx;
		this.by = by;
		this.bz = bz;
		this.cx = cx;
		this.cy = cy;
		this.cz = cz;
		this.dx = dx;
		this.dy = dy;
		this.dz = dz;
	}

	/**
	 * Expects at least 12 entries ordered ax,bx,cx,dx, then the y set, then the z set.
	 */
	public ACubicSpline(double[] coeffs)
	{
		this(coeffs[0], coeffs[1], coeffs[2], coeffs[3], coeffs[4], coeffs[5], coeffs[6], coeffs[7], coeffs[8],
				coeffs[9], coeffs[10], coeffs[11]);
	}

	public abstract ACubicSpline reverse();

	@Override
	public Point3d get(double t)
	{
		final double t2 = t * t;
		final double t3 = t2 * t;
		return new Point3d(ax * t3 + bx * t2 + cx * t + dx, //
				ay * t3 + by * t2 + cy * t + dy, //
				az * t3 + bz * t2 + cz * t + dz);
	}

	@Override
	public Vector3d getTangent(double t, Orient orient, boolean normalized)
	{
		final double t2 = t * t;
		final Vector3d result = new Vector3d(3 * ax * t2 + 2 * bx * t + cx, //
				3 * ay * t2 + 2 * by * t + cy, //
				3 * az * t2 + 2 * bz * t + cz);
		// NEGATIVE flips the derivative; normalizing uses a 1e-12 tolerance.
		if (orient == Orient.NEGATIVE)
			result.negate();
		if (normalized)
			Util3D.safeNormalize(result, 1e-12);
		return result;
	}

	public double[] getIsects(Plane3d plane, double err)
	{
		// Substituting the curve into nx*x + ny*y + nz*z + w = 0 collects each power of t; e.g.
		// plane (0,0,1,-0.5) and z = t give 0,0,1,-0.5 and the root t = 0.5.
		final double[] roots = theMath.solveCubic(plane.x * ax + plane.y * ay + plane.z * az, //
				plane.x * bx + plane.y * by + plane.z * bz, //
				plane.x * cx + plane.y * cy + plane.z * cz, //
				plane.x * dx + plane.y * dy + plane.z * dz + plane.w);
		ArrayList<Double> valid = new ArrayList<>(roots.length);
		for (int i = 0; i < roots.length; ++i) {
			// clampTIfValid signals a rejected root with NaN, and those roots are skipped.
			final double t = Util.clampTIfValid(roots[i], 0, 1, err);
			if (!Double.isNaN(t))
				valid.add(t);
		}
		return theUtil.toDoubleArray(valid);
	}

	protected static Point3d project(Point3d p1, Plane3d plane, Matrix4d xform)
	{
		final Point3d q = plane.projectOntoPlane(p1);
		xform.transform(q);
		return q;
	}

	@Override
	public Mesh getSegments(double distErr)
	{
		// distErr is not used: there are always 25 samples at t = 0, 1/24, ..., 1.
		Point3d[] verts = new Point3d[25];
		final double inc = (1 - 0) / 24.0;
		for (int i = 0; i < verts.length; ++i)
			verts[i] = get(i * inc);

		// 24 segments with two indices each; segment i joins vertices i and i+1.
		int[] indices = new int[48];
		for (int i = 0; i < verts.length - 1; ++i) {
			indices[i * 2] = i;
			indices[i * 2 + 1] = i + 1;
		}

		return new Mesh(verts, indices, Mesh.PT_LINESEGS);
	}

	public double length(double distErr)
	{
		double sum = 0;
		final Mesh segments = getSegments(distErr);

		// A sum of chord lengths, so it never exceeds the true arc length.
		for (int i = 0; i < segments.indices.length; i += 2)
			sum += segments.vertices[segments.indices[i]].distance(segments.vertices[segments.indices[i + 1]]);

		return sum;
	}

	@Override
	public AABox getBoundingBox(AABox dst)
	{
		// The box is taken from the polyline vertices only.
		return getSegments(0.001).getBoundingBox(dst);
	}

	@Override
	public void pickPoints(//
			IIsectCollector isects, IIsectFilter filter, Object id, //
			Point3d wpNear, Point3d wpFar, Vector3d invDir, ITest<AABox> geomTest)
	{
		getSegments(0.001).pickPoints(isects, filter, id, wpNear, wpFar, invDir, geomTest);
	}

	@Override
	public boolean intersectsBox(Object id, IIsectFilter filter, ConvexHull hull)
	{
		return getSegments(0.001).intersectsBox(id, filter, hull);
	}
}
