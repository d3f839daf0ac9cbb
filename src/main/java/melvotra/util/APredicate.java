/*
 * Gives predicate subclasses and, or and negate through Predicates wrappers, and adapts them to
 * the object filter interface.
 */
package melvotra.util;

import java.io.Serializable;
import java.util.function.Predicate;

public abstract class APredicate<T> implements Predicate<T>, IObjectFilter<T>,
  Serializable
{
  static final long serialVersionUID = 1L;


  @Override
  public Predicate<T> and(Predicate<? super T> p)
  {
    return new Predicates.And<T>(this, p);
  }


  @Override
  public Predicate<T> or(Predicate<? super T> p)
  {
    return new Predicates.Or<T>(this, p);
  }


  @Override
  public Predicate<T> negate()
  {
    return new Predicates.Negate<T>(this);
  }


  @Override
  public boolean shouldFilter(T obj)
  {
    // An object is filtered exactly when test rejects it.
    return !test(obj);
  }


}
