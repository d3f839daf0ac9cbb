package melvotra.util;

/**
 * A set that tells its elements apart by identity (==), not by equals(), and
 * iterates in the order the elements were added.
 */
public class LinkedIdentityHashSet<T> extends AMapSet<T> {
  static final long serialVersionUID = 1L;

  public LinkedIdentityHashSet() {
    super(new LinkedIdentityHashMap<T, Boolean>());
  }
}
