/*
 * Evaluates quadratic and cubic Bezier curves by repeated linear interpolation. It answers
 * nearest-point, length and plane-crossing queries numerically, by sampling t over [0, 1] instead
 * of solving in closed form. The static helpers crossings, closestT and length take any function
 * or IParametric3D, so other curves can reuse them. Reverse and transform build new curves and
 * leave the control points of this one in place.
 */
package melvotra.geometry;

import java.util.ArrayList;
import java.util.List;
import java.util.function.DoubleUnaryOperator;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/** Bezier curves in space, the 3D boundaries of quadratic and cubic path segments */
public abstract class Spline3D implements IParametric3D {
	private static final long serialVersionUID = 1L;

	/**
	 * Sampling grid: 32 intervals for crossing and closest-point searches, and four times that
	 * (128 chords) for length.
	 */
	private static final int SAMPLES = 32;

	@Override
	public double getClosestT(Point3d p) {
		return closestT(t -> get(t).distanceSquared(p));
	}

	@Override
	public double length() {
		return length(this);
	}

	@Override
	public boolean isLinear() {
		return false;
	}

	@Override
	public double[] getIsects(Plane3d plane, double tol) {
		// The zeros of plane.dot along the curve are the reported intersection parameters.
		return crossings(t -> plane.dot(get(t)), tol).stream().mapToDouble(Double::doubleValue).toArray();
	}

	/** parameters where f is within tol of zero at a sample, or changes sign between samples (narrowed by bisection) */
	static List<Double> crossings(DoubleUnaryOperator f, double tol) {
		List<Double> out = new ArrayList<Double>();
		// t = 0 is checked on its own because the loop starts at the first interior sample.
		double prevT = 0, prevD = f.applyAsDouble(0);
		if (Math.abs(prevD) <= tol)
			out.add(0.0);
		for (int i = 1; i <= SAMPLES; i++) {
			double t = i / (double)SAMPLES, d = f.applyAsDouble(t);
			if (Math.abs(d) <= tol) {
				out.add(t);
			} else if (Math.abs(prevD) > tol && (prevD < 0) != (d < 0)) {
				double lo = prevT, hi = t, dlo = prevD;
				// Sixty halvings shrink the 1/32 bracket by a factor of 2^60, past double
				// precision.
				for (int k = 0; k < 60; k++) {
					double m = (lo + hi) * 0.5, dm = f.applyAsDouble(m);
					// Keeps the bracket rule that lo has dlo's sign and hi the other sign; an
					// exact zero at m counts as non-negative.
					if ((dm < 0) == (dlo < 0)) {
						lo = m;
						dlo = dm;
					} else
						hi = m;
				}
				out.add((lo + hi) * 0.5);
			}
			prevT = t;
			prevD = d;
		}
		return out;
	}

	/**
	 * @param dist2 squared distance to the curve point at t
	 * @return nearest parameter by sampling, then narrowed by ternary search around the best sample
	 */
	public static double closestT(DoubleUnaryOperator dist2) {
		double best = 0, bestD = Double.MAX_VALUE;
		for (int i = 0; i <= SAMPLES; i++) {
			double d = dist2.applyAsDouble(i / (double)SAMPLES);
			if (d < bestD) {
				bestD = d;
				best = i / (double)SAMPLES;
			}
		}
		// The search window spans one sample step on each side of the best sample, clamped to [0,
		// 1]; for example, best = 0 gives [0, 1/32].
		double lo = Math.max(0, best - 1.0 / SAMPLES), hi = Math.min(1, best + 1.0 / SAMPLES);
		// Each step keeps two thirds of the window, stopping after 80 steps or once the window is
		// narrower than 1e-14.
		for (int i = 0; i < 80 && hi - lo > 1e-14; i++) {
			double m1 = lo + (hi - lo) / 3, m2 = hi - (hi - lo) / 3;
			if (dist2.applyAsDouble(m1) <= dist2.applyAsDouble(m2))
				hi = m2;
			else
				lo = m1;
		}
		return (lo + hi) * 0.5;
	}

	/** polyline length over fine samples */
	static double length(IParametric3D c) {
		double len = 0;
		Point3d prev = c.get(0);
		// The sum of 128 chord lengths, which can never exceed the true arc length.
		for (int i = 1; i <= SAMPLES * 4; i++) {
			Point3d p = c.get(i / (SAMPLES * 4.0));
			len += prev.distance(p);
			prev = p;
		}
		return len;
	}

	private static Point3d lerp(Point3d a, Point3d b, double t) {
		return Util3D.linesegPoint(a, b, t);
	}

	public static class Quadratic extends Spline3D {
		private static final long serialVersionUID = 1L;

		public final Point3d p0, c, p1;

		public Quadratic(Point3d p0, Point3d c, Point3d p1) {
			this.p0 = p0;
			this.c = c;
			this.p1 = p1;
		}

		@Override
		public Point3d get(double t) {
			// For p0 = (0,0,0), c = (1,2,0), p1 = (2,0,0) at t = 0.5, the inner points are
			// (0.5,1,0) and (1.5,1,0), giving (1,1,0).
			return lerp(lerp(p0, c, t), lerp(c, p1, t), t);
		}

		@Override
		public Vector3d getTangent(double t) {
			// A quadratic Bezier's derivative is 2 times the difference of its two first-level
			// interpolants.
			Vector3d v = Util3D.vector(lerp(p0, c, t), lerp(c, p1, t));
			v.scale(2);
			return v;
		}

		@Override
		public Quadratic reverse() {
			// Only the end points swap, so the result's get(t) equals this curve's get(1 - t).
			return new Quadratic(p1, c, p0);
		}

		@Override
		public Quadratic transform(Matrix4d m) {
			// For an affine m, transforming the control points transforms the whole curve.
			return new Quadratic(Util3D.xform(m, p0), Util3D.xform(m, c), Util3D.xform(m, p1));
		}
	}

	public static class Cubic extends Spline3D {
		private static final long serialVersionUID = 1L;

		public final Point3d p0, c0, c1, p1;

		public Cubic(Point3d p0, Point3d c0, Point3d c1, Point3d p1) {
			this.p0 = p0;
			this.c0 = c0;
			this.c1 = c1;
			this.p1 = p1;
		}

		@Override
		public Point3d get(double t) {
			Point3d a = lerp(p0, c0, t), b = lerp(c0, c1, t), d = lerp(c1, p1, t);
			// A second round of interpolation over a, b, d gives the cubic point.
			return lerp(lerp(a, b, t), lerp(b, d, t), t);
		}

		@Override
		public Vector3d getTangent(double t) {
			Point3d a = lerp(p0, c0, t), b = lerp(c0, c1, t), d = lerp(c1, p1, t);
			// A cubic's derivative is 3 times the difference of its two second-level points.
			Vector3d v = Util3D.vector(lerp(a, b, t), lerp(b, d, t));
			v.scale(3);
			return v;
		}

		@Override
		public Cubic reverse() {
			// Both ends and both control points swap places, so the result runs from p1 back to
			// p0.
			return new Cubic(p1, c1, c0, p0);
		}

		@Override
		public Cubic transform(Matrix4d m) {
			return new Cubic(Util3D.xform(m, p0), Util3D.xform(m, c0), Util3D.xform(m, c1), Util3D.xform(m, p1));
		}
	}
}
