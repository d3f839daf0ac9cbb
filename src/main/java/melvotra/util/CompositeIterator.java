/*
 * Chains the iterators of a list of collections, draining each before moving to the next.
 */
package melvotra.util;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Iterates the elements of several collections, one after another.
 */
public class CompositeIterator<E> implements Iterator<E>
{
  private final Iterator<? extends Collection<? extends E>> d_colls;
  /**
   * Starts empty so the first hasNext call pulls in the first collection.
   */
  private Iterator<? extends E> d_curr = Collections.emptyIterator();


  public CompositeIterator(List<? extends Collection<? extends E>> colls)
  {
    d_colls = colls.iterator();
  }


  @Override
  public boolean hasNext()
  {
    // Loops rather than advancing once, so empty collections are skipped; e.g. [[], [], [a]]
    // yields a. Each collection's iterator is taken only when reached.
    while (!d_curr.hasNext() && d_colls.hasNext()) {
      d_curr = d_colls.next().iterator();
    }
    return d_curr.hasNext();
  }


  @Override
  public E next()
  {
    if (!hasNext()) throw new NoSuchElementException();
    return d_curr.next();
  }
}
