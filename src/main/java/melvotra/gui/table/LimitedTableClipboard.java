package melvotra.gui.table;

import java.util.Collection;

/**
 * Pastes only one of a column's options: an equal object, or text naming
 * one of them.  Nothing (null or empty text) empties the cell.
 */
public class LimitedTableClipboard<T> implements guiTableClipboard
{
	private final Collection<T> d_options;

	public LimitedTableClipboard(Collection<T> options)
	{
		d_options = options;
	}

	@Override
	public boolean pasteObject(guiTable table, Object data, int row, int col)
	{
		String text = (data == null) ? "" : data.toString().trim();
		if (text.isEmpty())
		{
			table.setValueAt(null, row, col);
			return true;
		}
		for (T option : d_options)
		{
			if (data.equals(option) || ((option != null) && text.equals(option.toString())))
			{
				table.setValueAt(option, row, col);
				return true;
			}
		}
		return false;
	}
}
