/*
 * Represents a single 3D location as a primitive that can be bounded, transformed, tested against
 * a selection hull and picked as a vertex. Transforming or optimizing yields a new Point, or this
 * one, rather than changing the held location. Dragging goes through one handle that replaces the
 * whole point with the target location.
 */
package melvotra.geometry.objs;

import java.util.Arrays;
import java.util.Collection;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.ConvexHull;
import melvotra.geometry.Util3D;
import melvotra.geometry.manip.IHandle;
import melvotra.geometry.manip.IManipulatable;
import melvotra.geometry.search.ITest;
import melvotra.scene3d.navtools.SnapMode;
import melvotra.scene3d.picking.GeomType;
import melvotra.scene3d.picking.IIsectCollector;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.scene3d.picking.ISnapConstraint;
import melvotra.util.Pair;

public class Point extends APrimitive implements IPrimitive, IManipulatable{
	private static final long	serialVersionUID	= 1L;
	
	public final Point3d loc;
	
	public Point(Point3d loc){
		this.loc = loc;
	}
	
	@Override
	public Point optimize(IPointOptimizer opt) {
		Point3d pt = opt.getExisting(loc);
		// The comparison is by reference, so an optimizer that hands back the same Point3d lets
		// this Point be reused, while any other instance, even an equal one, gets a new Point.
		return pt!=loc ? new Point(pt) : this;
	}
	
	@Override
	public int hashCode() {
		// The constant offset keeps the hash derived only from loc, matching equals, which
		// compares only loc by value.
		return 65087 + loc.hashCode();
	}
	
	@Override
	public boolean equals(Object obj) {
		return obj==this || (obj instanceof Point && ((Point)obj).loc.equals(loc));
	}

	@Override
	public AABox getBoundingBox(AABox box){
		box.add(loc);
		return box;
	}

	@Override
	public IDOF getDOF(){
		return IDOF.FREE;
	}

	@Override
	public Point transform(Matrix4d xform){
		return new Point(Util3D.xform(xform, loc));
	}
	
	@Override
	protected int getPrimType() {
		return 4;
	}
	
	@Override
	public boolean intersectsBox(Object object, IIsectFilter filter, ConvexHull pi) {
		// The point is inside the selection only when vertices are accepted, and then only when
		// the hull contains loc within a 1e-06 tolerance.
		if(filter.acceptGeomType(object, GeomType.VERTEX))
			return pi.contains(loc, 1e-06);
		return false;
	}
	
	@Override
	public void pickPoints(IIsectCollector isects, IIsectFilter filter, Object object, Point3d rayStart, Point3d rayEnd, Vector3d cross, ITest<AABox> test) {
		// The hit is recorded at loc itself, tagged as a vertex and carrying this Point as its
		// geometry.
		if(filter.acceptGeomType(object, GeomType.VERTEX))
			isects.add(object, loc, GeomType.VERTEX, this);
	}
	
	@Override
	public Collection<? extends IHandle> generateManipHandles() {
		return Arrays.asList(new Handle(this));
	}
	
	/**
	 * Drag handle for a whole Point: each modify swaps geom for a new Point at the target, and end
	 * returns the last one.
	 */
	private static class Handle implements IHandle{
		private Point geom;
		
		public Handle(Point geom){
			this.geom = geom;
		}
		
		@Override
		public boolean equals(Object obj) {
			// Any two Handles compare equal, whatever point they hold.
			return obj==this || obj instanceof Handle;
		}
		
		@Override
		public IGeom getGeom() {
			return geom;
		}
		
		@Override
		public Pair<SnapMode, IIsectFilter> getPickFilter() {
			return null;
		}
		
		@Override
		public ISnapConstraint getConstraint(Point3d startPt) {
			return null;
		}
		
		@Override
		public void begin(Point3d beginPt, ISnapConstraint constraint) {
			
		}
		
		@Override
		public Object modify(Point3d toPt) throws Exception {
			// The earlier Point is left untouched, and toPt is stored by reference in the new one.
			geom = new Point(toPt);
			return geom;
		}
		
		@Override
		public Object end() {
			return geom;
		}
	}
}
