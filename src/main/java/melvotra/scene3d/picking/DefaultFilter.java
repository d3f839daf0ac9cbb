/*
 * Filters picking results by geometry type or by the class of the picked object, depending on
 * which constructor built it; intersection results themselves always pass. The no-argument form
 * passes every type and class, the GeomType form restricts types only, and the Class form
 * restricts classes only.
 */
package melvotra.scene3d.picking;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;

/**
 * Filter that accepts everything, or only the given geometry types, or only pick objects of the given classes.
 */
public class DefaultFilter implements IIsectFilter
{
    private final EnumSet<GeomType> d_types;
    private final List<Class<?>>    d_classes;

    public DefaultFilter()
    {
        d_types = EnumSet.allOf(GeomType.class);
        d_classes = null;
    }

    public DefaultFilter(GeomType... types)
    {
        // EnumSet.copyOf throws on an empty collection, hence the separate empty branch; with no
        // types given, no geometry type passes.
        d_types = types.length == 0 ? EnumSet.noneOf(GeomType.class) : EnumSet.copyOf(Arrays.asList(types));
        d_classes = null;
    }

    public DefaultFilter(Class<?>... classes)
    {
        d_types = EnumSet.allOf(GeomType.class);
        d_classes = Arrays.asList(classes);
    }

    @Override
    public boolean acceptIntersection(IsectInfo info)
    {
        return true;
    }

    @Override
    public boolean acceptGeomType(Object obj, GeomType type)
    {
        return d_types.contains(type);
    }

    @Override
    public boolean acceptPickObjType(Class<?> objType)
    {
        // A null list means no class restriction. A class passes if it is, extends or implements
        // any listed class; e.g. with Number listed, Integer passes and String does not. An empty
        // list passes nothing.
        if (d_classes == null)
            return true;
        for (Class<?> c : d_classes)
            if (c.isAssignableFrom(objType))
                return true;
        return false;
    }

    @Override
    public boolean acceptPickObject(Object obj)
    {
        // A null object passes whatever the class list holds.
        return obj == null || acceptPickObjType(obj.getClass());
    }
}
