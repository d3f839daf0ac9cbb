/*
 * Same filtering as FilteredIterator but with no class check, since the source already yields T.
 */
package melvotra.util;

import java.util.Iterator;
import java.util.function.Predicate;

/**
 * Filters objects from an iteration.
 *
 * @see {@link FilteredCollection2}
 *
 */
public class FilteredIterator2<T> extends AFilteredIterator<T, T>
{
  private Predicate<T> d_filter;

  public FilteredIterator2(Iterator<? extends T> unfiltered, Predicate<T> filter)
  {
    super(unfiltered);
    d_filter = filter;
  }

  @Override
  protected boolean accept(T obj)
  {
    // Acceptance rests wholly on the predicate.
    return d_filter.test(obj);
  }
}
