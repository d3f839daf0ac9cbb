/*
 * Writes a small DXF plan in feet to a class-wide temporary folder and opens it through TeighaJni
 * to check its unit and bounds. It then imports the plan into a GeomImportSession that converts
 * feet to metres, and checks each layer's entities by their bounding boxes. Other tests strip the
 * header extents, scale the import by a custom unit picked in ImportOptionsPnl, cancel an import
 * and import again, and expect a DWG file to be refused, after which importCad also fails.
 */
package melvotra.teigha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CancellationException;

import javax.swing.JComboBox;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import melvotra.geometry.AABox;
import melvotra.geometry.objs.PoolOptimizer;
import melvotra.gui.GuiTestSupport;
import melvotra.gui.guiUnitDoubleField;
import melvotra.scene3d.geom.IMatAttrs;
import melvotra.scene3d.geom.IMaterial;
import melvotra.units.ConstantUnitSrc;
import melvotra.units.UnitDouble;

/** Imports through TeighaJni, served by the stand-in library "teigha" (on java.library.path). */
public class TeighaJniTest {
	/**
	 * As a class rule the folder exists before setUp runs; newFile fails on a name already used,
	 * so each test writes under its own name.
	 */
	@ClassRule
	public static TemporaryFolder s_tmp = new TemporaryFolder();

	private static File s_dxf;

	// two lines, a closed polyline, a 3DFACE and a block inserted twice (once turned 90 degrees), in feet
	private static final String[] DXF = {
		"0", "SECTION", "2", "HEADER",
		"9", "$INSUNITS", "70", "2",
		"9", "$EXTMIN", "10", "0.0", "20", "0.0", "30", "0.0",
		"9", "$EXTMAX", "10", "10.0", "20", "7.0", "30", "3.0",
		"0", "ENDSEC",
		"0", "SECTION", "2", "TABLES", "0", "TABLE", "2", "LAYER",
		"0", "LAYER", "2", "Walls", "70", "0", "62", "1",
		"0", "ENDTAB", "0", "ENDSEC",
		"0", "SECTION", "2", "BLOCKS",
		"0", "BLOCK", "8", "0", "2", "Chair", "70", "0", "10", "1.0", "20", "1.0", "30", "0.0",
		"0", "LINE", "8", "Fixtures", "10", "1.0", "20", "1.0", "30", "0.0", "11", "3.0", "21", "1.0", "31", "0.0",
		"0", "ENDBLK", "8", "0",
		"0", "ENDSEC",
		"0", "SECTION", "2", "ENTITIES",
		"0", "LINE", "8", "Walls", "10", "0.0", "20", "0.0", "30", "0.0", "11", "10.0", "21", "0.0", "31", "0.0",
		"0", "LINE", "8", "Walls", "10", "10.0", "20", "0.0", "30", "0.0", "11", "10.0", "21", "5.0", "31", "0.0",
		"0", "LWPOLYLINE", "8", "Walls", "90", "4", "70", "1",
		"10", "0.0", "20", "0.0", "10", "4.0", "20", "0.0", "10", "4.0", "20", "2.0", "10", "0.0", "20", "2.0",
		"0", "3DFACE", "8", "Faces", "10", "0.0", "20", "0.0", "30", "3.0", "11", "2.0", "21", "0.0", "31", "3.0",
		"12", "2.0", "22", "2.0", "32", "3.0", "13", "0.0", "23", "2.0", "33", "3.0",
		"0", "INSERT", "8", "Fixtures", "2", "Chair", "10", "5.0", "20", "5.0", "30", "0.0",
		"0", "INSERT", "8", "Fixtures", "2", "Chair", "10", "8.0", "20", "5.0", "30", "0.0", "50", "90.0",
		"0", "ENDSEC",
		"0", "EOF" };

	@BeforeClass
	public static void setUp() throws IOException {
		System.loadLibrary("teigha");
		s_dxf = s_tmp.newFile("plan.dxf");
		// DXF puts a group code line before each value line, so the tokens are joined with
		// newlines.
		Files.write(s_dxf.toPath(), String.join("\n", DXF).getBytes(StandardCharsets.US_ASCII));
	}

	private static TeighaJni open(File f) throws IOException {
		TeighaJni teigha = new TeighaJni();
		teigha.openCad(f.getPath());
		return teigha;
	}

	/**
	 * minMax gives minX, minY, minZ, maxX, maxY, maxZ in that order; each must match within 1e-9,
	 * and the message names the failing index.
	 */
	private static void assertBox(AABox box, double... minMax) {
		double[] got = { box.getMinX(), box.getMinY(), box.getMinZ(), box.getMaxX(), box.getMaxY(), box.getMaxZ() };
		for (int i = 0; i < 6; ++i)
			assertEquals("bound " + i, minMax[i], got[i], 1e-9);
	}

	/**
	 * The callback returns null for every path and material, so only geometry and layers are
	 * checked; lengths arrive in fileUnit and come out in metres.
	 */
	private static GeomImportSession session(Unit fileUnit) {
		return new GeomImportSession(new GeomImportSession.ICallback() {
			@Override
			public File resolvePath(String filename) { return null; }
			@Override
			public IMaterial createMaterial(GeomImportSession.Material material, IMatAttrs matAttrs) { return null; }
		}, fileUnit, SI.METER, new PoolOptimizer());
	}

	private static AABox bounds(GeomImportSession.Entity e) {
		return e.dg.geom.getBoundingBox(new AABox());
	}

	@Test
	public void importsDxfIntoLayersInMeters() throws Exception {
		TeighaJni teigha = open(s_dxf);
		// The header's $INSUNITS is read back as a key that Const.UNITS_VALUE maps to feet; the
		// model bounds stay in file units.
		assertEquals(NonSI.FOOT, Const.UNITS_VALUE.get(teigha.getLengthUnit()));
		assertBox(teigha.getModelBounds(), 0, 0, 0, 10, 7, 3);

		GeomImportSession session = session(NonSI.FOOT);
		teigha.importCad(session);
		List<GeomImportSession.Layer> layers = session.finalizeGeom();

		List<String> got = new ArrayList<>();
		for (GeomImportSession.Layer layer : layers)
			got.add(layer.name);
		// The expected order follows each layer's first use in the ENTITIES section, though only
		// Walls is in the layer table.
		assertEquals("[Walls, Faces, Fixtures]", got.toString());

		// Metres per foot: the first wall's 10 ft end is expected at 3.048 m.
		double ft = 0.3048;
		List<GeomImportSession.Entity> walls = layers.get(0).entities;
		assertBox(bounds(walls.get(0)), 0, 0, 0, 10 * ft, 0, 0);
		// Index 2 is the closed polyline, 4 by 2 ft; index 1 is not checked.
		assertBox(bounds(walls.get(2)), 0, 0, 0, 4 * ft, 2 * ft, 0);
		GeomImportSession.Entity face = layers.get(1).entities.get(0);
		assertEquals(1, face.dg.geom.getNumPrims(1));
		assertBox(bounds(face), 0, 0, 3 * ft, 2 * ft, 2 * ft, 3 * ft);
		// the block's line from its base point, moved to each insertion point; the second turned 90 degrees
		List<GeomImportSession.Entity> chairs = layers.get(2).entities;
		// The block line is (1, 1) to (3, 1) about base point (1, 1), so (0, 0) to (2, 0) relative
		// to it; inserted at (5, 5) it is (5, 5) to (7, 5), and turned 90 degrees at (8, 5) it is
		// (8, 5) to (8, 7).
		assertBox(bounds(chairs.get(0)), 5 * ft, 5 * ft, 0, 7 * ft, 5 * ft, 0);
		assertBox(bounds(chairs.get(1)), 8 * ft, 5 * ft, 0, 8 * ft, 7 * ft, 0);
	}

	@Test
	public void withoutHeaderExtentsTheBoundsAreTheEntities() throws Exception {
		List<String> dxf = new ArrayList<>(Arrays.asList(DXF));
		// Tokens 8 to 23 are the eight lines of $EXTMIN and the eight of $EXTMAX; without them, x
		// reaches 10 from the first wall, y reaches 7 from the turned chair and z reaches 3 from
		// the 3DFACE.
		dxf.subList(8, 24).clear(); // $EXTMIN, $EXTMAX
		File f = s_tmp.newFile("noextents.dxf");
		Files.write(f.toPath(), String.join("\n", dxf).getBytes(StandardCharsets.US_ASCII));
		assertBox(open(f).getModelBounds(), 0, 0, 0, 10, 7, 3);
	}

	@Test
	public void customUnitOfTheImportOptionsScalesTheImport() throws Exception {
		TeighaJni teigha = open(s_dxf);
		ImportOptionsPnl options = new ImportOptionsPnl(new ConstantUnitSrc(SI.METER), false, s_dxf.getPath(), teigha);
		JComboBox<?> units = GuiTestSupport.find(options, JComboBox.class, c -> true);
		units.setSelectedIndex(units.getItemCount() - 1); // Custom, at 1 model unit = 1 m
		// A custom length of 2 m per file unit turns the first wall's 10 units into 20 m.
		GuiTestSupport.find(options, guiUnitDoubleField.class, f -> true).setValue(new UnitDouble(2, SI.METER));
		GeomImportSession session = session(options.getLengthUnit());
		teigha.importCad(session);
		assertBox(bounds(session.finalizeGeom().get(0).entities.get(0)), 0, 0, 0, 20, 0, 0);
	}

	@Test
	public void cancelStopsTheImportAndTheNextImportRuns() throws Exception {
		final TeighaJni teigha = open(s_dxf);
		// An array, so the anonymous session can count into it; beginObj cancels on its third
		// call.
		final int[] objs = { 0 };
		try {
			teigha.importCad(new ImportSessionStub() {
				@Override
				public boolean beginObj(String type, boolean block) {
					if (++objs[0] == 3)
						teigha.cancel();
					return true;
				}
			});
			fail("not cancelled");
		} catch (CancellationException expected) {
		}
		// No object begins after the cancel, and importCad throws CancellationException.
		assertEquals(3, objs[0]);

		CountingImportSession counter = new CountingImportSession();
		teigha.importCad(counter);
		// A second import on the same TeighaJni runs to the end; 6 matches the six objects of the
		// ENTITIES section.
		assertEquals(6, counter.getCount());
	}

	@Test
	public void refusesDwg() throws Exception {
		File dwg = s_tmp.newFile("plan.dwg");
		Files.write(dwg.toPath(), new byte[]{ 'A', 'C', '1', '0', '2', '7', 0, 0, 0, 0, 0, 0x0f, 1 });
		TeighaJni teigha = new TeighaJni();
		try {
			teigha.openCad(dwg.getPath());
			fail("opened");
		} catch (IOException expected) {
			assertTrue(expected.getMessage(), expected.getMessage().contains("Error During Import"));
		}
		// nothing is open after a refusal
		try {
			teigha.importCad(new CountingImportSession());
			fail("imported after a refused open");
		} catch (IOException expected) {
		}
	}
}
