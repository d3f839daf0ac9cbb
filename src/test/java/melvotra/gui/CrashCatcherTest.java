/*
 * Runs TeciApp in a child JVM that throws on the event thread. It checks the crash log that the
 * handler writes, the labels and links the crash dialog shows, and the error box that appears when
 * sending the report fails.
 */
package melvotra.gui;

import static org.junit.Assert.assertTrue;

import java.awt.EventQueue;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import melvotra.TeciApp;

public class CrashCatcherTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The child: starts TeciApp, throws on the event thread, prints what the
	 * crash dialog shows, sends the report and prints the answer.
	 */
	public static void main(String[] args) throws Exception {
		TeciApp.main(new String[0]);
		EventQueue.invokeLater(() -> {
			throw new IllegalStateException("test crash");
		});
		// Waits up to 10 s for the dialog that the uncaught exception brings up.
		Window dlg = GuiTestSupport.waitForWindow(w -> w instanceof CrashCatcher.CrashCatcherDlg);
		GuiTestSupport.onEdt(() -> {
			// The predicate returns false so that find visits and prints every label instead of
			// stopping at the first.
			GuiTestSupport.find(dlg, JLabel.class, l -> {
				System.out.println("label: " + l.getText());
				return false;
			});
			GuiTestSupport.find(dlg, AbstractButton.class, b -> {
				System.out.println("link: " + b.getToolTipText());
				return false;
			});
		});
		// click queues the press for later, so this thread is not blocked by the modal box it
		// opens.
		GuiTestSupport.click(GuiTestSupport.button(dlg, "Send Error Report"));
		Window box = GuiTestSupport.waitForWindow(w -> w instanceof JDialog && "Error Reporting".equals(((JDialog) w).getTitle()));
		System.out.println("box: " + GuiTestSupport.find(box, JOptionPane.class, p -> true).getMessage());
		GuiTestSupport.click(GuiTestSupport.button(box, "OK"));
	}

	@Test
	public void uncaughtExceptionOnTheEventThreadWritesTheCrashLogThroughTheHandler() throws Exception {
		File appData = tmp.getRoot();
		String out = ChildJvm.run(appData, CrashCatcherTest.class);
		File log = new File(appData, "Teci" + File.separator + "teci_crash.log");
		// The log is expected in the Teci folder under the APPDATA set by ChildJvm.
		assertTrue(out, log.isFile());
		String text = new String(Files.readAllBytes(log.toPath()));
		assertTrue(text, text.startsWith("Teci Version: 1.0"));
		// The log must begin with the version line and carry the thrown exception's text.
		assertTrue(text, text.contains("IllegalStateException: test crash"));
		// the dialog links the log and shows the handler's line
		assertTrue(out, out.contains("link: " + log.getAbsolutePath()));
		assertTrue(out, out.contains("Preferences:"));
		// the report cannot be sent: nothing answers at the report address
		assertTrue(out, out.contains("box: Problem sending error report."));
	}
}
