/*
 * Derives the summary queries of an event record from four methods left to subclasses: the added,
 * removed and changed objects and the change events. Emptiness checks on those collections drive
 * isModified and the "only" queries, while the event-based queries scan getChanges or rely on
 * getChangedObjs(evts).
 */
package melvotra.util;

import java.util.Set;
import java.util.function.Predicate;

/**
 * The queries of an {@link IEventRecord} that follow from its added, removed
 * and changed objects and its change events.
 */
public abstract class AEventRec<ObjT> implements IEventRecord<ObjT> {

  @Override
  public boolean isModified() {
    // A record counts as modified as soon as any one of the three kinds of change is present.
    return hasAddedObjs() || hasRemovedObjs() || hasChangedObjs();
  }

  @Override
  public boolean hasAddedObjs() {
    return !getAddedObjs().isEmpty();
  }

  @Override
  public boolean hasRemovedObjs() {
    return !getRemovedObjs().isEmpty();
  }

  @Override
  public boolean hasChangedObjs() {
    return !getChanges().isEmpty();
  }

  /**
   * @return whether any object changed with one of the given events (with
   *         none given, whether any object changed).
   */
  @Override
  public boolean hasChangedObjs(Object... evts) {
    if (evts.length == 0) {
      return hasChangedObjs();
    }
    for (Object evt : evts) {
      if (containsChange(evt)) {
        return true;
      }
    }
    return false;
  }

  @Override
  public boolean hasChangedObjs(Predicate<Object> evtIncludeFilter) {
    // Stops at the first change event the filter passes; with no change events the answer is
    // false.
    for (Object evt : getChanges()) {
      if (evtIncludeFilter.test(evt)) {
        return true;
      }
    }
    return false;
  }

  @Override
  public boolean areChangesExclusiveTo(Object... evts) {
    // The events become a membership filter, so this asks whether every change event equals one of
    // the given ones.
    return areChangesExclusiveTo(Filters.accept(evts));
  }

  @Override
  public boolean areChangesExclusiveTo(Predicate<Object> evtIncludeFilter) {
    // True when there are no change events at all.
    for (Object evt : getChanges()) {
      if (!evtIncludeFilter.test(evt)) {
        return false;
      }
    }
    return true;
  }

  @Override
  public Set<ObjT> getChangedNotOfType(Object... evts) {
    // Objects changed by any given event are left out, even if they also changed with other
    // events. The result compares by identity and keeps the order of getChangedObjs.
    Set<ObjT> excluded = getChangedObjs(evts);
    Set<ObjT> rtn = new LinkedIdentityHashSet<ObjT>();
    for (ObjT obj : getChangedObjs()) {
      if (!excluded.contains(obj)) {
        rtn.add(obj);
      }
    }
    return rtn;
  }

  @Override
  public boolean areAddsOnly() {
    // True only when there are additions and nothing else; an empty record is false for all three
    // "only" queries.
    return hasAddedObjs() && !hasRemovedObjs() && !hasChangedObjs();
  }

  @Override
  public boolean areRemovesOnly() {
    return hasRemovedObjs() && !hasAddedObjs() && !hasChangedObjs();
  }

  @Override
  public boolean areChangesOnly() {
    return hasChangedObjs() && !hasAddedObjs() && !hasRemovedObjs();
  }
}
