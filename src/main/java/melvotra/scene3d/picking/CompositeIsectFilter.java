/*
 * Combines two intersection filters so that a candidate passes only when both pass it, at every
 * stage of the check. Each test asks the first filter and, because && short-circuits, asks the
 * second only when the first accepts.
 */
package melvotra.scene3d.picking;

/** accepts only what both filters accept */
public class CompositeIsectFilter implements IIsectFilter
{
    /**
     * Both filters are fixed at construction and stay the same for the life of this object.
     */
    private final IIsectFilter d_a, d_b;

    public CompositeIsectFilter(IIsectFilter a, IIsectFilter b)
    {
        d_a = a;
        d_b = b;
    }

    @Override
    public boolean acceptIntersection(IsectInfo info)
    {
        return d_a.acceptIntersection(info) && d_b.acceptIntersection(info);
    }

    @Override
    public boolean acceptGeomType(Object obj, GeomType type)
    {
        return d_a.acceptGeomType(obj, type) && d_b.acceptGeomType(obj, type);
    }

    @Override
    public boolean acceptPickObjType(Class<?> objType)
    {
        return d_a.acceptPickObjType(objType) && d_b.acceptPickObjType(objType);
    }

    @Override
    public boolean acceptPickObject(Object obj)
    {
        return d_a.acceptPickObject(obj) && d_b.acceptPickObject(obj);
    }
}
