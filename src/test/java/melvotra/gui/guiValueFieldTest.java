/*
 * Drives the entry fields through their text: a range rejects out-of-range input, validation can
 * commit typed text, an empty entry passes only once null is allowed, and an alias maps text and
 * value both ways.
 */
package melvotra.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import melvotra.util.DoubleVR;
import melvotra.util.IntVR;

public class guiValueFieldTest {
	@Test
	public void rangeIsEnforced() throws Exception {
		guiIntField fld = new guiIntField(5);
		// With these flags 9 is refused while 8 is accepted, so the upper bound is excluded.
		fld.setValueRange(IntVR.between(3, 9, true, false));
		fld.setText("9");
		assertFalse(fld.validateData(false, false));
		fld.setText("8");
		assertTrue(fld.validateData(false, true)); // commits what was typed
		assertEquals(Integer.valueOf(8), fld.getValue());
	}

	@Test
	public void typedTextIsCommittedByValidation() {
		ValueField<Integer> fld = ValueFields.fld(5);
		fld.setText("8");
		assertTrue(fld.validateData(false, true));
		assertEquals(Integer.valueOf(8), fld.getValue());
	}

	@Test
	public void emptyEntryNeedsNullAllowed() {
		guiDoubleField fld = new guiDoubleField(1.5);
		fld.setText("");
		assertFalse(fld.validateData(false, false));
		fld.setNullAllowed(true);
		assertTrue(fld.validateData(false, false));
	}

	@Test
	public void aliasStandsForItsValueBothWays() throws Exception {
		guiDoubleField fld = new guiDoubleField(DoubleVR.between(0.0, 100.0, true, true));
		fld.aliasValue(100.0, "max");
		fld.setText("max");
		fld.commitEdit();
		assertEquals(Double.valueOf(100.0), fld.getValue());
		fld.setValue(50.0);
		// Moving to another value first makes the field render 100.0 afresh, so the text shows the
		// alias rather than leftover typed input.
		fld.setValue(100.0);
		assertEquals("max", fld.getText());

		guiDoubleField opt = new guiDoubleField(1.0);
		// No setNullAllowed call is made here; aliasing null turns it on, which lets the next
		// validation pass.
		opt.aliasValue(null, "none");
		opt.setText("none");
		assertTrue(opt.validateData(false, false));
		opt.commitEdit();
		assertNull(opt.getValue());
	}
}
