/*
 * Geometry with no primitives: every query answers empty, zero or false, and every operation that
 * returns geometry returns this same instance. readResolve keeps it a singleton after
 * deserialization.
 */
package melvotra.geometry.objs;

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

/** geometry with no primitives */
public final class EmptyGeom implements IGeom {
	private static final long serialVersionUID = 1L;

	/**
	 * The constructor is private, so this is the only instance.
	 */
	public static final EmptyGeom INSTANCE = new EmptyGeom();

	private EmptyGeom() {
	}

	private Object readResolve() {
		// Swaps a deserialized copy for INSTANCE, so reference comparisons still hold.
		return INSTANCE;
	}

	@Override
	public boolean isShell() {
		return false;
	}

	@Override
	public IGeom optimize(IPointOptimizer opt) {
		return this;
	}

	@Override
	public IGeom transform(Matrix4d xform, XformOp op) {
		return this;
	}

	@Override
	public IDOF getDOF() {
		return IDOF.FREE;
	}

	@Override
	public boolean isAxisAlignedBlock(Matrix4d xform) {
		return false;
	}

	@Override
	public AABox getBoundingBox(AABox out) {
		// There is nothing to add, so out comes back unchanged.
		return out;
	}

	@Override
	public int getNumPrims(int flags) {
		return 0;
	}

	@Override
	public boolean canExplode() {
		return false;
	}

	@Override
	public Collection<IGeom> explode(Collection<IGeom> out) {
		return out;
	}

	@Override
	public void pickPoints(IIsectCollector collector, IIsectFilter filter, Object filterParams, Point3d localPos,
			Point3d worldPos, Vector3d viewDir, ITest<AABox> filterTest) {
	}

	@Override
	public boolean intersectsBox(Object filterParams, IIsectFilter filter, ConvexHull hull) {
		return false;
	}

	@Override
	public void find(ITest<AABox> test, IResult<? super IPrimitive> out) {
	}

	@Override
	public void getAll(IResult<? super IPrimitive> out) {
	}
}
