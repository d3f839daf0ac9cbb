package melvotra.scene3d.picking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.junit.Test;

import melvotra.geometry.Plane3d;

public class ConstraintUtilTest {
	static final Vector3d X = new Vector3d(1, 0, 0), Y = new Vector3d(0, 1, 0), Z = new Vector3d(0, 0, 1);

	/**
	 * A plane through (x,y,z) with normal n.
	 */
	static PlanarConstraint plane(Vector3d n, double x, double y, double z) {
		return new PlanarConstraint(new Plane3d(n, new Point3d(x, y, z)));
	}

	static void assertNear(Point3d expected, Point3d actual) {
		assertTrue(expected + " != " + actual, expected.epsilonEquals(actual, 1e-9));
	}

	@Test
	public void intersectingConstraintsNarrowPlaneToLineToPoint() throws Exception {
		// the floor z=2 and the wall x=1 meet in a line along y
		ISnapConstraint line = ConstraintUtil.intersect(plane(Z, 0, 0, 2), plane(X, 1, 0, 0));
		assertTrue(line instanceof LineConstraint);
		// The direction must be parallel to y, whatever its length or sign.
		assertEquals(1, Math.abs(((LineConstraint) line).dir.dot(Y)) / ((LineConstraint) line).dir.length(), 1e-9);
		// The snapped point keeps y=7 and takes x=1 and z=2 from the two walls.
		assertNear(new Point3d(1, 7, 2), line.snapPoint(new Point3d(5, 7, -3)));

		// that line and the wall y=4 meet in a point, whichever comes first
		ISnapConstraint pt = ConstraintUtil.intersect(plane(Y, 0, 4, 0), line);
		assertTrue(pt instanceof PointConstraint);
		// Any input point snaps to the single meeting point.
		assertNear(new Point3d(1, 4, 2), pt.snapPoint(new Point3d(9, 9, 9)));

		// two crossing lines meet in a point; a point on a plane stays itself
		ISnapConstraint cross = ConstraintUtil.intersect(line, new LineConstraint(new Point3d(0, 3, 2), X));
		// x=1,z=2 along y and y=3,z=2 along x cross at (1,3,2).
		assertNear(new Point3d(1, 3, 2), ((PointConstraint) cross).p);
		// Equal, not necessarily the same object.
		assertEquals(pt, ConstraintUtil.intersect(pt, plane(Z, 0, 0, 2)));
		// a line lying in a plane is the line itself
		assertEquals(line, ConstraintUtil.intersect(plane(X, 1, 0, 0), line));
	}

	@Test
	public void constraintsThatDoNotMeetThrow() {
		// In order: parallel planes, parallel lines, skew lines, a line parallel to a plane off
		// it, and a point off a plane.
		ISnapConstraint[][] apart = {
			{ plane(Z, 0, 0, 0), plane(Z, 0, 0, 1) },
			{ new LineConstraint(new Point3d(0, 0, 0), X), new LineConstraint(new Point3d(0, 1, 0), X) },
			{ new LineConstraint(new Point3d(0, 0, 0), X), new LineConstraint(new Point3d(0, 0, 1), Y) },
			{ new LineConstraint(new Point3d(0, 0, 1), X), plane(Z, 0, 0, 0) },
			{ new PointConstraint(new Point3d(0, 0, 1)), plane(Z, 0, 0, 0) },
		};
		for (ISnapConstraint[] pair : apart) {
			try {
				ConstraintUtil.intersect(pair[0], pair[1]);
				fail("no intersection expected: " + pair[0] + " " + pair[1]);
			} catch (ConstraintUtil.NoIntersectionException ex) {
				// expected
			}
		}
	}
}
