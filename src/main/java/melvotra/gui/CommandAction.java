package melvotra.gui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * A command that is a Swing Action, for menus, buttons and key bindings.
 * Subclasses override actionPerformed() and call super.actionPerformed(),
 * which logs the action for crash reports.
 **/
public class CommandAction extends AbstractAction implements Command
{
	/**
	 * @param name command name, also its menu text
	 * @param iconPath icon resource, relative to melvotra/gui or absolute
	 * (starting with '/'); null or "" for none
	 */
	public CommandAction(String name, String iconPath) {
		super(name, AbstractCommand.loadIcon(iconPath));
	}

	public String name() {
		return (String)getValue(NAME);
	}

	public void actionPerformed(ActionEvent evt) {
		CrashCatcher.logAction(name());
	}
}
