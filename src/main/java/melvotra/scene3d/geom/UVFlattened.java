/*
 * Serves one UV generator per primitive straight from an array, by index or through an iterator
 * over it.
 */
package melvotra.scene3d.geom;

import java.io.Serializable;

public class UVFlattened implements IUVObj, Serializable {
    static final long serialVersionUID = 1L;

    private final IUVPrim[] d_prims;

    /**
     * The array is stored as given, and getArray returns that same array, so later changes through
     * either show up here.
     */
    public UVFlattened(IUVPrim[] prims) {
        d_prims = prims;
    }

    public IUVPrim[] getArray() {
        return d_prims;
    }

    @Override
    public IUVPrim get(int ix) {
        return d_prims[ix];
    }

    @Override
    public IUVPrimIterator iterator(int ix) {
        return new Iterator(this, ix);
    }

    private static class Iterator implements IUVPrimIterator {
        private final UVFlattened d_uvs;
        private int d_ix;

        public Iterator(UVFlattened uvs, int ix) {
            d_uvs = uvs;
            d_ix = ix;
        }

        @Override
        public boolean hasNext() {
            return d_ix < d_uvs.d_prims.length;
        }

        @Override
        public IUVPrim next() {
            // No bounds check here, so callers test hasNext first; skip only moves the index, even
            // past the end.
            IUVPrim prim = d_uvs.d_prims[d_ix];
            d_ix += 1;
            return prim;
        }

        @Override
        public void skip(int i) {
            d_ix += i;
        }

        @Override
        public void remove() {
            //do nothing
        }
    }
}
