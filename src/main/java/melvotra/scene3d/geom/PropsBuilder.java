/*
 * Stores a run-length encoded sequence of primitive props, where consecutive equal props collapse
 * into one range entry, and answers index lookups on it. Entries hold either a single props or a
 * range, and a second list keeps just the ranges in order so a binary search can map a primitive
 * index to its entry. Appends happen only at the end, so range starts only grow. finalizeProps
 * returns a UniformProps for one entry, a FlattenedProps when no range exists, or this builder.
 */
package melvotra.scene3d.geom;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

public class PropsBuilder implements IPropsSrc {
    static final long serialVersionUID = 1L;

    /**
     * A single props stands for one primitive and a range for gmax - gmin + 1 primitives, so after
     * the first range the list slot no longer equals the primitive index.
     */
    private final ArrayList<Object /* IPrimProps | RangeEntry*/ > d_props = new ArrayList<Object>();
    private final ArrayList<RangeEntry> d_ranges = new ArrayList<RangeEntry>();

    public PropsBuilder() {
    }

    @Override
    public IPropsSrc subset(int ix, int len) {
        PropsBuilder p = new PropsBuilder();
        // Copies one run per pass, clipped to what is left: reading a range 0..9 from ix 3 with
        // len 4 adds one run of 4.
        while(len > 0) {
            final int n = Math.min(getUniformCount(ix), len);
            p.add(get(ix), n);
            len -= n;
            ix += n;
        }
        return p.finalizeProps();
    }

    public void add(IPropsSrc src, int len) {
        if(src instanceof UniformProps) {
            add(src.get(0), len);
            return;
        } else if(src instanceof PropsBuilder) {
            // Walks the source's entries from its start so runs stay runs; a range longer than the
            // remaining count is cut to it.
            Iterator<Object> i = ((PropsBuilder) src).d_props.iterator();
            int add = len;
            while(add != 0 && i.hasNext()) {
                Object o = i.next();
                if(o instanceof IPrimProps) {
                    add((IPrimProps) o);
                    add--;
                    continue;
                }

                final RangeEntry rng = (RangeEntry) o;
                int n = Math.min(add, rng.gmax - rng.gmin + 1);
                add(rng.props, n);
                add -= n;
            }

            return;
        }

        for(int i = 0; i < len; ++i)
            add(src.get(i));
    }

    /**
     * Adds a single prop.
     */
    public void add(IPrimProps props) {
        add(props, 1);
    }

    /**
     * Only the last entry can merge, so no earlier slot or index shifts; a qty of zero or less
     * adds nothing.
     */
    public void add(IPrimProps props, int qty) {
        if(qty <= 0) return;
        if(!d_props.isEmpty()) {
            Object last = d_props.get(d_props.size() - 1);
            if(last instanceof RangeEntry) {
                RangeEntry entry = (RangeEntry) last;

                if(entry.props.equals(props)) {
                    //add to existing range
                    ((RangeEntry) last).gmax += qty;

                    return;
                }
            } else if(last.equals(props)) {
                //convert to range entry

                final int max = size() - 1;
                // The equal single at the end becomes a range starting at its own index: with size
                // 1 and qty 2, max is 0 and gmax is 2, covering indices 0 to 2 in the same slot.
                final int min = max + 1;
                final int gmax = min + qty - 1;
                RangeEntry n = new RangeEntry(props, max, gmax, d_props.size() - 1);

                d_props.set(n.lix, n);
                d_ranges.add(n);

                return;
            }
        }

        if(qty == 1) {
            d_props.add(props);
        } else {
            final int ix = d_props.size();
            final int gmin = size();
            final int gmax = gmin + qty - 1;
            RangeEntry entry = new RangeEntry(props, gmin, gmax, ix);
            d_ranges.add(entry);
            d_props.add(entry);
        }
    }

    @Override
    public IPrimProps[] flatten(int len) {
        // Slots past the builder's size stay null, and primitives beyond len are dropped.
        IPrimProps[] props = new IPrimProps[len];

        int count = 0;

        for(Object o : d_props) {
            if(count >= len) break;
            if(o instanceof IPrimProps) {
                props[count++] = (IPrimProps) o;
                continue;
            }

            RangeEntry ent = (RangeEntry) o;
            // Filling up to gmax relies on count having reached this range's gmin; the cap keeps
            // writes inside the array.
            final int ct = Math.min(ent.gmax, len - 1);

            for(; count <= ct; ++count)
                props[count] = ent.props;
        }

        return props;
    }

    /**
     * num counts the last range plus the singles after it, so for a range 0..2 followed by one
     * single, size is 2 + 2 = 4.
     */
    public int size() {
        if(d_ranges.isEmpty()) {
            return d_props.size();
        } else {
            RangeEntry r = d_ranges.get(d_ranges.size() - 1);
            final int num = d_props.size() - r.lix;
            return r.gmax + num;
        }
    }

    /**
     * Inside a range the slot is the range's own; each index past gmax adds one slot, so with a
     * range 0..2 in slot 0, index 3 maps to 3 - 2 + 0 = 1.
     */
    protected int getLocalIx(final int ix) {
        final int rr = getPreviousRangeEntryIx(ix);
        if(rr == -1) return ix;

        final RangeEntry rng = d_ranges.get(rr);

        if(ix <= rng.gmax) {
            //should be the range
            return rng.lix;
        }

        return ix - rng.gmax + rng.lix;
    }

    @Override
    public IPrimProps get(int ix) {
        ix = getLocalIx(ix);
        Object o = d_props.get(ix);
        return o instanceof RangeEntry ? ((RangeEntry) o).props : (IPrimProps) o;
    }

    @Override
    public int getUniformCount(final int ix, final int len) {
        return Math.min(getUniformCount(ix), len);
    }

    /**
     * With a range 0..2, index 1 gives 2; a single, or the last index of a range, gives 1.
     */
    public int getUniformCount(final int ix) {
        RangeEntry r = getPreviousRangeEntry(ix);

        if(r != null && ix < r.gmax) {
            return r.gmax - ix + 1;
        } else {
            return 1;
        }
    }

    private RangeEntry getPreviousRangeEntry(int ix) {
        final int rr = getPreviousRangeEntryIx(ix);
        return rr < 0 ? null : d_ranges.get(rr);
    }

    /**
     * Finds the last range whose gmin is at most ix, or -1; RangeEntry compares its gmin against
     * the Integer key.
     */
    private int getPreviousRangeEntryIx(int ix) {
        if(d_ranges.isEmpty()) return -1;
        int rr = Collections.binarySearch(d_ranges, ix);

        if(rr < 0) {
            //no exact match: take the range starting before ix
            rr = -rr - 1;
            if(rr == 0) return -1;
            rr -= 1;
        }

        return rr;
    }

    /**
     * An empty builder takes the second branch and yields an empty FlattenedProps.
     */
    public IPropsSrc finalizeProps() {
        if(d_props.size() == 1) {
            Object o = d_props.get(0);
            return new UniformProps(o instanceof RangeEntry ? ((RangeEntry) o).props : (IPrimProps) o);
        } else if(d_ranges.isEmpty()) {
            //flattened
            IPrimProps[] arr = new IPrimProps[d_props.size()];
            for(int i = 0; i < arr.length; ++i) arr[i] = (IPrimProps) d_props.get(i);
            return new FlattenedProps(arr);
        } else {
            d_props.trimToSize();
            d_ranges.trimToSize();
            return this;
        }
    }

    /**
     * Covers indices gmin to gmax inclusive in slot lix; gmax grows while the range is last.
     */
    private static class RangeEntry implements Comparable<Integer>, Serializable {
        static final long serialVersionUID = 1L;

        public final IPrimProps props;
        public final int gmin;
        public int gmax;
        public final int lix;

        public RangeEntry(IPrimProps props, int lower, int upper, int lix) {
            this.props = props;
            this.gmin = lower;
            this.gmax = upper;
            this.lix = lix;
        }

        @Override
        public int compareTo(Integer o) {
            return gmin - o.intValue();
        }
    }

}
