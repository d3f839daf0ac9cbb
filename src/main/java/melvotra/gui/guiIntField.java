package melvotra.gui;

import melvotra.gui.format.IntFormat;
import melvotra.util.IntVR;

public class guiIntField extends guiValueField<Integer>
{
	public guiIntField(int value) {
		super(new Formatter<Integer>(new IntFormat()), value);
	}

	public guiIntField(IntVR vr) {
		super(new Formatter<Integer>(new IntFormat(), vr));
	}

	public guiIntField(int value, IntVR vr) {
		super(new Formatter<Integer>(new IntFormat(), vr), value);
	}

	public void setValue(int value) {
		// a listener may set back the value being typed: leave the text alone then
		if (!Integer.valueOf(value).equals(getValue()))
			setValue(Integer.valueOf(value));
	}
}
