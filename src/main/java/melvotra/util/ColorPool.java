package melvotra.util;

import java.awt.Color;

/**
 * Shares one instance of each colour.
 */
public class ColorPool {
  private static final HashPool<Color> s_pool = new HashPool<Color>();

  public static Color get(Color c) {
    return c == null ? null : s_pool.getExisting(c);
  }
}
