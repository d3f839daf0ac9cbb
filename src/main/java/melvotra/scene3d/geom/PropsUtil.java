/*
 * Adds each distinct non-null material used by the primitives of geom to out, reading each run of
 * uniform props once instead of every index.
 */
package melvotra.scene3d.geom;

import java.util.Set;

import melvotra.geometry.objs.IGeom;

public class PropsUtil {
    public static void getReferencedMaterials(IGeom geom, IPropsSrc props, Set<IMaterial> out) {
        final int n = geom.getNumPrims(7);
        for(int i = 0; i < n; ) {
            final int len = props.getUniformCount(i, n - i);
            IPrimProps prim = props.get(i);
            IMaterial mat = prim.getMaterial();
            if(mat != null) out.add(mat);
            i += len;
        }
    }
}
