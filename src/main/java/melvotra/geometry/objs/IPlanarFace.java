/*
 * Face lying in a plane, convertible to a polygon at a tolerance.
 */
package melvotra.geometry.objs;

import melvotra.geometry.Plane3d;

public interface IPlanarFace extends IFace {

	Plane3d getPlane();
	
	IPolygon toPoly(double tolerance);

}
