/*
 * Represents a four-cornered face whose corners p1 to p4, taken in that order, form its single
 * loop. Bounds, transformation and triangulation work on the four points directly. Boundary
 * extraction, box intersection, picking, classification and handle generation hand the quad, as an
 * IPolygon, to PolyUtil. Plane and normal are fitted to the corner list, with a zero-normal result
 * when no fit is found.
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

public class Quad extends AFace implements IPolygon, IManipulatable
{
    @SuppressWarnings( "hiding" )
    static final long serialVersionUID = 1L;

    /**
     * Corners in loop order: getPoint numbers them 0 to 3, and triangulate relies on this order.
     */
    public final Point3d p1;
    public final Point3d p2;
    public final Point3d p3;
    public final Point3d p4;

    public Quad( Point3d p1, Point3d p2, Point3d p3, Point3d p4 )
    {
        this.p1 = p1;
        this.p2 = p2;
        this.p3 = p3;
        this.p4 = p4;
    }

    @Override
    public Quad optimize( IPointOptimizer optimizer )
    {
        Point3d np1 = optimizer.getExisting( p1 );
        Point3d np2 = optimizer.getExisting( p2 );
        Point3d np3 = optimizer.getExisting( p3 );
        Point3d np4 = optimizer.getExisting( p4 );

        // Reference comparison: when the optimizer hands back the very same instances for all four
        // corners, this quad is reused instead of rebuilt.
        if ( p1 == np1 && p2 == np2 && p3 == np3 && p4 == np4 )
            return this;

        return new Quad( np1, np2, np3, np4 );
    }

    @Override
    public AABox getBoundingBox( AABox target )
    {
        // Grows the caller's box rather than resetting it, so several geometries can be
        // accumulated into one box.
        target.add( p1 );
        target.add( p2 );
        target.add( p3 );
        target.add( p4 );
        return target;
    }

    @Override
    public IDOF getDOF()
    {
        return IDOF.FREE;
    }

    @Override
    public Quad transform( Matrix4d xform )
    {
        return new Quad( Util3D.xform( xform, p1 ), Util3D.xform( xform, p2 ), Util3D.xform( xform, p3 ),
            Util3D.xform( xform, p4 ) );
    }

    @Override
    public int getNumLoops()
    {
        return 1;
    }

    @Override
    public int getNumPoints( int loopNum )
    {
        return 4;
    }

    @Override
    public Point3d getPoint( int loopNum, int pointNum )
    {
        // loopNum is not consulted because the quad has only one loop; a pointNum outside 0 to 3
        // yields null.
        switch ( pointNum )
        {
            case 0:
                return p1;
            case 1:
                return p2;
            case 2:
                return p3;
            case 3:
                return p4;
            default:
                return null;
        }
    }

    @Override
    public IPolygon toPoly( double tol )
    {
        // A quad already is a polygon, so the same object serves for any tolerance.
        return this;
    }

    @Override
    public Plane3d getPlane()
    {
        // When no plane is fitted, a plane through p1 with a zero normal is returned, so callers
        // and project never receive null.
        Plane3d plane = Util3D.simplePolygonPlane( Arrays.asList( p1, p2, p3, p4 ), 0.0 );
        if ( plane != null )
            return plane;

        return new Plane3d( GeomConstants.VEC3D_ZERO, p1 );
    }

    @Override
    public void getBoundary( List<ICurve> targetEdgeList )
    {
        PolyUtil.getBoundary( targetEdgeList, this );
    }

    @Override
    public Vector3d getNormal()
    {
        Vector3d n = Util3D.simplePolygonNormal( Arrays.asList( p1, p2, p3, p4 ), 0.0 );
        // Same fallback idea as getPlane: a zero vector instead of null when the corners give no
        // normal.
        return n == null ? GeomConstants.VEC3D_ZERO : n;
    }

    @Override
    public Mesh triangulate( double tol )
    {
        Point3d[] verts = new Point3d[] { p1, p2, p3, p4 };
        // Two triangles share the diagonal p2–p4: (p1, p2, p4) and (p4, p2, p3), given as indices
        // into verts.
        int[] indices = new int[] { 0, 1, 3, 3, 1, 2 };
        return new Mesh( verts, indices, Mesh.PT_TRIANGLES );
    }

    @Override
    public boolean intersectsBox( Object id, IIsectFilter filter, ConvexHull proxy )
    {
        return PolyUtil.intersectsBox( id, this, filter, proxy );
    }

    @Override
    public void pickPoints( IIsectCollector result, IIsectFilter filter, Object id,
        Point3d origin, Point3d viewDir, Vector3d forward, ITest<AABox> boxTest )
    {
        PolyUtil.pickPoints( this, result, filter, id, origin, viewDir, forward, boxTest );
    }

    @Override
    public Point3d project( Point3d pnt )
    {
        return getPlane().projectOntoPlane( pnt );
    }

    @Override
    public PointClassify classify( Point3d pnt, double tol )
    {
        return PolyUtil.classify( this, pnt, tol );
    }

    @Override
    public Collection<? extends IHandle> generateManipHandles()
    {
        return PolyUtil.generateManipHandles( this );
    }
}
