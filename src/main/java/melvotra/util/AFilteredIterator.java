/*
 * Wraps a base iterator and yields only the elements the subclass's accept passes, looking one
 * element ahead. hasNext advances the base until an accepted element is found and caches it; next
 * hands out and clears that cache; each rejected element raises the skipped count.
 */
package melvotra.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterates the elements of another iterator that {@link #accept(Object)}
 * passes, counting those it skips.
 */
public abstract class AFilteredIterator<T, BaseT> implements IFilteredIterator<T>
{
  private final Iterator<? extends BaseT> d_base;
  private BaseT d_next;
  private boolean d_hasNext = false;
  private int d_skipped = 0;


  public AFilteredIterator(Iterator<? extends BaseT> base)
  {
    d_base = base;
  }


  protected abstract boolean accept(BaseT obj);


  @Override
  public boolean hasNext()
  {
    // Searches only when nothing is cached, so repeated hasNext calls neither consume base
    // elements nor call accept again.
    if (!d_hasNext) {
      while (d_base.hasNext()) {
        BaseT obj = d_base.next();
        if (accept(obj)) {
          d_next = obj;
          d_hasNext = true;
          break;
        }
        // Counts only elements actually examined, so the count grows as iteration proceeds.
        d_skipped++;
      }
    }
    return d_hasNext;
  }


  @SuppressWarnings("unchecked")
  @Override
  public T next()
  {
    if (!hasNext()) throw new NoSuchElementException();
    // The accepted BaseT is cast to T without a check.
    T r = (T) d_next;
    // Clearing the cache makes the next hasNext fetch a fresh element.
    d_next = null;
    d_hasNext = false;
    return r;
  }


  @Override
  public int getSkippedCount()
  {
    return d_skipped;
  }
}
