/*
 * Check box with a modified flag that its item listener sets on each selection change, including
 * changes made from code; callers clear it with setModified(false).
 */
package melvotra.gui;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;

/**
 * A check box that remembers whether it has been toggled.
 **/
public class guiCheckBox extends JCheckBox implements Modifiable
{
	private boolean d_modified;

	public guiCheckBox(String text) {
		this(text, false);
	}

	public guiCheckBox(String text, boolean selected) {
		super(text, selected);
		// Added after super() applies the initial selection, so a new box starts unmodified.
		addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				d_modified = true;
			}
		});
	}

	public boolean isModified() {
		return d_modified;
	}

	public void setModified(boolean modified) {
		d_modified = modified;
	}
}
