/*
 * Looks up the UV generator for a primitive index across entries that each cover a half-open
 * range, sorted by start. An entry's generator is either one IUVPrim for its whole range or an
 * IUVObj indexed from the range start. Indices in a gap, before the first entry or past the last
 * give UVEmpty.PRIM. The iterator steps entry by entry and searches again only on a skip of more
 * than one.
 */
package melvotra.scene3d.geom;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Iterator;

/** A 'group' UVObj: generates primitives from a sequence of contiguous generators.
 * Such UVObjs are created by UVBuilders.
 * */
public class UVGroup implements IUVObj, Serializable {
    static final long serialVersionUID = 1L;

    public final Entry[] entries;
    /**
     * hasNext uses this count, so indices past the last entry's end still iterate, giving
     * UVEmpty.PRIM.
     */
    public final int numPrims;

    public UVGroup(Entry[] entries, int numPrims) {
        assert entries.length > 0;

        this.entries = entries;
        this.numPrims = numPrims;
    }

    public int getNumPrims() {
        return numPrims;
    }

    @Override
    public IUVPrim get(int ix) {
        Entry e = find(ix);
        return e == null ? UVEmpty.PRIM : e.get(ix);
    }

    private int findIx(int ix) {
        assert ix >= 0;
        // Each Entry compares its primBegin to ix; on a miss, -i - 2 is the entry starting before
        // ix, or -1 if ix precedes the first.
        int i = Arrays.binarySearch(entries, ix);

        if(i < 0) {
            //no exact match: take the entry starting before ix
            i = -i - 2;
        }

        return i;
    }

    private Entry find(int ix) {
        final int entryIx = findIx(ix);
        if(entryIx < 0) return null;

        final Entry e = entries[entryIx];
        if(ix >= e.primEnd) return null;
        return e;
    }

    @Override
    public IUVPrimIterator iterator(int ix) {
        return new It(this, ix);
    }

    private static class It implements IUVPrimIterator {
        private final UVGroup d_group;
        private Entry d_currEntry;
        private Iterator<IUVPrim> d_currIterator;
        private int d_entryIx;
        private int d_ix;

        public It(UVGroup uvgroup, int ix){
            d_group = uvgroup;
            // d_ix is the index last returned, so it starts one before the first one next() gives.
            d_ix = ix - 1;
            init(ix);
        }

        private void init(int ix) {
            d_entryIx = d_group.findIx(ix);
            d_currEntry = d_entryIx < 0 ? null : d_group.entries[d_entryIx];
            Iterator<IUVPrim> i = null;
            if(d_currEntry != null) {
                // Only an IUVObj needs a sub-iterator offset into its range; if ix is past the
                // entry's end, next() moves on.
                if(ix < d_currEntry.primEnd && d_currEntry.gen instanceof IUVObj) {
                    i = ((IUVObj) d_currEntry.gen).iterator(ix - d_currEntry.primBegin);
                } //else gen is a single primitive and ix doesn't need compensation
            }

            d_currIterator = i;
        }

        @Override
        public void skip(int i) {
            if(i == 0) return;
            else if(i == 1) next();
            else {
                // A skip of one just consumes a prim, keeping the sub-iterator in step; larger
                // skips search again from the next index to return.
                d_ix += i;
                init(d_ix + 1);
            }
        }

        @Override
        public boolean hasNext() {
            return (d_ix + 1) < d_group.numPrims;
        }

        @Override
        public IUVPrim next() {
            d_ix += 1;

            // As d_ix grows by one, the switch happens when it reaches the next entry's primBegin,
            // so that entry's sub-iterator starts at 0.
            if(d_currEntry == null || d_ix >= d_currEntry.primEnd) {
                //get next entry
                final int nextEntryIx = d_entryIx + 1;

                if(nextEntryIx >= d_group.entries.length) {
                    //reached the end of our collection
                    return UVEmpty.PRIM;
                }

                Entry newEntry = d_group.entries[nextEntryIx];
                if(d_ix < newEntry.primBegin) {
                    return UVEmpty.PRIM;
                }

                d_entryIx = nextEntryIx;
                d_currEntry = newEntry;

                if(d_currEntry.gen instanceof IUVObj)
                    d_currIterator = ((IUVObj) d_currEntry.gen).iterator(0);
                else
                    d_currIterator = null;
            }

            if(d_currIterator != null) {
                return d_currIterator.next();
            } else {
                return (IUVPrim) d_currEntry.gen;
            }
        }

        @Override
        public void remove() {
            //do nothing
        }
    }

    /**
     * Converts a group index to the IUVObj's own index by subtracting primBegin.
     */
    static class Entry implements Serializable, Comparable<Integer> {
        static final long serialVersionUID = 1L;

        public final int primBegin;
        public final int primEnd;
        public Object gen;

        public Entry(Object generator, int primBegin, int primEnd) {
            this.primBegin = primBegin;
            this.primEnd = primEnd;
            this.gen = generator;
        }

        @Override
        public int compareTo(Integer o) {
            return primBegin - o;
        }

        public IUVPrim get(int ix) {
            if(gen instanceof IUVPrim)
                return (IUVPrim) gen;
            else
                return ((IUVObj) gen).get(ix - primBegin);
        }
    }
}
