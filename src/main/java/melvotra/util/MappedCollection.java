/*
 * Presents a live set view of a collection with each element passed through a mapping function.
 * Iteration and size read the underlying collection; given an inverse function and output type,
 * contains, add and remove map their argument back and act on the underlying collection, otherwise
 * contains and remove fall back to AbstractSet's scan of mapped elements and add is refused.
 */
package melvotra.util;

import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.function.Function;

/**
 * A view of another collection whose elements are mapped by a function. With
 * the inverse function and the output type, elements can be looked up, added
 * and removed through the view.
 */
public class MappedCollection<InT, OutT> extends AbstractSet<OutT>
{
  private final Collection<InT> d_coll;
  private final Function<InT, OutT> d_map;
  private final Function<OutT, InT> d_inverse;
  private final Class<OutT> d_type;


  public MappedCollection(Collection<InT> coll, Function<InT, OutT> map)
  {
    // Without an inverse the view supports lookups by scanning and removal, but not adding.
    this(coll, map, null, null);
  }


  public MappedCollection(Collection<InT> coll, Function<InT, OutT> map,
      Function<OutT, InT> inverse, Class<OutT> type)
  {
    d_coll = coll;
    d_map = map;
    d_inverse = inverse;
    d_type = type;
  }


  @Override
  public Iterator<OutT> iterator()
  {
    final Iterator<InT> it = d_coll.iterator();
    return new Iterator<OutT>() {
      @Override
      public boolean hasNext()
      {
        return it.hasNext();
      }


      @Override
      public OutT next()
      {
        // The function is applied anew on each call, so mapped elements are not cached.
        return d_map.apply(it.next());
      }


      @Override
      public void remove()
      {
        it.remove();
      }
    };
  }


  @Override
  public int size()
  {
    return d_coll.size();
  }


  @Override
  public boolean contains(Object obj)
  {
    if (d_inverse == null) return super.contains(obj);
    // An object of the wrong type is rejected before the inverse runs, so the inverse only sees
    // OutT values; d_type must be set whenever an inverse is.
    return d_type.isInstance(obj) && d_coll.contains(d_inverse.apply(d_type.cast(obj)));
  }


  @Override
  public boolean add(OutT obj)
  {
    // Adding needs the inverse to turn the output value back into an underlying element.
    if (d_inverse == null) throw new UnsupportedOperationException();
    return d_coll.add(d_inverse.apply(obj));
  }


  @Override
  public boolean remove(Object obj)
  {
    // Without an inverse, AbstractSet.remove scans the view and removes the first match through
    // the iterator, which removes from the underlying collection.
    if (d_inverse == null) return super.remove(obj);
    return d_type.isInstance(obj) && d_coll.remove(d_inverse.apply(d_type.cast(obj)));
  }
}
