/*
 * Represents a straight 2D segment for the IParametric2D curve interface, with t running linearly
 * from p1 to p2. Point and tangent queries use Util2D, and nearest-point, crossing and overlap
 * queries use Inter2D. Crossings with any other kind of curve fall back to Spline2D's sampled
 * polyline test. The endpoints are public, mutable and held by reference, so changing a passed
 * point changes the segment.
 */
package melvotra.geometry;

import java.awt.geom.Path2D;
import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point2d;
import javax.vecmath.Vector2d;

/** straight segment from p1 (t = 0) to p2 (t = 1) */
public class LineSeg2D implements IParametric2D {
	public Point2d p1, p2;

	public LineSeg2D(Point2d p1, Point2d p2) {
		this.p1 = p1;
		this.p2 = p2;
	}

	@Override
	public Point2d get(double t) {
		// At the two ends a copy of the stored endpoint is returned rather than an interpolated
		// point.
		if (t == 0)
			return new Point2d(p1);
		if (t == 1)
			return new Point2d(p2);
		return Util2D.linePoint(p1, p2, t);
	}

	@Override
	public Vector2d getTangent(double t) {
		// The same vector between the endpoints is returned for every t, since a straight segment
		// has constant direction.
		return Util2D.vector(p1, p2);
	}

	@Override
	public double getClosestT(Point2d p) {
		return Inter2D.nearestTOnLineSeg(p, p1, p2);
	}

	@Override
	public boolean isValid(double tol) {
		return p1.distance(p2) > tol;
	}

	@Override
	public LineSeg2D reverse() {
		return new LineSeg2D(p2, p1);
	}

	@Override
	public LineSeg2D subsegment(double t0, double t1) {
		return new LineSeg2D(get(t0), get(t1));
	}

	@Override
	public void setBegin(Point2d p) {
		p1 = p;
	}

	@Override
	public void setEnd(Point2d p) {
		p2 = p;
	}

	@Override
	public void append(Path2D.Double path) {
		// Only a lineTo is needed because the interface requires the path's current point to
		// already be p1.
		path.lineTo(p2.x, p2.y);
	}

	@Override
	public List<double[]> getIsects(IParametric2D other, double tol) {
		// A non-segment curve goes to the polyline test, where this segment is sampled as a single
		// piece.
		if (!(other instanceof LineSeg2D))
			return Spline2D.isects(this, other, tol);
		LineSeg2D o = (LineSeg2D)other;
		List<double[]> out = new ArrayList<double[]>(1);
		double[] tt = Inter2D.isectLineSegLineSeg(p1, p2, o.p1, o.p2, tol);
		if (tt != null)
			out.add(tt);
		return out;
	}

	@Override
	public List<double[][]> getAlignedSegs(IParametric2D other, double tol) {
		List<double[][]> out = new ArrayList<double[][]>(1);
		// Overlaps are only looked for between two segments; any other curve gives an empty list.
		if (other instanceof LineSeg2D) {
			LineSeg2D o = (LineSeg2D)other;
			double[][] overlap = Inter2D.lineSeglineSegOverlap(p1, p2, o.p1, o.p2, tol);
			if (overlap != null)
				out.add(overlap);
		}
		return out;
	}

	@Override
	public List<double[]> getLineIsects(Point2d linePt, Vector2d lineDir, double tol) {
		List<double[]> out = new ArrayList<double[]>(1);
		double[] tt = Inter2D.isectLineLine(p1, Util2D.vector(p1, p2), linePt, lineDir, tol);
		if (tt != null) {
			// The hit is kept only when Util.clampTIfValid gives a number for the segment
			// parameter; a NaN result drops it.
			double t = Util.clampTIfValid(tt[0], 0, 1, tol);
			if (!Double.isNaN(t))
				out.add(new double[] { t, tt[1] });
		}
		return out;
	}
}
