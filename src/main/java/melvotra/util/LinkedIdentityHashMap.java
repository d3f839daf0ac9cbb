/*
 * Gives a map keyed by object identity that iterates in insertion order, by wrapping each key in
 * an IdKey and storing the wrappers in a LinkedHashMap. Every lookup, put and remove wraps its
 * argument in a fresh IdKey, and the entry-set view unwraps keys while iterating, so AbstractMap
 * operations built on entrySet see the original keys.
 */
package melvotra.util;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A map that tells its keys apart by identity (==), not by equals(), and
 * iterates in the order the keys were first put in.
 */
public class LinkedIdentityHashMap<K, V> extends AbstractMap<K, V> implements Serializable {
  static final long serialVersionUID = 1L;

  /**
   * Not final because the sized constructor replaces it.
   */
  private LinkedHashMap<IdKey<K>, V> d_map = new LinkedHashMap<IdKey<K>, V>();

  /**
   * Built lazily and not serialized; it reads d_map on each call, so one view serves for the map's
   * life.
   */
  private transient Set<Map.Entry<K, V>> d_entrySet;

  public LinkedIdentityHashMap() {
  }

  public LinkedIdentityHashMap(int expectedSize) {
    // Sizes the table so expectedSize keys fit under the default 0.75 load factor without
    // rehashing; e.g. 12 expected gives capacity 17.
    d_map = new LinkedHashMap<IdKey<K>, V>((int) (expectedSize / 0.75f) + 1);
  }

  @Override
  public int size() {
    return d_map.size();
  }

  @Override
  public boolean containsKey(Object key) {
    // The temporary IdKey matches a stored one only when both wrap the very same object.
    return d_map.containsKey(new IdKey<Object>(key));
  }

  @Override
  public V get(Object key) {
    return d_map.get(new IdKey<Object>(key));
  }

  @Override
  public V put(K key, V value) {
    // Putting a key already present replaces its value without moving it in iteration order, as
    // LinkedHashMap does by default.
    return d_map.put(new IdKey<K>(key), value);
  }

  @Override
  public V remove(Object key) {
    return d_map.remove(new IdKey<Object>(key));
  }

  @Override
  public void clear() {
    d_map.clear();
  }

  @Override
  public Set<Map.Entry<K, V>> entrySet() {
    if (d_entrySet == null) {
      d_entrySet = new AbstractSet<Map.Entry<K, V>>() {
        @Override
        public Iterator<Map.Entry<K, V>> iterator() {
          // Each call wraps a fresh iterator over the underlying entries; setValue on a returned
          // entry writes straight into d_map.
          final Iterator<Map.Entry<IdKey<K>, V>> it = d_map.entrySet().iterator();
          return new Iterator<Map.Entry<K, V>>() {
            public boolean hasNext() {
              return it.hasNext();
            }

            public Map.Entry<K, V> next() {
              final Map.Entry<IdKey<K>, V> e = it.next();
              return new Map.Entry<K, V>() {
                public K getKey() {
                  return e.getKey().key;
                }

                public V getValue() {
                  return e.getValue();
                }

                public V setValue(V value) {
                  return e.setValue(value);
                }
              };
            }

            public void remove() {
              // Removing through this iterator removes from d_map directly.
              it.remove();
            }
          };
        }

        @Override
        public int size() {
          return d_map.size();
        }
      };
    }
    return d_entrySet;
  }

  /** A key compared by identity. */
  private static final class IdKey<K> implements Serializable {
    static final long serialVersionUID = 1L;

    final K key;

    IdKey(K key) {
      this.key = key;
    }

    @Override
    public boolean equals(Object o) {
      // Wrappers are equal only when they hold the same reference, and hashCode uses
      // identityHashCode to match; two null keys count as equal.
      return o instanceof IdKey && ((IdKey<?>) o).key == key;
    }

    @Override
    public int hashCode() {
      return System.identityHashCode(key);
    }
  }
}
