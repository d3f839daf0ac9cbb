/*
 * Panel with a guiTextField in the centre of a BorderLayout and an optional CmdButton at the east,
 * plus two commands for that button that move text between the field and the system clipboard.
 * setButtonCommand replaces any earlier button, so a panel holds at most one.
 */
package melvotra.gui;

import java.awt.BorderLayout;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;

import melvotra.Intl;

/**
 * A text field with a command button at its right (e.g. copy or paste).
 **/
public class guiTFWithButton extends guiPanel
{
	private final guiTextField d_field;
	private CmdButton d_button;

	public guiTFWithButton(guiTextField field) {
		super(new BorderLayout(6, 0));
		d_field = field;
		add(d_field, BorderLayout.CENTER);
	}

	public guiTextField getTextField() {
		return d_field;
	}

	public void setButtonCommand(AbstractCommand cmd) {
		// Without this the old button would stay a child of the panel after EAST is given to the
		// new one.
		if(d_button != null)
			remove(d_button);
		d_button = new CmdButton(cmd);
		add(d_button, BorderLayout.EAST);
		// Lays the panel out again, since the button may be added after the panel is shown.
		revalidate();
	}

	/**
	 * Copies the field's text to the system clipboard.
	 */
	public static class CopyCmd extends AbstractCommand
	{
		private final guiTextField d_fld;

		public CopyCmd(guiTextField fld) {
			super(Intl.intl("Copy"), "graphics/Copy16.gif");
			d_fld = fld;
		}

		public void execute() {
			super.execute();
			Clipboard cb = Toolkit.getDefaultToolkit().getSystemClipboard();
			StringSelection sel = new StringSelection(d_fld.getValue());
			// StringSelection is also a ClipboardOwner, so it serves as its own owner and is told
			// when other content replaces it.
			cb.setContents(sel, sel);
		}
	}

	/**
	 * Replaces the field's text by the text on the system clipboard.
	 */
	public static class PasteCmd extends AbstractCommand
	{
		private final guiTextField d_fld;

		public PasteCmd(guiTextField fld) {
			super(Intl.intl("Paste"), "graphics/Paste16.gif");
			d_fld = fld;
		}

		public void execute() {
			super.execute();
			Clipboard cb = Toolkit.getDefaultToolkit().getSystemClipboard();
			try {
				// Only text is pasted, trimmed of surrounding whitespace; any other clipboard
				// content leaves the field as it is.
				if(cb.isDataFlavorAvailable(DataFlavor.stringFlavor))
					d_fld.setText(((String)cb.getData(DataFlavor.stringFlavor)).trim());
			} catch(Exception ex) {
				// Any failure reading the clipboard, such as another program holding it, only
				// beeps and leaves the field unchanged.
				Toolkit.getDefaultToolkit().beep();
			}
		}

		/**
		 * Pasting is offered only into a field that is enabled and editable.
		 */
		public boolean isEnabled() {
			return d_fld.isEnabled() && d_fld.isEditable();
		}
	}
}
