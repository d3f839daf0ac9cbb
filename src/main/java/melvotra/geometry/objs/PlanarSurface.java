/*
 * Models an unbounded plane as a face whose queries are all answered from its single plane field.
 * It has no boundary curves and triangulates to an empty mesh. Picking intersects the ray segment
 * with the plane, and projection drops a point straight onto it.
 */
package melvotra.geometry.objs;

import java.util.List;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.ConvexHull;
import melvotra.geometry.Inter3D;
import melvotra.geometry.Plane3d;
import melvotra.geometry.search.ITest;
import melvotra.scene3d.picking.GeomType;
import melvotra.scene3d.picking.IIsectCollector;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.util.theUtil;

public class PlanarSurface extends AFace{
	private static final long serialVersionUID = 1L;
	
	public final Plane3d plane;
	
	public PlanarSurface(Plane3d plane){
		this.plane = plane;
	}
	
	/**
	 * Shared bounds for a tilted plane, which reaches infinity along all three axes.
	 */
	private final static AABox s_infBox = new AABox(
			Double.NEGATIVE_INFINITY,
			Double.NEGATIVE_INFINITY,
			Double.NEGATIVE_INFINITY,
			Double.POSITIVE_INFINITY,
			Double.POSITIVE_INFINITY,
			Double.POSITIVE_INFINITY);
	
	@Override
	public AABox getBoundingBox(AABox box) {
		// A plane whose normal lies along one axis spans the other two axes without limit but has
		// a fixed coordinate on that axis, so the box collapses to a slab there. The coordinate is
		// the normal component times -w, so a plane with z = 1 and w = -5 gives the slab z = 5.
		boolean zxeq = theUtil.eq0(plane.x,1e-09);
		boolean zyeq = theUtil.eq0(plane.y,1e-09);
		if(zxeq && zyeq){
			box.add(new AABox(
					Double.NEGATIVE_INFINITY,
					Double.NEGATIVE_INFINITY,
					-plane.z*plane.w,
					Double.POSITIVE_INFINITY,
					Double.POSITIVE_INFINITY,
					-plane.z*plane.w));
			return box;
		}
		boolean zzeq = theUtil.eq0(plane.z,1e-09);
		// Same slab case with the normal along y, giving the fixed coordinate y = -y*w.
		if(zxeq && zzeq){
			box.add(new AABox(
					Double.NEGATIVE_INFINITY,
					-plane.y*plane.w,
					Double.NEGATIVE_INFINITY,
					Double.POSITIVE_INFINITY,
					-plane.y*plane.w,
					Double.POSITIVE_INFINITY));
			return box;
		}
		if(zyeq && zzeq){
			box.add(new AABox(
					-plane.x*plane.w,
					Double.NEGATIVE_INFINITY,
					Double.NEGATIVE_INFINITY,
					-plane.x*plane.w,
					Double.POSITIVE_INFINITY,
					Double.POSITIVE_INFINITY));
			return box;
		}
		box.add(s_infBox);
		return box;
	}
	
	@Override
	public void getBoundary(List<ICurve> curves) {
		
	}

	@Override
	public IDOF getDOF() {
		return IDOF.FREE;
	}
	
	@Override
	public IFace optimize(IPointOptimizer opt) {
		return this;
	}

	@Override
	public IFace transform(Matrix4d xform) {
		// Transforming yields a new surface, and this one keeps its plane.
		return new PlanarSurface(plane.transformBy(xform));
	}

	@Override
	public Mesh triangulate(double precision) {
		return new Mesh(new Point3d[0], new int[0], Mesh.PT_TRIANGLES);
	}
	
	@Override
	public boolean intersectsBox(Object object, IIsectFilter filter, ConvexHull pi) {
		if(filter.acceptGeomType(object, GeomType.FACE))
			return false; //TODO: box-plane intersection
		return false;
	}
	
	@Override
	public void pickPoints(IIsectCollector isects, IIsectFilter filter, Object object, Point3d rayStart, Point3d rayEnd, Vector3d cross, ITest<AABox> cull) {
		if(filter.acceptGeomType(object, GeomType.FACE)){
			// The intersection uses a tolerance of 1e-06, and a null result adds no hit to the
			// collector.
			Point3d inter = Inter3D.lineSegPlaneIntersection(rayStart, rayEnd, plane, 1e-06);
			if(inter!=null)
				isects.add(object, inter, GeomType.FACE, this);
		}
	}
	
	@Override
	public Point3d project(Point3d point){
		return plane.projectOntoPlane(point);
	}
	
	@Override
	public PointClassify classify(Point3d point, double epsilon){
		return PointClassify.INSIDE;
	}
}
