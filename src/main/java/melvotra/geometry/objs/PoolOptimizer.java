/*
 * Forwards IPointOptimizer lookups to two HashPool instances, one per point type, returning
 * whatever the matching pool's getExisting gives.
 */
package melvotra.geometry.objs;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import melvotra.util.HashPool;

public class PoolOptimizer implements IPointOptimizer {
	public final HashPool<Point3d> point3dPool;
	public final HashPool<Point2d> point2dPool;
	
	/**
	 * Creates a separate new pool for each point type.
	 */
	public PoolOptimizer() {
		this(new HashPool<Point3d>(), new HashPool<Point2d>());
	}
	
	/**
	 * Passing the same pools to several optimizers makes them share state.
	 */
	public PoolOptimizer(HashPool<Point3d> point3dPool, HashPool<Point2d> point2dPool) {
		this.point2dPool=point2dPool;
		this.point3dPool=point3dPool;
	}
	
	@Override
	public Point2d getExisting(Point2d pt) {
		return point2dPool.getExisting(pt);
	}

	@Override
	public Point3d getExisting(Point3d pt) {
		return point3dPool.getExisting(pt);
	}
}
