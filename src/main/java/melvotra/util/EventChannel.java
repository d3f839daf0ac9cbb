/*
 * Records, for one runtime class of object, which objects were added, removed or changed since the
 * last dispatch, and answers the read-only queries of the event record interface from that state.
 * Additions and removals cancel each other rather than piling up, and changes are grouped under
 * event keys, with EVT_GENERAL used when no key is given. The channel's owning event hub fills it
 * through the added, removed and changed calls, hands it to observers, and then empties it through
 * eventDispatched.
 */
package melvotra.util;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

public class EventChannel<ObjT> extends AEventRec<ObjT> {

  public static final Object EVT_GENERAL = Events.EVT_GENERAL;

  /**
   * An object is never in both d_adds and d_removes. Each of added and removed first tries to take
   * the object out of the opposite set, and only adds it to its own set when that fails.
   */
  private final Set<ObjT> d_adds;

  private final Set<ObjT> d_removes;

  /**
   * Maps each event key to the objects changed under it. removeChangesTo drops any key whose set
   * becomes empty, so a key present here always has at least one object.
   */
  private final Map<Object, Set<ObjT>> d_changeMap;

  private final Class<ObjT> d_type;

  /**
   * When true, every object set compares entries by identity. Two distinct but equal objects are
   * then tracked as separate entries.
   */
  private final boolean d_identityObjHash;

  /**
   * For internal use. Use {@link Events#getSpecificChannel(Object)}
   */
  public EventChannel(Class<ObjT> type, boolean identityObjHashes) {
    d_type = type;
    d_identityObjHash = identityObjHashes;
    d_adds = newObjSet();
    d_removes = newObjSet();
    d_changeMap = new LinkedHashMap<>();
  }

  public Class<ObjT> getObjectType() {
    return d_type;
  }

  public boolean handlesSubType(@SuppressWarnings("rawtypes") Class cls) {
    // The test is reversed from what the name reads as. It returns true when cls is this channel's
    // type or one of its supertypes or interfaces.
    return cls.isAssignableFrom(d_type);
  }

  protected Set<ObjT> newObjSet() {
    return d_identityObjHash ? (Set<ObjT>) new LinkedIdentityHashSet() : new LinkedHashSet<ObjT>();
  }


  /**
   * For internal use. Use {@link Events#added(Object)}
   */
  public boolean added(ObjT object) {
    // An add that follows a remove of the same object cancels the remove and is reported as a
    // change instead. For example, removed(x) then added(x) leaves x under EVT_GENERAL, not in
    // d_adds. Adding an object that is already in d_adds still returns true.
    if (!d_removes.remove(object)) {
      d_adds.add(object);
      return true;
    }
    else {
      return changed(object);
    }
  }

  /**
   * For internal use. Use {@link Events#added(Collection)}
   */
  public boolean added(ObjT... objs) {
    boolean ret = false;
    for (ObjT obj : objs) {
      if (added(obj)) {
        ret = true;
      }
    }
    return ret;
  }

  /**
   * For internal use. Use {@link Events#added(Collection)}
   */
  public boolean added(Collection<? extends ObjT> objs) {
    boolean ret = false;
    for (ObjT obj : objs) {
      if (added(obj)) {
        ret = true;
      }
    }
    return ret;
  }


  private void removeChangesTo(ObjT object) {
    for (Iterator<Map.Entry<Object, Set<ObjT>>> iter = d_changeMap.entrySet().iterator(); iter.hasNext();) {
      Map.Entry<Object, Set<ObjT>> entry = iter.next();
      Set<ObjT> objs = entry.getValue();
      if (objs.remove(object) && objs.isEmpty()) {
        iter.remove();
      }
    }
  }

  private void addChangeTo(ObjT object, Object evt) {
    Set<ObjT> changeSet = d_changeMap.get(evt);
    if (changeSet == null) {
      changeSet = newObjSet();
      d_changeMap.put(evt, changeSet);
    }
    changeSet.add(object);
  }

  /**
   * For internal use. Use {@link Events#removed(Object)}
   */
  public boolean removed(ObjT object) {
    // A remove that follows an add cancels out: x is simply dropped from d_adds and false is
    // returned. Otherwise any change records for x are discarded, because a removal supersedes
    // them.
    if (!d_adds.remove(object)) {
      removeChangesTo(object);
      d_removes.add(object);
      return true;
    }
    else {
      return false;
    }
  }

  /**
   * For internal use. Use {@link Events#removed(Collection)}
   */
  public boolean removed(ObjT... objs) {
    boolean changed = false;
    for (ObjT obj : objs) {
      changed |= removed(obj);
    }
    return changed;
  }

  /**
   * For internal use. Use {@link Events#removed(Collection)}
   */
  public boolean removed(Collection<? extends ObjT> objs) {
    boolean changed = false;
    for (ObjT obj : objs) {
      changed |= removed(obj);
    }
    return changed;
  }

  /**
   * For internal use. Use {@link Events#changed(Object, Object...)}
   */
  public boolean changed(ObjT object, Object... evtKeys) {
    // Objects already added or removed in this cycle are not also recorded as changed, and the
    // call returns false.
    if (d_adds.contains(object) || d_removes.contains(object)) {
      return false;
    }

    if (evtKeys.length == 0) {
      addChangeTo(object, EVT_GENERAL);
    }
    else {
      for (Object evt : evtKeys) {
        addChangeTo(object, evt);
      }
    }

    return true;
  }

  /**
   * For internal use. Use {@link Events#changed(Collection, Object...)}
   */
  public boolean changed(Collection<? extends ObjT> objs, Object... evtKeys) {
    boolean changed = false;
    for (ObjT obj : objs) {
      changed |= changed(obj, evtKeys);
    }
    return changed;
  }

  // ____________ EVENT INTERFACE ____________

  @Override
  public Set<ObjT> getAddedObjs() {
    return Collections.unmodifiableSet(d_adds);
  }

  @Override
  public Set<ObjT> getRemovedObjs() {
    return Collections.unmodifiableSet(d_removes);
  }

  @Override
  public Set<Object> getChanges() {
    return Collections.unmodifiableSet(d_changeMap.keySet());
  }

  @Override
  public void getChanges(Object obj, Collection<Object> col) {
    for (Map.Entry<Object, Set<ObjT>> entry : d_changeMap.entrySet()) {
      if (entry.getValue().contains(obj)) {
        col.add(entry.getKey());
      }
    }
  }

  @Override
  public Set<ObjT> getChangedObjs(Predicate<Object> keyFilter) {
    // The filter is compared by reference against the shared reject-all instance to skip the loop.
    // Any other filter that rejects everything still goes through the loop and yields an empty
    // set.
    if (d_changeMap.isEmpty() || keyFilter == (Predicate) Filters.rejectAll()) {
      return Collections.emptySet();
    }
    else {
      int counter = 0;
      Set<ObjT> objs = Collections.emptySet();
      for (Map.Entry<Object, Set<ObjT>> entry : d_changeMap.entrySet()) {
        if (!keyFilter.test(entry.getKey())) {
          continue;
        }

        // The first matching key's set is returned as is, with no copy made. A copy is made only
        // when a second key matches. For example, with A={x} and B={y} both accepted, the count
        // goes 0 (A's own set), then 1 (copy {x}, then add y), giving {x,y}.
        if (counter == 0) {
          objs = entry.getValue();
        }
        else {
          if (counter == 1) {
            // create a unique set
            Set<ObjT> uniqueObjs = newObjSet();
            uniqueObjs.addAll(objs);
            objs = uniqueObjs;
          }
          objs.addAll(entry.getValue());
        }
        counter++;
      }
      return objs;
    }
  }

  @Override
  public Set<ObjT> getChangedObjs(Object... evtKeys) {
    if (d_changeMap.isEmpty()) {
      return Collections.emptySet();
    }
    else if (evtKeys.length == 0) {
      if (d_changeMap.size() == 1) {
        // This returns the channel's internal set for the single key, not a copy, so modifying the
        // result changes the recorded changes.
        return d_changeMap.values().iterator().next();
      }
      else {
        Set<ObjT> objs = newObjSet();
        for (Set<ObjT> objSet : d_changeMap.values()) {
          objs.addAll(objSet);
        }
        return objs;
      }
    }
    else if (evtKeys.length == 1) {
      Set<ObjT> objs = d_changeMap.get(evtKeys[0]);
      if (objs == null) {
        return Collections.emptySet();
      }
      else {
        return objs;
      }
    }
    else {
      Set<ObjT> objs = newObjSet();
      for (Object key : evtKeys) {
        Set<ObjT> objSet = d_changeMap.get(key);
        if (objSet != null) {
          objs.addAll(objSet);
        }
      }
      return objs;
    }
  }


  @SuppressWarnings("unchecked")
  @Override
  public boolean isChanged(Object object) {
    for (Set<ObjT> objs : d_changeMap.values()) {
      if (objs.contains(object)) {
        return true;
      }
    }
    return false;
  }

  @Override
  public boolean containsChange(Object evt) {
    return d_changeMap.containsKey(evt);
  }

  /**
   * For internal use.
   */
  protected void eventDispatched() {
    d_adds.clear();
    d_removes.clear();
    // The maps are cleared rather than replaced, so later reads of the unmodifiable views returned
    // by getAddedObjs, getRemovedObjs and getChanges see them as empty.
    d_changeMap.clear();
  }

  @Override
  public String toString() {
    return "EventChannel of " + d_type;
  }
}
