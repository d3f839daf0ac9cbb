/*
 * Pastes into a table only objects of one class that pass a replaceable predicate, passing those
 * to the inherited paste logic.
 */
package melvotra.gui.table;

import java.util.function.Predicate;

public class FilteredTableClipboard<T> extends DefaultTableClipboard
{
	private Predicate<T>	d_filter;
	private final Class<T>	d_type;

	// -----------------------------------------------------------------------------------------------
	public FilteredTableClipboard(Predicate<T> filter, Class<T> type)
	{
		d_type = type;
		setFilter(filter);
	}

	public void setFilter(Predicate<T> filter)
	{
		d_filter = filter;
	}

	@Override
	public boolean pasteObject(guiTable table, Object data, int startRow, int startCol)
	{	//-- Only accept if type/filter returns true
		// Null or wrong-typed data fails isInstance first, so the predicate never sees it and
		// false is returned.
		return (d_type.isInstance(data) && d_filter.test(d_type.cast(data)))
						? super.pasteObject(table, data, startRow, startCol)
						: false;
	}
}
