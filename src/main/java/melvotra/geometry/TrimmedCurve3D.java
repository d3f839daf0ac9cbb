/*
 * Maps its own t in [0, 1] linearly onto the base curve's range t0..t1 and hands evaluation to the
 * base, scaling tangents by the chain rule. Closest-point and length queries use the base's answer
 * when the base is linear, and otherwise Spline3D's sampling over the trimmed range. Plane hits
 * come from the whole base, are mapped back, and are kept only where Util.clampTIfValid accepts
 * them.
 */
package melvotra.geometry;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/** the part of a base curve from t0 to t1, re-parameterised onto [0, 1] (t0 > t1 runs backwards) */
public class TrimmedCurve3D implements IParametric3D {
	private static final long serialVersionUID = 1L;

	private final IParametric3D d_base;
	private final double d_t0, d_t1;

	public TrimmedCurve3D(IParametric3D base, double t0, double t1) {
		d_base = base;
		d_t0 = t0;
		d_t1 = t1;
	}

	private double toBase(double t) {
		// Example: with t0 = 0.2 and t1 = 0.6, t = 0.5 maps to base t = 0.4.
		return d_t0 + t * (d_t1 - d_t0);
	}

	private double fromBase(double tb) {
		// When t0 == t1 every base parameter maps to 0, which avoids a division by zero.
		return d_t1 == d_t0 ? 0 : (tb - d_t0) / (d_t1 - d_t0);
	}

	@Override
	public Point3d get(double t) {
		return d_base.get(toBase(t));
	}

	@Override
	public Vector3d getTangent(double t) {
		Vector3d v = d_base.getTangent(toBase(t));
		// Chain rule: the derivative is the base tangent times (t1 - t0), which is negative when
		// the trim runs backwards.
		v.scale(d_t1 - d_t0);
		return v;
	}

	@Override
	public double getClosestT(Point3d p) {
		if (isLinear())
			return Math.min(1, Math.max(0, fromBase(d_base.getClosestT(p))));
		return Spline3D.closestT(t -> get(t).distanceSquared(p));
	}

	@Override
	public double length() {
		if (isLinear())
			return get(0).distance(get(1));
		return Spline3D.length(this);
	}

	@Override
	public boolean isLinear() {
		return d_base.isLinear();
	}

	@Override
	public TrimmedCurve3D reverse() {
		return new TrimmedCurve3D(d_base, d_t1, d_t0);
	}

	@Override
	public double[] getIsects(Plane3d plane, double tol) {
		double[] tb = d_base.getIsects(plane, tol);
		List<Double> out = new ArrayList<Double>(tb.length);
		// Turns a distance tolerance into parameter units; for example, tol 0.01 on a length of 10
		// gives err ≈ 0.001. The 1e-300 floor stops a division by zero.
		double err = 1e-12 + tol / Math.max(length(), 1e-300);
		for (double t : tb) {
			double ti = Util.clampTIfValid(fromBase(t), 0, 1, err);
			// A NaN from clampTIfValid marks a base hit that is dropped.
			if (!Double.isNaN(ti))
				out.add(ti);
		}
		return out.stream().mapToDouble(Double::doubleValue).toArray();
	}

	@Override
	public TrimmedCurve3D transform(Matrix4d m) {
		// The base is transformed while the parameter range stays the same.
		return new TrimmedCurve3D(d_base.transform(m), d_t0, d_t1);
	}
}
