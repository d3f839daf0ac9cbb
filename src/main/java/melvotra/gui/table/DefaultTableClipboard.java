/*
 * pasteObject converts clipboard data to the column's class and stores it, returning false without
 * touching the cell when conversion fails. convert tries the data as it is, then blank text as
 * null, then number, boolean, UnitDouble and string columns in that order, throwing for any other
 * type.
 */
package melvotra.gui.table;

import java.text.ParseException;

import javax.swing.table.TableCellEditor;

import org.jscience.physics.units.Unit;

import melvotra.units.UnitDouble;
import melvotra.util.Global;

/**
 * Pastes a cell as the column's class: objects of that class as they are,
 * text (e.g. tab-separated text from a spreadsheet) parsed into it.
 */
public class DefaultTableClipboard implements guiTableClipboard
{
	@Override
	public boolean pasteObject(guiTable table, Object data, int row, int col)
	{
		Object value;
		try
		{
			value = convert(table, data, row, col);
		}
		catch (ParseException | NumberFormatException e)
		{
			// A failed parse leaves the cell unchanged; the caller learns of it only from the
			// false result.
			return false;
		}
		table.setValueAt(value, row, col);
		return true;
	}

	private static Object convert(guiTable table, Object data, int row, int col) throws ParseException
	{
		Class<?> type = table.getColumnClass(col);
		if ((data == null) || type.isInstance(data))
		{
			return data;
		}
		String text = data.toString().trim();
		if (text.isEmpty())
		{
			// Blank or whitespace-only text clears the cell, whatever the column type.
			return null;
		}
		if ((type == Double.class) || (type == Float.class) || (type == Number.class))
		{
			double d = Global.parseDouble(text);
			// Number columns get a Double; for example "2.5" in a Float column becomes 2.5f.
			return (type == Float.class) ? Float.valueOf((float) d) : Double.valueOf(d);
		}
		if ((type == Integer.class) || (type == Long.class))
		{
			long l = Long.parseLong(text);
			if (type == Long.class)
			{
				return l;
			}
			// Rejects values outside int range: "3000000000" parses as a long, but casting it to
			// int gives a different number, so it throws.
			if ((int) l != l)
			{
				throw new NumberFormatException(text);
			}
			return (int) l;
		}
		if (type == Boolean.class)
		{
			// Only "true" or "false" in any case pass; Boolean.valueOf alone would read any other
			// text as false.
			if (!text.equalsIgnoreCase("true") && !text.equalsIgnoreCase("false"))
			{
				throw new ParseException(text, 0);
			}
			return Boolean.valueOf(text);
		}
		if (type == UnitDouble.class)
		{
			TableCellEditor editor = table.getCellEditor(row, col);
			// The unit of the cell's UnitDoubleEditor is handed to parseUnitDouble; any other
			// editor gives null.
			Unit unit = (editor instanceof guiTable.UnitDoubleEditor)
					? ((guiTable.UnitDoubleEditor) editor).getDefaultUnit() : null;
			return Global.parseUnitDouble(text, unit);
		}
		// Covers String columns and any supertype such as Object or CharSequence, which take the
		// trimmed text.
		if (type.isAssignableFrom(String.class))
		{
			return text;
		}
		throw new ParseException(text, 0);
	}
}
