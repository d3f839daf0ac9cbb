/*
 * Provides quadratic and cubic Bezier segments for IParametric2D, evaluated by repeated linear
 * interpolation of their control points. The shared queries are numeric: length is estimated from
 * sampled points, closest point and line crossings go through Spline3D's one-variable helpers, and
 * crossings with other curves intersect sampled polylines. Subsegments are cut with ShapeUtil on
 * AWT curve objects and reversed when t0 is greater than t1. The end points are the public fields
 * p0 and p1, held by reference.
 */
package melvotra.geometry;

import java.awt.geom.CubicCurve2D;
import java.awt.geom.Path2D;
import java.awt.geom.QuadCurve2D;
import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point2d;
import javax.vecmath.Vector2d;

/** Bezier curves in the plane: the quadratic and cubic segments of a path */
public abstract class Spline2D implements IParametric2D {
	/**
	 * Number of polyline pieces a curve is split into for length and crossing estimates.
	 */
	private static final int SAMPLES = 32;

	public Point2d p0, p1;

	@Override
	public void setBegin(Point2d p) {
		p0 = p;
	}

	@Override
	public void setEnd(Point2d p) {
		p1 = p;
	}

	@Override
	public double getClosestT(Point2d p) {
		// Squared distance has the same minimising t as distance, so no square root is needed.
		return Spline3D.closestT(t -> get(t).distanceSquared(p));
	}

	@Override
	public boolean isValid(double tol) {
		// The polyline length through the samples is never more than the true arc length, so a
		// curve only slightly longer than tol can still be judged invalid.
		double len = 0;
		Point2d prev = get(0);
		for (int i = 1; i <= SAMPLES; i++) {
			Point2d p = get(i / (double)SAMPLES);
			len += prev.distance(p);
			prev = p;
		}
		return len > tol;
	}

	@Override
	public List<double[]> getIsects(IParametric2D other, double tol) {
		return isects(this, other, tol);
	}

	/** curved pieces do not run along each other over a stretch */
	@Override
	public List<double[][]> getAlignedSegs(IParametric2D other, double tol) {
		return new ArrayList<double[][]>(0);
	}

	@Override
	public List<double[]> getLineIsects(Point2d linePt, Vector2d lineDir, double tol) {
		List<double[]> out = new ArrayList<double[]>();
		// Spline3D.crossings is asked for the t where side is 0; each such t is paired with the
		// point's parameter along the line.
		for (double t : Spline3D.crossings(t -> side(get(t), linePt, lineDir), 0))
			out.add(new double[] { t, Util2D.tOnLine(linePt, lineDir, get(t)) });
		return out;
	}

	/**
	 * The signed cross product is positive on one side of the line and negative on the other, and
	 * its size scales with the length of lineDir.
	 */
	private static double side(Point2d p, Point2d linePt, Vector2d lineDir) {
		return Util2D.cross(lineDir.x, lineDir.y, p.x - linePt.x, p.y - linePt.y);
	}

	/** crossings of two curves through their sampled polylines */
	static List<double[]> isects(IParametric2D a, IParametric2D b, double tol) {
		List<double[]> out = new ArrayList<double[]>();
		Point2d[] pa = sample(a), pb = sample(b);
		int na = pa.length - 1, nb = pb.length - 1;
		for (int i = 0; i < na; i++)
			for (int j = 0; j < nb; j++) {
				double[] tt = Inter2D.isectLineSegLineSeg(pa[i], pa[i + 1], pb[j], pb[j + 1], tol);
				if (tt == null)
					continue;
				// Piece parameters map back to whole-curve parameters; for piece i = 5 of na = 32
				// with tt[0] = 0.5, t = 5.5 / 32, about 0.172.
				double[] t = { (i + tt[0]) / na, (j + tt[1]) / nb };
				// A hit within tol of an earlier one in both parameters is dropped, which keeps a
				// crossing at a sample point shared by two neighbouring pieces from being reported
				// twice.
				boolean dup = false;
				for (double[] o : out)
					dup |= Math.abs(o[0] - t[0]) <= tol && Math.abs(o[1] - t[1]) <= tol;
				if (!dup)
					out.add(t);
			}
		return out;
	}

	private static Point2d[] sample(IParametric2D c) {
		// A straight segment needs only one piece, so a segment against a curve tests 32 piece
		// pairs instead of 1024.
		int n = c instanceof LineSeg2D ? 1 : SAMPLES;
		Point2d[] pts = new Point2d[n + 1];
		for (int i = 0; i <= n; i++)
			pts[i] = c.get(i / (double)n);
		return pts;
	}

	private static Point2d lerp(Point2d a, Point2d b, double t) {
		return Util2D.linePoint(a, b, t);
	}

	public static class Quadratic extends Spline2D {
		public Point2d c;

		public Quadratic(Point2d p0, Point2d c, Point2d p1) {
			this.p0 = p0;
			this.c = c;
			this.p1 = p1;
		}

		@Override
		public Point2d get(double t) {
			// Interpolating along both legs and then between the two results gives the quadratic
			// Bezier point.
			return lerp(lerp(p0, c, t), lerp(c, p1, t), t);
		}

		@Override
		public Vector2d getTangent(double t) {
			// The quadratic's derivative is twice the step between the two first-level points; at
			// t = 0 this is 2(c - p0).
			Vector2d v = Util2D.vector(lerp(p0, c, t), lerp(c, p1, t));
			v.scale(2);
			return v;
		}

		@Override
		public Quadratic reverse() {
			// Reversal swaps the ends and keeps the single control point, so the shape is
			// unchanged.
			return new Quadratic(p1, c, p0);
		}

		@Override
		public Quadratic subsegment(double t0, double t1) {
			// The cut runs from the smaller to the larger parameter and is reversed afterwards
			// when t0 > t1, so subsegment(0.8, 0.2) runs from the point at 0.8 back to the point
			// at 0.2.
			QuadCurve2D q = ShapeUtil.subcurve(new QuadCurve2D.Double(p0.x, p0.y, c.x, c.y, p1.x, p1.y),
					Math.min(t0, t1), Math.max(t0, t1));
			Quadratic r = new Quadratic(new Point2d(q.getX1(), q.getY1()), new Point2d(q.getCtrlX(), q.getCtrlY()),
					new Point2d(q.getX2(), q.getY2()));
			return t0 <= t1 ? r : r.reverse();
		}

		@Override
		public void append(Path2D.Double path) {
			// The path's current point must already be p0.
			path.quadTo(c.x, c.y, p1.x, p1.y);
		}
	}

	public static class Cubic extends Spline2D {
		public Point2d c0, c1;

		public Cubic(Point2d p0, Point2d c0, Point2d c1, Point2d p1) {
			this.p0 = p0;
			this.c0 = c0;
			this.c1 = c1;
			this.p1 = p1;
		}

		@Override
		public Point2d get(double t) {
			Point2d a = lerp(p0, c0, t), b = lerp(c0, c1, t), d = lerp(c1, p1, t);
			// Three levels of interpolation give the cubic Bezier point.
			return lerp(lerp(a, b, t), lerp(b, d, t), t);
		}

		@Override
		public Vector2d getTangent(double t) {
			Point2d a = lerp(p0, c0, t), b = lerp(c0, c1, t), d = lerp(c1, p1, t);
			// The cubic's derivative is three times the step between the two second-level points;
			// at t = 0 this is 3(c0 - p0).
			Vector2d v = Util2D.vector(lerp(a, b, t), lerp(b, d, t));
			v.scale(3);
			return v;
		}

		@Override
		public Cubic reverse() {
			// Reversal also swaps the two control points, so the same shape is traced backwards.
			return new Cubic(p1, c1, c0, p0);
		}

		@Override
		public Cubic subsegment(double t0, double t1) {
			CubicCurve2D q = ShapeUtil.subcurve(
					new CubicCurve2D.Double(p0.x, p0.y, c0.x, c0.y, c1.x, c1.y, p1.x, p1.y),
					Math.min(t0, t1), Math.max(t0, t1));
			Cubic r = new Cubic(new Point2d(q.getX1(), q.getY1()), new Point2d(q.getCtrlX1(), q.getCtrlY1()),
					new Point2d(q.getCtrlX2(), q.getCtrlY2()), new Point2d(q.getX2(), q.getY2()));
			return t0 <= t1 ? r : r.reverse();
		}

		@Override
		public void append(Path2D.Double path) {
			// The path's current point must already be p0.
			path.curveTo(c0.x, c0.y, c1.x, c1.y, p1.x, p1.y);
		}
	}
}
