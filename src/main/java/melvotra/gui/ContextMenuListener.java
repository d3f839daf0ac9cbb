/*
 * Asks the ContextMenuModel for a popup menu and shows it at the mouse point when a mouse event is
 * the platform's popup trigger.
 */
package melvotra.gui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPopupMenu;

/**
 * Shows a model's context menu on the platform's popup trigger.
 **/
public class ContextMenuListener extends MouseAdapter
{
	private final ContextMenuModel d_model;

	public ContextMenuListener(ContextMenuModel model) {
		d_model = model;
	}

	public void mousePressed(MouseEvent e) {
		maybeShow(e);
	}

	public void mouseReleased(MouseEvent e) {
		maybeShow(e);
	}

	/**
	 * Both press and release come here because platforms differ on which of them is the trigger; a
	 * null menu shows nothing.
	 */
	private void maybeShow(MouseEvent e) {
		if(!e.isPopupTrigger())
			return;
		JPopupMenu menu = d_model.getContextMenu(e);
		if(menu != null)
			menu.show(e.getComponent(), e.getX(), e.getY());
	}
}
