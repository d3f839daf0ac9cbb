package melvotra.util;

import java.io.Serializable;
import java.util.AbstractSet;
import java.util.IdentityHashMap;
import java.util.Iterator;

/**
 * A set that tells its elements apart by identity (==), not by equals().
 */
public class IdentityHashSet<T> extends AbstractSet<T> implements Serializable, Cloneable {
  static final long serialVersionUID = 1L;

  private IdentityHashMap<T, Boolean> d_map;

  public IdentityHashSet() {
    d_map = new IdentityHashMap<T, Boolean>();
  }

  public IdentityHashSet(int expectedSize) {
    d_map = new IdentityHashMap<T, Boolean>(expectedSize);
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

  @SuppressWarnings("unchecked")
  @Override
  public Object clone() {
    try {
      IdentityHashSet<T> rtn = (IdentityHashSet<T>) super.clone();
      rtn.d_map = (IdentityHashMap<T, Boolean>) d_map.clone();
      return rtn;
    }
    catch (CloneNotSupportedException e) {
      throw new InternalError(e);
    }
  }
}
