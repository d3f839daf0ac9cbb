package melvotra.util;

import java.io.Serializable;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Map;

/**
 * A set kept as the keys of a map; the map decides how elements are told apart
 * and in which order they iterate.
 */
abstract class AMapSet<T> extends AbstractSet<T> implements Serializable {
  static final long serialVersionUID = 1L;

  private final Map<T, Boolean> d_map;

  AMapSet(Map<T, Boolean> map) {
    d_map = map;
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
