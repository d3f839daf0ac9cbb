package melvotra.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Action;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * Builds menus from Commands.
 **/
public class ContextMenu
{
	public static JPopupMenu menuFromCommands(Command[] cmds) {
		JPopupMenu menu = new JPopupMenu();
		for(Command c : cmds) {
			if(c == null)
				menu.addSeparator();
			else
				menu.add(createMenuItem(c));
		}
		return menu;
	}

	/**
	 * A menu item that runs the command: an Action command drives the item
	 * itself, an AbstractCommand sets the item's enabled state when made.
	 */
	public static JMenuItem createMenuItem(Command c) {
		if(c instanceof Action)
			return new JMenuItem((Action)c);

		final AbstractCommand cmd = (AbstractCommand)c;
		JMenuItem item = new JMenuItem(cmd.name(), cmd.getIcon());
		if(cmd.helpText() != null)
			item.setToolTipText(cmd.helpText());
		item.setEnabled(cmd.isEnabled());
		item.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				cmd.perform();
			}
		});
		return item;
	}
}
