/*
 * Planar face stored as point loops, addressed by loop and index, with a normal; transform and
 * optimize keep the polygon type.
 */
package melvotra.geometry.objs;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

public interface IPolygon extends IPlanarFace {

	int getNumLoops();

	int getNumPoints(int loop);

	Point3d getPoint(int loop, int index);

	Vector3d getNormal();

	IPolygon transform(Matrix4d xform);
	
	IPolygon optimize(IPointOptimizer opt);

}
