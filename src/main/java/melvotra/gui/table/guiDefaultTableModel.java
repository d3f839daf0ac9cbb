package melvotra.gui.table;

import javax.swing.table.DefaultTableModel;

/**
 * A resizable table model.  Setting a value below the last row adds the rows
 * up to it, so a table can be filled row by row.
 */
public class guiDefaultTableModel extends DefaultTableModel implements ResizableTableModel
{
	private final Class[] d_classes;

	public guiDefaultTableModel()
	{
		d_classes = new Class[0];
	}

	/** A model with these columns and no rows. */
	public guiDefaultTableModel(String[] names, Class[] classes)
	{
		super(names, 0);
		d_classes = classes;
	}

	@Override
	public Class<?> getColumnClass(int col)
	{
		return (col < d_classes.length) ? d_classes[col] : super.getColumnClass(col);
	}

	@Override
	public int getMaxRows()
	{
		return Integer.MAX_VALUE;
	}

	@Override
	public void setValueAt(Object value, int row, int col)
	{
		if (row >= getRowCount())
		{
			setRowCount(row + 1);
		}
		super.setValueAt(value, row, col);
	}
}
