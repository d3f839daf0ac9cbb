/*
 * Tests the pan, drag-zoom and zoom-box tool functions by sending synthetic mouse events to a
 * CursorTool on a 400 by 300 view. Each test compares where world points show on screen before and
 * after the drag. Every test starts from a freshly opened, fitted view of an empty document, and
 * some reopen with two lines. Further tests check that a resize after garbage collection still
 * centers the camera's reference point, the margin left by fit, and the roam tool's step per
 * pixel. Points are given in view-screen coordinates and turned into window coordinates only when
 * an event is built.
 */
package melvotra.scene3d.navtools;

import static org.junit.Assert.assertEquals;

import java.awt.Color;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;

import javax.swing.AbstractButton;
import javax.swing.JToolBar;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import melvotra.ModelView;
import melvotra.TeciDoc;
import melvotra.geometry.objs.LineSeg;
import melvotra.gui.guiStatusMessage;
import melvotra.scene3d.geom.DisplayGeom;
import melvotra.scene3d.geom.IPrimProps;
import melvotra.scene3d.nativebuffered.RenderComponent;
import melvotra.scene3d.nativebuffered.View;

/** The pan, drag-zoom and zoom-box functions of the main view's tools, driven by mouse drags. */
public class NavFuncsTest {
	/**
	 * Set by open before every test, and replaced when a test opens its own document.
	 */
	private ModelView d_mv;
	private View d_view;

	@BeforeClass
	public static void loadRenderer() {
		System.loadLibrary("nb3d");
	}

	@Before
	public void openView() throws Exception {
		// Each test gets its own view, so the camera changes made by one test never reach another.
		open(new TeciDoc());
	}

	private void open(TeciDoc doc) throws Exception {
		d_mv = new ModelView(doc, new guiStatusMessage());
		((RenderComponent) d_mv.getRenderComp()).setSize(400, 300);
		EventQueue.invokeAndWait(() -> {}); // the view's own fit on the resize goes first, not amid a test's drag
		d_mv.fitView();
		d_view = d_mv.getView();
	}

	/** opens a document of two lines, (0,0,0)-(4,0,0) and (5,1,0)-(7,3,0) */
	private TeciDoc openTwoLines() throws Exception {
		TeciDoc doc = new TeciDoc();
		IPrimProps edge = new IPrimProps.Edge(Color.RED, 1, IPrimProps.DEF_STIPPLE, 0);
		doc.add(new TeciDoc.Entity("A", new DisplayGeom(new LineSeg(new Point3d(0, 0, 0), new Point3d(4, 0, 0)), edge)),
			new TeciDoc.Entity("B", new DisplayGeom(new LineSeg(new Point3d(5, 1, 0), new Point3d(7, 3, 0)), edge)));
		open(doc);
		return doc;
	}

	/** drags with button 1 from a to b (view-screen points, origin bottom-left) */
	private void drag(IToolFunction<CursorTool> f, Point2d a, Point2d b) {
		// A new tool is made for every drag around the given function. It is wired to the current
		// view and gets its press, drag and release calls directly, without going through event
		// dispatch.
		CursorTool tool = new CursorTool(d_mv, f);
		tool.setView(d_view);
		tool.mousePressed(event(MouseEvent.MOUSE_PRESSED, InputEvent.BUTTON1_DOWN_MASK, a));
		tool.mouseDragged(event(MouseEvent.MOUSE_DRAGGED, InputEvent.BUTTON1_DOWN_MASK, b));
		tool.mouseReleased(event(MouseEvent.MOUSE_RELEASED, 0, b));
	}

	private MouseEvent event(int id, int mods, Point2d p) {
		// The conversion is truncated to int, so the tests pass whole-pixel points to avoid losing
		// fractions.
		Point2d w = d_view.viewScreenToWindowScreen(p);
		return new MouseEvent(d_mv.getRenderComp(), id, 0, mods, (int) w.x, (int) w.y, 1, false, MouseEvent.BUTTON1);
	}

	/** the world point shown at a view-screen point, at the depth of the camera's reference point */
	private Point3d world(Point2d sc) {
		// The z value comes from the screen depth of the camera's reference point, so the
		// unprojected point lies at the depth the view pans and zooms around.
		double z = d_view.worldToScreen(d_view.getCamera().getReference()).z;
		return d_view.screenToWorld(sc, z);
	}

	private void assertShownAt(Point2d expected, Point3d world) {
		Point3d sc = d_view.worldToScreen(world);
		assertEquals("x", expected.x, sc.x, 1e-6);
		assertEquals("y", expected.y, sc.y, 1e-6);
	}

	@Test
	public void panKeepsThePointUnderTheMouse() {
		Point3d grabbed = world(new Point2d(100, 100));
		// Panning must move the grabbed point exactly to the release position, (250,40).
		drag(new DragFunc<CursorTool>(), new Point2d(100, 100), new Point2d(250, 40));
		assertShownAt(new Point2d(250, 40), grabbed);
	}

	@Test
	public void draggingUpAQuarterOfTheHeightZoomsInTwice() {
		Point3d p = world(new Point2d(200, 150)), q = world(new Point2d(300, 150));
		// Worked zoom: the drag goes up 75 px, which is a quarter of the 300 px height and gives a
		// factor of 2 about the press point. So p stays at (200,150), and q, which was 100 px to
		// its right, ends 200 px to its right at (400,150).
		drag(new ZoomFunc<CursorTool>(), new Point2d(200, 150), new Point2d(200, 225));
		assertShownAt(new Point2d(200, 150), p);
		assertShownAt(new Point2d(400, 150), q);
	}

	@Test
	public void zoomBoxFillsTheViewWithTheBox() {
		// The box is 100 by 75 px, the same 4:3 shape as the view, so after a zoom by 4 its
		// corners land exactly on the view's corners.
		Point3d a = world(new Point2d(40, 60)), b = world(new Point2d(140, 135));
		drag(new ZoomBoxFunc<CursorTool>(), new Point2d(40, 60), new Point2d(140, 135));
		assertShownAt(new Point2d(0, 0), a);
		assertShownAt(new Point2d(400, 300), b);

		// a click without a drag zooms nothing
		drag(new ZoomBoxFunc<CursorTool>(), new Point2d(40, 60), new Point2d(40, 60));
		assertShownAt(new Point2d(0, 0), a);
	}

	@Test
	public void theLayoutKeepsGivingTheCameraItsViewportAfterGarbageCollection() throws InterruptedException {
		// The loop keeps calling System.gc until the weak reference is cleared and queued, which
		// guarantees at least one collection has run before the resize.
		ReferenceQueue<Object> collected = new ReferenceQueue<Object>();
		WeakReference<Object> probe = new WeakReference<Object>(new Object(), collected);
		while (collected.remove(10) != probe) {
			System.gc();
		}
		((RenderComponent) d_mv.getRenderComp()).setSize(600, 400);
		// After the resize to 600 by 400, the reference point must show at the new center.
		assertShownAt(new Point2d(300, 200), d_view.getCamera().getReference());
	}

	@Test
	public void fitFillsTheViewWithTheModelButForAMargin() throws Exception {
		TeciDoc doc = openTwoLines();
		double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
		// The x spread of the model's bounding corners on screen measures how much of the view's
		// width the fit uses.
		for (Point3d p : doc.getBounds().getVerts(false)) {
			min = Math.min(min, d_view.worldToScreen(p).x);
			max = Math.max(max, d_view.worldToScreen(p).x);
		}
		// The fit fills the width with the model enlarged by 1.1, which leaves 400/1.1 px, about
		// 363.6 px, across the model.
		assertEquals(400 / 1.1, max - min, 1e-6);
	}

	@Test
	public void roamWalksAThousandthOfTheModelsDiagonalPerPixel() throws Exception {
		openTwoLines();
		// Clicks the second button of the view's toolbar, which this test relies on to select the
		// roam tool.
		JToolBar toolbar = (JToolBar) d_mv.getComponent().getComponent(0);
		((AbstractButton) toolbar.getComponentAtIndex(1)).doClick();
		Point3d before = new Point3d(d_view.getCamera().getPosition());
		int mods = InputEvent.BUTTON1_DOWN_MASK | InputEvent.CTRL_DOWN_MASK;
		Component c = d_mv.getRenderComp();
		// These events go through the component, so the tool the toolbar selected handles them.
		// The first drag happens at the press point and adds no movement.
		c.dispatchEvent(event(MouseEvent.MOUSE_PRESSED, mods, new Point2d(200, 150)));
		c.dispatchEvent(event(MouseEvent.MOUSE_DRAGGED, mods, new Point2d(200, 150)));
		// The second drag moves 94 px, from y 150 to y 244.
		c.dispatchEvent(event(MouseEvent.MOUSE_DRAGGED, mods, new Point2d(200, 244)));
		c.dispatchEvent(event(MouseEvent.MOUSE_RELEASED, InputEvent.CTRL_DOWN_MASK, new Point2d(200, 244)));
		// Worked step: the bounds run from (0,0,0) to (7,3,0), so the diagonal is sqrt(58), about
		// 7.616. At 0.001 of that per pixel, 94 px moves the eye about 0.716.
		assertEquals(0.001 * Math.sqrt(7 * 7 + 3 * 3) * 94, before.distance(d_view.getCamera().getPosition()), 1e-9);
	}
}
