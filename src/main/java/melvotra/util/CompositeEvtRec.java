/*
 * Combines several event records, called channels, into one: the boolean queries ask each channel
 * in constructor order and stop at the first that answers true, while the set getters return
 * composite sets that fetch each channel's set lazily on first use and cache it per channel.
 * getChanges merges every channel's changes into one set the first time it is called and returns
 * that same set afterwards, so changes recorded by channels after that first call do not appear in
 * it. Iteration order follows channel order.
 */
package melvotra.util;

import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

public class CompositeEvtRec<ObjT> extends AEventRec<ObjT>
{
  private final List<? extends IEventRecord<? extends ObjT>> d_channels;
  private Set<Object> d_cachedChanges;


  public CompositeEvtRec(
      Collection<? extends IEventRecord<? extends ObjT>> channels)
  {
    // A List argument is kept as given, not copied, so later edits to that list change which
    // channels are consulted; any other collection is copied into an ArrayList in its iteration
    // order.
    d_channels = (channels instanceof List)
                 ? (List<? extends IEventRecord<? extends ObjT>>) channels
                 : new ArrayList<IEventRecord<? extends ObjT>>(channels);
  }


  @Override
  public boolean isModified()
  {
    for (IEventRecord<?> o : d_channels) {
      if (o.isModified()) return true;
    }
    return false;
  }


  @Override
  public Set<ObjT> getAddedObjs()
  {
    return new CompAddSet();
  }


  @Override
  public Set<ObjT> getRemovedObjs()
  {
    return new CompRemoveSet();
  }


  @Override
  public Set<Object> getChanges()
  {
    if (d_cachedChanges == null) {
      // The LinkedHashSet drops a change reported by more than one channel and keeps first-seen
      // order, e.g. channels reporting {a,b} and {b,c} give [a,b,c].
      d_cachedChanges = new LinkedHashSet<Object>();
      for (IEventRecord<?> o : d_channels) {
        d_cachedChanges.addAll(o.getChanges());
      }
    }
    return d_cachedChanges;
  }


  @Override
  public Set<ObjT> getChangedObjs(Object... change)
  {
    return new CompChangedObjsSet(change);
  }


  @Override
  public Set<ObjT> getChangedObjs(Predicate<Object> filter)
  {
    return new CompChangedObjsSet2(filter);
  }


  @Override
  public boolean isChanged(Object change)
  {
    for (IEventRecord<?> o : d_channels) {
      if (o.isChanged(change)) return true;
    }
    return false;
  }


  @Override
  public boolean containsChange(Object change)
  {
    for (IEventRecord<?> o : d_channels) {
      if (o.containsChange(change)) return true;
    }
    return false;
  }


  @Override
  public void getChanges(Object change, Collection<Object> coll)
  {
    for (IEventRecord<?> o : d_channels) {
      // Only channels that report the change are asked to append their details, so coll collects
      // from the matching channels in channel order.
      if (o.isChanged(change)) {
        o.getChanges(change, coll);
      }
    }
  }

  private abstract class CompositeSet<E> extends AbstractSet<E>
  {
    /**
     * Keyed by identity, so two channels that are equal() still get separate entries; each new
     * composite set starts with an empty cache, so a fresh getter call reads the channels again.
     */
    private final Map<IEventRecord<? extends ObjT>, Set<? extends E>> d_cachedSets
      = new IdentityHashMap<IEventRecord<? extends ObjT>, Set<? extends E>>();


    protected abstract Set<? extends E> getSet(
        IEventRecord<? extends ObjT> chan);


    protected Set<? extends E> getCachedSet(IEventRecord<? extends ObjT> chan)
    {
      Set<? extends E> r = d_cachedSets.get(chan);
      if (r == null) {
        r = getSet(chan);
        d_cachedSets.put(chan, r);
      }
      return r;
    }


    @Override
    public Iterator<E> iterator()
    {
      List<Set<? extends E>> l = new ArrayList<Set<? extends E>>(d_channels
          .size());
      for (IEventRecord<? extends ObjT> i : d_channels) {
        l.add(getCachedSet(i));
      }
      return new CompositeIterator<E>(l);
    }


    @Override
    public int size()
    {
      int s = 0;
      for (IEventRecord<? extends ObjT> i : d_channels) {
        // Per-channel sizes are summed without removing duplicates, so an object present in two
        // channels counts twice, e.g. sets {x} and {x,y} give 3.
        s += getCachedSet(i).size();
      }
      return s;
    }


    @Override
    public boolean contains(Object obj)
    {
      for (IEventRecord<? extends ObjT> chan : d_channels) {
        if (getCachedSet(chan).contains(obj)) return true;
      }
      return false;
    }


    @Override
    public boolean isEmpty()
    {
      for (IEventRecord<? extends ObjT> chan : d_channels) {
        if (!getCachedSet(chan).isEmpty()) return false;
      }
      return true;
    }
  }


  private class CompAddSet extends CompositeSet<ObjT>
  {
    @Override
    protected Set<? extends ObjT> getSet(IEventRecord<? extends ObjT> chan)
    {
      return chan.getAddedObjs();
    }
  }


  private class CompRemoveSet extends CompositeSet<ObjT>
  {
    @Override
    protected Set<? extends ObjT> getSet(IEventRecord<? extends ObjT> chan)
    {
      return chan.getRemovedObjs();
    }
  }


  private class CompChangedObjsSet extends CompositeSet<ObjT>
  {
    private final Object[] d_changes;


    public CompChangedObjsSet(Object[] chg)
    {
      d_changes = chg;
    }


    @Override
    protected Set<? extends ObjT> getSet(IEventRecord<? extends ObjT> chan)
    {
      // Every channel receives the same change array captured at construction.
      return chan.getChangedObjs(d_changes);
    }
  }


  private class CompChangedObjsSet2 extends CompositeSet<ObjT>
  {
    private final Predicate<Object> d_filter;


    public CompChangedObjsSet2(Predicate<Object> filter)
    {
      d_filter = filter;
    }


    @Override
    protected Set<? extends ObjT> getSet(IEventRecord<? extends ObjT> chan)
    {
      return chan.getChangedObjs(d_filter);
    }
  }

}
