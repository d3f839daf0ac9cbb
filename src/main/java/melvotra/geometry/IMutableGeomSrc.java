package melvotra.geometry;

import melvotra.geometry.objs.IGeom;

/**
 * Has a changeable defined geometry based on an IGeom
 *
 */
public interface IMutableGeomSrc extends Cloneable {

    /**
     * Change the geometry for this object. implementation specific to recalc
     * descendent shapes
     *
     * @param geom
     */
    public void setGeom(IGeom geom);

    /**
     *
     * @return the geometry that defines this shape, OR a derived result that
     * does NOT have changes reflected in the defining geometry. ie wrapped
     * geoms AABox min max values may not update to match the defining geom
     */
    public IGeom getGeom();

    /**
     * Redeclared public because Object.clone is protected, which lets callers clone through this
     * interface.
     */
    public Object clone();
}
