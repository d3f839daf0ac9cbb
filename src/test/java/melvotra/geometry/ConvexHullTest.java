/*
 * Exercises ConvexHull on a unit cube built from six outward planes. It checks containment of
 * boxes and spheres that lie inside, straddle or lie outside the cube, and the count and placement
 * of the derived edges. It also checks Inter3D.faceAABoxIsect for a triangle that crosses a box
 * while none of its corners lies in it.
 */
package melvotra.geometry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.junit.Test;

import melvotra.geometry.objs.LineSeg;
import melvotra.geometry.search.Containment;

public class ConvexHullTest {
	/** unit cube, planes facing out */
	private static ConvexHull cube() {
		// Each plane passes through one face of the cube [0,1]^3, with its normal pointing away
		// from the cube, so the inside lies behind every plane.
		return new ConvexHull(
				new Plane3d(new Vector3d(-1, 0, 0), new Point3d(0, 0, 0)),
				new Plane3d(new Vector3d(1, 0, 0), new Point3d(1, 0, 0)),
				new Plane3d(new Vector3d(0, -1, 0), new Point3d(0, 0, 0)),
				new Plane3d(new Vector3d(0, 1, 0), new Point3d(0, 1, 0)),
				new Plane3d(new Vector3d(0, 0, -1), new Point3d(0, 0, 0)),
				new Plane3d(new Vector3d(0, 0, 1), new Point3d(0, 0, 1)));
	}

	@Test
	public void cubeContainment() {
		ConvexHull hull = cube();
		assertEquals(Containment.INSIDE, hull.test(new AABox(0.2, 0.2, 0.2, 0.8, 0.8, 0.8)));
		// A box from 0.5 to 1.5 straddles the x = 1, y = 1 and z = 1 faces at once.
		assertEquals(Containment.INTERSECTS, hull.test(new AABox(0.5, 0.5, 0.5, 1.5, 1.5, 1.5)));
		assertEquals(Containment.OUTSIDE, hull.test(new AABox(2, 2, 2, 3, 3, 3)));

		assertEquals(Containment.INSIDE, hull.test(new BoundingSphere(new Point3d(0.5, 0.5, 0.5), 0.2)));
		// A centre at x = 1.1 with radius 0.2 spans x from 0.9 to 1.3, crossing the x = 1 face.
		assertEquals(Containment.INTERSECTS, hull.test(new BoundingSphere(new Point3d(1.1, 0.5, 0.5), 0.2)));
		assertEquals(Containment.OUTSIDE, hull.test(new BoundingSphere(new Point3d(2, 0.5, 0.5), 0.2)));
	}

	@Test
	public void cubeEdges() {
		List<LineSeg> edges = cube().getEdges();
		assertEquals(12, edges.size());
		Set<String> distinct = new HashSet<String>();
		for (LineSeg e : edges) {
			assertEquals(1.0, e.length(), 1e-9);
			Point3d mid = e.get(0.5);
			// Doubling and rounding the midpoint gives a key on the half grid; for example, edge
			// (0,0,0)-(1,0,0) has midpoint (0.5,0,0) and key "1,0,0". Twelve distinct keys mean no
			// edge is repeated.
			distinct.add(Math.round(mid.x * 2) + "," + Math.round(mid.y * 2) + "," + Math.round(mid.z * 2));
		}
		assertEquals(12, distinct.size());
	}

	@Test
	public void triangleCuttingBox() {
		// a triangle cutting through the box with all its corners outside
		AABox box = new AABox(0, 0, 0, 1, 1, 1);
		// At z = 0.5 the triangle reaches from -5 to 5 in x and y, enclosing the box's
		// cross-section, so the hit must be found even though no corner is inside. The same
		// triangle lifted to z = 2 passes above the box.
		assertTrue(Inter3D.faceAABoxIsect(1e-9, box,
				new Point3d(-5, -5, 0.5), new Point3d(5, -5, 0.5), new Point3d(0, 5, 0.5)));
		assertFalse(Inter3D.faceAABoxIsect(1e-9, box,
				new Point3d(-5, -5, 2), new Point3d(5, -5, 2), new Point3d(0, 5, 2)));
	}
}
