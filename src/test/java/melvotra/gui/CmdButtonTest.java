package melvotra.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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
	public void runsItsCommandAndFollowsItsEnabledState() {
		CountCmd cmd = new CountCmd("Count");
		CmdButton btn = new CmdButton(cmd);
		assertEquals("Count", btn.getText());
		btn.doClick();
		assertEquals(1, cmd.runs);

		cmd.enabled = false;
		btn.updateEnabled();
		assertFalse(btn.isEnabled());
		btn.doClick();
		assertEquals(1, cmd.runs);

		cmd.enabled = true;
		btn.updateEnabled();
		assertTrue(btn.isEnabled());
	}

	@Test
	public void mergedCommandsRunInChainUntilOneBreaksIt() {
		CountCmd first = new CountCmd("Close");
		CountCmd second = new CountCmd("Close");
		Command[] cmds = Command.merge(new Command[] {first}, new Command[] {second, new CountCmd("Other")});
		assertEquals(2, cmds.length);

		new CmdButton(first).doClick();
		assertEquals(1, second.runs);
		first.breakChain = true;
		new CmdButton(first).doClick();
		assertEquals(2, first.runs);
		assertEquals(1, second.runs);
	}
}
