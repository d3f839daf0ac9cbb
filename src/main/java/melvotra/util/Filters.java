package melvotra.util;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.function.Predicate;

/**
 * Filters that accept or reject given values, and shortcuts to the
 * combinations in {@link Predicates}.
 */
public class Filters {

  /**
   * @return the {@link Predicates#alwaysTrue()} filter.
   */
  public static <T> Predicate<T> acceptAll() {
    return Predicates.<T> alwaysTrue();
  }

  public static <T> Predicate<T> acceptAll(Class<T> type) {
    return Predicates.<T> alwaysTrue();
  }

  /**
   * @return the {@link Predicates#alwaysFalse()} filter.
   */
  public static <T> Predicate<T> rejectAll() {
    return Predicates.<T> alwaysFalse();
  }

  public static <T> Predicate<T> rejectAll(Class<T> type) {
    return Predicates.<T> alwaysFalse();
  }

  public static <T> Predicate<T> and(Predicate<T> filter1, Predicate<? super T> filter2) {
    return Predicates.and(filter1, filter2);
  }

  public static <T> Predicate<T> or(Predicate<T> filter1, Predicate<? super T> filter2) {
    return Predicates.or(filter1, filter2);
  }

  public static <T> Predicate<T> cache(Predicate<T> filter) {
    return Predicates.cache(filter);
  }

  /**
   * @return a filter that passes only values equal to one of the given ones.
   */
  @SafeVarargs
  public static <T> APredicate<T> accept(T... values) {
    return new Member<T>(values.length == 1 ? Arrays.asList(values) : new HashSet<T>(Arrays.asList(values)), true);
  }

  /**
   * @return a filter that passes only values equal to none of the given ones.
   */
  @SafeVarargs
  public static <T> APredicate<T> reject(T... values) {
    return new Member<T>(values.length == 1 ? Arrays.asList(values) : new HashSet<T>(Arrays.asList(values)), false);
  }

  /**
   * @return a filter that passes only values not in the given collection, as
   *         it is when a value is tested.
   */
  public static <T> APredicate<T> reject(Collection<? extends T> values) {
    return new Member<T>(values, false);
  }

  /** Passes the members of a collection, or the values not in it. */
  private static final class Member<T> extends APredicate<T> {
    static final long serialVersionUID = 1L;

    private final Collection<? extends T> d_values;

    private final boolean d_accept;

    Member(Collection<? extends T> values, boolean accept) {
      d_values = values;
      d_accept = accept;
    }

    @Override
    public boolean test(T obj) {
      return d_values.contains(obj) == d_accept;
    }

    @Override
    public boolean equals(Object o) {
      return o instanceof Member && ((Member<?>) o).d_accept == d_accept
          && ((Member<?>) o).d_values.equals(d_values);
    }

    @Override
    public int hashCode() {
      return d_values.hashCode() ^ (d_accept ? 0x3a9f1e27 : 0x71c2b04d);
    }
  }
}
