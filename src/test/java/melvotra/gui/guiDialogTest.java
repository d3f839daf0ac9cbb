/*
 * Drives a modal guiDialog from a worker thread and checks the status that doModal returns. Each
 * test starts doModal through GuiTestSupport.start and waits until the dialog shows, then edits
 * fields and clicks buttons. OK is refused while the guiIntField holds a value outside its range,
 * which raises an Invalid Entry box, and is accepted once the value is back in range.
 */
package melvotra.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Dialog;
import java.awt.Window;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.swing.JDialog;

import org.junit.Test;

import melvotra.util.IntVR;

public class guiDialogTest {
	@Test
	public void okIsRefusedOnABadFieldThenAccepted() throws Exception {
		guiDialog dlg = new guiDialog(null, "Range", guiDialog.OK | guiDialog.CANCEL);
		// The range 0 to 10 includes both ends, so 42 falls outside it and 7 falls inside.
		guiIntField fld = new guiIntField(5, IntVR.between(0, 10, true, true));
		dlg.getDialogPane().add(fld);
		FutureTask<Integer> status = GuiTestSupport.start(dlg::doModal);
		GuiTestSupport.waitForWindow(w -> w == dlg);

		GuiTestSupport.onEdt(() -> fld.setText("42"));
		GuiTestSupport.click(dlg.getButton(guiDialog.OK));
		Window box = GuiTestSupport.waitForWindow(w -> w instanceof JDialog && "Invalid Entry".equals(((Dialog) w).getTitle()));
		GuiTestSupport.onEdt(box::dispose);
		// An empty task on the event thread lets the dispose and the events queued before it run
		// before the showing check.
		GuiTestSupport.onEdt(() -> { });
		assertTrue(dlg.isShowing());

		GuiTestSupport.onEdt(() -> fld.setText("7"));
		GuiTestSupport.click(dlg.getButton(guiDialog.OK));
		assertEquals(guiDialog.OK, (int) status.get(10, TimeUnit.SECONDS));
	}

	@Test
	public void cancelGivesCancel() throws Exception {
		guiDialog dlg = new guiDialog(null, "Cancel", guiDialog.OK | guiDialog.CANCEL);
		FutureTask<Integer> status = GuiTestSupport.start(dlg::doModal);
		GuiTestSupport.waitForWindow(w -> w == dlg);
		GuiTestSupport.click(dlg.getButton(guiDialog.CANCEL));
		assertEquals(guiDialog.CANCEL, (int) status.get(10, TimeUnit.SECONDS));
	}
}
