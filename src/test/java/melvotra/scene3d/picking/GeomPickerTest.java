/*
 * Builds a document with a 10 by 10 floor quad at z=0 and a line segment at z=5, and fits it into
 * a 400 by 300 view. It then projects world points to the screen and checks what GeomPicker.pick
 * returns for them: the hit object, its search type and its world point, plus two picks that find
 * nothing.
 */
package melvotra.scene3d.picking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.util.Collection;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import org.junit.BeforeClass;
import org.junit.Test;

import melvotra.ModelView;
import melvotra.TeciDoc;
import melvotra.geometry.objs.LineSeg;
import melvotra.geometry.objs.Quad;
import melvotra.gui.guiStatusMessage;
import melvotra.scene3d.geom.DisplayGeom;
import melvotra.scene3d.geom.IPrimProps;
import melvotra.scene3d.nativebuffered.RenderComponent;
import melvotra.scene3d.nativebuffered.View;
import melvotra.util.TaskProgress;

/** Picking and snapping over the document's geometry, as the program's main view does it. */
public class GeomPickerTest {
	@BeforeClass
	public static void loadRenderer() {
		System.loadLibrary("nb3d");
	}

	/**
	 * Keeps x and y of worldToScreen's result and drops its z.
	 */
	static Point2d screen(View view, Point3d p) {
		Point3d sc = view.worldToScreen(p);
		return new Point2d(sc.x, sc.y);
	}

	@Test
	public void picksTheObjectAtItsScreenPointAndNothingOffIt() {
		TeciDoc doc = new TeciDoc();
		TeciDoc.Entity floor = new TeciDoc.Entity("floor", new DisplayGeom(new Quad(new Point3d(0, 0, 0),
			new Point3d(10, 0, 0), new Point3d(10, 10, 0), new Point3d(0, 10, 0)), new IPrimProps.Face(Color.GRAY, null, 0)));
		TeciDoc.Entity rail = new TeciDoc.Entity("rail", new DisplayGeom(new LineSeg(new Point3d(0, 0, 5),
			new Point3d(10, 0, 5)), new IPrimProps.Edge(Color.RED, 1, IPrimProps.DEF_STIPPLE, 0)));
		doc.add(floor, rail);
		// Every screen point below is projected after fitView, so it matches the view the picker
		// searches.
		ModelView mv = new ModelView(doc, new guiStatusMessage());
		((RenderComponent) mv.getRenderComp()).setSize(400, 300);
		mv.fitView();
		View view = mv.getView();
		GeomPicker picker = mv.getSnapper();

		// The point lies inside the floor, and the tolerance is 0 with a FACE filter, so there is
		// one hit, whose point maps back to (4, 6, 0).
		Collection<IsectInfo> hits = picker.pick(new TaskProgress(), GeomPicker.Mode.PICK,
			screen(view, new Point3d(4, 6, 0)), 0, new DefaultFilter(GeomType.FACE));
		assertEquals(1, hits.size());
		IsectInfo hit = hits.iterator().next();
		assertSame(floor, hit.obj);
		assertTrue(hit.isectPoint.toString(), hit.isectPoint.epsilonEquals(new Point3d(4, 6, 0), 1e-6));

		// a few pixels from the rail's end, snapping finds the end itself first
		Point2d nearEnd = screen(view, new Point3d(10, 0, 5));
		// Three pixels off the end lies within the 10-pixel tolerance, so the end vertex is
		// expected.
		nearEnd.x += 3;
		hit = picker.pick(new TaskProgress(), GeomPicker.Mode.SNAP, nearEnd, 10).iterator().next();
		assertSame(rail, hit.obj);
		assertEquals(GeomType.VERTEX, hit.searchType);
		assertTrue(hit.isectPoint.epsilonEquals(new Point3d(10, 0, 5), 1e-9));

		// off the geometry: a corner of the view, and a point beyond the floor's edge
		assertTrue(picker.pick(new TaskProgress(), GeomPicker.Mode.PICK, new Point2d(2, 2), 2).isEmpty());
		assertTrue(picker.pick(new TaskProgress(), GeomPicker.Mode.PICK, screen(view, new Point3d(4, 11, 0)), 0,
			new DefaultFilter(GeomType.FACE)).isEmpty());
	}
}
