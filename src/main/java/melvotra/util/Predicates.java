package melvotra.util;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;

/**
 * Helpers for creating and combining predicates (filters) that decide which
 * values pass and which are filtered away.
 */
public class Predicates {
    /**
     * Get a filter that allows all values to pass through the filter.
     * 
     * @param <T>
     *            The type of the values.
     * @return A filter that always allows values to pass through the filter.
     */
    public static final <T> Predicate<T> alwaysTrue() {
        // One shared instance serves every T. The unchecked cast holds because it never looks at
        // the value, and alwaysTrue(filter) relies on this identity.
        return (AlwaysTrue<T>) AlwaysTrue.INSTANCE;
    }

    /**
     * Get a filter that prevents all values from passing through the filter.
     * 
     * @param <T>
     *            The type of the values.
     * @return A filter that prevents all values from passing through the filter.
     */
    public static final <T> Predicate<T> alwaysFalse() {
        return (AlwaysFalse<T>) AlwaysFalse.INSTANCE;
    }

    public static final <T> boolean alwaysTrue(Predicate<T> filter) {
        // This is an identity test: only the shared instance is detected, not another filter that
        // also passes everything.
        return filter == Predicates.<T> alwaysTrue();
    }

    public static final <T> boolean alwaysFalse(Predicate<T> filter) {
        return filter == Predicates.<T> alwaysFalse();
    }

    //
    // Logical filter combination.
    //
    /**
     * Create a compound filter where the desired result is true if either of
     * two filters has a true result.
     * 
     * @param <T>
     *            The type of element in the filter.
     * @param filter1
     *            An existing filter.
     * @param filter2
     *            Another (possibly the same) existing filter.
     * @return A filter that gives a true result if filter1 or filter2 would.
     */
    public static final <T> Predicate<T> or(Predicate<T> filter1,
            Predicate<? super T> filter2) {
        // Only filter2 is checked here. When filter1 is one of the shared constants, its own or
        // override does the short cut.
        if (filter2 == Predicates.<T> alwaysTrue())
            return Predicates.<T> alwaysTrue();
        if (filter2 == Predicates.<T> alwaysFalse())
            return filter1;

        return filter1.or(filter2);
    }

    /**
     * Get a filter that combines a series of filters. The resultant filter will
     * only pass if one of the filters passes a value. With no filters given,
     * the variable-length argument will be 0-length
     * 
     * @param <T>
     *            The filter class type.
     * @param filters
     *            The filters to apply consecutively.
     * @return A filter that combines the given filters applied in a
     *         consecutive manner.
     */
    public static final <T> Predicate<T> or(Predicate<T>... filters) {
        // No filters gives a MultiOr over an empty array, which passes nothing.
        if (filters.length == 1)
            return filters[0];
        if (filters.length == 2)
            return or(filters[0], filters[1]);
        return new MultiOr<T>(filters);
    }

    /**
     * Create a compound filter where the desired result is true if both of two
     * filters has a true result.
     * 
     * @param <T>
     *            The type of element in the filter.
     * @param filter1
     *            An existing filter.
     * @param filter2
     *            Another (possibly the same) existing filter.
     * @return A filter that gives a true result if filter1 and filter2 would.
     */
    public static final <T> Predicate<T> and(Predicate<T> filter1,
            Predicate<? super T> filter2) {
        if (filter2 == Predicates.<T> alwaysTrue())
            return filter1;
        if (filter2 == Predicates.<T> alwaysFalse())
            return Predicates.<T> alwaysFalse();

        return filter1.and(filter2);
    }

    /**
     * Get a filter that combines a series of filters. The resultant filter will
     * only pass if all filters passes a value.
     * 
     * @param <T>
     *            The filter class type.
     * @param filters
     *            The filters to apply consecutively.
     * @return A filter that combines the given filters applied in a
     *         consecutive manner.
     */
    public static final <T> Predicate<T> and(Predicate<T>... filters) {
        // No filters gives a MultiAnd over an empty array, which passes everything.
        if (filters.length == 1)
            return filters[0];
        if (filters.length == 2)
            return and(filters[0], filters[1]);
        return new MultiAnd<T>(filters);
    }

    /**
     * Return a combination of two filters that passes a value only if both
     * filters pass it.
     * 
     * @param <T>
     *            The type of thing the predicate filters on.
     * @param filter1
     *            The first filter.
     * @param filter2
     *            The second filter.
     * @return A filter that represents the combination of the two given
     *         filters.
     */
    public static <T> Predicate<T> combine(Predicate<T> filter1,
            Predicate<T> filter2) {
        return and(filter1, filter2);
    }

    //
    // Protected syntax helpers.
    //
    protected static <T> boolean setsEqual(T[] array1, T[] array2) {
        // Compares as sets: order is ignored, and so are repeat counts once lengths match, so [a,
        // a, b] equals [a, b, b].
        if (array1.length != array2.length)
            return false;

        for (T item : array1) {
            if (!Predicates.contains(array2, item))
                return false;
        }
        return true;
    }

    protected static <T> boolean contains(T[] arr, T o) {
        for (T o1 : arr) {
            if (theUtil.equal(o1, o))
                return true;
        }
        return false;
    }

    // /////////////////////////////
    // Cached "performance tuning" filters
    //

    /**
     * Wrap a filter in a filter that caches the results of the filter. If the
     * same value is passed twice, the result is remembered after the first pass
     * and not recalculated using the actual filter.
     * 
     * @param <T>
     *            The type of value the filter works on.
     * @param baseFilter
     *            The filter to cache.
     * @return A filter that caches the results of the given filter.
     */
    public static <T> Predicate<T> cache(Predicate<T> baseFilter) {
        // The constant filters are left unwrapped so they stay recognisable by identity.
        if (alwaysTrue(baseFilter) || alwaysFalse(baseFilter))
            return baseFilter;

        return new CachedFilter<T>(baseFilter);
    }

    /**
     * Wrap a filter in a filter that caches the results of the filter. If the
     * same value is passed twice, the result is remembered after the first pass
     * and not recalculated using the actual filter. This cached filter may be
     * run in parallel.
     * 
     * @param <T>
     *            The type of value the filter works on.
     * @param baseFilter
     *            The filter to cache.
     * @return A filter that caches the results of the given filter.
     */
    public static <T> Predicate<T> parallelCache(Predicate<T> baseFilter) {
        if (alwaysTrue(baseFilter) || alwaysFalse(baseFilter))
            return baseFilter;

        return new ParallelCachedFilter<T>(baseFilter);
    }

    /**
     * Results are kept for the filter's lifetime, one entry per distinct value, so the base filter
     * should give the same answer each time for a value. Values are map keys and need consistent
     * equals and hashCode.
     */
    public static class ParallelCachedFilter<T> extends APredicate<T> {
        static final long serialVersionUID = 1L;

        private final Map<T, Boolean> d_filterCache;

        private final Predicate<T> d_baseFilter;

        protected ParallelCachedFilter(Predicate<T> baseFilter) {
            d_baseFilter = baseFilter;
            d_filterCache = Collections.synchronizedMap(new HashMap<T, Boolean>());
        }

        @Override
        public boolean test(T oData) {
            // Locking the map makes lookup and store one step, so the base filter runs at most
            // once per value. It also means calls run one at a time, including the base filter.
            synchronized (d_filterCache) {
                Boolean inCache = d_filterCache.get(oData);
                if (inCache == null) {
                    inCache = d_baseFilter.test(oData);
                    d_filterCache.put(oData, inCache);
                }

                return inCache;
            }
        }

        @Override
        public boolean equals(Object o) {
            // Equality follows the base filter only; two wrappers with different cache contents
            // are equal.
            return o instanceof ParallelCachedFilter
                    && ((ParallelCachedFilter<?>) o).d_baseFilter
                            .equals(d_baseFilter);
        }

        @Override
        public int hashCode() {
            return 0x239f8eae ^ d_baseFilter.hashCode();
        }
    }

    /**
     * Same as ParallelCachedFilter but with an unsynchronized HashMap, for use from one thread at
     * a time.
     */
    public static class CachedFilter<T> extends APredicate<T> {
        static final long serialVersionUID = 1L;

        private final Map<T, Boolean> d_filterCache;

        private final Predicate<T> d_baseFilter;

        protected CachedFilter(Predicate<T> baseFilter) {
            d_baseFilter = baseFilter;
            d_filterCache = new HashMap<T, Boolean>();
        }

        @Override
        public boolean test(T oData) {
            Boolean inCache = d_filterCache.get(oData);
            if (inCache == null) {
                inCache = d_baseFilter.test(oData);
                d_filterCache.put(oData, inCache);
            }

            return inCache;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof CachedFilter
                    && ((CachedFilter<?>) o).d_baseFilter.equals(d_baseFilter);
        }

        @Override
        public int hashCode() {
            return 0x00015623 ^ d_baseFilter.hashCode();
        }
    }

    // ///////////////////////////////
    // Compound filters
    //
    public static final class Negate<T> extends APredicate<T> {
        static final long serialVersionUID = 1L;

        public final Predicate<T> pred;

        public Negate(Predicate<T> pred) {
            this.pred = pred;
        }

        @Override
        public boolean test(T oData) {
            return !pred.test(oData);
        }

        @Override
        public boolean equals(Object o) {
            return o == this
                    || (o instanceof Negate && ((Negate<?>) o).pred.equals(pred));
        }

        @Override
        public int hashCode() {
            return 0x234fe832 ^ pred.hashCode();
        }

        @Override
        public Predicate<T> negate() {
            // Negating a Negate unwraps it instead of adding a second layer.
            return pred;
        }
    }

    public static class MultiOr<T> extends APredicate<T> implements
            Serializable {
        static final long serialVersionUID = 1L;

        public Predicate<T>[] filters;

        public MultiOr(Predicate<T>... filters) {
            // The array is stored as given and is public, so later changes to it change this
            // filter.
            this.filters = filters;
        }

        @Override
        public int hashCode() {
            // A sum does not depend on order, matching setsEqual in equals.
            int sum = 0;
            for (Predicate<T> f : filters)
                sum += f.hashCode();
            return sum ^ 0x3498fe82;
        }

        @Override
        public boolean equals(Object o) {
            return o == this
                    || (o instanceof MultiOr<?> && Predicates.setsEqual(
                            ((MultiOr<?>) o).filters, filters));
        }

        @Override
        public boolean test(T oData) {
            for (Predicate<T> f : filters)
                if (f.test(oData))
                    return true;
            return false;
        }
    }

    public static final class Or<T> extends APredicate<T> {
        static final long serialVersionUID = 1L;

        public final Predicate<T> pred1;

        public final Predicate<? super T> pred2;

        public Or(Predicate<T> pred1, Predicate<? super T> pred2) {
            this.pred1 = pred1;
            this.pred2 = pred2;
        }

        @Override
        public boolean test(T oData) {
            return pred1.test(oData) || pred2.test(oData);
        }

        @Override
        public boolean equals(Object o) {
            // pred1 and pred2 may be swapped. The sum in hashCode keeps such equal objects hashing
            // the same.
            return o == this
                    || (o instanceof Or && (//
                            ((Or<?>) o).pred1.equals(pred1)
                            && ((Or<?>) o).pred2.equals(pred2)//
                    || ((Or<?>) o).pred1.equals(pred2)
                            && ((Or<?>) o).pred2.equals(pred1)));
        }

        @Override
        public int hashCode() {
            return 0xf328fda3 ^ (pred1.hashCode() + pred2.hashCode());
        }
    }

    public static class MultiAnd<T> extends APredicate<T> implements
            Serializable {
        static final long serialVersionUID = 1L;

        public Predicate<T>[] filters;

        public MultiAnd(Predicate<T>... filters) {
            this.filters = filters;
        }

        @Override
        public int hashCode() {
            int sum = 0;
            for (Predicate<T> f : filters)
                sum += f.hashCode();
            return sum ^ 0xf398fde1;
        }

        @Override
        public boolean equals(Object o) {
            return o == this
                    || (o instanceof MultiAnd<?> && Predicates.setsEqual(
                            ((MultiAnd<?>) o).filters, filters));
        }

        @Override
        public boolean test(T oData) {
            for (Predicate<T> f : filters)
                if (!f.test(oData))
                    return false;
            return true;
        }
    }

    public static final class And<T> extends APredicate<T> {
        static final long serialVersionUID = 1L;

        public final Predicate<T> pred1;

        public final Predicate<? super T> pred2;

        public And(Predicate<T> pred1, Predicate<? super T> pred2) {
            this.pred1 = pred1;
            this.pred2 = pred2;
        }

        @Override
        public boolean test(T oData) {
            return pred1.test(oData) && pred2.test(oData);
        }

        @Override
        public boolean equals(Object o) {
            // Operands may be swapped, as in Or, matching the order-free sum in hashCode.
            return o == this
                    || (o instanceof And && (((And<?>) o).pred1.equals(pred1)
                            && ((And<?>) o).pred2.equals(pred2)
                            || ((And<?>) o).pred1.equals(pred2)
                            && ((And<?>) o).pred2.equals(pred1)));
        }

        @Override
        public int hashCode() {
            return 0x2398fa32 ^ (pred1.hashCode() + pred2.hashCode());
        }
    }

    private static final class AlwaysFalse<T> implements Predicate<T>,
            IObjectFilter<T>, Serializable {
        static final long serialVersionUID = 1L;

        /**
         * A raw singleton shared for all T.
         */
        public static final AlwaysFalse INSTANCE = new AlwaysFalse();

        @Override
        public final boolean test(T oData) {
            return false;
        }

        @Override
        public boolean shouldFilter(T oData) {
            // shouldFilter is the inverse of test.
            return true;
        }

        @Override
        public final Predicate<T> or(Predicate<? super T> filter) {
            // false or f is f. The cast holds since a filter of a supertype of T accepts every T.
            return (Predicate<T>) filter;
        }

        @Override
        public final Predicate<T> and(Predicate<? super T> filter) {
            // false and f is false, without evaluating f.
            return this;
        }

        @Override
        public final Predicate<T> negate() {
            return AlwaysTrue.INSTANCE;
        }

        private Object readResolve() throws ObjectStreamException {
            // Keeps one instance after deserialization, so identity checks in alwaysTrue,
            // alwaysFalse, or and and still recognise it.
            return INSTANCE;
        }
    }

    private static final class AlwaysTrue<T> implements Predicate<T>,
            IObjectFilter<T>, Serializable {
        static final long serialVersionUID = 1L;

        public static final AlwaysTrue INSTANCE = new AlwaysTrue();

        @Override
        public final boolean test(T oData) {
            return true;
        }

        @Override
        public boolean shouldFilter(T oData) {
            return false;
        }

        @Override
        public final Predicate<T> or(Predicate<? super T> filter) {
            return this;
        }

        @Override
        public final Predicate<T> and(Predicate<? super T> filter) {
            // true and f is f, with the same cast reasoning as AlwaysFalse.or.
            return (Predicate<T>) filter;
        }

        @Override
        public final Predicate<T> negate() {
            return AlwaysFalse.INSTANCE;
        }

        private Object readResolve() throws ObjectStreamException {
            return INSTANCE;
        }
    }
}
