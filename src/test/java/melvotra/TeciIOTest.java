/*
 * Checks that TeciIO reads the contents of old files as current classes. Each test serializes
 * objects with a plain ObjectOutputStream, may rewrite a class name inside the bytes with rename,
 * and then reads them back through TeciInput set to a file version. TeciInput hands both class
 * resolution and object replacement to one TeciIO made for that version. The cases are an old map
 * class name, a pre-version-4 NGon, a current NGon and a version-4 Mesh array.
 */
package melvotra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.vecmath.Point3d;

import org.junit.Test;

import melvotra.geometry.Util3D;
import melvotra.geometry.objs.GeneralPoly;
import melvotra.geometry.objs.Mesh;
import melvotra.geometry.objs.NGon;
import melvotra.legacy.v1.util.theHashMap;

public class TeciIOTest {
	/** object stream reading through TeciIO, as a file reader of the given version would */
	private static class TeciInput extends ObjectInputStream {
		private final TeciIO d_io;

		TeciInput(InputStream in, int version) throws IOException {
			super(in);
			d_io = new TeciIO(version);
			// Without this ObjectInputStream never calls resolveObject, so none of TeciIO's
			// replacements would happen.
			enableResolveObject(true);
		}

		@Override
		protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
			return d_io.resolveClass(desc);
		}

		@Override
		protected Object resolveObject(Object obj) {
			return d_io.resolveObject(obj);
		}
	}

	/** replaces a class name written in an object stream (2-byte length, then the name) */
	private static byte[] rename(byte[] stream, String from, String to) {
		byte[] f = from.getBytes(StandardCharsets.UTF_8), t = to.getBytes(StandardCharsets.UTF_8);
		// The search starts at 2 because the two bytes before a match hold its length prefix. Only
		// the first match of the UTF-8 bytes is replaced.
		for (int i = 2; i + f.length <= stream.length; i++) {
			if (Arrays.equals(Arrays.copyOfRange(stream, i, i + f.length), f)) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				// This copies the bytes up to the old length prefix, which is dropped and
				// rewritten big-endian from the new name's byte count. For example, the 24-byte
				// name melvotra.util.theHashMap gives 0x00 and then 0x18.
				out.write(stream, 0, i - 2);
				out.write(t.length >> 8);
				out.write(t.length & 0xff);
				out.write(t, 0, t.length);
				out.write(stream, i + f.length, stream.length - i - f.length);
				return out.toByteArray();
			}
		}
		throw new AssertionError(from + " not in stream");
	}

	private static Point3d p(double y, double z) {
		return new Point3d(0, y, z);
	}

	@Test
	public void oldClassNameAndPre4NGonReadAsCurrentClasses() throws Exception {
		theHashMap<String, Integer> oldMap = new theHashMap<String, Integer>();
		oldMap.put("walls", 3);
		// before version 4 an NGon held its loops one after another, each closed by repeating its first point
		NGon oldPoly = new NGon(p(0, 0), p(4, 0), p(4, 4), p(0, 4), p(0, 0), p(1, 1), p(1, 3), p(3, 3), p(3, 1), p(1, 1));

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(Arrays.asList(oldMap, oldPoly));
		}
		// After this the stream names the map's class by the old package name, and a version-1
		// reader must resolve that name.
		byte[] stream = rename(bytes.toByteArray(), theHashMap.class.getName(), "melvotra.util.theHashMap");

		List<?> read;
		try (ObjectInputStream in = new TeciInput(new ByteArrayInputStream(stream), TeciIO.VERSION_001)) {
			read = (List<?>)in.readObject();
		}
		assertEquals(HashMap.class, read.get(0).getClass());
		assertEquals(3, ((HashMap<?, ?>)read.get(0)).get("walls"));

		GeneralPoly poly = (GeneralPoly)read.get(1);
		// The outer loop is the 4 by 4 square and the inner loop is the 2 by 2 square from (1,1)
		// to (3,3). The repeated closing points mark where one loop ends, and they do not become
		// loops of their own.
		assertEquals(2, poly.getNumLoops());
		Mesh tris = poly.triangulate(0);
		double area = 0;
		// The mesh's indices come in triples, one triple for each triangle, so the area is summed
		// one triangle at a time.
		for (int i = 0; i < tris.indices.length; i += 3) {
			area += Util3D.simplePolygonArea(Arrays.asList(tris.vertices[tris.indices[i]],
					tris.vertices[tris.indices[i + 1]], tris.vertices[tris.indices[i + 2]]));
		}
		// The area is 16 - 4 = 12 only if the inner square is cut out. If it were filled, the sum
		// would be 16 or more.
		assertEquals("the second loop is a hole", 16 - 4, area, 1e-9);

		// a current file keeps the NGon as it is
		bytes.reset();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(oldPoly);
		}
		// The same NGon read at CURR_VERSION must come back as an NGon, not be converted.
		try (ObjectInputStream in = new TeciInput(new ByteArrayInputStream(bytes.toByteArray()), TeciIO.CURR_VERSION)) {
			assertTrue(in.readObject() instanceof NGon);
		}
	}

	@Test
	public void version4MeshArrayReadsAsCurrentMeshArray() throws Exception {
		Mesh tri = new Mesh(new Point3d[] { p(0, 0), p(1, 0), p(0, 1) }, new int[] { 0, 1, 2 }, Mesh.PT_TRIANGLES, Mesh.FLAG_SOLID);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(new Mesh[] { tri });
		}
		// a version-4 file's meshes are read by the legacy form, which has no flags; the array keeps its own class
		try (ObjectInputStream in = new TeciInput(new ByteArrayInputStream(bytes.toByteArray()), TeciIO.VERSION_004)) {
			Mesh[] read = (Mesh[])in.readObject();
			// The mesh was written with FLAG_SOLID, so reading 0 here shows that the legacy form
			// was used.
			assertEquals(0, read[0].flags);
			assertArrayEquals(tri.vertices, read[0].vertices);
		}
	}
}
