/*
 * Stand-in for JScience 3's org.jscience.physics.units.ConversionException
 * (JScience 3 is not served on Maven Central).
 */
package org.jscience.physics.units;

/** Thrown when a value cannot be converted between two units. */
public class ConversionException extends RuntimeException {
  static final long serialVersionUID = 1L;

  public ConversionException(String message) {
    super(message);
  }
}
