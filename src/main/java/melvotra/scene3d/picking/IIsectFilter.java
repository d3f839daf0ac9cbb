package melvotra.scene3d.picking;

/**
 * Decides what a pick may find: which objects, which of their geometry types and which intersections.
 */
public interface IIsectFilter
{
    /**
     * Each method returns true to let the pick keep that intersection, geometry type, class or
     * object.
     */
    boolean acceptIntersection(IsectInfo info);

    boolean acceptGeomType(Object obj, GeomType type);

    boolean acceptPickObjType(Class<?> objType);

    boolean acceptPickObject(Object obj);
}
