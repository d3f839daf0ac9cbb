/*
 * Builds Models from polygon faces and checks the merge of two overlapping squares into face
 * groups. It also checks triangulation with and without a sizing pace, and a Java serialization
 * round trip of the face, edge and vertex links. Finally it checks that a sized box mesh stays
 * closed and that a very thin triangle is kept as a face.
 */
package melvotra.geometry.nmt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.junit.Test;

import melvotra.geometry.Plane3d;

public class ModelTest {
	private static Point3d p(double x, double y) {
		return new Point3d(x, y, 0);
	}

	/**
	 * Adds half the length of the cross product for each index triple, which is the unsigned area
	 * of each triangle.
	 */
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
			// Steps to the next corner of the same triangle, wrapping the third back to the first:
			// offsets 0→1, 1→2, 2→0.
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
		// The squares overlap in the region from (1,1) to (2,2), so merging splits them into that
		// overlap and one remaining part of each.
		m.merge(other);

		// the overlap becomes a face of both groups, the rest one face each
		assertEquals(3, m.getFaces().size());
		assertArrayEquals(new int[] { 1, 2 }, m.findFace(p(1.5, 1.5)).groups);
		// The overlap runs from 1 to 2 in both x and y, giving area 1.
		assertEquals(1.0, m.findFace(p(1.5, 1.5)).getArea(), 1e-9);
		assertArrayEquals(new int[] { 2 }, m.findFace(p(2.5, 2.5)).groups);

		// Two 2 by 2 squares overlapping by 1 cover 4 + 4 − 1 = 7, whatever the pace.
		assertEquals(7.0, area(m.triangulate(0)), 1e-9);
		Triangulation sized = m.triangulate(0.2);
		assertEquals(7.0, area(sized), 1e-9);
		// Edges must stay under 0.4, twice the 0.2 pace.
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
		// Each edge use on the read-back overlap must still reach an edge that lists the face, and
		// v1() of the use must list that edge.
		for (EdgeUse eu : overlap.outerLoop().edges)
			assertTrue(eu.edge.faces.contains(overlap) && eu.v1().edges.contains(eu.edge));
		assertEquals(7.0, area(read.triangulate(0)), 1e-9);
	}

	@Test
	public void sizedBoxStaysClosed() {
		// For example, i = 6 gives bits 0, 1, 1, which is the point (0,3,1).
		Point3d[] c = new Point3d[8]; // corner i at x = 2 (i & 1), y = 3 (i >> 1 & 1), z = i >> 2
		for (int i = 0; i < 8; i++)
			c[i] = new Point3d(2 * (i & 1), 3 * (i >> 1 & 1), i >> 2);
		Model box = new Model();
		// Each quadruple of indices is one face of the 2 by 3 by 1 box.
		for (int[] f : new int[][] { { 0, 2, 3, 1 }, { 4, 5, 7, 6 }, { 0, 1, 5, 4 }, { 2, 6, 7, 3 }, { 0, 4, 6, 2 }, { 1, 3, 7, 5 } })
			assertTrue(box.addPolygonFace(1, new Plane3d(c[f[0]], c[f[1]], c[f[2]]), c[f[0]], c[f[1]], c[f[2]], c[f[3]]));

		Triangulation t = box.triangulate(0.5);
		Map<String, Integer> uses = new HashMap<>();
		for (int i = 0; i < t.triIndices.length; i++) {
			int a = t.triIndices[i], b = t.triIndices[i % 3 == 2 ? i - 2 : i + 1];
			// Keys each undirected edge by its lower and then higher vertex index and counts the
			// triangles that use it.
			uses.merge(Math.min(a, b) + " " + Math.max(a, b), 1, Integer::sum);
		}
		for (Map.Entry<String, Integer> e : uses.entrySet())
			assertEquals("triangles on edge " + e.getKey(), 2, (int)e.getValue());
		// The surface is 2·(2·3 + 2·1 + 3·1) = 2·11 = 22.
		assertEquals(22.0, area(t), 1e-9);
		assertTrue("edges follow the sizing pace: " + maxEdge(t), maxEdge(t) < 1);
	}

	@Test
	public void thinTriangleIsNotDegenerate() {
		// apex 0.5 mm off the base: far above POINT_TOL (1e-6), though its squared distance is below it
		Model m = new Model();
		Plane3d xy = new Plane3d(new Vector3d(0, 0, 1), p(0, 0));
		// This single triangle has area 1 · 0.0005 / 2 = 0.00025 and must still give exactly one
		// face.
		assertTrue(m.addPolygonFace(1, xy, p(0, 0), p(1, 0), p(0.5, 0.0005)));
		assertEquals(1, m.getFaces().size());
	}
}
