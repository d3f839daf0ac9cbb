/*
 * Represents a triangular face by its three corner points, exposed as a polygon with a single loop
 * of three points. Its normal and plane come from Util3D, with a zero-vector fallback when none is
 * found. Transforming builds a new triangle from transformed corners. Boundary extraction, box
 * intersection, point picking, classification and manipulation handles are all delegated to
 * PolyUtil, which reads the corners through the polygon accessors.
 */
package melvotra.geometry.objs;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.ConvexHull;
import melvotra.geometry.GeomConstants;
import melvotra.geometry.Plane3d;
import melvotra.geometry.Util3D;
import melvotra.geometry.manip.IHandle;
import melvotra.geometry.manip.IManipulatable;
import melvotra.geometry.search.ITest;
import melvotra.scene3d.picking.IIsectCollector;
import melvotra.scene3d.picking.IIsectFilter;

public class Triangle extends AFace implements IPolygon, IManipulatable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Corners are stored by reference as passed to the constructor, so later changes to those
	 * Point3d objects show in this triangle.
	 */
	public final Point3d p1, p2, p3;

	public Triangle( Point3d a, Point3d b, Point3d c )
	{
		p1 = a;
		p2 = b;
		p3 = c;
	}

	@Override
	public Triangle optimize( IPointOptimizer optimizer )
	{
		Point3d a = optimizer.getExisting( p1 );
		Point3d b = optimizer.getExisting( p2 );
		Point3d c = optimizer.getExisting( p3 );
		// Identity comparison: when the optimizer returns the very same objects for all three
		// corners, this triangle is reused instead of allocating a copy.
		if( a == p1 && b == p2 && c == p3 )
		{
			return this;
		}
		return new Triangle( a, b, c );
	}

	@Override
	public AABox getBoundingBox( AABox v )
	{
		v.add( p1 );
		v.add( p2 );
		v.add( p3 );
		return v;
	}

	@Override
	public IDOF getDOF()
	{
		return IDOF.FREE;
	}

	@Override
	public Triangle transform( Matrix4d m )
	{
		return new Triangle( Util3D.xform( m, p1 ), Util3D.xform( m, p2 ),
				Util3D.xform( m, p3 ) );
	}

	@Override
	public int getNumLoops()
	{
		return 1;
	}

	@Override
	public int getNumPoints( int loopIndex )
	{
		return 3;
	}

	@Override
	public Point3d getPoint( int loopIndex, int pt )
	{
		// loopIndex is ignored because there is only one loop; any pt outside 0 to 2 yields null.
		switch( pt )
		{
			case 0:
				return p1;
			case 1:
				return p2;
			case 2:
				return p3;
			default:
				return null;
		}
	}

	@Override
	public void getBoundary( List<ICurve> out )
	{
		PolyUtil.getBoundary( out, this );
	}

	@Override
	public Vector3d getNormal()
	{
		Vector3d n = Util3D.simplePolygonNormal(Arrays.asList(p1, p2, p3), 0.0);
		// When Util3D finds no normal, the zero vector is returned so callers never receive null.
		return n == null ? GeomConstants.VEC3D_ZERO : n;
	}

	@Override
	public IPolygon toPoly( double tol )
	{
		return this;
	}

	@Override
	public Plane3d getPlane()
	{
		Plane3d p = Util3D.simplePolygonPlane(Arrays.asList(p1, p2, p3), 0.0);
		if( p != null )
		{
			return p;
		}

		// Fallback plane uses the zero vector with p1 as its point.
		return new Plane3d( GeomConstants.VEC3D_ZERO, p1 );
	}

	@Override
	public Mesh triangulate(double tol)
	{
		Point3d[] pts = new Point3d[] { p1, p2, p3 };
		// One triangle over the three corners, in stored order.
		int[] indices = new int[] { 0, 1, 2 };
		return new Mesh( pts, indices, Mesh.PT_TRIANGLES );
	}

	@Override
	public boolean intersectsBox(Object stamp, IIsectFilter filter,
	        ConvexHull hull) {
		return PolyUtil.intersectsBox( stamp, this, filter, hull );
	}

	@Override
	public void pickPoints(IIsectCollector isect, IIsectFilter filter,
	        Object stamp, Point3d p1, Point3d p2, Vector3d ndir, ITest<AABox> search) {
		// Here p1 and p2 are the method parameters, which shadow the corner fields of the same
		// names.
		PolyUtil.pickPoints( this, isect, filter, stamp, p1, p2, ndir, search );
	}

	@Override
    public Point3d project(Point3d p) {
		Plane3d pl = getPlane();
		return pl.projectOntoPlane(p);
    }

	@Override
    public PointClassify classify(Point3d p, double tol) {
	    return PolyUtil.classify(this, p, tol);
    }

    @Override
    public Collection<? extends IHandle> generateManipHandles() {
        return PolyUtil.generateManipHandles( this );
    }
}
