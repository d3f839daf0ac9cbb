package melvotra.util;

import java.util.Collection;
import java.util.Set;

/**
 * A {@link Collection} that filters elements from another {@link Collection}.
 *
 * @see FilteredCollection2
 *
 */
public interface IFilteredCollection<T> extends Collection<T>, Set<T>
{
  /**
   * Whether the underlying collection is exclusive to the filter.
   */
  boolean isExclusive();
}
