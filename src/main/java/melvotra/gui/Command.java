package melvotra.gui;

import java.util.ArrayList;
import java.util.List;

/**
 * A named user command (menu item, toolbar or dialog button).
 **/
public interface Command
{
	String name();

	/**
	 * Merge two command lists. A command of <code>more</code> whose name is
	 * already in <code>cmds</code> is chained after the one there when both are
	 * AbstractCommands (it then runs after it unless the chain is broken);
	 * every other command is appended.
	 */
	static Command[] merge(Command[] cmds, Command[] more) {
		List<Command> out = new ArrayList<Command>();
		if(cmds != null) {
			for(Command c : cmds)
				out.add(c);
		}
		if(more != null) {
			for(Command c : more) {
				Command same = null;
				for(Command o : out) {
					if(o.name().equals(c.name()))
						same = o;
				}
				if(same instanceof AbstractCommand && c instanceof AbstractCommand)
					((AbstractCommand)same).chain((AbstractCommand)c);
				else
					out.add(c);
			}
		}
		return out.toArray(new Command[out.size()]);
	}
}
