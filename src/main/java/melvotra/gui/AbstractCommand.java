package melvotra.gui;

import javax.swing.Icon;

/**
 * A command run by buttons and menus. Subclasses override execute() and, as
 * needed, isEnabled() and helpText(). Commands merged under the
 * same name (see {@link Command#merge}) run one after the other; one that sets
 * d_breakCommandChain in execute() stops the rest.
 **/
public abstract class AbstractCommand implements Command
{
	private final String d_name;
	private final Icon d_icon;
	private AbstractCommand d_next;

	protected boolean d_breakCommandChain;

	/**
	 * @param name command name, also its button/menu text
	 * @param iconPath icon resource, relative to melvotra/gui or absolute
	 * (starting with '/'); null or "" for none
	 */
	public AbstractCommand(String name, String iconPath) {
		d_name = name;
		d_icon = loadIcon(iconPath);
	}

	public String name() {
		return d_name;
	}

	public Icon getIcon() {
		return d_icon;
	}

	/**
	 * Does the command's work. Subclasses call super.execute() first: it logs
	 * the action for crash reports and clears d_breakCommandChain.
	 */
	public void execute() {
		d_breakCommandChain = false;
		CrashCatcher.logAction(d_name);
	}

	public boolean isEnabled() {
		return true;
	}

	public String helpText() {
		return null;
	}

	/**
	 * Runs this command and then the commands chained after it, stopping when
	 * one breaks the chain.
	 */
	public final void perform() {
		for(AbstractCommand c = this; c != null; c = c.d_next) {
			if(!c.isEnabled())
				continue;
			c.execute();
			if(c.d_breakCommandChain)
				break;
		}
	}

	void chain(AbstractCommand next) {
		AbstractCommand c = this;
		while(c.d_next != null)
			c = c.d_next;
		c.d_next = next;
	}

	static Icon loadIcon(String iconPath) {
		if(iconPath == null || iconPath.isEmpty())
			return null;
		String res = iconPath.startsWith("/") ? iconPath.substring(1) : "melvotra/gui/" + iconPath;
		return guiUtil.loadIcon(res);
	}
}
