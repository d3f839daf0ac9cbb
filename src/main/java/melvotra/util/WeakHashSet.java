package melvotra.util;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.WeakHashMap;

/**
 * A set that holds its elements weakly: an element no longer referenced
 * elsewhere drops out of the set.
 */
public class WeakHashSet<T> extends AbstractSet<T> {
  private final WeakHashMap<T, Boolean> d_map = new WeakHashMap<T, Boolean>();

  public WeakHashSet() {
  }

  @Override
  public Iterator<T> iterator() {
    return d_map.keySet().iterator();
  }

  @Override
  public int size() {
    return d_map.size();
  }

  @Override
  public boolean add(T o) {
    return d_map.put(o, Boolean.TRUE) == null;
  }

  @Override
  public boolean contains(Object o) {
    return d_map.containsKey(o);
  }

  @Override
  public boolean remove(Object o) {
    return d_map.remove(o) != null;
  }

  @Override
  public void clear() {
    d_map.clear();
  }
}
