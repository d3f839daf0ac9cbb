/*
 * Represents a sphere face by a center and radius. transform maps the center and one surface point
 * through the matrix and takes their distance as the new radius. optimize swaps in the optimizer's
 * shared copy of the center. Both methods hand back the same instance when nothing changed, so
 * callers can detect a change by reference.
 */
package melvotra.geometry.objs;

import java.util.List;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.ConvexHull;
import melvotra.geometry.Util3D;
import melvotra.geometry.search.ITest;
import melvotra.scene3d.picking.IIsectCollector;
import melvotra.scene3d.picking.IIsectFilter;

public class Sphere extends AFace
{
	private static final long serialVersionUID = 1L;

	public final Point3d center;
	public final double radius;

	public Sphere( Point3d center, double radius )
	{
		this.center = center;
		this.radius = radius;
	}

	@Override
	public Sphere transform( Matrix4d xform )
	{
		Point3d c = new Point3d( center );
		// The radius is measured along the mapped +x direction only: center (0,0,0) with radius 2,
		// under an x-scale of 3, gives e = (6,0,0) and a radius of 6.
		Point3d e = new Point3d( center.x + radius, center.y, center.z );
		xform.transform( c );
		xform.transform( e );
		double r = e.distance( c );
		if( c.equals( center ) && r == radius )
		{
			return this;
		}
		return new Sphere( c, r );
	}

	@Override
	public IFace optimize( IPointOptimizer optimizer )
	{
		Point3d ec = optimizer.getExisting( center );
		if( ec == center )
		{
			return this;
		}
		return new Sphere( ec, radius );
	}

	@Override
	public Mesh triangulate( double tol )
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public void getBoundary( List<ICurve> out )
	{

	}

	@Override
	public Point3d project( Point3d p )
	{
		Vector3d v = Util3D.vector( center, p );
		// A zero result means p lies within the 1e-9 tolerance of the center, where no direction
		// exists, so a fixed surface point on +x is returned instead.
		if( Util3D.safeNormalize( v, 1e-9 ) == 0.0 )
		{
			return new Point3d( center.x + radius, center.y, center.z );
		}
		v.scale( radius );
		return Util3D.add( center, v );
	}

	@Override
	public PointClassify classify( Point3d p, double tol )
	{
		return PointClassify.INSIDE;
	}

	@Override
	public AABox getBoundingBox( AABox v )
	{
		return new AABox( center.x - radius, center.y - radius, center.z - radius, center.x + radius, center.y + radius, center.z + radius );
	}

	@Override
	public IDOF getDOF()
	{
		return IDOF.FREE;
	}

	@Override
	public boolean intersectsBox( Object stamp, IIsectFilter filter, ConvexHull hull )
	{
		return false;
	}

	@Override
	public void pickPoints( IIsectCollector isect, IIsectFilter filter, Object stamp,
			Point3d start, Point3d end, Vector3d ndir, ITest<AABox> search )
	{

	}

}
