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

	@Test
	public void reportSortedLikeTheTableAndWrittenToAFile() throws Exception {
		List<FileWarning> warnings = Arrays.asList(new FileWarning(30, "w30", "skipped"),
		        new FileWarning(10, "w10", "skipped"), new FileWarning(20, "w20", "fixed"));
		WarningReport<FileWarning> report = new WarningReport<>(FileWarning.class, warnings,
		        FileWarning.getWarningInfoTypes(), FileWarning.getWarningInfoDescriptions());
		WarningDlg<?>[] dlg = {null};
		GuiTestSupport.onEdt(() -> {
			dlg[0] = new WarningDlg<>(null, "Warnings", "Some lines were skipped.", report);
			// sort by line number, descending: two clicks on its header
			JTableHeader h = GuiTestSupport.find(dlg[0].getContentPane(), JTable.class, t -> true).getTableHeader();
			for (int i = 0; i < 2; i++)
				h.dispatchEvent(new MouseEvent(h, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false, MouseEvent.BUTTON1));
		});

		GuiTestSupport.click(GuiTestSupport.button(dlg[0].getContentPane(), "Save to File"));
		Window w = GuiTestSupport.waitForWindow(x -> GuiTestSupport.find(x, JFileChooser.class, c -> true) != null);
		JFileChooser chooser = GuiTestSupport.find(w, JFileChooser.class, c -> true);
		File out = new File(tmp.getRoot(), "warnings.txt");
		GuiTestSupport.onEdt(() -> {
			chooser.setSelectedFile(out);
			chooser.approveSelection();
		});
		GuiTestSupport.onEdt(() -> {});

		List<String> lines = Files.readAllLines(out.toPath());
		assertEquals(Arrays.asList("Line Number\tWarning\tAction Taken", "30\tw30\tskipped", "20\tw20\tfixed",
		        "10\tw10\tskipped"), lines);
		EventQueue.invokeAndWait(dlg[0]::dispose);
	}
}
