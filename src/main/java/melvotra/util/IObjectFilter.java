package melvotra.util;

import java.util.function.Predicate;

public interface IObjectFilter<T> extends Predicate<T>
{
  /**
   * An inverted {@link #test(Object)}.
   *
   * @return the negation of the desired output for {@link #test(Object)}
   */
  boolean shouldFilter(T obj);

  @Override
  default boolean test(T t)
  {
    return !shouldFilter(t);
  }
}
