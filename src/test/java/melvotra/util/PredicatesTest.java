/*
 * JUnit 3 tests for the constant predicates and for filtering a list of integers into even and odd
 * parts with streams.
 */
package melvotra.util;

import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import junit.framework.TestCase;

public class PredicatesTest extends TestCase {

    public void testAlwaysTrue() {
        // The one-argument overloads are expected to report whether a given predicate is the
        // always-true or always-false one.
        Predicate<Integer> filter = Predicates.alwaysTrue();
        assertTrue(Predicates.alwaysTrue(filter));
        assertFalse(Predicates.alwaysFalse(filter));
    }

    public void testAlwaysFalse() {
        Predicate<Integer> filter = Predicates.alwaysFalse();
        assertTrue(Predicates.alwaysFalse(filter));
        assertFalse(Predicates.alwaysTrue(filter));
    }

    public void testCollection() {
        List<Integer> numbers = Arrays.asList(0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10);

        List<Integer> even = numbers.stream().filter(i -> i % 2 == 0)
                .collect(Collectors.<Integer> toList());
        List<Integer> odd = numbers.stream().filter(i -> i % 2 != 0)
                .collect(Collectors.<Integer> toList());

        // Of 0 through 10, the evens are 0, 2, 4, 6, 8 and 10 (six), leaving five odds.
        assertEquals(6, even.size());
        assertEquals(5, odd.size());
    }
}
