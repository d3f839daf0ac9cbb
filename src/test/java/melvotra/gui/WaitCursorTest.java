/*
 * Checks that Application's wait cursor covers every frame it knows, including one made with
 * createFrame, and that calls to begin and end nest.
 */
package melvotra.gui;

import static org.junit.Assert.assertEquals;

import java.awt.Cursor;
import java.io.File;

import javax.swing.JFrame;

import org.junit.Test;

public class WaitCursorTest {
	private static int cursor(JFrame f) throws Exception {
		int[] type = {0};
		// Reads the cursor on the event thread and passes it out through the array.
		GuiTestSupport.onEdt(() -> type[0] = f.getCursor().getType());
		return type[0];
	}

	@Test
	public void waitCursorShownOverEveryFrameWhileAnOperationRuns() throws Exception {
		guiFrame main = new guiFrame();
		// The anonymous subclass skips library loading and reports no install folder.
		Application app = new Application("WaitTest", null, main) {
			@Override protected void loadLibraries() {}
			@Override public boolean isInstallFolder(File folder) { return false; }
		};
		// A second frame shows that the cursor reaches frames beyond the main one.
		guiFrame other = app.createFrame();

		app.beginWaitCursor();
		assertEquals(Cursor.WAIT_CURSOR, cursor(main));
		assertEquals(Cursor.WAIT_CURSOR, cursor(other));
		// operations nest: the cursor stays until the outer one ends
		app.beginWaitCursor();
		app.endWaitCursor();
		assertEquals(Cursor.WAIT_CURSOR, cursor(other));
		app.endWaitCursor();
		assertEquals(Cursor.DEFAULT_CURSOR, cursor(main));
		assertEquals(Cursor.DEFAULT_CURSOR, cursor(other));
	}
}
