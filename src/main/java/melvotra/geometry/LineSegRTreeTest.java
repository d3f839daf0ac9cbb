/*
 * Tests boxes against a fixed line segment for R-tree searches: a box is INTERSECTS when the
 * segment meets it within a small tolerance, otherwise OUTSIDE.
 */
package melvotra.geometry;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.search.Containment;
import melvotra.geometry.search.ITest;

/** finds the boxes a line segment passes through */
public class LineSegRTreeTest implements ITest<AABox> {
	private static final double EPS = 1e-9;

	private final Point3d d_p1, d_p2;
	private final Vector3d d_dir = new Vector3d();

	public LineSegRTreeTest(Point3d p1, Point3d p2) {
		d_p1 = p1;
		d_p2 = p2;
		d_dir.sub(p2, p1);
	}

	@Override
	public Containment test(AABox b) {
		// Never answers INSIDE, so RTree.find descends into every touched subtree and tests each
		// leaf box rather than marking whole subtrees at once.
		return Inter3D.linesegAABoxIsect(d_p1, d_p2, d_dir, b.getMin(), b.getMax(), EPS) == null
			? Containment.OUTSIDE : Containment.INTERSECTS;
	}
}
