/*
 * Checks that guiInputDlg.getDouble, run off the event thread, returns the number typed into its
 * guiDoubleField once OK is clicked.
 */
package melvotra.gui;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import melvotra.util.DoubleVR;

public class guiInputDlgTest {
	@Test
	public void getDoubleReturnsTheEnteredDouble() throws Exception {
		FutureTask<Double> result = GuiTestSupport.start(
				() -> guiInputDlg.getDouble(null, "Input", "Value:", DoubleVR.between(0.0, 10.0, true, true), 2.5));
		guiInputDlg<?> dlg = (guiInputDlg<?>) GuiTestSupport.waitForWindow(w -> w instanceof guiInputDlg);
		guiDoubleField fld = GuiTestSupport.find(dlg, guiDoubleField.class, f -> true);
		GuiTestSupport.onEdt(() -> {
			fld.setText("4.5");
			try {
				// commitEdit turns the typed text into the field's value before OK reads it; a
				// parse failure fails the test.
				fld.commitEdit();
			} catch (java.text.ParseException ex) {
				throw new AssertionError(ex);
			}
		});
		GuiTestSupport.click(dlg.getButton(guiDialog.OK));
		assertEquals(Double.valueOf(4.5), result.get(10, TimeUnit.SECONDS));
	}
}
