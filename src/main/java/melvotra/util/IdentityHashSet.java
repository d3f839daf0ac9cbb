package melvotra.util;

import java.util.IdentityHashMap;

/**
 * A set that tells its elements apart by identity (==), not by equals().
 */
public class IdentityHashSet<T> extends AMapSet<T> {
  static final long serialVersionUID = 1L;

  public IdentityHashSet() {
    super(new IdentityHashMap<T, Boolean>());
  }

  public IdentityHashSet(int expectedSize) {
    super(new IdentityHashMap<T, Boolean>(expectedSize));
  }
}
