/*
 * The only constructor passes HORIZONTAL, so each instance starts horizontal.
 */
package melvotra.gui;

import javax.swing.JSeparator;

/**
 * A horizontal rule.
 **/
public class guiSeparator extends JSeparator
{
	public guiSeparator() {
		super(HORIZONTAL);
	}
}
