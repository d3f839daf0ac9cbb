package melvotra.util;

/**
 * Shares one instance of each string.
 */
public class StringPool {
  private static final HashPool<String> s_pool = new HashPool<String>();

  public static String get(String s) {
    // null is returned as is, without touching the pool.
    return s == null ? null : s_pool.getExisting(s);
  }
}
