package melvotra.geometry;

import javax.vecmath.Point3d;

import melvotra.geometry.search.Containment;
import melvotra.geometry.search.ITest;

/** finds the boxes a line segment passes through */
public class LineSegRTreeTest implements ITest<AABox> {
	private static final double EPS = 1e-9;

	private final Point3d d_p1, d_p2;

	public LineSegRTreeTest(Point3d p1, Point3d p2) {
		d_p1 = p1;
		d_p2 = p2;
	}

	@Override
	public Containment test(AABox b) {
		// slab test of the segment p1 + t (p2 - p1), t in [0, 1]
		double t0 = 0, t1 = 1;
		double[] start = { d_p1.x, d_p1.y, d_p1.z };
		double[] dir = { d_p2.x - d_p1.x, d_p2.y - d_p1.y, d_p2.z - d_p1.z };
		double[] min = { b.getMinX() - EPS, b.getMinY() - EPS, b.getMinZ() - EPS };
		double[] max = { b.getMaxX() + EPS, b.getMaxY() + EPS, b.getMaxZ() + EPS };
		for (int i = 0; i < 3; i++) {
			if (dir[i] == 0) {
				if (start[i] < min[i] || start[i] > max[i])
					return Containment.OUTSIDE;
				continue;
			}
			double ta = (min[i] - start[i]) / dir[i];
			double tb = (max[i] - start[i]) / dir[i];
			if (ta > tb) {
				double t = ta; ta = tb; tb = t;
			}
			if (ta > t0) t0 = ta;
			if (tb < t1) t1 = tb;
			if (t0 > t1)
				return Containment.OUTSIDE;
		}
		return Containment.INTERSECTS;
	}
}
