/*
 * Exercises guiTable through a two-column table, with a String name and a Double value, built by
 * guiTableUtil.fixedColumnTable. The tests cover header clicks that cycle the sort order, copy and
 * paste including tab-separated clipboard text, the paste warning for text a column can't take,
 * and validation that selects the row of a blank cell. Each test fills the table row by row with
 * sorting off. names() then reads the first column in view order, so a single string shows the row
 * order.
 */
package melvotra.gui.table;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.EventQueue;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.StringSelection;
import java.awt.event.MouseEvent;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.table.JTableHeader;

import org.junit.Test;

import melvotra.gui.GuiTestSupport;

public class guiTableTest {
	private guiTable table;

	/**
	 * Sorting is turned off before filling, so each setValueAt writes the view row that is also
	 * its model row.
	 */
	private void fill(Object[][] rows) {
		table = guiTableUtil.fixedColumnTable(new String[] {"Name", "Value"},
		        new Class[] {String.class, Double.class}, guiTable.CAN_SORT_ALL);
		table.setSortOrder(guiTable.NONE);
		for (int r = 0; r < rows.length; r++) {
			table.setValueAt(rows[r][0], r, 0);
			table.setValueAt(rows[r][1], r, 1);
		}
	}

	private String names() {
		String s = "";
		for (int r = 0; r < table.getRowCount(); r++) {
			s += table.getValueAt(r, 0);
		}
		return s;
	}

	private void clickHeader(int x) {
		JTableHeader h = table.getTableHeader();
		h.dispatchEvent(new MouseEvent(h, MouseEvent.MOUSE_CLICKED, 0, 0, x, 5, 1, false, MouseEvent.BUTTON1));
	}

	@Test
	public void headerClicksSortAscendingDescendingThenNone() throws Exception {
		GuiTestSupport.onEdt(() -> {
			fill(new Object[][] {{"b", 2.0}, {"c", 1.0}, {"a", 3.0}, {"d", null}});
			// The width of the first column plus 5 pixels lands just inside the Value header.
			int valueColX = table.getColumnModel().getColumn(0).getWidth() + 5;
			clickHeader(valueColX);
			// Ascending by value gives c 1.0, b 2.0, a 3.0, with the null d last.
			assertEquals("cbad", names());
			assertSame(guiTable.HEADER_UP, table.getColumnModel().getColumn(1).getHeaderRenderer());
			clickHeader(valueColX);
			// Descending gives a, b, c, and the null d still comes last.
			assertEquals("abcd", names());
			assertSame(guiTable.HEADER_DOWN, table.getColumnModel().getColumn(1).getHeaderRenderer());
			clickHeader(valueColX);
			// The third click turns sorting off and brings back the fill order b, c, a, d.
			assertEquals("bcad", names());
			// the view keeps the model: the third view row is the third model row
			assertEquals(3.0, table.getModel().getValueAt(2, 1));
		});
	}

	@Test
	public void rowsCopiedAndPastedIncludingTabSeparatedText() throws Exception {
		GuiTestSupport.onEdt(() -> {
			fill(new Object[][] {{"b", 2.0}, {"c", 1.0}, {"a", 3.0}, {"d", 4.0}});
			// Rows 0 and 1 (b 2.0, c 1.0) are copied; pasting with only cell (2, 0) selected
			// writes them over rows 2 and 3, which gives b c b c and 1.0 in the last row.
			table.setRowSelectionInterval(0, 1);
			table.setColumnSelectionInterval(0, 1);
			assertTrue(table.copy());
			table.changeSelection(2, 0, false, false);
			table.paste();
			assertEquals("bcbc", names());
			assertEquals(1.0, table.getValueAt(3, 1));

			// Each line fills a row and each tab starts the next column, and the text is parsed
			// for the column's type, so 7 becomes 7.0 in the Double column.
			Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection("x\t7\ny\t-1\n"), null);
			table.changeSelection(0, 0, false, false);
			table.paste();
			assertEquals("xybc", names());
			assertEquals(7.0, table.getValueAt(0, 1));
			assertEquals(-1.0, table.getValueAt(1, 1));

			// abc is not a number, so pasting at row 3 changes the name to z but leaves the Value
			// at 1.0; the warning counts rows from one and says Row 4.
			Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection("z\tabc"), null);
			table.changeSelection(3, 0, false, false);
		});
		// text that is not a number is refused for the Double column, and the user is told which cell
		EventQueue.invokeLater(table::paste);
		// paste runs later on the event thread because the warning box is modal; the test waits
		// for that box from this thread instead.
		Window w = GuiTestSupport.waitForWindow(x -> x instanceof JDialog && "Paste Warning".equals(((JDialog) x).getTitle()));
		JOptionPane pane = GuiTestSupport.find((JDialog) w, JOptionPane.class, p -> true);
		assertTrue(pane.getMessage().toString().contains("Column \"Value\", Row 4"));
		GuiTestSupport.onEdt(w::dispose);
		GuiTestSupport.onEdt(() -> {
			assertEquals("xybz", names());
			assertEquals(1.0, table.getValueAt(3, 1));

			// a blank line leaves its row alone
			Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection("p\t5\n\nq\t6\n"), null);
			// The blank middle line still uses up a row: p and q land on rows 0 and 2, and y on
			// row 1 stays.
			table.changeSelection(0, 0, false, false);
			table.paste();
			assertEquals("pyqz", names());
			assertEquals(6.0, table.getValueAt(2, 1));
		});
	}

	@Test
	public void aBlankCellInASortedTableSelectsItsOwnRow() throws Exception {
		GuiTestSupport.onEdt(() -> {
			fill(new Object[][] {{"b", 2.0}, {"c", null}, {"a", 3.0}, {"d", 1.0}});
			table.setSortColumn(0);
			table.setSortOrder(guiTable.ASCENDING);
			assertEquals("abcd", names());
			// With nulls not allowed, the blank Value of c fails validation; the selection must be
			// c's view row, 2 after sorting, not its model row 1.
			table.setNullValuesAllowed(false);
			assertFalse(table.validateData(false, true));
			assertEquals("c", table.getValueAt(table.getSelectedRow(), 0));
		});
	}
}
