package melvotra.scene3d.navtools;

import static org.junit.Assert.assertEquals;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import melvotra.ModelView;
import melvotra.TeciDoc;
import melvotra.gui.guiStatusMessage;
import melvotra.scene3d.nativebuffered.RenderComponent;
import melvotra.scene3d.nativebuffered.View;

/** The pan, drag-zoom and zoom-box functions of the main view's tools, driven by mouse drags. */
public class NavFuncsTest {
	private ModelView d_mv;
	private View d_view;

	@BeforeClass
	public static void loadRenderer() {
		System.loadLibrary("nb3d");
	}

	@Before
	public void openView() {
		d_mv = new ModelView(new TeciDoc(), new guiStatusMessage());
		((RenderComponent) d_mv.getRenderComp()).setSize(400, 300);
		d_mv.fitView();
		d_view = d_mv.getView();
	}

	/** drags with button 1 from a to b (view-screen points, origin bottom-left) */
	private void drag(IToolFunction<CursorTool> f, Point2d a, Point2d b) {
		CursorTool tool = new CursorTool(d_mv, f);
		tool.setView(d_view);
		tool.mousePressed(event(MouseEvent.MOUSE_PRESSED, InputEvent.BUTTON1_DOWN_MASK, a));
		tool.mouseDragged(event(MouseEvent.MOUSE_DRAGGED, InputEvent.BUTTON1_DOWN_MASK, b));
		tool.mouseReleased(event(MouseEvent.MOUSE_RELEASED, 0, b));
	}

	private MouseEvent event(int id, int mods, Point2d p) {
		Point2d w = d_view.viewScreenToWindowScreen(p);
		return new MouseEvent(d_mv.getRenderComp(), id, 0, mods, (int) w.x, (int) w.y, 1, false, MouseEvent.BUTTON1);
	}

	/** the world point shown at a view-screen point, at the depth of the camera's reference point */
	private Point3d world(Point2d sc) {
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
		drag(new DragFunc<CursorTool>(), new Point2d(100, 100), new Point2d(250, 40));
		assertShownAt(new Point2d(250, 40), grabbed);
	}

	@Test
	public void draggingUpAQuarterOfTheHeightZoomsInTwice() {
		Point3d p = world(new Point2d(200, 150)), q = world(new Point2d(300, 150));
		drag(new ZoomFunc<CursorTool>(), new Point2d(200, 150), new Point2d(200, 225));
		assertShownAt(new Point2d(200, 150), p);
		assertShownAt(new Point2d(400, 150), q);
	}

	@Test
	public void zoomBoxFillsTheViewWithTheBox() {
		Point3d a = world(new Point2d(40, 60)), b = world(new Point2d(140, 135));
		drag(new ZoomBoxFunc<CursorTool>(), new Point2d(40, 60), new Point2d(140, 135));
		assertShownAt(new Point2d(0, 0), a);
		assertShownAt(new Point2d(400, 300), b);

		// a click without a drag zooms nothing
		drag(new ZoomBoxFunc<CursorTool>(), new Point2d(40, 60), new Point2d(40, 60));
		assertShownAt(new Point2d(0, 0), a);
	}
}
