package melvotra.gui;

import java.awt.event.MouseEvent;

import javax.swing.JPopupMenu;

/**
 * Something that offers a context (popup) menu.
 **/
public interface ContextMenuModel
{
	/**
	 * @return the menu for this mouse event, or null for none
	 */
	JPopupMenu getContextMenu(MouseEvent evt);
}
