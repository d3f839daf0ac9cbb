/*
 * Maps a 3D or 2D point to an existing stored counterpart.
 */
package melvotra.geometry.objs;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

public interface IPointOptimizer {

	Point3d getExisting(Point3d pt);
	
	Point2d getExisting(Point2d pt);
}
