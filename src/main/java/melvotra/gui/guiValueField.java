package melvotra.gui;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import melvotra.gui.format.AFormat;
import melvotra.util.ValueRange;

/**
 * A typed entry field (a ValueField) with a settable value range and aliases.
 **/
public class guiValueField<T> extends ValueField<T> implements guiField
{
	public guiValueField(Formatter<T> formatter) {
		super(formatter);
		trackEdits();
	}

	public guiValueField(Formatter<T> formatter, T value) {
		super(formatter, value);
		trackEdits();
	}

	/** Typed text counts as a modification, so validateData(..., true) commits it. */
	private void trackEdits() {
		getDocument().addDocumentListener(new DocumentListener() {
			public void insertUpdate(DocumentEvent e) { setModified(true); }
			public void removeUpdate(DocumentEvent e) { setModified(true); }
			public void changedUpdate(DocumentEvent e) { }
		});
	}

	/**
	 * Only values in the range are accepted; null accepts every value.
	 */
	public void setValueRange(ValueRange<T> vr) {
		setFilter(vr);
	}

	/**
	 * Let the text stand for the value, both ways. Aliasing null makes an
	 * empty-value entry acceptable.
	 */
	@SuppressWarnings("unchecked")
	public void aliasValue(T value, String alias) {
		((AFormat<T>)getFormat()).alias(value, alias);
		if(value == null)
			setNullAllowed(true);
	}
}
