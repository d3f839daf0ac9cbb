/*
 * Curve made of vertices read by count and index.
 */
package melvotra.geometry.objs;

import javax.vecmath.Point3d;

public interface ILinearCurve extends ICurve {
	int getNumVerts();
	
	Point3d getVert(int idx);
}
