/*
 * Shows escaped text as an HTML link, with border, fill, focus ring and margin removed and a hand
 * cursor.
 */
package melvotra.gui;

import java.awt.Cursor;

import javax.swing.JButton;

/**
 * A button drawn as an underlined hyperlink.
 **/
public class HTMLBtn extends JButton
{
	public HTMLBtn(String text) {
		super("<html><a href=\"\">" + guiUtil.escapeHTML(text) + "</a></html>");
		setBorderPainted(false);
		setContentAreaFilled(false);
		setFocusPainted(false);
		setMargin(new java.awt.Insets(0, 0, 0, 0));
		setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
	}
}
