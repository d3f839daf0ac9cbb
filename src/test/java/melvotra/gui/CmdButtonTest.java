/*
 * Checks that Command.merge joins commands that share a name, and that a CmdButton on the merged
 * command runs the chain in turn. The chain stops once a command sets d_breakCommandChain, and
 * nothing runs while the button is disabled.
 */
package melvotra.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class CmdButtonTest {
	private static class CountCmd extends AbstractCommand {
		int runs;
		boolean enabled = true;
		boolean breakChain;

		CountCmd(String name) {
			super(name, "graphics/Copy16.gif");
		}

		@Override
		public void execute() {
			super.execute();
			runs++;
			d_breakCommandChain = breakChain;
		}

		@Override
		public boolean isEnabled() {
			return enabled;
		}
	}

	@Test
	public void mergedCommandsRunInChainUntilOneBreaksItAndNotWhileDisabled() {
		CountCmd first = new CountCmd("Close");
		CountCmd second = new CountCmd("Close");
		// The two "Close" commands merge into one, which leaves it and "Other": two commands.
		Command[] cmds = Command.merge(new Command[] {first}, new Command[] {second, new CountCmd("Other")});
		assertEquals(2, cmds.length);

		CmdButton btn = new CmdButton(first);
		btn.doClick();
		// The first click runs first and then second, because neither breaks the chain.
		assertEquals(1, second.runs);
		first.breakChain = true;
		btn.doClick();
		// With breakChain set, first runs again but second does not.
		assertEquals(2, first.runs);
		assertEquals(1, second.runs);

		first.enabled = false;
		// The button reads isEnabled only when it is told to update.
		btn.updateEnabled();
		assertFalse(btn.isEnabled());
		btn.doClick();
		// A click on the disabled button runs nothing.
		assertEquals(2, first.runs);
	}
}
