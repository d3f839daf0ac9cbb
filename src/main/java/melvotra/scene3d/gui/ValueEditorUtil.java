/*
 * Builds the location and offset choices of a value editor and converts between its stored values
 * and 3D points or offsets. The configure methods register choices under the LOCATION or OFFSET
 * value type, and the get and set methods read or write those values by value type and choice id.
 * A point is stored as three unit values, and a distance offset is stored as one.
 */
package melvotra.scene3d.gui;

import javax.vecmath.Point3d;

import org.jscience.physics.units.Unit;

import melvotra.Intl;
import melvotra.gui.ValueEditor;
import melvotra.gui.ValueFields;
import melvotra.gui.format.UDListFormat;
import melvotra.gui.guiFormattedFld;
import melvotra.units.IUnitSrc;
import melvotra.units.UnitDouble;
import melvotra.units.UnitPoint3D;
import melvotra.util.theUtil;

public class ValueEditorUtil {
	public static final String LOCATION = "LOCATION";
	public static final String OFFSET = "OFFSET";
	
	/**
	 * Choice ids used inside the OFFSET value type, and getOffset and setOffset decide between a
	 * distance and a point by these ids.
	 */
	public static final int OFFSET_DISTANCE = 0;
	public static final int OFFSET_RELATIVE = 1;
	public static final int OFFSET_ABSOLUTE = 2;

	public static void configureLocation(ValueEditor ve, IUnitSrc source, String label) {
		ve.addChoice(LOCATION, new ValueEditor.Choice(0, label, new guiFormattedFld(new UDListFormat(source, 3, 3))));
	}
	
	public static void configureOffset(ValueEditor ve, IUnitSrc source, String disLab, String relLab, String absLab) {
		// Passing null for a label leaves that offset choice out of the editor.
		if (disLab != null)
			ve.addChoice(OFFSET, new ValueEditor.Choice(OFFSET_DISTANCE, disLab, ValueFields.udFld(source)));
		if (relLab != null)
			ve.addChoice(OFFSET, new ValueEditor.Choice(OFFSET_RELATIVE, relLab, new guiFormattedFld(new UDListFormat(source, 3, 3))));
		if (absLab != null)
			ve.addChoice(OFFSET, new ValueEditor.Choice(OFFSET_ABSOLUTE, absLab, new guiFormattedFld(new UDListFormat(source, 3, 3))));			
	}
	
	public static void configure(ValueEditor ve, IUnitSrc source, String ... fields) {
		if (contains(fields, LOCATION))
			configureLocation(ve, source, Intl.intl("First Point (x,y,z)"));
		if (contains(fields, OFFSET))
			configureOffset(ve, source, Intl.intl("Distance"), Intl.intl("Relative Offset (x,y,z)"), Intl.intl("Absolute Position (x,y,z)"));
	}
	
	/**
	 * Searches the requested field names by equality, so the order and any duplicates do not
	 * matter.
	 */
	private static boolean contains(Object[] items, Object key) {
		for (Object i : items) {
			if (theUtil.equal(i, key))
				return true;
		}
		
		return false;
	}
	
	public static Point3d getLocation(ValueEditor ve, Unit targ) {
		// Gives null unless the editor currently shows a location with a value, and otherwise
		// converts the three components into the target unit.
		if (LOCATION.equals(ve.getCurrentValueType())) {
			UnitDouble[] point = (UnitDouble[])ve.getValue();
			return point == null ? null : new UnitPoint3D(point).getPoint3dValue(targ);
		} else
			return null;			
	}
	
	public static void setLocation(ValueEditor ve, Point3d location, Unit source) {
		// Wraps each coordinate in the given unit and sets only the value, without changing the
		// editor's value type.
		ve.setValue(new UnitDouble[]{
				new UnitDouble(location.x, source),
				new UnitDouble(location.y, source),
				new UnitDouble(location.z, source),
			});
	}

	public static IOffset getOffset(ValueEditor ve) {
		if (OFFSET.equals(ve.getCurrentValueType())) {
			// The distance choice holds a single unit value, while the two point choices hold an
			// array of three.
			if (ve.getCurrentChoiceId() == OFFSET_DISTANCE) {
				UnitDouble distance = (UnitDouble)ve.getValue();
				return distance == null ? null : new IOffset.Distance(distance);
			} else {
				boolean relative = (ve.getCurrentChoiceId() == OFFSET_RELATIVE);
				UnitDouble[] point = (UnitDouble[])ve.getValue();
				// An empty entry, or one with fewer than three components, counts as no offset.
				if (point == null || point.length < 3)
					return null;
				
				UnitPoint3D offset = new UnitPoint3D(point[0], point[1], point[2]);
				return new IOffset.DirOffset(offset, relative);
			}
		} else {
			return null;
		}
	}	

	public static void setOffset(ValueEditor ve, IOffset offset, boolean editing) {
		// The value type is set to OFFSET first so the choice ids below refer to offset choices,
		// and for an offset of any other kind only the type changes.
		ve.setValueType(OFFSET);
		
		if (offset instanceof IOffset.Distance) {
			ve.setValue(((IOffset.Distance)offset).dist, OFFSET_DISTANCE, editing);
		} else if (offset instanceof IOffset.DirOffset) {
			IOffset.DirOffset dir = (IOffset.DirOffset)offset;
			// The relative flag picks the choice, so a relative offset opens the relative field
			// and any other opens the absolute one.
			int choice = dir.relative ? OFFSET_RELATIVE : OFFSET_ABSOLUTE;
			ve.setValue(new UnitDouble[]{
					dir.offset.xu(),
					dir.offset.yu(),
					dir.offset.zu(),
				}, choice, editing);
		}
	}
}
