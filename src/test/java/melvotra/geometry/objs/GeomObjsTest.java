/*
 * Checks geometry objects composed together: a quad and a holed polygon are grouped under a
 * translation. It tests their bounds, primitive count, exploding into primitives and a search in
 * world space. It then checks the face handles of a rotated AABoxGeom.
 */
package melvotra.geometry.objs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.junit.Test;

import melvotra.geometry.AABox;
import melvotra.geometry.manip.APlaneHandle;
import melvotra.geometry.manip.IHandle;
import melvotra.geometry.search.CollResult;

public class GeomObjsTest {
	private static Point3d p(double x, double y, double z) {
		return new Point3d(x, y, z);
	}

	/**
	 * Adds half the length of the cross product for each triangle of the mesh.
	 */
	private static double area(Mesh m) {
		double a = 0;
		for (int i = 0; i < m.indices.length; i += 3) {
			Vector3d ab = new Vector3d(), ac = new Vector3d(), n = new Vector3d();
			ab.sub(m.vertices[m.indices[i + 1]], m.vertices[m.indices[i]]);
			ac.sub(m.vertices[m.indices[i + 2]], m.vertices[m.indices[i]]);
			n.cross(ab, ac);
			a += n.length() / 2;
		}
		return a;
	}

	@Test
	public void groupUnderTransformBoundsExplodesAndIsFound() {
		Quad quad = new Quad(p(0, 0, 0), p(1, 0, 0), p(1, 1, 0), p(0, 1, 0));
		// 4x4 square with a 2x2 hole, standing in the plane x = 5
		GeneralPoly holed = new GeneralPoly(new Point3d[][] {
			{ p(5, 0, 0), p(5, 4, 0), p(5, 4, 4), p(5, 0, 4) },
			{ p(5, 1, 1), p(5, 1, 3), p(5, 3, 3), p(5, 3, 1) } });
		// 4 by 4 = 16, minus the 2 by 2 hole of 4, gives 12.
		assertEquals(12, area(holed.triangulate(0)), 1e-9);

		Matrix4d shift = new Matrix4d();
		shift.setIdentity();
		shift.setTranslation(new Vector3d(10, 0, 0));
		// The translation by 10 in x applies to the whole group.
		IGeom geom = new TransformedGeom(shift, new GeomGroup(Arrays.<IGeom>asList(quad, holed)));

		AABox bounds = geom.getBoundingBox(new AABox());
		// Before the shift the group spans x 0..5, y 0..4 and z 0..4; moving it by 10 in x gives
		// (10,0,0) to (15,4,4).
		assertEquals(p(10, 0, 0), bounds.getMin());
		assertEquals(p(15, 4, 4), bounds.getMax());

		assertEquals(2, geom.getNumPrims(1));
		List<IPrimitive> faces = GeomUtil.explodeToTypes(geom, 1);
		assertEquals(2, faces.size());
		assertTrue(faces.get(0) instanceof Quad && faces.get(1) instanceof GeneralPoly);
		// Exploded primitives come back in world space, so the quad corner built at (1,1,0) reads
		// (11,1,0).
		assertEquals(p(11, 1, 0), ((Quad)faces.get(0)).p3);

		// searched in world space, found transformed
		List<IPrimitive> found = new ArrayList<IPrimitive>();
		// The search box spans x 9..11.5, so it reaches the quad at x 10..11 but not the polygon
		// at x = 15.
		geom.find(new AABox(9, -1, -1, 11.5, 2, 1), new CollResult<IPrimitive>(found));
		assertEquals(1, found.size());
		// The found primitive reports shifted bounds rather than its local ones.
		AABox foundBounds = found.get(0).getBoundingBox(new AABox());
		assertEquals(p(10, 0, 0), foundBounds.getMin());
		assertEquals(p(11, 1, 0), foundBounds.getMax());
	}

	@Test
	public void faceHandleOfRotatedBoxShowsItsOwnFace() {
		Matrix4d rot = new Matrix4d();
		rot.rotZ(Math.PI / 2);
		// The box from (0,0,0) to (1,2,3) is given a quarter turn about z before its handles are
		// made.
		AABoxGeom box = (AABoxGeom)new AABoxGeom(p(0, 0, 0), p(1, 2, 3), 0).transform(rot, IGeom.XformOp.RETAINED);
		int face = 0; // handles 0..5 = -x, +x, -y, +y, -z, +z
		for (IHandle h : box.generateManipHandles()) {
			if (!(h instanceof APlaneHandle))
				continue;
			AABox b = h.getGeom().getBoundingBox(new AABox());
			double[] lo = { b.getMin().x, b.getMin().y, b.getMin().z };
			double[] hi = { b.getMax().x, b.getMax().y, b.getMax().z };
			// The expected coordinate for each handle, in handle order, taken from the box's own
			// min and max.
			double[] want = { box.min.x, box.max.x, box.min.y, box.max.y, box.min.z, box.max.z };
			// A face handle's geometry is flat across its axis, so its min and max along axis
			// face/2 both equal that face's coordinate. For example, face 3 (+y) checks axis 1
			// against box.max.y.
			assertEquals("face " + face, want[face], lo[face / 2], 1e-9);
			assertEquals("face " + face, want[face], hi[face / 2], 1e-9);
			face++;
		}
		// The loop must have seen exactly six plane handles.
		assertEquals(6, face);
	}
}
