/*
 * A cubic segment from p1 to p2, shaped by neighbours p0 and p3 with knot spacing set by Type. The
 * constructor turns the points into per-axis power-basis coefficients and passes them to
 * ACubicSpline. The four points are kept so that reverse, transform and optimize can rebuild a
 * curve and recompute its coefficients.
 */
package melvotra.geometry.objs;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import melvotra.geometry.Spline3D;
import melvotra.geometry.Util3D;

/**
 * Catmull-Rom segment from p1 to p2, shaped by the neighbours p0 and p3.
 */
public class CatmullRomSpline extends ACubicSpline
{
	static final long serialVersionUID = 1L;

	/** knot spacing: exponent of the distance between control points */
	public enum Type {
		/**
		 * Each knot interval is distance^alpha.
		 */
		UNIFORM(0), CENTRIPETAL(0.5), CHORDAL(1);

		public final double alpha;

		private Type(double alpha) {
			this.alpha = alpha;
		}
	}

	public final Type type;
	public final Point3d p0, p1, p2, p3;

	public CatmullRomSpline(Type type, Point3d p0, Point3d p1, Point3d p2, Point3d p3)
	{
		super(coefficients(type, p0, p1, p2, p3));
		this.type = type;
		this.p0 = p0;
		this.p1 = p1;
		this.p2 = p2;
		this.p3 = p3;
	}

	private static double knot(Point3d a, Point3d b, double alpha)
	{
		double d = Math.pow(a.distance(b), alpha);
		// A near-zero interval would divide by zero in coefficients, so 1 is used instead; with
		// alpha 0 the interval is always 1.
		return d < 1e-12 ? 1 : d;
	}

	/** cubic coefficients (a t^3 + b t^2 + c t + d per axis) of the Hermite form */
	private static double[] coefficients(Type type, Point3d p0, Point3d p1, Point3d p2, Point3d p3)
	{
		double t01 = knot(p0, p1, type.alpha), t12 = knot(p1, p2, type.alpha), t23 = knot(p2, p3, type.alpha);
		double[][] pts = { { p0.x, p1.x, p2.x, p3.x }, { p0.y, p1.y, p2.y, p3.y }, { p0.z, p1.z, p2.z, p3.z } };
		double[] out = new double[12];
		for (int i = 0; i < 3; i++) {
			double[] p = pts[i];
			// End tangents scaled to the p1–p2 interval; with uniform knots (all 1), m1 works out
			// to (p2 - p0)/2.
			double m1 = p[2] - p[1] + t12 * ((p[1] - p[0]) / t01 - (p[2] - p[0]) / (t01 + t12));
			double m2 = p[2] - p[1] + t12 * ((p[3] - p[2]) / t23 - (p[3] - p[1]) / (t12 + t23));
			// Hermite converted to power basis: at t = 0 the value is d = p1, and at t = 1 a + b +
			// c + d sums to p2.
			out[i * 4] = 2 * p[1] - 2 * p[2] + m1 + m2;
			out[i * 4 + 1] = -3 * p[1] + 3 * p[2] - 2 * m1 - m2;
			out[i * 4 + 2] = m1;
			// Layout per axis i is out[4i..4i+3] = a, b, c, d, with the axes in x, y, z order.
			out[i * 4 + 3] = p[1];
		}
		return out;
	}

	@Override
	public CatmullRomSpline reverse()
	{
		// The same points in reverse order, so the segment runs from p2 to p1.
		return new CatmullRomSpline(type, p3, p2, p1, p0);
	}

	@Override
	public CatmullRomSpline transform(Matrix4d xform)
	{
		// Coefficients are recomputed from the transformed points because the knot intervals
		// depend on distances, which non-rigid transforms change.
		return new CatmullRomSpline(type, Util3D.xform(xform, p0), Util3D.xform(xform, p1),
				Util3D.xform(xform, p2), Util3D.xform(xform, p3));
	}

	@Override
	public CatmullRomSpline optimize(IPointOptimizer opt)
	{
		Point3d n0 = opt.getExisting(p0), n1 = opt.getExisting(p1), n2 = opt.getExisting(p2), n3 = opt.getExisting(p3);
		// Compared by reference: when the optimizer returns the same points, the curve stays as it
		// is.
		if (n0 == p0 && n1 == p1 && n2 == p2 && n3 == p3)
			return this;
		return new CatmullRomSpline(type, n0, n1, n2, n3);
	}

	@Override
	public IDOF getDOF()
	{
		return IDOF.FREE;
	}

	@Override
	public Point3d project(Point3d pos, double tolerance)
	{
		// The nearest point comes from Spline3D's sampled search over t.
		return get(Spline3D.closestT(t -> get(t).distanceSquared(pos)));
	}
}
