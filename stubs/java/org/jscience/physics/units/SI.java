/*
 * Stand-in for JScience 3's org.jscience.physics.units.SI (JScience 3 is not
 * served on Maven Central). The units and prefixes the program uses, handed on
 * to JScience 4.3.1's javax.measure.unit.SI.
 */
package org.jscience.physics.units;

import javax.measure.unit.UnitFormat;

/** Units of the International System and its prefixes. */
public final class SI {
  private SI() {
  }

  public static final Unit<?> METER = Unit.of(javax.measure.unit.SI.METER);

  public static final Unit<?> RADIAN = Unit.of(javax.measure.unit.SI.RADIAN);

  public static <Q> Unit<Q> GIGA(Unit<Q> unit) {
    return prefix(unit, "G", javax.measure.unit.SI.GIGA(unit.jsr()));
  }

  public static <Q> Unit<Q> KILO(Unit<Q> unit) {
    return prefix(unit, "k", javax.measure.unit.SI.KILO(unit.jsr()));
  }

  public static <Q> Unit<Q> HECTO(Unit<Q> unit) {
    return prefix(unit, "h", javax.measure.unit.SI.HECTO(unit.jsr()));
  }

  public static <Q> Unit<Q> DEKA(Unit<Q> unit) {
    return prefix(unit, "da", javax.measure.unit.SI.DEKA(unit.jsr()));
  }

  public static <Q> Unit<Q> DECI(Unit<Q> unit) {
    return prefix(unit, "d", javax.measure.unit.SI.DECI(unit.jsr()));
  }

  public static <Q> Unit<Q> CENTI(Unit<Q> unit) {
    return prefix(unit, "c", javax.measure.unit.SI.CENTI(unit.jsr()));
  }

  public static <Q> Unit<Q> MILLI(Unit<Q> unit) {
    return prefix(unit, "m", javax.measure.unit.SI.MILLI(unit.jsr()));
  }

  public static <Q> Unit<Q> MICRO(Unit<Q> unit) {
    return prefix(unit, "µ", javax.measure.unit.SI.MICRO(unit.jsr()));
  }

  public static <Q> Unit<Q> NANO(Unit<Q> unit) {
    return prefix(unit, "n", javax.measure.unit.SI.NANO(unit.jsr()));
  }

  /**
   * JScience 4 names prefixed SI units only; a prefixed unit of another
   * system (micro-inch) gets the prefix and its parent's symbol as its name
   * when that name is free, so that what it prints parses back.
   */
  @SuppressWarnings("unchecked")
  private static <Q> Unit<Q> prefix(Unit<Q> unit, String symbol, javax.measure.unit.Unit<?> prefixed) {
    String name = symbol + unit;
    if (!prefixed.toString().equals(name) && !isName(name)) {
      try {
        if (!javax.measure.unit.Unit.valueOf(prefixed.toString()).equals(prefixed))
          UnitFormat.getInstance().label(prefixed, name);
      }
      catch (IllegalArgumentException e) {
        UnitFormat.getInstance().label(prefixed, name);
      }
    }
    return (Unit<Q>) Unit.of(prefixed);
  }

  private static boolean isName(String name) {
    try {
      javax.measure.unit.Unit.valueOf(name);
      return true;
    }
    catch (IllegalArgumentException e) {
      return false;
    }
  }
}
