package melvotra.io;

import static org.junit.Assert.assertSame;

import org.junit.Test;

public class LegacyDictionaryTest {
	private static final String MESH = "melvotra.geometry.objs.Mesh";

	@Test
	public void oldFilesGetLegacyClassesArraysIncluded() throws Exception {
		LegacyDictionary v4 = new LegacyDictionary(4);
		v4.addLegClass(5, MESH, melvotra.legacy.v4.geometry.objs.Mesh.class);
		assertSame(melvotra.legacy.v4.geometry.objs.Mesh.class, v4.resolveClass(MESH));
		assertSame(melvotra.legacy.v4.geometry.objs.Mesh[][].class, v4.resolveClass("[[L" + MESH + ";"));
		assertSame(int.class, v4.resolveClass("int"));
		assertSame(double[].class, v4.resolveClass("[D"));

		LegacyDictionary v5 = new LegacyDictionary(5);
		v5.addLegClass(5, MESH, melvotra.legacy.v4.geometry.objs.Mesh.class);
		assertSame(melvotra.geometry.objs.Mesh.class, v5.resolveClass(MESH));
	}
}
