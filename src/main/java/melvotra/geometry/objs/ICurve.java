/*
 * Curve primitive that can be transformed, point-optimized, projected onto, and tessellated into a
 * Mesh of line segments.
 */
package melvotra.geometry.objs;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

public interface ICurve extends IPrimitive {

	enum Orient { POSITIVE, NEGATIVE }

	ICurve transform(Matrix4d xform);

	ICurve optimize(IPointOptimizer opt);
	
	Mesh getSegments(double tolerance);
	
	Point3d project(Point3d pos, double tolerance);
}
