package melvotra.scene3d.manip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import javax.swing.JFrame;
import javax.swing.JWindow;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.junit.BeforeClass;
import org.junit.Test;

import melvotra.ModelView;
import melvotra.TeciDoc;
import melvotra.geometry.objs.LineSeg;
import melvotra.gui.guiFormattedFld;
import melvotra.gui.guiStatusMessage;
import melvotra.scene3d.geom.DisplayGeom;
import melvotra.scene3d.geom.IPrimProps;
import melvotra.scene3d.nativebuffered.View;

/** A handle dragged with the main view's edit tool moves the document's geometry. */
public class ManipDragTest {
	@BeforeClass
	public static void loadRenderer() {
		System.loadLibrary("nb3d");
	}

	static void mouse(Component c, View view, int id, int mods, Point3d world) {
		// World to view screen to window pixels, rounded to whole pixels as a real mouse would be,
		// so each event lands within half a pixel of its target.
		Point3d sc = view.worldToScreen(world);
		Point2d win = view.viewScreenToWindowScreen(new Point2d(sc.x, sc.y));
		c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), mods, (int) Math.round(win.x),
			(int) Math.round(win.y), 1, false, MouseEvent.BUTTON1));
	}

	/** a view of a document holding seg alone, seg selected */
	static ModelView open(TeciDoc.Entity seg) throws Exception {
		TeciDoc doc = new TeciDoc();
		doc.add(seg);
		ModelView mv = new ModelView(doc, new guiStatusMessage());
		// Gives the view a 400 × 300 area to project into.
		mv.getRenderComp().setSize(400, 300);
		EventQueue.invokeAndWait(() -> {}); // the view's own fit on the resize goes first, not amid a test's drag
		// The fit comes after the resize, so the segment fills the final view.
		mv.fitView();
		// Selected so that its two end handles are shown.
		mv.setSelected(seg);
		return mv;
	}

	static TeciDoc.Entity line(Point3d a, Point3d b) {
		return new TeciDoc.Entity("seg", new DisplayGeom(new LineSeg(a, b),
			new IPrimProps.Edge(Color.RED, 1, IPrimProps.DEF_STIPPLE, 0)));
	}

	@Test
	public void draggingAnEndHandleMovesThatEnd() throws Exception {
		Point3d a = new Point3d(0, 0, 0), b = new Point3d(10, 0, 0);
		TeciDoc.Entity seg = line(a, b);
		ModelView mv = open(seg);
		Component comp = mv.getRenderComp();
		View view = mv.getView();

		ManipMgr mgr = mv.getManipMgr();
		assertEquals(2, mgr.getCurrentHandles().size());

		// the edit tool drags b's handle in the plane through b facing the camera
		Point3d to = new Point3d(b.x, b.y + 4, b.z);
		// The mouse first moves onto b, as a real mouse would, before the press.
		mouse(comp, view, MouseEvent.MOUSE_MOVED, 0, b);
		mouse(comp, view, MouseEvent.MOUSE_PRESSED, InputEvent.BUTTON1_DOWN_MASK, b);
		assertTrue(mgr.isManipulating());
		mouse(comp, view, MouseEvent.MOUSE_DRAGGED, InputEvent.BUTTON1_DOWN_MASK, to);
		mouse(comp, view, MouseEvent.MOUSE_RELEASED, 0, to);
		assertFalse(mgr.isManipulating());

		// b ends where the ray under the mouse meets the plane through b facing the camera (within a pixel:
		// the mouse lands on whole pixels)
		Vector3d n = view.getCamera().getViewVector();
		n.normalize();
		Point3d expected = new Point3d(n);
		// The 4-unit offset minus its part along n. With the camera looking straight down z,
		// n·(0,4,0) = 0, so expected is just to.
		expected.scaleAdd(-n.dot(new Vector3d(0, 4, 0)), to);
		LineSeg moved = (LineSeg) seg.getGeom();
		assertTrue(moved.p1.toString(), moved.p1.epsilonEquals(a, 1e-9));
		// screenToWorld(1.0) is one pixel's world length. 1.5 pixels covers rounding of both the
		// press and the drag.
		assertEquals(0, moved.p2.distance(expected), 1.5 * view.screenToWorld(1.0));
		// The moved end stays in the plane through b that faces the camera.
		assertEquals(0, n.dot(new Vector3d(moved.p2.x - b.x, moved.p2.y - b.y, moved.p2.z - b.z)), 1e-9);
		assertSame(seg, mgr.getCurrentManipObj());
	}

	@Test
	public void aShortDragDoesNotSnapTheHandleBackToItsOldPlace() throws Exception {
		Point3d b = new Point3d(10, 0, 0);
		TeciDoc.Entity seg = line(new Point3d(0, 0, 0), b);
		ModelView mv = open(seg);
		Component comp = mv.getRenderComp();
		View view = mv.getView();

		// 6 px beside b, inside the snap tolerance of b's own handle
		Point3d sb = view.worldToScreen(b);
		// At b's screen depth, 6 px to the right.
		Point3d to = view.screenToWorld(new Point3d(sb.x + 6, sb.y, sb.z));
		mouse(comp, view, MouseEvent.MOUSE_MOVED, 0, b);
		mouse(comp, view, MouseEvent.MOUSE_PRESSED, InputEvent.BUTTON1_DOWN_MASK, b);
		mouse(comp, view, MouseEvent.MOUSE_DRAGGED, InputEvent.BUTTON1_DOWN_MASK, to);
		mouse(comp, view, MouseEvent.MOUSE_RELEASED, 0, to);
		// The end must land about 6 px from b, ±1 px for rounding, and not back on b's handle.
		assertEquals(6, view.worldToScreen(((LineSeg) seg.getGeom()).p2).x - sb.x, 1);
	}

	/** A handle grabbed by a click (no drag) takes a typed relative offset. */
	@Test
	public void aClickGrabbedHandleTakesATypedOffset() throws Exception {
		Point3d a = new Point3d(0, 0, 0), b = new Point3d(4, 0, 0);
		TeciDoc.Entity seg = line(a, b);
		ModelView mv = open(seg);
		Component comp = mv.getRenderComp();
		View view = mv.getView();
		mouse(comp, view, MouseEvent.MOUSE_MOVED, 0, b);
		mouse(comp, view, MouseEvent.MOUSE_PRESSED, InputEvent.BUTTON1_DOWN_MASK, b);
		// Press and release on the same spot make a click, and the handle stays grabbed.
		mouse(comp, view, MouseEvent.MOUSE_RELEASED, 0, b);
		assertTrue(mv.getManipMgr().isManipulating());
		JFrame frame = show(mv); // the editor opens over a showing view
		try {
			// A digit typed while a handle is grabbed opens the value editor.
			comp.dispatchEvent(new KeyEvent(comp, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, '0'));
			assertNotNull("the value editor is not open", editorField());
			// Tab to the relative offset, type it, Enter
			act(editorField(), "ValueEditor.next");
			guiFormattedFld<?> fld = editorField();
			// Offset x, y, z from b: (4,0,0) + (0.5,1,−2) = (4.5,1,−2).
			EventQueue.invokeAndWait(() -> fld.setText("0.5, 1, -2"));
			act(fld, "ValueEditor.apply");
			// Apply ends the manipulation.
			assertFalse(mv.getManipMgr().isManipulating());
			LineSeg moved = (LineSeg) seg.getGeom();
			assertTrue(moved.p1.toString(), moved.p1.epsilonEquals(a, 1e-9));
			assertTrue(moved.p2.toString(), moved.p2.epsilonEquals(new Point3d(4.5, 1, -2), 1e-9));
		} finally {
			frame.dispose();
		}
	}

	/** Escape in the value editor drops a typed distance: the drag ends where the mouse is. */
	@Test
	public void escapeInTheValueEditorDropsTheTypedDistance() throws Exception {
		Point3d b = new Point3d(10, 0, 0);
		TeciDoc.Entity seg = line(new Point3d(0, 0, 0), b);
		ModelView mv = open(seg);
		Component comp = mv.getRenderComp();
		View view = mv.getView();
		ManipMgr mgr = mv.getManipMgr();
		Point3d to = new Point3d(b.x, b.y + 4, b.z);
		mouse(comp, view, MouseEvent.MOUSE_MOVED, 0, b);
		mouse(comp, view, MouseEvent.MOUSE_PRESSED, InputEvent.BUTTON1_DOWN_MASK, b);
		mouse(comp, view, MouseEvent.MOUSE_DRAGGED, InputEvent.BUTTON1_DOWN_MASK, to);
		// The distance dragged so far, which cancelling the editor must bring back.
		double dragged = mgr.getManipBegin().distance(mgr.getManipLast());
		JFrame frame = show(mv); // the editor opens over a showing view
		try {
			comp.dispatchEvent(new KeyEvent(comp, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, '3'));
			guiFormattedFld<?> fld = editorField();
			assertNotNull("the value editor is not open", fld);
			for (int i = 0; i < 100 && !"3".equals(fld.getText()); i++) { // the digit lands once the field has the focus
				Thread.sleep(20);
				EventQueue.invokeAndWait(() -> {});
			}
			// A typed distance puts the handle 30 from where the drag began.
			EventQueue.invokeAndWait(() -> fld.setText("30"));
			assertEquals(30, mgr.getManipBegin().distance(mgr.getManipLast()), 1e-6);
			act(fld, "ValueEditor.cancel");
			// Released at the drag's last spot, so the end lands the dragged distance from b.
			mouse(comp, view, MouseEvent.MOUSE_RELEASED, 0, to);
			assertFalse(mgr.isManipulating());
			assertEquals(dragged, ((LineSeg) seg.getGeom()).p2.distance(b), 1e-6);
		} finally {
			frame.dispose();
		}
	}

	static JFrame show(ModelView mv) {
		JFrame frame = new JFrame();
		// The value editor opens only over a showing view, so the view goes into a visible frame.
		frame.add(mv.getComponent());
		frame.setSize(400, 300);
		frame.setVisible(true);
		return frame;
	}

	/** the field of the showing value editor, or null */
	static guiFormattedFld<?> editorField() {
		for (Window w : Window.getWindows()) {
			// The value editor is a showing JWindow with the field directly in its content pane.
			// Nested components are not searched.
			if (w instanceof JWindow && w.isShowing()) {
				for (Component c : ((JWindow) w).getContentPane().getComponents()) {
					if (c instanceof guiFormattedFld)
						return (guiFormattedFld<?>) c;
				}
			}
		}
		return null;
	}

	static void act(guiFormattedFld<?> fld, String action) throws Exception {
		// Runs the action by its ActionMap key on the event thread, with no event, as its key
		// binding would.
		EventQueue.invokeAndWait(() -> fld.getActionMap().get(action).actionPerformed(null));
	}

	@Test
	public void aDigitTypedWithNoHandleGrabbedOpensNoEditor() throws Exception {
		TeciDoc.Entity seg = line(new Point3d(0, 0, 0), new Point3d(10, 0, 0));
		ModelView mv = open(seg);
		JFrame frame = show(mv);
		try {
			Component comp = mv.getRenderComp();
			comp.dispatchEvent(new KeyEvent(comp, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, '5'));
			// The segment is selected but no handle is grabbed, so the digit opens nothing.
			assertNull("the value editor opened", editorField());
		} finally {
			frame.dispose();
		}
	}
}
