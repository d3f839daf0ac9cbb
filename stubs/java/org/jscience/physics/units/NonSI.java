/*
 * Stand-in for JScience 3's org.jscience.physics.units.NonSI (JScience 3 is not
 * served on Maven Central). The units the program uses, handed on to JScience
 * 4.3.1's javax.measure.unit.NonSI.
 */
package org.jscience.physics.units;

/** Units outside the International System. */
public final class NonSI {
  private NonSI() {
  }

  public static final Unit<?> INCH = Unit.of(javax.measure.unit.NonSI.INCH);

  public static final Unit<?> FOOT = Unit.of(javax.measure.unit.NonSI.FOOT);

  public static final Unit<?> YARD = Unit.of(javax.measure.unit.NonSI.YARD);

  public static final Unit<?> MILE = Unit.of(javax.measure.unit.NonSI.MILE);

  public static final Unit<?> ANGSTROM = Unit.of(javax.measure.unit.NonSI.ANGSTROM);

  public static final Unit<?> ASTRONOMICAL_UNIT = Unit.of(javax.measure.unit.NonSI.ASTRONOMICAL_UNIT);

  public static final Unit<?> LIGHT_YEAR = Unit.of(javax.measure.unit.NonSI.LIGHT_YEAR);

  public static final Unit<?> PARSEC = Unit.of(javax.measure.unit.NonSI.PARSEC);

  public static final Unit<?> DEGREE_ANGLE = Unit.of(javax.measure.unit.NonSI.DEGREE_ANGLE);
}
