package melvotra.util;

import java.util.Collection;
import java.util.Set;
import java.util.function.Predicate;

public interface IEventRecord<ObjT>
{
  boolean isModified();

  boolean hasAddedObjs();

  Set<ObjT> getAddedObjs();

  boolean hasRemovedObjs();

  Set<ObjT> getRemovedObjs();

  boolean hasChangedObjs();

  Set<Object> getChanges();

  void getChanges(Object obj, Collection<Object> evtSet);

  boolean hasChangedObjs(Object... evts);

  boolean hasChangedObjs(Predicate<Object> evtIncludeFilter);

  boolean areChangesExclusiveTo(Object... evts);

  boolean areChangesExclusiveTo(Predicate<Object> evtIncludeFilter);

  Set<ObjT> getChangedObjs(Object... evts);

  /**
   * Return all objects changed that did not have any events contained in
   * <code>evts</code>.
   */
  Set<ObjT> getChangedNotOfType(Object... evts);

  /**
   * Filter output to only include events where the objects were changed and
   * <code>filter</code> returns <code>true</code> for at least one of the
   * events.
   */
  Set<ObjT> getChangedObjs(Predicate<Object> filter);

  boolean isChanged(Object obj);

  boolean containsChange(Object evt);

  boolean areAddsOnly();

  boolean areRemovesOnly();

  boolean areChangesOnly();
}
