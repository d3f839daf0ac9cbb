/*
 * Face primitive that can be transformed, optimized, triangulated, projected onto and queried for
 * boundary curves; PointClassify.positive is true for inside or on-boundary points.
 */
package melvotra.geometry.objs;

import java.util.List;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

public interface IFace extends IPrimitive {

	enum PointClassify {
		INSIDE(true),
		ON_BOUNDARY(true),
		OUTSIDE(false);

		public final boolean positive;

		private PointClassify(final boolean positive) {
			this.positive = positive;
		}
	}

	IFace transform(Matrix4d xform);

	IFace optimize(IPointOptimizer opt);

	Mesh triangulate(double tolerance);

	void getBoundary(List<ICurve> out);

	Point3d project(Point3d pos);

	PointClassify classify(Point3d pos, double tolerance);
}
