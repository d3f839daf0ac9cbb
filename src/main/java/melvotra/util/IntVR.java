/*
 * A value range over integers whose bounds are compared with Integer.compare; UNBOUNDED has
 * neither bound.
 */
package melvotra.util;

/**
 * A range of integers.
 */
public class IntVR extends ValueRange<Integer> {
  static final long serialVersionUID = 1L;

  public static final IntVR UNBOUNDED = new IntVR(null, null, false, false);

  protected IntVR(Integer min, Integer max, boolean minIncl, boolean maxIncl) {
    super(min, max, minIncl, maxIncl);
  }

  public static IntVR between(int min, int max, boolean minIncl, boolean maxIncl) {
    // Both bounds are set, and each flag decides whether that end value itself lies in the range.
    return new IntVR(min, max, minIncl, maxIncl);
  }

  @Override
  protected int compare(Integer a, Integer b) {
    return Integer.compare(a, b);
  }
}
