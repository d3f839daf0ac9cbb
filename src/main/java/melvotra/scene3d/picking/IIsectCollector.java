/*
 * Receives ray-pick hits as an object, a point, a geometry kind and a primitive; snap constraints
 * on unbounded lines report through addInfinite.
 */
package melvotra.scene3d.picking;

import javax.vecmath.Point3d;

import melvotra.geometry.objs.IPrimitive;
import melvotra.util.TaskProgress;

public interface IIsectCollector {

    void add(Object obj, Point3d pt, GeomType searchType, IPrimitive prim);

    void addInfinite(Object obj, Point3d pt, GeomType searchType, IPrimitive prim);

    TaskProgress getProgress();
}
