/*
 * Wraps a fixed base geometry and passes every IGeom query straight to it. Operations that produce
 * new geometry put their result back inside the same kind of proxy through replace, so the proxy's
 * meaning survives them. Subclasses override only what differs, as SolidGeom does with isShell.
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

/** proxy that hands every geometry call on to its base */
public abstract class AProxyGeom implements IProxyGeom {
	private static final long serialVersionUID = 1L;

	private final IGeom d_base;

	protected AProxyGeom(IGeom base) {
		d_base = base;
	}

	@Override
	public IGeom getBase() {
		return d_base;
	}

	/** @return a proxy like this one over the given base */
	protected abstract AProxyGeom replace(IGeom base);

	@Override
	public boolean isShell() {
		return d_base.isShell();
	}

	@Override
	public IGeom optimize(IPointOptimizer opt) {
		IGeom o = d_base.optimize(opt);
		// When optimizing leaves the base unchanged, this proxy is returned as is, so callers
		// comparing by reference see no change.
		return o == d_base ? this : replace(o);
	}

	@Override
	public IGeom transform(Matrix4d xform, XformOp op) {
		// Transform always rewraps, even if the base returns itself.
		return replace(d_base.transform(xform, op));
	}

	@Override
	public IDOF getDOF() {
		return d_base.getDOF();
	}

	@Override
	public boolean isAxisAlignedBlock(Matrix4d xform) {
		return d_base.isAxisAlignedBlock(xform);
	}

	@Override
	public AABox getBoundingBox(AABox out) {
		// Bounds, counts, picking and searches answer exactly as the base does; the proxy adds no
		// geometry of its own.
		return d_base.getBoundingBox(out);
	}

	@Override
	public int getNumPrims(int flags) {
		return d_base.getNumPrims(flags);
	}

	@Override
	public boolean canExplode() {
		return d_base.canExplode();
	}

	@Override
	public Collection<IGeom> explode(Collection<IGeom> out) {
		// The exploded pieces are the base's own and are not wrapped in this proxy.
		return d_base.explode(out);
	}

	@Override
	public void pickPoints(IIsectCollector collector, IIsectFilter filter, Object filterParams, Point3d localPos,
			Point3d worldPos, Vector3d viewDir, ITest<AABox> filterTest) {
		d_base.pickPoints(collector, filter, filterParams, localPos, worldPos, viewDir, filterTest);
	}

	@Override
	public boolean intersectsBox(Object filterParams, IIsectFilter filter, ConvexHull hull) {
		return d_base.intersectsBox(filterParams, filter, hull);
	}

	@Override
	public void find(ITest<AABox> test, IResult<? super IPrimitive> out) {
		d_base.find(test, out);
	}

	@Override
	public void getAll(IResult<? super IPrimitive> out) {
		d_base.getAll(out);
	}
}
