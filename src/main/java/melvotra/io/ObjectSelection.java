/*
 * Offers one object on the clipboard under two flavors: the flavor given at construction yields
 * the object itself, the string flavor yields the text given with it, and any other flavor is
 * refused with UnsupportedFlavorException.
 */
package melvotra.io;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;

/**
 * Puts an object on the clipboard in its own flavor, together with its text form.
 */
public class ObjectSelection implements Transferable, ClipboardOwner {
	private final Object d_data;
	private final String d_text;
	private final DataFlavor d_flavor;

	public ObjectSelection(Object data, String text, DataFlavor flavor) {
		d_data = data;
		d_text = text;
		d_flavor = flavor;
	}

	@Override
	public DataFlavor[] getTransferDataFlavors() {
		// The own flavor comes first, so a receiver taking the first flavor it knows gets the
		// object rather than its text.
		return new DataFlavor[] { d_flavor, DataFlavor.stringFlavor };
	}

	@Override
	public boolean isDataFlavorSupported(DataFlavor flavor) {
		return d_flavor.equals(flavor) || DataFlavor.stringFlavor.equals(flavor);
	}

	@Override
	public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
		// Checked before the string flavor, so if the given flavor is itself the string flavor,
		// the object is returned, not the text.
		if (d_flavor.equals(flavor)) {
			return d_data;
		}
		if (DataFlavor.stringFlavor.equals(flavor)) {
			return d_text;
		}
		throw new UnsupportedFlavorException(flavor);
	}

	@Override
	public void lostOwnership(Clipboard clipboard, Transferable contents) {
	}
}
