/*
 * Fills an RTree with 500 flat boxes drawn from a seeded Random, then removes every third one. It
 * compares the tree's count, a box search, its overall bounds and its cached bounds map against a
 * brute-force copy kept in a HashMap.
 */
package melvotra.geometry;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.junit.Test;

import melvotra.geometry.search.CollResult;

public class RTreeTest {
	@Test
	public void findsWhatLiesInABoxAfterInsertsAndRemoves() {
		// Seed 3 gives the same layout on every run, so a failure can be reproduced.
		Random rand = new Random(3);
		// the tree tells items apart by identity
		List<String> items = new ArrayList<String>();
		RTree<String> tree = new RTree<String>();
		Map<String, AABox> boxes = new HashMap<String, AABox>();
		for (int i = 0; i < 500; i++) {
			items.add("item" + i);
			double x = rand.nextDouble() * 100, y = rand.nextDouble() * 100, z = rand.nextDouble() * 10;
			// Min and max z are equal, so each box is flat; its widths in x and y lie between 0
			// and 3.
			AABox b = new AABox(x, y, z, x + rand.nextDouble() * 3, y + rand.nextDouble() * 3, z);
			boxes.put(items.get(i), b);
			tree.insert(b, items.get(i));
		}
		// Removes items 0, 3, …, 498, which is 167 items, leaving 333.
		for (int i = 0; i < 500; i += 3) {
			tree.remove(items.get(i));
			boxes.remove(items.get(i));
		}
		assertEquals(boxes.size(), tree.count());

		AABox search = new AABox(20, 20, 0, 45, 60, 5);
		Set<String> expected = new HashSet<String>();
		// The expected set comes from testing the search box against every remaining box directly,
		// without the tree.
		for (Map.Entry<String, AABox> e : boxes.entrySet())
			if (search.test(e.getValue()).positive)
				expected.add(e.getKey());
		List<String> found = new ArrayList<String>();
		tree.find(search, new CollResult<String>(found));
		assertEquals(expected, new HashSet<String>(found));
		// Comparing the sizes as well catches an item reported twice, which the set comparison
		// alone would hide.
		assertEquals(expected.size(), found.size());

		// An empty AABox grown by add over every remaining box must match the tree's root bounds
		// exactly.
		AABox all = new AABox();
		for (AABox b : boxes.values())
			all.add(b);
		AABox bounds = tree.getBoundingBox();
		assertEquals(all.getMin(), bounds.getMin());
		assertEquals(all.getMax(), bounds.getMax());
		assertEquals(boxes.keySet(), tree.getCachedBounds().keySet());
	}
}
