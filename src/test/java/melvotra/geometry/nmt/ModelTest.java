package melvotra.geometry.nmt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.junit.Test;

import melvotra.geometry.Plane3d;

public class ModelTest {
	private static Point3d p(double x, double y) {
		return new Point3d(x, y, 0);
	}

	private static double area(Triangulation t) {
		double a = 0;
		for (int i = 0; i < t.triIndices.length; i += 3) {
			Vector3d ab = new Vector3d(), ac = new Vector3d(), n = new Vector3d();
			ab.sub(t.verts[t.triIndices[i + 1]], t.verts[t.triIndices[i]]);
			ac.sub(t.verts[t.triIndices[i + 2]], t.verts[t.triIndices[i]]);
			n.cross(ab, ac);
			a += n.length() / 2;
		}
		return a;
	}

	private static double maxEdge(Triangulation t) {
		double m = 0;
		for (int i = 0; i < t.triIndices.length; i++) {
			int j = i % 3 == 2 ? i - 2 : i + 1;
			m = Math.max(m, t.verts[t.triIndices[i]].distance(t.verts[t.triIndices[j]]));
		}
		return m;
	}

	@Test
	public void crossingFacesMergeTriangulateAndSerialize() throws Exception {
		Plane3d xy = new Plane3d(new Vector3d(0, 0, 1), p(0, 0));
		Model m = new Model();
		assertTrue(m.addPolygonFace(1, xy, p(0, 0), p(2, 0), p(2, 2), p(0, 2)));
		Model other = new Model();
		assertTrue(other.addPolygonFace(2, xy, p(1, 1), p(3, 1), p(3, 3), p(1, 3)));
		m.merge(other);

		// the overlap becomes a face of both groups, the rest one face each
		assertEquals(3, m.getFaces().size());
		assertArrayEquals(new int[] { 1, 2 }, m.findFace(p(1.5, 1.5)).groups);
		assertEquals(1.0, m.findFace(p(1.5, 1.5)).getArea(), 1e-9);
		assertArrayEquals(new int[] { 2 }, m.findFace(p(2.5, 2.5)).groups);

		assertEquals(7.0, area(m.triangulate(0)), 1e-9);
		Triangulation sized = m.triangulate(0.2);
		assertEquals(7.0, area(sized), 1e-9);
		assertTrue("edges follow the sizing pace: " + maxEdge(sized), maxEdge(sized) < 0.4);

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(m);
		}
		Model read = (Model)new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		assertEquals(3, read.getFaces().size());
		assertEquals(m.getEdges().size(), read.getEdges().size());
		assertEquals(m.getVerts().size(), read.getVerts().size());
		Face overlap = read.findFace(p(1.5, 1.5));
		assertArrayEquals(new int[] { 1, 2 }, overlap.groups);
		for (EdgeUse eu : overlap.outerLoop().edges)
			assertTrue(eu.edge.faces.contains(overlap) && eu.v1().edges.contains(eu.edge));
		assertEquals(7.0, area(read.triangulate(0)), 1e-9);
	}
}
