/*
 * Presents a filtered view over a source collection. Subclasses supply the iterator and the accept
 * test. Membership checks go to the source, while size, emptiness and exclusivity are computed
 * from the iterator on first request and cached in fields.
 */
package melvotra.util;

import java.util.AbstractCollection;
import java.util.Collection;
import java.util.Iterator;

public abstract class AFilteredCollection<T, BaseT> extends AbstractCollection<T>
  implements IFilteredCollection<T>
{
  private final Collection<? extends BaseT> d_coll;
  /**
   * -1 means not yet counted; size() fills it and isEmpty() reuses it.
   */
  private int d_size = -1;
  private Boolean d_cachedEmpty = null;
  /**
   * Caches result of isExclusive.
   */
  private Boolean d_cachedExclusive = null;


  public AFilteredCollection(Collection<? extends BaseT> src)
  {
    d_coll = src;
  }


  @Override
  public abstract IFilteredIterator<T> iterator();


  protected abstract boolean accept(Object obj);


  public Collection<? extends BaseT> getUnfiltered()
  {
    return d_coll;
  }


  @Override
  public boolean contains(Object obj)
  {
    // accept runs first, so rejected objects never reach the source's contains.
    return accept(obj) && d_coll.contains(obj);
  }


  @Override
  public boolean isExclusive()
  {
    if (d_cachedExclusive == null) {
      IFilteredIterator<T> it = iterator();
      // Stops as soon as the iterator reports any skip, so the walk ends early once the answer is
      // false.
      while (it.hasNext()
             && (it.getSkippedCount() <= 0)) {
        it.next();
      }
      d_cachedExclusive = (it.getSkippedCount() == 0);
    }
    return d_cachedExclusive;
  }


  @Override
  public int size()
  {
    if (d_size == -1) {
      d_size = 0;
      for (Iterator<T> it = iterator(); it.hasNext(); ) {
        d_size++;
        it.next();
      }
    }
    return d_size;
  }


  @Override
  public boolean isEmpty()
  {
    if (d_cachedEmpty == null) {
      if (d_size == -1) {
        d_cachedEmpty = !iterator().hasNext();
      } else {
        d_cachedEmpty = d_size == 0;
      }
    }
    return d_cachedEmpty;
  }
}
