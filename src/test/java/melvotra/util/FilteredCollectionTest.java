/*
 * Filters a mixed list by class, by class plus a predicate, and by rejecting a value, and reads
 * each view back in source order.
 */
package melvotra.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class FilteredCollectionTest {
  @Test
  public void filteredViewOfMixedList() {
    List<Object> mixed = new ArrayList<>(Arrays.asList("a", 1, "bb", 2.5, "ccc", 3));

    IFilteredCollection<String> strings = theUtil.filter(mixed, String.class);
    assertEquals(Arrays.asList("a", "bb", "ccc"), new ArrayList<>(strings));
    assertEquals(3, strings.size());
    // isExclusive is false here, where non-strings are dropped, and true below for [1, 3], where
    // rejecting 2 drops nothing.
    assertFalse(strings.isExclusive());
    // contains honours the filter: mixed holds 1, but 1 is not a String.
    assertFalse(strings.contains(1));

    IFilteredCollection<String> longStrings = theUtil.filter(mixed, String.class, s -> s.length() > 1);
    assertEquals(Arrays.asList("bb", "ccc"), new ArrayList<>(longStrings));
    assertFalse(longStrings.contains("a"));

    IFilteredCollection<Integer> ints = theUtil.filter(Arrays.asList(1, 2, 3), Filters.reject(2));
    assertEquals(Arrays.asList(1, 3), new ArrayList<>(ints));
    assertTrue(theUtil.filter(Arrays.asList(1, 3), Filters.reject(2)).isExclusive());
  }
}
