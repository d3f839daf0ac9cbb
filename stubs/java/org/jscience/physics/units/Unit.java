/*
 * Stand-in for JScience 3's org.jscience.physics.units.Unit (JScience 3 is not
 * served on Maven Central). Only the members the program calls; the units
 * themselves, their conversions, parsing and printing are handed on to
 * JScience 4.3.1's javax.measure.unit.
 */
package org.jscience.physics.units;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import javax.measure.unit.UnitFormat;

/**
 * A unit of measure. Units that are the same JScience 4 unit are the same
 * object here, so they may be compared by identity as well as by equals().
 */
public class Unit<Q> implements Serializable {
  static final long serialVersionUID = 1L;

  private static final Map<javax.measure.unit.Unit<?>, Unit<?>> s_units = new HashMap<>();

  /** The unit of dimensionless quantities. */
  public static final Unit<?> ONE = of(javax.measure.unit.Unit.ONE);

  private final javax.measure.unit.Unit<?> d_unit;

  private Unit(javax.measure.unit.Unit<?> unit) {
    d_unit = unit;
  }

  /** The unit standing for the given JScience 4 unit. */
  static Unit<?> of(javax.measure.unit.Unit<?> unit) {
    synchronized (s_units) {
      Unit<?> u = s_units.get(unit);
      if (u == null) {
        u = new Unit<Object>(unit);
        s_units.put(unit, u);
      }
      return u;
    }
  }

  javax.measure.unit.Unit<?> jsr() {
    return d_unit;
  }

  /**
   * Parses a unit as {@link #toString()} prints it ("m", "ft", "in", "mm",
   * "m/s"...).
   *
   * @throws IllegalArgumentException
   *           if the text names no unit.
   */
  public static Unit<?> valueOf(CharSequence text) {
    return of(javax.measure.unit.Unit.valueOf(text));
  }

  public Converter getConverterTo(Unit<?> that) throws ConversionException {
    try {
      return new Converter(d_unit.getConverterTo(that.d_unit));
    }
    catch (javax.measure.converter.ConversionException e) {
      throw new ConversionException(e.getMessage());
    }
  }

  public Unit<?> getSystemUnit() {
    return of(d_unit.getStandardUnit());
  }

  public boolean isCompatible(Unit<?> that) {
    return d_unit.isCompatible(that.d_unit);
  }

  public Unit<?> multiply(Unit<?> that) {
    return of(d_unit.times(that.d_unit));
  }

  public Unit<?> divide(Unit<?> that) {
    return of(d_unit.divide(that.d_unit));
  }

  public Unit<Q> multiply(double factor) {
    return (Unit<Q>) of(factor == 1 ? d_unit : d_unit.times(factor));
  }

  /**
   * A unit of the same dimension as this system unit but for quantities of a
   * different nature, printed as the given symbol.
   */
  public Unit<?> alternate(String symbol) {
    return of(d_unit.alternate(symbol));
  }

  /**
   * Lets {@link #valueOf(CharSequence)} recognise this unit by the given
   * name as well.
   *
   * @return this unit.
   */
  public Unit<Q> alias(String alias) {
    UnitFormat.getInstance().alias(d_unit, alias);
    return this;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof Unit && ((Unit<?>) o).d_unit.equals(d_unit);
  }

  @Override
  public int hashCode() {
    return d_unit.hashCode();
  }

  @Override
  public String toString() {
    return d_unit.toString();
  }

  private Object readResolve() throws ObjectStreamException {
    return of(d_unit);
  }
}
