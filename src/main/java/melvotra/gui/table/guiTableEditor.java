package melvotra.gui.table;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * A guiTable in its scroll pane (with the row header when the table shows one).
 */
public class guiTableEditor extends JPanel
{
	/**
	 * @param visibleRows the number of rows the view shows at its preferred
	 * size, or 0 for the table's own preferred viewport height
	 */
	public guiTableEditor(guiTable table, int visibleRows)
	{
		super(new BorderLayout());
		if (visibleRows > 0)
		{
			table.setPreferredScrollableViewportSize(new Dimension(
			        table.getPreferredScrollableViewportSize().width, visibleRows * table.getRowHeight()));
		}
		add(new JScrollPane(table), BorderLayout.CENTER);
	}
}
