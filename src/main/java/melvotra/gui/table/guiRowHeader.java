/*
 * One-column JTable placed beside a guiTable, showing 1-based row numbers or "*" for its add row.
 * Its model reads the row count straight from the table and is refreshed whenever the table's
 * model fires a change or the table gets a new model, so the numbers follow inserts, removals and
 * model swaps. Rows cannot be selected, focused or edited.
 */
package melvotra.gui.table;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableModel;

/**
 * The row numbers shown beside a guiTable (its scroll pane's row header).
 * The add row is marked "*".
 */
public class guiRowHeader extends JTable
{
	private final guiTable d_table;

	public guiRowHeader(guiTable table)
	{
		d_table = table;
		RowModel model = new RowModel();
		setModel(model);
		setRowSelectionAllowed(false);
		// Read once here so the numbers line up with the table's rows.
		setRowHeight(table.getRowHeight());
		setFocusable(false);
		// Keeps the renderer and width set below if the column model would otherwise be rebuilt
		// from the model.
		setAutoCreateColumnsFromModel(false);
		getColumnModel().getColumn(0).setPreferredWidth(40);
		getColumnModel().getColumn(0).setCellRenderer(new HeaderRenderer());
		// Taken after the 40-pixel width is set, so the scroll pane's row header stays narrow.
		setPreferredScrollableViewportSize(getPreferredSize());

		// follow the table's rows
		TableModelListener l = (e) -> model.fireTableDataChanged();
		table.getModel().addTableModelListener(l);
		// On a model swap the listener moves from the old model to the new one, then the header
		// redraws for the new row count.
		table.addPropertyChangeListener("model", (e) -> {
			((TableModel) e.getOldValue()).removeTableModelListener(l);
			((TableModel) e.getNewValue()).addTableModelListener(l);
			model.fireTableDataChanged();
		});
	}

	@Override
	public boolean isCellEditable(int row, int column)
	{
		return false;
	}

	private class RowModel extends AbstractTableModel
	{
		@Override
		public int getRowCount()
		{
			return d_table.getRowCount();
		}

		@Override
		public int getColumnCount()
		{
			return 1;
		}

		@Override
		public Object getValueAt(int row, int column)
		{
			// Row is the table's view row; for example row 0 shows "1".
			return d_table.isAddRow(row) ? "*" : Integer.toString(row + 1);
		}
	}

	private static class HeaderRenderer extends DefaultTableCellRenderer
	{
		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
		        boolean hasFocus, int row, int column)
		{
			// isSelected and hasFocus are forced false, so numbers never look selected.
			super.getTableCellRendererComponent(table, value, false, false, row, column);
			setHorizontalAlignment(CENTER);
			setBackground(UIManager.getColor("TableHeader.background"));
			setBorder(UIManager.getBorder("TableHeader.cellBorder"));
			return this;
		}
	}
}
