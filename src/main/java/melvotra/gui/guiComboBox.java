package melvotra.gui;

import java.util.Collection;
import java.util.Vector;

import javax.swing.JComboBox;

/**
 * A combo box whose selected item is typed.
 **/
public class guiComboBox<T> extends JComboBox<T>
{
	public guiComboBox(Collection<T> items) {
		super(new Vector<T>(items));
	}

	@SuppressWarnings("unchecked")
	@Override
	public T getSelectedItem() {
		return (T)super.getSelectedItem();
	}
}
