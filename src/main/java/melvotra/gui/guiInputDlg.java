package melvotra.gui;

import java.awt.GridBagLayout;
import java.awt.Window;

import melvotra.units.UnitDouble;
import melvotra.units.UnitDoubleVR;
import melvotra.util.DoubleVR;
import melvotra.util.IntVR;
import melvotra.util.ValueRange;

/**
 * Dialog showing one label and one value field, with OK and Cancel.
 */
public class guiInputDlg<T> extends guiDialog {
	private final guiValueField<T> d_field;

	/**
	 * 
	 * @param owner
	 * @param title
	 * @param label
	 * @param init
	 * @param vr the value range or null. must be a valid range supported by class c.
	 * @param c
	 */
	public guiInputDlg(Window owner, String title, String label, T init, ValueRange<T> vr, Class<T> c) {
		// The field type is picked from c, and vr must match that type.
		this(owner, title, label, getFieldFor(init, vr, c), init, c);
	}

	public guiInputDlg(Window owner, String title, String label, guiValueField<T> fld, T init, Class<T> c) {
		super(owner, title, guiDialog.OK | guiDialog.CANCEL);

		d_field = fld;
		// The field is filled with init only after it exists. The same field is read back by
		// getValue().
		d_field.setValue(init);

		guiPanel dlgPane = getDialogPane();

		dlgPane.setLayout(new GridBagLayout());
		guiPanel p = new guiPanel(new GridBagLayout());
		GridBagUtil.add(p, new guiLabel(label),
				0, 0, 1, 1, 0, 0, 6, 0, 2, 0.0/* weightx */, 0.0 /* weighty */, 10);
		GridBagUtil.add(p, d_field,
				0, 1, 1, 1, 0, 0, 0, 0, 2, 0.0/* weightx */, 0.0 /* weighty */, 10);
		GridBagUtil.add(dlgPane, p,
				1, 0, 1, 1, 0, 0, 0, 0, 2, 0.0/* weightx */, 0.0 /* weighty */, 10);
	}

	/**
	 * One single line, for those "are you sure prompts" with datafield
	 * @param <T>
	 *
	 * @param owner
	 * @param title
	 * @param label
	 * @param vr
	 * @param init
	 * @param c
	 * @return null if cancelled, otherwise the data entered by the user
	 */

	public static <T> T getValue(Window owner, String title, String label, ValueRange<T> vr, T init, Class<T> c) {
		guiInputDlg<T> dlg = new guiInputDlg<T>(owner, title, label, init, vr, c);
		// Cancel gives null, which is why the typed helpers return boxed types.
		if (dlg.doModal() == guiDialog.OK) {
			return dlg.getValue();
		} else {
			return null;
		}
	}

	public static <T> T getValue(Window owner, String title, String label, T init, Class<T> c) {
		// A null range is passed straight through to the field.
		return getValue(owner, title, label, null, init, c);
	}

	public static Double getDouble(Window owner, String title, String label, DoubleVR vr, double init) {
		return getValue(owner, title, label, vr, init, Double.class);
	}

	public static Double getDouble(Window owner, String title, String label, double init) {
		return getValue(owner, title, label, DoubleVR.UNBOUNDED, init, Double.class);
	}

	public static UnitDouble getUnitDouble(Window owner, String title, String label, UnitDoubleVR vr, UnitDouble init) {
		return getValue(owner, title, label, vr, init, UnitDouble.class);
	}

	public static UnitDouble getUnitDouble(Window owner, String title, String label, UnitDouble init) {
		return getValue(owner, title, label, UnitDoubleVR.UNBOUNDED, init, UnitDouble.class);
	}

	public static Integer getInteger(Window owner, String title, String label, IntVR vr, int init) {
		return getValue(owner, title, label, vr, init, Integer.class);
	}

	public static Integer getInteger(Window owner, String title, String label, int init) {
		return getValue(owner, title, label, IntVR.UNBOUNDED, init, Integer.class);
	}

	public T getValue() {
		return d_field.getValue();
	}

	@SuppressWarnings("unchecked")
	private static <T> guiValueField<T> getFieldFor(T init, ValueRange<T> vr, Class<T> c) {
		guiValueField<T> f = null;
		// Only Double, UnitDouble and Integer are handled. Any other class gives null.
		if (Double.class.isAssignableFrom(c)) {	//TODO better way?
			f = (guiValueField<T>) new guiDoubleField((DoubleVR) vr);
		} else if (UnitDouble.class.isAssignableFrom(c)) {
			// The unit comes from init, so a UnitDouble dialog needs a non-null init.
			UnitDouble u = (UnitDouble) init;
			f = (guiValueField<T>) new guiUnitDoubleField(u.getUnit(), (UnitDoubleVR) vr);
		} else if (Integer.class.isAssignableFrom(c)) {
			f = (guiValueField<T>) new guiIntField((IntVR) vr);
		}

		if (f != null) {
			// Every field created here is 25 columns wide.
			f.setColumns(25);
		}

		return f;
	}
}
