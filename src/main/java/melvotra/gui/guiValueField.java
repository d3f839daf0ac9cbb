package melvotra.gui;

import melvotra.gui.format.AFormat;
import melvotra.util.ValueRange;

/**
 * A typed entry field (a ValueField) with a settable value range and aliases.
 **/
public class guiValueField<T> extends ValueField<T> implements guiField
{
	public guiValueField(Formatter<T> formatter) {
		super(formatter);
	}

	public guiValueField(Formatter<T> formatter, T value) {
		super(formatter, value);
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
