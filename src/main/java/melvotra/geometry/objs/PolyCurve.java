/*
 * Composite curve built from an ordered array of sub-curves, passing bounding, transforming,
 * segmenting, picking and projection to each child and combining their results. Transform and
 * optimize build a new PolyCurve rather than editing the array. For dragging, each child handle is
 * wrapped so that its results are written into a copy of the child array taken at begin, and a
 * PolyCurve is rebuilt from that copy. Because of this, begin must run before modify or end.
 */
package melvotra.geometry.objs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.ConvexHull;
import melvotra.geometry.manip.IHandle;
import melvotra.geometry.manip.IManipulatable;
import melvotra.geometry.search.ITest;
import melvotra.scene3d.navtools.SnapMode;
import melvotra.scene3d.picking.GeomType;
import melvotra.scene3d.picking.IIsectCollector;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.scene3d.picking.ISnapConstraint;
import melvotra.util.Pair;

public class PolyCurve extends ACurve implements ICurve, IManipulatable {
	
	private static final long serialVersionUID = 1L;
	
	public final ICurve[] curves;
	
	/**
	 * The varargs array is stored by reference, so a caller passing an explicit array shares it
	 * with this curve.
	 */
	public PolyCurve(ICurve...curves){
		this.curves = curves; 
	}

	@Override
	public AABox getBoundingBox(AABox box) {
		// Each child grows the same box in place, so the result is the union of all child bounds;
		// with no children the box comes back as it was passed.
		for(ICurve curve : curves)
			curve.getBoundingBox(box);
		return box;
	}

	@Override
	public ICurve optimize(IPointOptimizer opt) {
		// Set when any child optimizes to a different object. For example, with children A and B
		// where only B changes, it becomes 1 and a new PolyCurve is returned; with no changes,
		// this curve is returned and newcurves is dropped.
		int different = 0;
		ICurve[] newcurves = new ICurve[curves.length];
		for(int i=0;i<curves.length;i++){
			ICurve curve = curves[i];
			ICurve opt2 = curve.optimize(opt);
			different |= curve != opt2 ? 1 : 0;
			newcurves[i] = opt2;
		}
		return different!=0 ? new PolyCurve(newcurves) : this;
	}

	@Override
	public IDOF getDOF() {
		return IDOF.FREE;
	}

	@Override
	public PolyCurve transform(Matrix4d xform) {
		ICurve[] newcurves = new ICurve[curves.length];
		for(int i=0;i<curves.length;i++)
			newcurves[i] = curves[i].transform(xform);
		return new PolyCurve(newcurves);
	}

	@Override
	public Mesh getSegments(double precision) {
		Mesh[] meshes = new Mesh[curves.length];
		for(int i=0;i<curves.length;i++)
			meshes[i] = curves[i].getSegments(precision);
		// Each child is segmented at the same precision, and Mesh.merge joins the per-child meshes
		// into one result.
		return Mesh.merge(meshes);
	}
	
	@Override
	public boolean intersectsBox(Object object, IIsectFilter filter, ConvexHull pi) {
		// The edge-type check runs once here before any child is tested, and the first child that
		// hits ends the search.
		if(!filter.acceptGeomType(object, GeomType.EDGE))
			return false;
		for(ICurve curve : curves) {
			if(curve.intersectsBox(object, filter, pi))
				return true;
		}
		return false;
	}
	
	@Override
	public void pickPoints(IIsectCollector isects, IIsectFilter filter, Object object, Point3d rayStart, Point3d rayEnd, Vector3d cross, ITest<AABox> test) {
		for(ICurve curve : curves){
			// Progress is polled once per child, before that child is picked.
			isects.getProgress().check();
			curve.pickPoints(isects, filter, object, rayStart, rayEnd, cross, test);
		}
	}

	@Override
	public Point3d project(Point3d point, double precision) {
		// Keeps the child projection with the least squared distance. Ties keep the earlier child,
		// and with no children null is returned.
		Point3d nearPt = null;
		double nearDist = Double.MAX_VALUE;
		for(ICurve curve : curves) {
			Point3d testPt = curve.project(point, precision);
			// Squared distance is enough here because it orders candidates the same way as true
			// distance.
			double testDist = point.distanceSquared(testPt);
			if(testDist < nearDist) {
				nearDist = testDist;
				nearPt = testPt;
			}
		}
		return nearPt;
	}
	
	@Override
	public Collection<? extends IHandle> generateManipHandles() {
		List<Handle> handles = new ArrayList<>();
		// Only IManipulatable children contribute handles, and each one is wrapped with its child
		// index. For example, two such children with three handles each yield six.
		for(int curveIx = 0; curveIx < curves.length; ++curveIx){
			ICurve curve = curves[curveIx];
			if(curve instanceof IManipulatable) {
				for(IHandle curveHandle :((IManipulatable)curve).generateManipHandles())
					handles.add(new Handle(this, curveIx, curveHandle));
			}
		}
		return handles;
	}

	/**
	 * Wraps a child's handle and maps its results back into a whole PolyCurve, replacing only the
	 * child at d_curveIx.
	 */
	private static class Handle implements IHandle {
		private PolyCurve d_geom;
		private final int d_curveIx;
		private final IHandle d_curveHandle;
		private ICurve[] t_curves;

		public Handle(PolyCurve geom, int curveIx, IHandle curveHandle) {
			d_geom = geom;
			d_curveIx = curveIx;
			d_curveHandle = curveHandle;
		}
		
		@Override
		public boolean equals(Object obj) {
			// Equality depends on the child index and the child handle, not on the PolyCurve held.
			return obj == this || (obj instanceof Handle && ((Handle)obj).d_curveIx == d_curveIx && ((Handle)obj).d_curveHandle.equals(d_curveHandle));
		}
		@Override
		public IGeom getGeom() {
			// Reports the child handle's geometry, not this PolyCurve.
			return d_curveHandle.getGeom();
		}
		@Override
		public Pair<SnapMode, IIsectFilter> getPickFilter() {
			return d_curveHandle.getPickFilter();
		}
		@Override
		public ISnapConstraint getConstraint(Point3d startPt) {
			return d_curveHandle.getConstraint(startPt);
		}
		@Override
		public void begin(Point3d beginPt, ISnapConstraint constraint) {
			// Working copy of the children taken before the drag; replace writes into it, so the
			// original PolyCurve's array stays unchanged.
			t_curves = Arrays.copyOf(d_geom.curves, d_geom.curves.length);
			d_curveHandle.begin(beginPt, constraint);
		}
		@Override
		public Object modify(Point3d toPt) throws Exception {
			d_geom = replace(d_curveHandle.modify(toPt));
			return d_geom;
		}
		@Override
		public Object end() {
			d_geom = replace(d_curveHandle.end());
			// Clearing the working copy means a new drag must call begin again before modify or
			// end.
			t_curves = null;
			return d_geom;
		}
		private PolyCurve replace(Object obj) {
			PolyCurve retval = d_geom;
			// A result that is not a curve leaves d_geom as it is. Otherwise the child's slot is
			// overwritten and a new PolyCurve is built over t_curves.
			if(obj instanceof ICurve) {
				t_curves[d_curveIx] = (ICurve)obj;
				retval = new PolyCurve(t_curves);
			}
			return retval;
		}
	}
}
