package melvotra.util;

import java.util.Collection;
import java.util.function.Predicate;

/**
 * A filtered view of another {@link Collection} whose elements are tested only
 * by a {@link Predicate}.
 */
public class FilteredCollection2<T> extends AFilteredCollection<T, T>
{
  private final Predicate<T> d_filter;

  /**
   * The supplied set should not be modified outside of this class.
   */
  public FilteredCollection2(Collection<? extends T> unfiltered, Predicate<T> filter)
  {
    super(unfiltered);

    d_filter = filter;
  }

  /**
   * @return the filter associated with this filtered set
   */
  public Predicate<T> getFilter()
  {
    return d_filter;
  }

  @Override
  public FilteredIterator2<T> iterator()
  {
    return new FilteredIterator2<>(getUnfiltered().iterator(), d_filter);
  }

  @Override
  protected boolean accept(Object obj)
  {
    try
    {
      return d_filter.test((T) obj);
    }
    catch(ClassCastException ignore)
    {
      return false;
    }
  }

  @Override
  public boolean contains(Object obj)
  {
    return getUnfiltered().contains(obj) && d_filter.test((T) obj);
  }
}
