/*
 * Double entry field built on guiValueField with a DoubleFormat formatter, optionally limited by a
 * DoubleVR.
 */
package melvotra.gui;

import melvotra.gui.format.DoubleFormat;
import melvotra.util.DoubleVR;

public class guiDoubleField extends guiValueField<Double>
{
	public guiDoubleField(double value) {
		super(new Formatter<Double>(new DoubleFormat()), value);
	}

	public guiDoubleField(DoubleVR vr) {
		super(new Formatter<Double>(new DoubleFormat(), vr));
	}

	public void setValue(double value) {
		// Boxing makes this call reach the inherited setValue(Double) rather than this method
		// again.
		setValue(Double.valueOf(value));
	}
}
