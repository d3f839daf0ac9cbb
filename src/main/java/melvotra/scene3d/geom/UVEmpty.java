/*
 * Default UV generator that gives the origin for every point, plus a per-object default built on
 * it. Both are singletons whose readResolve returns the shared instance, so == still holds after
 * deserialization.
 */
package melvotra.scene3d.geom;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.List;

import javax.vecmath.Point2d;

import melvotra.geometry.objs.IFace;
import melvotra.geometry.objs.IPolygon;
import melvotra.geometry.objs.Mesh;

public class UVEmpty implements IUVPrim, Serializable {
    static final long serialVersionUID = 1L;

    /** A no-value/default IUVPrim implementation. Returning 0,0. Guaranteed to be identity-unique (==). */
    public static final IUVPrim PRIM = new UVEmpty();

    /** A no-value/default IUVObj implementation. Returning 0,0 for all prims.
     * Guaranteed to be identity unique (==). */
    public static final IUVObj OBJ = new UVUniform(PRIM) {
        private Object readResolve() throws ObjectStreamException {
            return OBJ;
        }
    };

    private UVEmpty() {
    }

    @Override
    public IUVPrim.Src getSource() {
        return null;
    }

    @Override
    public void generate(IPolygon src, IPrimProps pprops, List<Point2d> dst) {
        Point2d p = new Point2d(0, 0);
        // Adds one entry per point over all loops, every entry being the same Point2d object, so
        // changing one changes them all.
        for(int i = 0, n = src.getNumLoops(); i < n; ++i)
            for(int k = 0, l = src.getNumPoints(i); k < l; ++k)
                dst.add(p);
    }

    @Override
    public void generate(IFace src, IPrimProps pprops, Mesh mesh, List<Point2d> dst) {
        Point2d p = new Point2d(0, 0);

        // The face is ignored; the output length follows the mesh vertex count.
        for(int i = 0, n = mesh.vertices.length; i < n; ++i)
            dst.add(p);
    }

    private Object readResolve() throws ObjectStreamException {
        return PRIM;
    }
}
