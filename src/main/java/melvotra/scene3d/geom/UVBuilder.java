/*
 * Builds a UV object from a sequence of prims added in order, keeping a run-length list of entries
 * that each map a contiguous index range [primBegin, primEnd) to one generator, either a prim or a
 * UV object. The public add methods all funnel into the private add(Object, int), which expands
 * groups and flattened objects, unwraps uniform and empty objects, and extends the last entry when
 * the new prims continue it. finish then merges runs of single-prim entries and returns the
 * smallest fitting form: an empty object, the sole object, a uniform, or a UVGroup.
 */
package melvotra.scene3d.geom;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;

import melvotra.util.theUtil;

public class UVBuilder {
    /**
     * Entries are contiguous: each entry's primBegin equals the previous entry's primEnd, starting
     * at 0.
     */
    private final Deque<BEntry> d_entries = new ArrayDeque<BEntry>();

    public UVBuilder() {

    }

    /**
     * Appends one entry covering prims, chaining from the last entry's end; a single prim is kept
     * as is, several become one UVFlattened, and an empty list adds nothing.
     */
    private static void addEntry(Deque<BEntry> ents, List<IUVPrim> prims) {
        if(prims.isEmpty())
            return;

        int begin = ents.isEmpty() ? 0 : ents.getLast().primEnd;

        Object generator;

        if(prims.size() == 1) {
            generator = prims.get(0);
        } else {
            generator = new UVFlattened(theUtil.toArray(prims, IUVPrim.class));
        }

        ents.addLast(new BEntry(generator, begin, begin + prims.size()));
    }

    public IUVObj finish() {
        // With nothing added, the result is a uniform of the empty prim.
        if(d_entries.isEmpty())
            return new UVUniform(UVEmpty.PRIM);

        //consolidate sequential single prims

        Deque<BEntry> finalEntries = new ArrayDeque<BEntry>();
        List<IUVPrim> pendingPrims = new ArrayList<IUVPrim>();

        for(BEntry d : d_entries) {
            // Example: entries A(0-1), B(1-2), G(2-6), C(6-7) become Flattened(A,B) 0-2, G 2-6, C
            // 6-7; ranges stay contiguous because pendingPrims are flushed before each wider entry
            // is copied.
            if(d.gen instanceof IUVPrim && (d.primEnd - d.primBegin) == 1) {
                pendingPrims.add((IUVPrim) d.gen);
            } else {
                if(!pendingPrims.isEmpty()) {
                    addEntry(finalEntries, pendingPrims);
                    pendingPrims.clear();
                }

                finalEntries.add(d);
            }
        }

        // Flushes the run of single prims left after the last wider entry.
        addEntry(finalEntries, pendingPrims); //add the leftovers

        if(finalEntries.size() == 1) {
            //finish as single object
            Object gen = finalEntries.getFirst().gen;

            // Both forms mean every prim is empty.
            if(gen == UVEmpty.PRIM || (gen instanceof UVUniform && ((UVUniform) gen).get(0) == UVEmpty.PRIM)) {
                return UVEmpty.OBJ;
            } else if(gen instanceof IUVObj) {
                return (IUVObj) gen;
            } else {
                // A single prim covering several indices, such as one prim added with len 3, is
                // wrapped as a uniform.
                return new UVUniform((IUVPrim) gen);
            }
        } else {
            //finish as UVGroup
            final int primsLen = finalEntries.isEmpty() ? 0 : finalEntries.getLast().primEnd;
            List<UVGroup.Entry> entries = new ArrayList<UVGroup.Entry>(finalEntries.size());
            for(BEntry e : finalEntries) {
                // Empty ranges are dropped from the group; primsLen still spans them.
                if(e.gen != UVEmpty.PRIM) {
                    //filter out the unnecessary empty generators
                    entries.add(e.toEntry());
                }
            }

            return new UVGroup(theUtil.toArray(entries, UVGroup.Entry.class), primsLen);
        }
    }

    /**
     * Adds empty UV prims.
     *
     * @param len How many empty UV prims to add.
     */
    public void addEmpty(int len) {
        add(UVEmpty.PRIM, len);
    }

    /**
     * Adds primitives from an IUVObj.
     *
     * @param o  The object to pull primitives from.
     * @param qty How many primitives to copy from this object.
     */
    public void add(IUVObj o, int qty) {
        add((Object) o, qty);
    }

    public void add(Iterator<? extends IUVPrim> i, int qty) {
        for(int k = 0; k < qty; ++k) {
            // The iterator must hold at least qty more prims.
            assert i.hasNext();
            IUVPrim p = i.next();
            add(p);
        }
    }

    /**
     * Adds all primitives in a list.
     */
    public void add(List<? extends IUVPrim> p) {
        for(int k = 0, n = p.size(); k < n; ++k)
            add(p.get(k));
    }

    /**
     * Adds one prim.
     *
     * @param p the prim to add.
     */
    public void add(IUVPrim p) {
        add(p, 1);
    }

    /**
     * Adds len copies of a prim.
     */
    public void add(IUVPrim p, int len) {
        add((Object) p, len);
    }

    private void add(Object prim, int qty) {
        //expand composite objects into their parts
        if(prim instanceof UVGroup) {
            int remaining = qty;
            UVGroup g = (UVGroup) prim;
            for(int ix = 0; ix < g.entries.length && remaining > 0; ++ix) {
                final UVGroup.Entry e = g.entries[ix];

                // expectedWidth counts prims already emitted for this group, so eb is the gap
                // before entry e. Example: qty 5, entries 0-1 and 3-4: the first adds one prim,
                // the second sees expectedWidth 1, adds 2 empties, then 1 prim, and 1 empty fills
                // the end.
                final int expectedWidth = qty - remaining;

                int eb = Math.min(e.primBegin - expectedWidth, remaining);

                if(eb > 0) {
                    addEmpty(eb);
                    remaining -= eb;
                    if(remaining == 0)
                        break;
                }

                final int numPrims = Math.min(e.primEnd - e.primBegin, remaining);
                add(e.gen, numPrims);
                remaining -= numPrims;
            }

            //fill the remaining entries
            if(remaining > 0) addEmpty(remaining);

            return;
        } else if(prim instanceof UVFlattened) {
            IUVPrim[] prims = ((UVFlattened) prim).getArray();
            // Only the first qty prims are taken, so qty cannot exceed the array length.
            assert qty <= prims.length;
            for(int k = 0; k < qty; ++k)
                add(prims[k], 1);

            return;
        }

        if(prim == UVEmpty.OBJ)
            prim = UVEmpty.PRIM;
        else if(prim instanceof UVUniform)
            prim = ((UVUniform) prim).get(0);

        final int primBegin = d_entries.isEmpty() ? 0 : d_entries.getLast().primEnd;
        final int primEnd = primBegin + qty;

        if(!d_entries.isEmpty() && prim instanceof IUVPrim) {
            BEntry last = d_entries.getLast();

            // A repeat of the last prim extends its range instead of adding an entry.
            if(last.gen.equals(prim)) {
                last.primEnd += qty;
                return;
            }

            IUVPrim.Src src = ((IUVPrim) prim).getSource();
            if(src != null) {
                // Prims that carry a source are expected to be added one at a time.
                assert qty == 1;

                if(last.gen instanceof IUVPrim) {
                    IUVPrim.Src lastSrc = ((IUVPrim) last.gen).getSource();

                    if(lastSrc != null && lastSrc.srcObj.equals(src.srcObj)) {
                        // A loc-0 prim followed by the loc-1 prim of the same object is replaced
                        // by that object covering both indices.
                        if(lastSrc.loc == 0 && src.loc == 1 && last.primEnd - last.primBegin == 1) {
                            //reconstitute the object
                            last.gen = src.srcObj;
                            last.primEnd++;
                            return;
                        }
                    }
                } else {
                    // Extends an object entry when the new prim is the object's next one by
                    // position, e.g. loc 2 after an entry of width 2.
                    if(((IUVObj) last.gen).equals(src.srcObj) && src.loc == last.primEnd - last.primBegin) {
                        last.primEnd++;
                        return;
                    }
                }
            }
        }

        d_entries.add(new BEntry(prim, primBegin, primEnd));
    }

    private static class BEntry {
        public final int primBegin;
        public int primEnd;
        public Object gen;

        public BEntry(Object generator, int beg, int end) {
            primBegin = beg;
            primEnd = end;
            gen = generator;
        }

        public UVGroup.Entry toEntry() {
            return new UVGroup.Entry(gen, primBegin, primEnd);
        }
    }
}
