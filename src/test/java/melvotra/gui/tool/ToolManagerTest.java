/*
 * Checks that ToolManager passes mouse events on its target panel to the current tool and switches
 * between tools. Each RecordingTool logs every callback it gets, and the test compares the logs.
 * It checks activation on selection, a press and release passed on, a stray release dropped,
 * deactivation of the old tool when another is chosen through its toolbar button, and the selected
 * state of each tool action.
 */
package melvotra.gui.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;

import org.junit.Test;

import melvotra.gui.GuiTestSupport;

public class ToolManagerTest {
	/**
	 * Only the callbacks overridden here are logged, so any other event reaching the tool leaves
	 * no trace in its log.
	 */
	private static class RecordingTool extends ToolAdapter {
		final List<String> log = new ArrayList<>();

		@Override public void activate()					{ log.add("activate"); }
		@Override public void deactivate()					{ log.add("deactivate"); }
		@Override public void mousePressed(MouseEvent e)	{ log.add("pressed"); }
		@Override public void mouseReleased(MouseEvent e)	{ log.add("released"); }
		@Override public void mouseMoved(MouseEvent e)		{ log.add("moved"); }
	}

	/**
	 * dispatchEvent handles the event before it returns, so the tool's log is up to date on the
	 * next line.
	 */
	private static void mouse(JPanel target, int id) {
		target.dispatchEvent(new MouseEvent(target, id, 0, 0, 5, 5, 1, false, MouseEvent.BUTTON1));
	}

	@Test
	public void switchesBetweenTwoToolsAndForwardsMouseEventsToTheCurrentOne() throws Exception {
		GuiTestSupport.onEdt(() -> {
			JPanel target = new JPanel();
			ToolManager mgr = new ToolManager(target);
			RecordingTool a = new RecordingTool();
			RecordingTool b = new RecordingTool();
			mgr.addTool(a, "A", "Tool A", null);
			mgr.addTool(b, "B", "Tool B", null);

			mgr.setCurrentTool(a);
			mouse(target, MouseEvent.MOUSE_PRESSED);
			mouse(target, MouseEvent.MOUSE_RELEASED);
			// a release without its press is not forwarded
			mouse(target, MouseEvent.MOUSE_RELEASED);
			assertEquals(List.of("activate", "pressed", "released"), a.log);

			// choose b with its toolbar button
			mgr.getToolbarButton(b).doClick();
			// The toolbar button alone switches tools; no setCurrentTool call is made for b.
			assertSame(b, mgr.getCurrentTool());
			mouse(target, MouseEvent.MOUSE_MOVED);
			assertEquals(List.of("activate", "pressed", "released", "deactivate"), a.log);
			assertEquals(List.of("activate", "moved"), b.log);
			assertEquals(true, mgr.getToolAction(b).isSelected());
			assertEquals(false, mgr.getToolAction(a).isSelected());
		});
	}
}
