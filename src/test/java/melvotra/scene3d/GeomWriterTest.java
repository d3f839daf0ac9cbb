/*
 * Reads back, field by field, the record stream GeomWriter produces, checking a single triangle
 * and a mesh whose triangles carry two sets of properties. RecordOut captures the bytes and
 * records each written material object by index, so material fields are compared by identity. Each
 * helper reads exactly the fields it checks, in stream order, so any change to the writer's layout
 * shows up as a mismatch.
 */
package melvotra.scene3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.awt.Color;
import java.io.DataInputStream;
import java.io.IOException;

import javax.vecmath.Point3d;

import org.junit.Test;

import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.Mesh;
import melvotra.geometry.objs.Triangle;
import melvotra.scene3d.geom.IPrimProps;
import melvotra.scene3d.geom.IPropsSrc;
import melvotra.scene3d.geom.PropsBuilder;
import melvotra.scene3d.geom.UniformProps;

public class GeomWriterTest {
	/**
	 * Record type codes as they appear as ints in the stream.
	 */
	static final int GT_END = 0, GT_TRIANGLE = 4, GT_MESH = 7;

	/**
	 * Writes with no texture coordinates and 0.01 for both tolerances. It then reads past the four
	 * leading ints, which must all be zero, so that the returned stream starts at the first
	 * record.
	 */
	static DataInputStream write(RecordOut out, IGeom geom, IPropsSrc props) throws IOException {
		GeomWriter.write(out, geom, props, null, 0.01, 0.01);
		DataInputStream in = out.input();
		for (int i = 0; i < 4; i++)
			assertEquals(0, in.readInt());
		return in;
	}

	/** color, material, edge width, stipple, point size, options */
	static void assertMeta(RecordOut out, DataInputStream in, IPrimProps props) throws IOException {
		// For a java.awt.Color in sRGB this yields four floats, red, green, blue and alpha, each
		// in 0..1.
		float[] c = props.getColor().getComponents(null);
		for (float f : c)
			assertEquals(f, in.readFloat(), 0);
		// The material goes through writeObject, so the stream holds its index in out.objs, and
		// assertSame looks it up.
		assertSame(props.getMaterial(), out.objs.get(in.readInt()));
		assertEquals(props.getEdgeWidth(), in.readFloat(), 0);
		assertEquals(props.getEdgeStipple(), in.readInt());
		assertEquals(props.getPointSize(), in.readFloat(), 0);
		assertEquals(props.getOptions(), in.readInt());
	}

	static void assertPoints(DataInputStream in, Point3d... pts) throws IOException {
		for (Point3d p : pts) {
			assertEquals(p.x, in.readFloat(), 0);
			assertEquals(p.y, in.readFloat(), 0);
			assertEquals(p.z, in.readFloat(), 0);
		}
	}

	@Test
	public void triangleIsOneRecordWithItsPropsAndCorners() throws IOException {
		Point3d a = new Point3d(0, 0, 0), b = new Point3d(2, 0, 0), c = new Point3d(0, 3, 1);
		IPrimProps face = new IPrimProps.Face(Color.RED, null, IPrimProps.OPT_CULLFACE);
		RecordOut out = new RecordOut();
		DataInputStream in = write(out, new Triangle(a, b, c), new UniformProps(face));

		assertEquals(GT_TRIANGLE, in.readInt());
		assertMeta(out, in, face);
		// This int counts texture coordinate pairs. Since none are given it is zero, and the three
		// corners follow directly.
		assertEquals(0, in.readInt()); // no texture coordinates
		assertPoints(in, a, b, c);
		assertEquals(GT_END, in.readInt());
		// read() returns -1 only at the end of the bytes, so nothing follows the end marker.
		assertEquals(-1, in.read());
	}

	@Test
	public void meshWritesEachPropsOnceAndRunsOfThem() throws IOException {
		Point3d[] v = { new Point3d(0, 0, 0), new Point3d(1, 0, 0), new Point3d(1, 1, 0), new Point3d(0, 1, 0) };
		// Three triangles, 0-1-2, 0-2-3 and 1-3-2, over the four corners of a unit square.
		int[] ix = { 0, 1, 2, 0, 2, 3, 1, 3, 2 };
		IPrimProps red = new IPrimProps.Face(Color.RED, null, 0);
		IPrimProps blue = new IPrimProps.Face(Color.BLUE, null, 0);
		PropsBuilder props = new PropsBuilder();
		// The red properties cover the first two triangles, and the blue ones cover the third.
		props.add(red, 2);
		props.add(blue);

		RecordOut out = new RecordOut();
		DataInputStream in = write(out, new Mesh(v, ix, Mesh.PT_TRIANGLES, Mesh.FLAG_SMOOTHNORMALS),
			props.finalizeProps());

		assertEquals(GT_MESH, in.readInt());
		assertEquals(true, in.readBoolean());
		assertEquals(GT_TRIANGLE, in.readInt());
		// Two distinct property sets follow. Each is written once, however many triangles use it.
		assertEquals(2, in.readInt());
		assertMeta(out, in, red);
		assertMeta(out, in, blue);
		assertEquals(3, in.readInt());
		for (int n : new int[] { 2, 0, 1, 1 }) // (run length, props index)
			assertEquals(n, in.readInt());
		assertEquals(v.length, in.readInt());
		assertPoints(in, v);
		assertEquals(0, in.readInt());
		assertEquals(ix.length, in.readInt());
		for (int i : ix)
			assertEquals(i, in.readInt());
		assertEquals(GT_END, in.readInt());
		// The red face has a null material and is the first one written, so index 0 of objs holds
		// null.
		assertNull(out.objs.get(0));
	}
}
