/*
 * Builds polygons edge by edge with MeshBuilder and triangulates them under the even-odd rule. The
 * first test checks the output triangles: none lies inside the hole, each is counter-clockwise,
 * each meets the minimum angle, and together they cover the expected area. The second test writes
 * the mesh to a file and paints it with the viewer into an offscreen image.
 */
package melvotra.delaunay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.vecmath.Point2d;

import org.junit.Test;

import melvotra.geometry.Util2D;

public class MeshBuilderTest {
	private static void loop(MeshBuilder mb, double... xy) {
		for (int i = 0; i < xy.length; i += 2) {
			// The wrap to 0 joins the last point to the first, which closes the loop. For four
			// points, xy has length 8, and i = 6 gives j = 0.
			int j = (i + 2) % xy.length;
			mb.addEdge(new Point2d(xy[i], xy[i + 1]), new Point2d(xy[j], xy[j + 1]));
		}
	}

	/** smallest angle of triangle abc in degrees */
	private static double minAngle(Point2d a, Point2d b, Point2d c) {
		double ab = a.distance(b), bc = b.distance(c), ca = c.distance(a);
		// These are the angles at a and b by the law of cosines. The angle at c is pi minus their
		// sum.
		double angA = Math.acos((ab * ab + ca * ca - bc * bc) / (2 * ab * ca));
		double angB = Math.acos((ab * ab + bc * bc - ca * ca) / (2 * ab * bc));
		return Math.toDegrees(Math.min(Math.min(angA, angB), Math.PI - angA - angB));
	}

	@Test
	public void squareWithHoleRefined() {
		MeshBuilder mb = new MeshBuilder(1e-6);
		loop(mb, 0, 0, 10, 0, 10, 10, 0, 10);
		loop(mb, 4, 4, 4, 6, 6, 6, 6, 4);
		// a repeated corner within the tolerance merges into the first one seen
		mb.addEdge(new Point2d(10, 10 + 1e-9), new Point2d(10, 0));

		Mesh mesh = mb.build();
		// The 25 is the minimum angle in degrees, the same bound that the per-triangle check below
		// tests against.
		assertTrue(mesh.triangulateEvenOdd(Mesh.OPTION_REFINE, 25));
		TriangulatorInfo info = mesh.getOutput();

		assertTrue("refinement adds points", info.points.length > 8);
		double area = 0;
		for (int i = 0; i < info.triangles.length; i += 3) {
			Point2d a = info.points[info.triangles[i]], b = info.points[info.triangles[i + 1]],
					c = info.points[info.triangles[i + 2]];
			Point2d centroid = new Point2d((a.x + b.x + c.x) / 3, (a.y + b.y + c.y) / 3);
			// A centroid strictly inside 4..6 on both axes would mean that a triangle fills the
			// hole.
			assertFalse("triangle in the hole at " + centroid,
					centroid.x > 4 && centroid.x < 6 && centroid.y > 4 && centroid.y < 6);
			assertTrue("counter-clockwise", GeomTests.orient2d(a, b, c) > 0);
			assertTrue("min angle " + minAngle(a, b, c), minAngle(a, b, c) >= 25 - 1e-6);
			area += Util2D.triArea(a, b, c);
		}
		// The area is the 10 by 10 square less the 2 by 2 hole, so 100 - 4 = 96.
		assertEquals(96, area, 1e-9);
	}

	@Test
	public void viewerDrawsAnIslandInAHole() {
		MeshBuilder mb = new MeshBuilder(1e-6);
		loop(mb, 0, 0, 10, 0, 10, 10, 0, 10);
		loop(mb, 2, 2, 2, 8, 8, 8, 8, 2);
		loop(mb, 4, 4, 6, 4, 6, 6, 4, 6);
		Mesh mesh = mb.build();
		mesh.setMaxArea(0.1); // points inside the island: its inner triangles are written with level 4
		assertTrue(mesh.triangulateEvenOdd(Mesh.OPTION_REFINE));
		mesh.writeMesh(); // ./triangle.data, which the viewer reads
		TriangulationViewer viewer = new TriangulationViewer();
		viewer.setSize(400, 400);
		viewer.paint(new BufferedImage(400, 400, BufferedImage.TYPE_INT_RGB).createGraphics());
		// This removes the file that writeMesh left in the working directory.
		new File("triangle.data").delete();
	}
}
