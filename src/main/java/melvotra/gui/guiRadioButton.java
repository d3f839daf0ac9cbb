/*
 * JRadioButton subclass adding nothing beyond a text constructor.
 */
package melvotra.gui;

import javax.swing.JRadioButton;

public class guiRadioButton extends JRadioButton
{
	public guiRadioButton(String text) {
		super(text);
	}
}
