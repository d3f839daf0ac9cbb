package melvotra.util;

import java.util.WeakHashMap;

/**
 * A set that holds its elements weakly: an element no longer referenced
 * elsewhere drops out of the set.
 */
public class WeakHashSet<T> extends AMapSet<T> {
  static final long serialVersionUID = 1L;

  public WeakHashSet() {
    super(new WeakHashMap<T, Boolean>());
  }
}
