package melvotra.util;

import java.util.HashMap;
import java.util.Map;

/**
 * A pool of values by which equal values are shared: one instance of each.
 */
public class HashPool<T> {
  private final Map<T, T> d_pool = new HashMap<T, T>();

  /**
   * @return the pooled value equal to the given one; the given one is pooled
   *         if there is none yet.
   */
  public synchronized T getExisting(T val) {
    T existing = d_pool.get(val);
    if (existing == null) {
      d_pool.put(val, val);
      existing = val;
    }
    return existing;
  }
}
