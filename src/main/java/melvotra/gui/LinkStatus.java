/*
 * link() adds an item listener to the button that gives every listed component the button's
 * selected state, and applies it at once.
 */
package melvotra.gui;

import java.awt.Component;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.AbstractButton;

/**
 * Keeps components enabled only while a check box / radio button is selected.
 **/
public class LinkStatus implements ItemListener
{
	private final AbstractButton d_btn;
	private final Component[] d_comps;

	private LinkStatus(AbstractButton btn, Component[] comps) {
		d_btn = btn;
		d_comps = comps;
	}

	public static void link(AbstractButton btn, Component... comps) {
		LinkStatus ls = new LinkStatus(btn, comps);
		btn.addItemListener(ls);
		// Runs once at link time, since no item event fires until the selection changes.
		ls.update();
	}

	public void itemStateChanged(ItemEvent e) {
		update();
	}

	private void update() {
		boolean on = d_btn.isSelected();
		for(Component c : d_comps)
			c.setEnabled(on);
	}
}
