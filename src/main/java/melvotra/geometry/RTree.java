package melvotra.geometry;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import melvotra.geometry.search.Containment;
import melvotra.geometry.search.IResult;
import melvotra.geometry.search.ITest;
import melvotra.util.LinkedIdentityHashMap;

/**
 * R-tree (Guttman, quadratic split) of items by their bounding boxes. Items are told apart by identity.
 * Box sizes are compared by their margin (sum of extents) so that flat and point boxes still separate.
 */
public class RTree<T> {
	private static final int MAX = 8, MIN = 3;

	private static class Node {
		Node parent;
		final boolean leaf;
		/** child nodes, or items in a leaf */
		final List<Object> kids = new ArrayList<Object>(MAX + 1);
		/** bounds of each kid */
		final List<AABox> boxes = new ArrayList<AABox>(MAX + 1);

		Node(boolean leaf) {
			this.leaf = leaf;
		}

		AABox bounds() {
			AABox b = new AABox();
			for (AABox k : boxes)
				b.add(k);
			return b;
		}

		int indexOf(Object kid) {
			for (int i = 0; i < kids.size(); i++)
				if (kids.get(i) == kid)
					return i;
			return -1;
		}

		void add(Object kid, AABox box) {
			kids.add(kid);
			boxes.add(box);
			if (kid instanceof Node && !leaf)
				((Node)kid).parent = this;
		}
	}

	private Node d_root = new Node(true);
	private Map<T, Node> d_leafOf = new LinkedIdentityHashMap<T, Node>();

	public void insert(AABox box, T item) {
		if (d_leafOf.containsKey(item))
			remove(item);
		insertItem(new AABox(box), item);
	}

	private void insertItem(AABox box, T item) {
		Node n = d_root;
		while (!n.leaf) {
			int best = -1;
			double bestGrow = 0, bestSize = 0;
			for (int i = 0; i < n.kids.size(); i++) {
				AABox b = n.boxes.get(i);
				AABox u = new AABox(b);
				u.add(box);
				double size = margin(b), grow = margin(u) - size;
				if (best < 0 || grow < bestGrow || grow == bestGrow && size < bestSize) {
					best = i;
					bestGrow = grow;
					bestSize = size;
				}
			}
			n = (Node)n.kids.get(best);
		}
		n.add(item, box);
		d_leafOf.put(item, n);
		fixUp(n);
	}

	/** splits overfull nodes and refreshes the boxes from n up to the root */
	private void fixUp(Node n) {
		while (n != null) {
			Node sibling = n.kids.size() > MAX ? split(n) : null;
			Node p = n.parent;
			if (p == null) {
				if (sibling != null) {
					Node root = new Node(false);
					root.add(n, n.bounds());
					root.add(sibling, sibling.bounds());
					d_root = root;
				}
				return;
			}
			p.boxes.set(p.indexOf(n), n.bounds());
			if (sibling != null)
				p.add(sibling, sibling.bounds());
			n = p;
		}
	}

	/** moves part of n's kids into a new sibling, returned */
	private Node split(Node n) {
		List<Object> kids = new ArrayList<Object>(n.kids);
		List<AABox> boxes = new ArrayList<AABox>(n.boxes);
		n.kids.clear();
		n.boxes.clear();
		Node sib = new Node(n.leaf);

		// seeds: the pair that would waste most if put together
		int s1 = 0, s2 = 1;
		double worst = Double.NEGATIVE_INFINITY;
		for (int i = 0; i < kids.size(); i++)
			for (int j = i + 1; j < kids.size(); j++) {
				AABox u = new AABox(boxes.get(i));
				u.add(boxes.get(j));
				double waste = margin(u) - margin(boxes.get(i)) - margin(boxes.get(j));
				if (waste > worst) {
					worst = waste;
					s1 = i;
					s2 = j;
				}
			}
		AABox b1 = new AABox(boxes.get(s1)), b2 = new AABox(boxes.get(s2));
		n.add(kids.get(s1), boxes.get(s1));
		sib.add(kids.get(s2), boxes.get(s2));
		kids.remove(s2);
		boxes.remove(s2);
		kids.remove(s1);
		boxes.remove(s1);

		while (!kids.isEmpty()) {
			if (n.kids.size() + kids.size() == MIN || sib.kids.size() + kids.size() == MIN) {
				Node to = n.kids.size() < sib.kids.size() ? n : sib;
				for (int i = 0; i < kids.size(); i++)
					to.add(kids.get(i), boxes.get(i));
				break;
			}
			// the kid with the strongest preference goes first
			int pick = 0;
			double pickDiff = -1, pickG1 = 0, pickG2 = 0;
			for (int i = 0; i < kids.size(); i++) {
				AABox u1 = new AABox(b1), u2 = new AABox(b2);
				u1.add(boxes.get(i));
				u2.add(boxes.get(i));
				double g1 = margin(u1) - margin(b1), g2 = margin(u2) - margin(b2);
				if (Math.abs(g1 - g2) > pickDiff) {
					pickDiff = Math.abs(g1 - g2);
					pick = i;
					pickG1 = g1;
					pickG2 = g2;
				}
			}
			boolean toFirst = pickG1 < pickG2 || pickG1 == pickG2 && n.kids.size() <= sib.kids.size();
			(toFirst ? n : sib).add(kids.get(pick), boxes.get(pick));
			(toFirst ? b1 : b2).add(boxes.get(pick));
			kids.remove(pick);
			boxes.remove(pick);
		}
		if (n.leaf)
			for (Object item : sib.kids)
				d_leafOf.put(asItem(item), sib);
		return sib;
	}

	@SuppressWarnings("unchecked")
	private T asItem(Object o) {
		return (T)o;
	}

	private static double margin(AABox b) {
		return (b.getMaxX() - b.getMinX()) + (b.getMaxY() - b.getMinY()) + (b.getMaxZ() - b.getMinZ());
	}

	public void remove(T item) {
		Node leaf = d_leafOf.remove(item);
		if (leaf == null)
			return;
		int i = leaf.indexOf(item);
		leaf.kids.remove(i);
		leaf.boxes.remove(i);

		// condense: drop underfull nodes and reinsert their items
		List<Object> orphans = new ArrayList<Object>();
		List<AABox> orphanBoxes = new ArrayList<AABox>();
		Node n = leaf;
		while (n.parent != null) {
			Node p = n.parent;
			int idx = p.indexOf(n);
			if (n.kids.size() < MIN) {
				p.kids.remove(idx);
				p.boxes.remove(idx);
				collect(n, orphans, orphanBoxes);
			} else
				p.boxes.set(idx, n.bounds());
			n = p;
		}
		if (!d_root.leaf && d_root.kids.size() == 1) {
			d_root = (Node)d_root.kids.get(0);
			d_root.parent = null;
		} else if (d_root.kids.isEmpty())
			d_root = new Node(true);
		for (int k = 0; k < orphans.size(); k++)
			insertItem(orphanBoxes.get(k), asItem(orphans.get(k)));
	}

	private void collect(Node n, List<Object> items, List<AABox> boxes) {
		if (n.leaf) {
			items.addAll(n.kids);
			boxes.addAll(n.boxes);
			for (Object o : n.kids)
				d_leafOf.remove(o);
		} else
			for (Object kid : n.kids)
				collect((Node)kid, items, boxes);
	}

	public void clear() {
		d_root = new Node(true);
		d_leafOf = new LinkedIdentityHashMap<T, Node>();
	}

	public int count() {
		return d_leafOf.size();
	}

	/** marks each item whose box passes the test; items under a box found INSIDE are not tested further */
	public void find(ITest<AABox> test, IResult<? super T> result) {
		find(d_root, test, result);
	}

	private void find(Node n, ITest<AABox> test, IResult<? super T> result) {
		for (int i = 0; i < n.kids.size(); i++) {
			Containment c = test.test(n.boxes.get(i));
			if (!c.positive)
				continue;
			if (n.leaf)
				result.mark(asItem(n.kids.get(i)), c);
			else if (c == Containment.INSIDE)
				markAll((Node)n.kids.get(i), result);
			else
				find((Node)n.kids.get(i), test, result);
		}
	}

	private void markAll(Node n, IResult<? super T> result) {
		for (Object kid : n.kids)
			if (n.leaf)
				result.mark(asItem(kid), Containment.INSIDE);
			else
				markAll((Node)kid, result);
	}

	/** @return new box around all items */
	public AABox getBoundingBox() {
		return d_root.bounds();
	}

	/** @return new map of every item to its box, in insertion order */
	public Map<T, AABox> getCachedBounds() {
		Map<T, AABox> out = new LinkedIdentityHashMap<T, AABox>();
		for (Map.Entry<T, Node> e : d_leafOf.entrySet()) {
			Node leaf = e.getValue();
			out.put(e.getKey(), leaf.boxes.get(leaf.indexOf(e.getKey())));
		}
		return out;
	}

	/** @return copy of this tree holding the items that remap gives for the items of this one */
	public RTree<T> clone(Map<T, T> remap) {
		RTree<T> out = new RTree<T>();
		out.d_root = copy(d_root, remap, out);
		// keep the insertion order of the items
		Map<T, Node> ordered = new LinkedIdentityHashMap<T, Node>();
		for (T item : d_leafOf.keySet())
			ordered.put(remap.get(item), out.d_leafOf.get(remap.get(item)));
		out.d_leafOf = ordered;
		return out;
	}

	private Node copy(Node n, Map<T, T> remap, RTree<T> into) {
		Node c = new Node(n.leaf);
		for (int i = 0; i < n.kids.size(); i++) {
			if (n.leaf) {
				T item = remap.get(asItem(n.kids.get(i)));
				c.add(item, new AABox(n.boxes.get(i)));
				into.d_leafOf.put(item, c);
			} else
				c.add(copy((Node)n.kids.get(i), remap, into), new AABox(n.boxes.get(i)));
		}
		return c;
	}
}
