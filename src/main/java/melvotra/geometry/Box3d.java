package melvotra.geometry;

import javax.vecmath.Point3d;

import melvotra.geometry.search.Containment;
import melvotra.geometry.search.ITest;

/**
 * Hexahedron (a view frustum) from its 8 corners: the near face bl, br, fr, fl and the
 * far face bl1, br1, fr1, fl1. Planes face outward: 0 front (near), 1 back (far), 2..5 sides.
 */
public class Box3d implements ITest<AABox> {
	private final Plane3d[] d_planes;
	private final ConvexHull d_hull;

	public Box3d(Point3d bl, Point3d br, Point3d fr, Point3d fl,
			Point3d bl1, Point3d br1, Point3d fr1, Point3d fl1) {
		Point3d c = new Point3d();
		for (Point3d p : new Point3d[] { bl, br, fr, fl, bl1, br1, fr1, fl1 })
			c.add(p);
		c.scale(1 / 8.0);
		d_planes = new Plane3d[] {
			outward(c, bl, br, fr, fl),
			outward(c, bl1, fl1, fr1, br1),
			outward(c, bl, bl1, br1, br),
			outward(c, br, br1, fr1, fr),
			outward(c, fl, fr, fr1, fl1),
			outward(c, fl, fl1, bl1, bl),
		};
		d_hull = new ConvexHull(d_planes);
	}

	/** plane through the quad, oriented so the centre lies behind it */
	private static Plane3d outward(Point3d centre, Point3d... quad) {
		Plane3d p = new Plane3d(quad);
		return p.dot(centre) > 0 ? p.negate() : p;
	}

	public Plane3d[] getPlanes() {
		return d_planes;
	}

	public ConvexHull toConvexHull() {
		return d_hull;
	}

	@Override
	public Containment test(AABox vol) {
		return d_hull.test(vol);
	}
}
