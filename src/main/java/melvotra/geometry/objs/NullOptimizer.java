/*
 * Point optimizer that gives back every 2D and 3D point unchanged, shared through one static
 * instance.
 */
package melvotra.geometry.objs;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

public class NullOptimizer implements IPointOptimizer{
	public static final NullOptimizer INSTANCE = new NullOptimizer();
	
	@Override
	public Point3d getExisting(Point3d pt) {
		return pt;
	}

	@Override
	public Point2d getExisting(Point2d pt) {
		return pt;
	}
}
