/*
 * Stand-in for JScience 3's org.jscience.physics.units.Converter (JScience 3 is
 * not served on Maven Central). Hands on to a JScience 4.3.1
 * javax.measure.converter.UnitConverter.
 */
package org.jscience.physics.units;

import java.io.Serializable;

import javax.measure.converter.UnitConverter;

/** Converts values from one unit to another. */
public class Converter implements Serializable {
  static final long serialVersionUID = 1L;

  private final UnitConverter d_converter;

  Converter(UnitConverter converter) {
    d_converter = converter;
  }

  public double convert(double x) throws ConversionException {
    return d_converter.convert(x);
  }
}
