/*
 * Serves a table column as both renderer and editor: cells are drawn as text by a
 * DefaultTableCellRenderer, and editing opens a JComboBox holding the given options.
 */
package melvotra.gui.table;

import java.awt.Component;
import java.util.Collection;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

/**
 * Renders a cell's value and edits it with a combo box of the column's options.
 */
public class ComboBoxTableCell<T> extends DefaultCellEditor implements TableCellRenderer
{
	private final DefaultTableCellRenderer d_renderer = new DefaultTableCellRenderer();

	@SuppressWarnings("unchecked")
	public ComboBoxTableCell(Collection<T> options)
	{
		// The options are copied into an array once here, so later changes to the collection do
		// not reach the box; the cast passes because T is erased.
		super(new JComboBox<T>((T[]) options.toArray()));
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
	        boolean hasFocus, int row, int column)
	{
		// Drawing goes to a separate renderer, since DefaultCellEditor is not itself a component.
		return d_renderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
	}
}
