/*
 * Writes a group of two quads and a triangle with per-face properties and texture coordinates. It
 * then checks that each record carries its own corners' UVs and that a face with an empty UV entry
 * writes none. One property set has no color and a textured material, so the check confirms the
 * material's diffuse white is written in place of that color. Byte skips step over the fields that
 * are not under test, keeping the reader aligned with the writer's layout.
 */
package melvotra.scene3d.geom;

import static org.junit.Assert.assertEquals;

import java.awt.Color;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Arrays;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import org.junit.Test;

import melvotra.geometry.objs.GeomGroup;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.Quad;
import melvotra.geometry.objs.Triangle;
import melvotra.scene3d.GeomWriter;
import melvotra.scene3d.RecordOut;

/** Per-prim props and texture coordinates of a group of faces, as GeomDisplay hands them to GeomWriter. */
public class PropsUVTest {
	static Point3d p(double x, double y) {
		return new Point3d(x, y, 0);
	}

	/**
	 * Four UVs in corner order: (u0,0), (u1,0), (u1,1), (u0,1). The u span selects which half of
	 * the texture the quad shows.
	 */
	static Point2d[] uv(double u0, double u1) {
		return new Point2d[] { new Point2d(u0, 0), new Point2d(u1, 0), new Point2d(u1, 1), new Point2d(u0, 1) };
	}

	static void skipMeta(DataInputStream in) throws IOException {
		// 36 bytes: four color floats, the material index, the edge width, the stipple, the point
		// size and the options, in the order that GeomWriterTest.assertMeta reads them.
		in.skipBytes(4 * 4 + 4 + 4 + 4 + 4 + 4);
	}

	static void assertUV(DataInputStream in, Point2d... uv) throws IOException {
		assertEquals(uv.length, in.readInt());
		for (Point2d t : uv) {
			assertEquals(t.x, in.readFloat(), 0);
			assertEquals(t.y, in.readFloat(), 0);
		}
	}

	@Test
	public void eachFaceGetsItsPropsAndItsTextureCoordinates() throws IOException {
		final IMatAttrs textured = new MatAttrs(Color.WHITE, Texture.repeated(null), 1.0);
		IMaterial mat = new IMaterial() {
			public IMatAttrs getAttributes() {
				return textured;
			}
		};
		IPrimProps tex = new IPrimProps.Face(null, mat, 0);
		IPrimProps plain = new IPrimProps.Face(Color.GREEN, null, 0);

		Quad q1 = new Quad(p(0, 0), p(1, 0), p(1, 1), p(0, 1));
		Quad q2 = new Quad(p(1, 0), p(2, 0), p(2, 1), p(1, 1));
		Triangle t = new Triangle(p(0, 1), p(1, 1), p(0, 2));
		IGeom group = new GeomGroup(Arrays.asList(q1, q2, t));

		PropsBuilder props = new PropsBuilder();
		props.add(tex);
		props.add(tex);
		props.add(plain);
		UVBuilder uvs = new UVBuilder();
		uvs.add(new UVPoly(uv(0, 0.5)));
		uvs.add(new UVPoly(uv(0.5, 1)));
		// The triangle gets an empty UV entry, so its record must carry a UV count of zero.
		uvs.addEmpty(1);

		IPropsSrc src = props.finalizeProps();
		assertEquals(3, props.size());
		// The first two faces share the same props, so the uniform run starting at 0 is 2 faces
		// long. The third face breaks it.
		assertEquals(2, src.getUniformCount(0, 3));
		assertEquals(plain, src.get(2));

		RecordOut out = new RecordOut();
		GeomWriter.write(out, group, src, uvs.finish(), 0.01, 0.01);
		DataInputStream in = out.input();
		// Skips the four zero ints at the start of the stream.
		in.skipBytes(16);

		assertEquals(5, in.readInt()); // GT_QUAD
		assertEquals(1f, in.readFloat(), 0); // the material's diffuse color stands in for the missing one
		// Skips the rest of the color, which is the green, blue and alpha floats.
		in.skipBytes(12);
		assertEquals(mat, out.objs.get(in.readInt()));
		// Skips the edge width, stipple, point size and options, 4 bytes each.
		in.skipBytes(16);
		assertUV(in, uv(0, 0.5));
		// Skips four corners of three floats each.
		in.skipBytes(4 * 12);

		assertEquals(5, in.readInt());
		skipMeta(in);
		assertUV(in, uv(0.5, 1));
		in.skipBytes(4 * 12);

		assertEquals(4, in.readInt()); // GT_TRIANGLE
		skipMeta(in);
		assertUV(in);
		in.skipBytes(4 * 9);
		// A value of 0 is GT_END, so the group writes exactly these three records.
		assertEquals(0, in.readInt());
	}
}
