package melvotra.gui.table;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

import melvotra.gui.guiUtil;

/**
 * A column header showing an icon beside its title (e.g. the sort direction).
 */
public class CustomHeader extends DefaultTableCellRenderer
{
	private final Icon d_icon;

	/** @param iconPath path of the icon under melvotra/gui */
	public CustomHeader(String iconPath)
	{
		d_icon = guiUtil.loadIcon("melvotra/gui/" + iconPath);
		setHorizontalAlignment(CENTER);
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
	        boolean hasFocus, int row, int column)
	{
		// Look like the table's other headers when there is a table.
		TableCellRenderer def = ((table != null) && (table.getTableHeader() != null))
		        ? table.getTableHeader().getDefaultRenderer() : null;
		if ((def != null) && (def != this))
		{
			Component c = def.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			if (c instanceof JLabel)
			{
				((JLabel) c).setIcon(d_icon);
			}
			return c;
		}
		super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		setIcon(d_icon);
		setBorder(UIManager.getBorder("TableHeader.cellBorder"));
		return this;
	}
}
