/*
 * Builds a modal dialog of formatted input fields with different null, focus-on-error, range and
 * alias settings, and prints each field's value to standard output if the dialog closes with OK.
 * The integer fields come from newIntFld, and the two unit-double fields work in metres. The
 * second unit-double field also accepts text aliases.
 */
package melvotra.gui.test;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.function.Predicate;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;

import melvotra.gui.GridBagHelper;
import melvotra.gui.ValueField;
import melvotra.gui.ValueFields;
import melvotra.gui.format.IntFormat;
import melvotra.gui.format.UnitDoubleFormat;
import melvotra.gui.guiDialog;
import melvotra.gui.guiFormattedFld;
import melvotra.units.ConstantUnitSrc;
import melvotra.units.UnitDouble;
import melvotra.util.DoubleVR;
import melvotra.util.IntVR;
import melvotra.util.theUtil;

public class FieldTest
{
	public static void main(String[] args)
	{
		guiDialog dlg = new guiDialog(null, "guiFormattedFld test", guiDialog.OK | guiDialog.CANCEL);
		GridBagHelper gbh = new GridBagHelper(dlg.getDialogPane());
		// The row labels below read [nullAllowed, yieldOnError, filter], in newIntFld's argument
		// order; iFld1 and iFld2 also differ in setCommitOnValidEdit.
		guiFormattedFld iFld1 = newIntFld(false, true, null);
		iFld1.setCommitOnValidEdit(false);
		guiFormattedFld iFld2 = newIntFld(false, false, null);
		iFld2.setCommitOnValidEdit(true);
		guiFormattedFld iFld3 = newIntFld(true, true, null);
		guiFormattedFld iFld4 = newIntFld(false, false, IntVR.between(3, 9, true, false));
		ValueField udFld1 = ValueFields.udFld(SI.METER, DoubleVR.above(0.0, false));
		UnitDoubleFormat udf = new UnitDoubleFormat(new ConstantUnitSrc(SI.METER), false);
		// Makes "blah" and "blah2" aliases for 3 metres in this format before the field is built
		// on it.
		udf.alias(new UnitDouble(3.0, SI.METER), "blah", "blah2");
		guiFormattedFld udFld2 = new guiFormattedFld<>(udf);
		iFld1.addValueChangeListener(new PropertyChangeListener()
		{
			public void propertyChange(PropertyChangeEvent evt)
			{
				// The event may carry equal old and new values, so theUtil.equal makes only a real
				// change print.
				if(!theUtil.equal(evt.getOldValue(), evt.getNewValue()))
					System.out.println("iFld1 changed: " + iFld1.getValue());
			}
		});
		iFld2.addValueChangeListener(new PropertyChangeListener()
		{
			public void propertyChange(PropertyChangeEvent evt)
			{
				if(!theUtil.equal(evt.getOldValue(), evt.getNewValue()))
					System.out.println("iFld2 changed: " + iFld2.getValue() + " " + evt.getOldValue() + " " + evt.getNewValue());
			}
		});
		// The starting value is negative and in feet, while the field was built in metres with a
		// range from DoubleVR.above(0.0, false).
		udFld1.setValue(new UnitDouble(-1.0, NonSI.FOOT));
		gbh.addRow("[nullAllowed, yieldOnError, filter]", 0);
		gbh.addRow("Int1 [f,t,null]:", iFld1);
		gbh.addRow("Int2 [f,f,null]:", iFld2);
		gbh.addRow("Int3 [t,t,null]:", iFld3);
		gbh.addRow("Int4 [f,f,3 <= x < 9]:", iFld4);
		gbh.addRow("UD1  [f,f,x > 0]:", udFld1);
		gbh.addRow("UD2  [f,f,blah,blah2]:", udFld2);
		gbh.finalizeRows();
		if(dlg.doModal() == guiDialog.OK)
		{
			System.out.println(iFld1.getValue());
			System.out.println(iFld2.getValue());
			System.out.println(iFld3.getValue());
			System.out.println(iFld4.getValue());
			System.out.println(udFld1.getValue());
			System.out.println(udFld2.getValue());
		}
	}

	private static guiFormattedFld<Integer> newIntFld(boolean nullAllowed, boolean yieldOnError, Predicate<Integer> filter)
	{
		// The filter may be null, as it is for three of the four integer fields; it goes into the
		// Formatter together with the null rule.
		guiFormattedFld fld = new guiFormattedFld<>(new guiFormattedFld.Formatter(new IntFormat(), filter, nullAllowed));
		fld.setYieldFocusOnError(yieldOnError);
		return fld;
	}
}
