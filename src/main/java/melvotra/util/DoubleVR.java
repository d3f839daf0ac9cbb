/*
 * A value range over doubles whose bounds are compared with Double.compare; the factories build
 * bounded-below or two-sided ranges, and UNBOUNDED has no bounds.
 */
package melvotra.util;

/**
 * A range of doubles.
 */
public class DoubleVR extends ValueRange<Double> {
  static final long serialVersionUID = 1L;

  public static final DoubleVR UNBOUNDED = new DoubleVR(null, null, false, false);

  protected DoubleVR(Double min, Double max, boolean minIncl, boolean maxIncl) {
    super(min, max, minIncl, maxIncl);
  }

  /**
   * The values above min (and min itself if incl).
   */
  public static DoubleVR above(double min, boolean incl) {
    // A null max means no upper bound, and its inclusion flag is false.
    return new DoubleVR(min, null, incl, false);
  }

  public static DoubleVR between(double min, double max, boolean minIncl, boolean maxIncl) {
    return new DoubleVR(min, max, minIncl, maxIncl);
  }

  @Override
  protected int compare(Double a, Double b) {
    // Double.compare orders NaN above every other value and -0.0 below 0.0, unlike the < operator.
    return Double.compare(a, b);
  }
}
