package melvotra.util;

import java.util.Collection;

/**
 * A view of the elements of another collection that are of a given type.
 */
public class TypeFilteredCollection<T> extends FilteredCollection<T>
{
  /**
   * Only elements of the given type show through; the collection may hold elements of any type.
   */
  public TypeFilteredCollection(Collection<?> collection, Class<T> type)
  {
    super(collection, type);
  }
}
