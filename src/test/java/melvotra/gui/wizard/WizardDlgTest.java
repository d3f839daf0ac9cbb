/*
 * Walks a WizardDlg that starts on ExampleWizard.Choice through its cards, with doModal running on
 * a worker thread. Next stays disabled until a choice is picked, and the choice decides the next
 * card, Flee or Fight. Back returns to Choice, and Finish ends doModal with WizardDlg.FINISH.
 * Buttons are found by their text, and the wizard card shown is found by its class.
 */
package melvotra.gui.wizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;

import org.junit.Test;

import melvotra.gui.GuiTestSupport;

public class WizardDlgTest {
	@Test
	public void movesThroughCardsAndFinishes() throws Exception {
		WizardDlg<Object> dlg = new WizardDlg<Object>(null, "Troll", "You face a troll.", new ExampleWizard.Choice());
		FutureTask<Integer> status = GuiTestSupport.start(dlg::doModal);
		GuiTestSupport.waitForWindow(w -> w == dlg);
		AbstractButton next = GuiTestSupport.button(dlg, "Next >");
		AbstractButton back = GuiTestSupport.button(dlg, "< Back");
		AbstractButton finish = GuiTestSupport.button(dlg, "Finish");
		// No choice is picked yet, so the dialog can't move on.
		assertFalse(next.isEnabled());

		GuiTestSupport.onEdt(() -> GuiTestSupport.button(dlg, "Run away. Run fast and far (with screaming).").doClick());
		assertTrue(next.isEnabled());
		GuiTestSupport.onEdt(next::doClick);
		assertNotNull(GuiTestSupport.find(dlg, ExampleWizard.Flee.class, c -> true));
		// The Flee card offers both Back and Finish.
		assertTrue(back.isEnabled());
		assertTrue(finish.isEnabled());

		GuiTestSupport.onEdt(back::doClick);
		// Back brings back the Choice card, where a different answer leads to a different next
		// card.
		assertNotNull(GuiTestSupport.find(dlg, ExampleWizard.Choice.class, c -> true));
		GuiTestSupport.onEdt(() -> GuiTestSupport.button(dlg, "Attack the troll bare-handed!").doClick());
		GuiTestSupport.onEdt(next::doClick);
		assertNotNull(GuiTestSupport.find(dlg, ExampleWizard.Fight.class, c -> true));
		GuiTestSupport.click(finish);
		// The status comes from the future of the worker thread that ran doModal, with a
		// ten-second limit.
		assertEquals(WizardDlg.FINISH, (int) status.get(10, TimeUnit.SECONDS));
	}
}
