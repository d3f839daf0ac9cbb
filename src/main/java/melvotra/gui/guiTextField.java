/*
 * Text field with a modified flag that a listener on its document sets on any insert, remove or
 * attribute change, including setText from code; callers clear it with setModified(false).
 */
package melvotra.gui;

import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * A text field that remembers whether its text has been changed.
 **/
public class guiTextField extends JTextField implements Modifiable, guiField
{
	private boolean d_modified;

	public guiTextField() {
		this("");
	}

	public guiTextField(String text) {
		super(text);
		// The listener is added after super(text) loads the initial text, so a new field starts
		// unmodified.
		getDocument().addDocumentListener(new DocumentListener() {
			public void insertUpdate(DocumentEvent e) {
				d_modified = true;
			}

			public void removeUpdate(DocumentEvent e) {
				d_modified = true;
			}

			public void changedUpdate(DocumentEvent e) {
				d_modified = true;
			}
		});
	}

	public String getValue() {
		return getText();
	}

	public boolean isModified() {
		return d_modified;
	}

	public void setModified(boolean modified) {
		d_modified = modified;
	}
}
