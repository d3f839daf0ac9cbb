package melvotra.util;

/**
 * A range of values, each end open or closed or missing (unbounded). As a
 * predicate it passes the values inside the range.
 */
public abstract class ValueRange<T> extends APredicate<T> {
  static final long serialVersionUID = 1L;

  private final T d_min;

  private final T d_max;

  private final boolean d_minIncl;

  private final boolean d_maxIncl;

  /**
   * @param min
   *          the lower end, or null for none.
   * @param max
   *          the upper end, or null for none.
   */
  protected ValueRange(T min, T max, boolean minIncl, boolean maxIncl) {
    d_min = min;
    d_max = max;
    d_minIncl = minIncl;
    d_maxIncl = maxIncl;
  }

  /**
   * @return a negative, zero or positive number as a is below, at or above b.
   */
  protected abstract int compare(T a, T b);

  public T getMin() {
    return d_min;
  }

  public T getMax() {
    return d_max;
  }

  public boolean isMinIncluded() {
    return d_minIncl;
  }

  public boolean isMaxIncluded() {
    return d_maxIncl;
  }

  @Override
  public boolean test(T val) {
    if (val == null)
      return false;
    if (d_min != null) {
      int c = compare(val, d_min);
      if (c < 0 || (c == 0 && !d_minIncl))
        return false;
    }
    if (d_max != null) {
      int c = compare(val, d_max);
      if (c > 0 || (c == 0 && !d_maxIncl))
        return false;
    }
    return true;
  }

  @Override
  public String toString() {
    return (d_min == null ? "(" : (d_minIncl ? "[" : "(") + d_min) + ", "
        + (d_max == null ? ")" : d_max + (d_maxIncl ? "]" : ")"));
  }
}
