/*
 * Plain JLabel subclass whose three constructors pass straight to JLabel's.
 */
package melvotra.gui;

import javax.swing.Icon;
import javax.swing.JLabel;

public class guiLabel extends JLabel
{
	public guiLabel() {
		super();
	}

	public guiLabel(String text) {
		super(text);
	}

	public guiLabel(Icon icon) {
		super(icon);
	}
}
