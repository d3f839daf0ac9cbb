/*
 * Entry field whose three constructors build the formatter from a UnitDoubleFormat over a
 * ConstantUnitSrc, so text is read and shown in the one unit given.
 */
package melvotra.gui;

import org.jscience.physics.units.Unit;

import melvotra.gui.format.UnitDoubleFormat;
import melvotra.units.ConstantUnitSrc;
import melvotra.units.UnitDouble;
import melvotra.units.UnitDoubleVR;
import melvotra.util.DoubleVR;

/**
 * An entry field for a UnitDouble shown in a fixed unit.
 **/
public class guiUnitDoubleField extends guiValueField<UnitDouble>
{
	public guiUnitDoubleField(Unit unit, UnitDoubleVR vr) {
		super(new Formatter<UnitDouble>(new UnitDoubleFormat(new ConstantUnitSrc(unit)), vr));
	}

	public guiUnitDoubleField(double value, Unit unit) {
		// The initial value is made in the field's own unit.
		super(new Formatter<UnitDouble>(new UnitDoubleFormat(new ConstantUnitSrc(unit))),
				new UnitDouble(value, unit));
	}

	public guiUnitDoubleField(double value, DoubleVR vr, Unit unit) {
		// A plain DoubleVR is converted with UnitDoubleVR.from in the field's unit before it
		// becomes the formatter's range.
		super(new Formatter<UnitDouble>(new UnitDoubleFormat(new ConstantUnitSrc(unit)), UnitDoubleVR.from(vr, unit)),
				new UnitDouble(value, unit));
	}
}
