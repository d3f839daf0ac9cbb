/*
 * Static factories that build ValueField instances for Double, Integer, Long and UnitDouble
 * values. Each picks a Format, wraps it with a validation predicate in guiFormattedFld.Formatter
 * when one is given, and passes an initial value when one is given. The generic fld methods choose
 * the Format from a class or a value's runtime class through getFormat, while the typed groups
 * build their Format directly.
 */
package melvotra.gui;

import java.text.Format;
import java.util.function.Predicate;

import org.jscience.physics.units.Unit;

import melvotra.gui.format.DoubleFormat;
import melvotra.gui.format.IntFormat;
import melvotra.gui.format.LongFormat;
import melvotra.gui.format.UnitDoubleFormat;
import melvotra.units.ConstantUnitSrc;
import melvotra.units.IUnitSrc;
import melvotra.units.UnitDouble;
import melvotra.units.UnitDoubleVR;
import melvotra.util.DoubleVR;

public class ValueFields {

  // ---- generic ----
  public static <T> ValueField<T> fld(Class<T> cls) throws IllegalArgumentException {
    return new ValueField<>(getFormat(cls));
  }

  public static <T> ValueField<T> fld(T value)
    throws NullPointerException, IllegalArgumentException {
    // The format comes from the value's runtime class, so a null value fails with
    // NullPointerException at getClass.
    Format format = getFormat(value.getClass());
    return new ValueField<>(format, value);
  }

  public static <T> ValueField<T> fld(Predicate<T> vr, Class<T> cls) throws IllegalArgumentException {
    Format format = getFormat(cls);
    return new ValueField<>(new guiFormattedFld.Formatter<T>(format, vr));
  }

  public static <T> ValueField<T> fld(T value, Predicate<T> vr)
    throws NullPointerException, IllegalArgumentException {
    Format format = getFormat(value.getClass());
    return new ValueField<>(new guiFormattedFld.Formatter<T>(format, vr), value);
  }

  protected static <T> Format getFormat(Class<T> cls) throws IllegalArgumentException {
    // Double, Integer and Long are final, so only those exact classes match; any other class, such
    // as Float or BigDecimal, throws IllegalArgumentException.
    if (Double.class.isAssignableFrom(cls)) {
      return new DoubleFormat();
    } else if (Integer.class.isAssignableFrom(cls)) {
      return new IntFormat();
    } else if (Long.class.isAssignableFrom(cls)) {
      return new LongFormat();
    } else {
      // TODO add support for arbitrary numbers
      throw new IllegalArgumentException();
    }
  }

  // ---- Double ----
  public static ValueField<Double> doubleFld() {
    // Without a predicate the Format goes straight to ValueField and no validation predicate is
    // attached.
    return new ValueField<>(new DoubleFormat());
  }

  public static ValueField<Double> doubleFld(Double value) {
    return new ValueField<>(new DoubleFormat(), value);
  }

  public static ValueField<Double> doubleFld(Predicate<Double> vr) {
    return new ValueField<>(new guiFormattedFld.Formatter<Double>(new DoubleFormat(), vr));
  }

  public static ValueField<Double> doubleFld(Double value, Predicate<Double> vr) {
    return new ValueField<>(new guiFormattedFld.Formatter<Double>(new DoubleFormat(), vr), value);
  }

  // ---- Integer ----
  public static ValueField<Integer> intFld() {
    return new ValueField<>(new IntFormat());
  }

  public static ValueField<Integer> intFld(Integer value) {
    return new ValueField<>(new IntFormat(), value);
  }

  public static ValueField<Integer> intFld(Predicate<Integer> vr) {
    return new ValueField<>(new guiFormattedFld.Formatter<Integer>(new IntFormat(), vr));
  }

  public static ValueField<Integer> intFld(Integer value, Predicate<Integer> vr) {
    return new ValueField<>(new guiFormattedFld.Formatter<Integer>(new IntFormat(), vr), value);
  }

  // ---- UnitDouble ----
  public static ValueField<UnitDouble> udFld(IUnitSrc unitSrc) {
    // Units come from unitSrc, and no initial value is set.
    return new ValueField<>(new UnitDoubleFormat(unitSrc));
  }

  public static ValueField<UnitDouble> udFld(double value, Unit unit) {
    // The same unit both tags the initial value and is wrapped in a ConstantUnitSrc for the
    // format.
    return new ValueField<>(new UnitDoubleFormat(new ConstantUnitSrc(unit)), new UnitDouble(value, unit));
  }

  public static ValueField<UnitDouble> udFld(UnitDouble value) {
    // The unit is read from the value, so a null value fails at getUnit.
    return new ValueField<>(new UnitDoubleFormat(new ConstantUnitSrc(value.getUnit())), value);
  }

  public static ValueField<UnitDouble> udFld(UnitDouble value, IUnitSrc unitSrc) {
    return new ValueField<>(new UnitDoubleFormat(unitSrc), value);
  }

  public static ValueField<UnitDouble> udFld(Unit unit, DoubleVR vr) {
    // The DoubleVR is adapted to a UnitDouble predicate by UnitDoubleVR.from, using the same unit
    // the format is built with.
    return new ValueField<>(new guiFormattedFld.Formatter<UnitDouble>(new UnitDoubleFormat(new ConstantUnitSrc(unit)),
      UnitDoubleVR.from(vr, unit)));
  }

  public static ValueField<UnitDouble> udFld(IUnitSrc unitSrc, Predicate<UnitDouble> vr) {
    return new ValueField<>(new guiFormattedFld.Formatter<UnitDouble>(new UnitDoubleFormat(unitSrc), vr));
  }

  public static ValueField<UnitDouble> udFld(double value, DoubleVR vr, Unit unit) {
    return new ValueField<>(new guiFormattedFld.Formatter<UnitDouble>(
      new UnitDoubleFormat(new ConstantUnitSrc(unit)), UnitDoubleVR.from(vr, unit)),
      new UnitDouble(value, unit));
  }

  public static ValueField<UnitDouble> udFld(double value, Unit unit, IUnitSrc unitSrc) {
    // Here the value's unit and the format's unit source come from separate arguments and are not
    // tied together.
    return new ValueField<>(new UnitDoubleFormat(unitSrc), new UnitDouble(value, unit));
  }

  public static ValueField<UnitDouble> udFld(double value, DoubleVR vr, Unit unit, IUnitSrc unitSrc) {
    // As above, with the DoubleVR adapted through UnitDoubleVR.from using the value's unit.
    return new ValueField<>(new guiFormattedFld.Formatter<UnitDouble>(new UnitDoubleFormat(unitSrc),
      UnitDoubleVR.from(vr, unit)), new UnitDouble(value, unit));
  }

  public static ValueField<UnitDouble> udFld(UnitDouble value, Predicate<UnitDouble> vr) {
    return new ValueField<>(new guiFormattedFld.Formatter<UnitDouble>(
      new UnitDoubleFormat(new ConstantUnitSrc(value.getUnit())), vr), value);
  }

  public static ValueField<UnitDouble> udFld(UnitDouble value, Predicate<UnitDouble> vr,
    IUnitSrc unitSrc) {
    return new ValueField<>(new guiFormattedFld.Formatter<UnitDouble>(new UnitDoubleFormat(unitSrc), vr), value);
  }

}
