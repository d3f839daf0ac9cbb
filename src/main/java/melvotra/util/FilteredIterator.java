/*
 * Yields only elements of the given class that also pass the predicate, typed as T.
 */
package melvotra.util;

import java.util.Iterator;
import java.util.function.Predicate;

public class FilteredIterator<T> extends AFilteredIterator<T, Object>
{
  private Predicate<T> d_filter;

  private final Class<T> d_type;

  public FilteredIterator(Iterator<?> unfiltered, Class<T> type)
  {
    this(unfiltered, type, Filters.acceptAll());
  }

  public FilteredIterator(Iterator<?> unfiltered, Class<T> type, Predicate<T> filter)
  {
    super(unfiltered);
    d_filter = filter;
    d_type = type;
  }

  @Override
  protected boolean accept(Object obj)
  {
    // The isInstance check runs first, so the cast and predicate only ever see objects of type T.
    return d_type.isInstance(obj) && d_filter.test((T) obj);
  }
}
