package melvotra.util;

import java.util.Collection;
import java.util.function.Predicate;

/**
 * A {@link Collection} class that filters elements from another {@link Collection}
 * by type and {@link Predicate}.
 *
 * @see FilteredCollection2
 */
public class FilteredCollection<T> extends AFilteredCollection<T, Object>
{
  private final Class<T> d_type;
  private final Predicate<T> d_filter;

  /**
   * Uses a {@link Filters#acceptAll()} filter.
   */
  public FilteredCollection(Collection<?> collection, Class<T> type)
  {
    this(collection, type, Filters.acceptAll());
  }

  /**
   * The supplied collection should not be modified outside of this class.
   */
  public FilteredCollection(Collection<?> collection, Class<T> type, Predicate<T> filter)
  {
    super(collection);

    d_filter = filter;
    d_type = type;
  }

  /**
   * @return the class associated with this filtered set
   */
  public Class<T> getType()
  {
    return d_type;
  }

  /**
   * @return the filter associated with this filtered set
   */
  public Predicate<T> getFilter()
  {
    return d_filter;
  }

  @Override
  public FilteredIterator<T> iterator()
  {
    return new FilteredIterator<>(getUnfiltered().iterator(), d_type, d_filter);
  }

  @Override
  protected boolean accept(Object obj)
  {
    return d_type.isInstance(obj) && d_filter.test(d_type.cast(obj));
  }
}
