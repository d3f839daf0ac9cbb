/*
 * Serializable geometry that can be transformed, bounded, picked, searched and broken down.
 * getNumPrims(flags) and explode must agree: GeomUtil sizes its output with the count and asserts
 * the exploded total matches for the same flag bits (1 faces, 2 curves, 4 points). canExplode
 * decides whether explode is called, and GeomUtil recurses into the returned collection.
 */
package melvotra.geometry.objs;

import java.io.Serializable;
import java.util.Collection;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.ConvexHull;
import melvotra.geometry.search.IResult;
import melvotra.geometry.search.ITest;
import melvotra.scene3d.picking.IIsectCollector;
import melvotra.scene3d.picking.IIsectFilter;

public interface IGeom extends Serializable {
	/**
	 * Returns true if this is a shell, closed volume, i.e. bounding some solid substance.
	 */
	boolean isShell();

	enum XformOp {
		EXPLODED, RETAINED
	}

	IGeom optimize(IPointOptimizer opt);

	IGeom transform(Matrix4d xform, XformOp op);

	IDOF getDOF();

	boolean isAxisAlignedBlock(Matrix4d xform);

	AABox getBoundingBox(AABox out);

	int getNumPrims(int flags);
	
	boolean canExplode();

	Collection<IGeom> explode(Collection<IGeom> out);

	void pickPoints(IIsectCollector collector, IIsectFilter filter, Object filterParams, Point3d localPos, Point3d worldPos, Vector3d viewDir, ITest<AABox> filterTest);

	boolean intersectsBox(Object filterParams, IIsectFilter filter, ConvexHull hull);

	void find(ITest<AABox> test, IResult<? super IPrimitive> out);

	void getAll(IResult<? super IPrimitive> out);
}
