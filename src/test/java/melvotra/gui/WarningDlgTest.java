/*
 * Builds a WarningDlg over three FileWarnings and sorts it by line number with clicks on the table
 * header. It checks that a double click on the first sorted row opens a message for that row. It
 * also checks that Save to File writes the rows, tab-separated, in the table's sorted order.
 */
package melvotra.gui;

import static org.junit.Assert.assertEquals;

import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.table.JTableHeader;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import melvotra.util.FileWarning;
import melvotra.util.WarningReport;

public class WarningDlgTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** A dialog over lines 30, 10, 20, sorted by line number with clicks on its header. */
	private static WarningDlg<?> sortedDialog(int headerClicks) throws Exception {
		// Line numbers 30, 10 and 20 are out of order, so either sort direction is visible.
		List<FileWarning> warnings = Arrays.asList(new FileWarning(30, "w30", "skipped"),
		        new FileWarning(10, "w10", "skipped"), new FileWarning(20, "w20", "fixed"));
		WarningReport<FileWarning> report = new WarningReport<>(FileWarning.class, warnings,
		        FileWarning.getWarningInfoTypes(), FileWarning.getWarningInfoDescriptions());
		WarningDlg<?>[] dlg = {null};
		GuiTestSupport.onEdt(() -> {
			dlg[0] = new WarningDlg<>(null, "Warnings", "Some lines were skipped.", report);
			JTableHeader h = GuiTestSupport.find(dlg[0].getContentPane(), JTable.class, t -> true).getTableHeader();
			for (int i = 0; i < headerClicks; i++)
				h.dispatchEvent(new MouseEvent(h, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false, MouseEvent.BUTTON1));
		});
		return dlg[0];
	}

	@Test
	public void doubleClickOnTheFirstSortedRowShowsItsWarning() throws Exception {
		WarningDlg<?> dlg = sortedDialog(1); // ascending: 10, 20, 30
		JTable t = GuiTestSupport.find(dlg.getContentPane(), JTable.class, x -> true);
		// Dispatched later because the double click opens a modal box that would block this
		// thread.
		EventQueue.invokeLater(() -> t.dispatchEvent(
		        new MouseEvent(t, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 2, false, MouseEvent.BUTTON1)));
		// Matches whichever window holds a JOptionPane, since that is the box the double click
		// opens.
		Window w = GuiTestSupport.waitForWindow(x -> GuiTestSupport.find(x, JOptionPane.class, c -> true) != null);
		assertEquals("Line Number:  10\nWarning:  w10\nAction Taken:  skipped\n",
		        GuiTestSupport.find(w, JOptionPane.class, c -> true).getMessage());
		EventQueue.invokeAndWait(w::dispose);
		EventQueue.invokeAndWait(dlg::dispose);
	}

	@Test
	public void reportSortedLikeTheTableAndWrittenToAFile() throws Exception {
		WarningDlg<?>[] dlg = {sortedDialog(2)}; // descending

		// Pressed later because the file chooser is modal.
		GuiTestSupport.click(GuiTestSupport.button(dlg[0].getContentPane(), "Save to File"));
		Window w = GuiTestSupport.waitForWindow(x -> GuiTestSupport.find(x, JFileChooser.class, c -> true) != null);
		JFileChooser chooser = GuiTestSupport.find(w, JFileChooser.class, c -> true);
		File out = new File(tmp.getRoot(), "warnings.txt");
		GuiTestSupport.onEdt(() -> {
			chooser.setSelectedFile(out);
			// approveSelection closes the chooser so the save can go ahead.
			chooser.approveSelection();
		});
		// The empty task waits until the queued writing has run.
		GuiTestSupport.onEdt(() -> {});

		List<String> lines = Files.readAllLines(out.toPath());
		// The header row comes first, then the rows in descending line order, matching two clicks
		// on the header.
		assertEquals(Arrays.asList("Line Number\tWarning\tAction Taken", "30\tw30\tskipped", "20\tw20\tfixed",
		        "10\tw10\tskipped"), lines);
		EventQueue.invokeAndWait(dlg[0]::dispose);
	}
}
