/*
 * Wraps a 2D java.awt.Shape lying in the local z = 0 plane together with a local-to-world matrix,
 * and answers 3D queries by mapping path points out to world space or mapping rays back into the
 * local plane. An Area counts as one filled face; any other shape counts as curves, one per
 * subpath. explode turns these into AreaFace or ShapeCurve pieces, and the box, search and picking
 * queries all run through those pieces. The inverse matrix is computed lazily and held in a
 * soft-referenced cache, and the transient shape travels through custom serialization.
 */
package melvotra.geometry.objs;

import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.AreaUtil;
import melvotra.geometry.ConvexHull;
import melvotra.geometry.Inter2D;
import melvotra.geometry.Inter3D;
import melvotra.geometry.Plane3d;
import melvotra.geometry.ShapeUtil;
import melvotra.geometry.Spline2D;
import melvotra.geometry.Util;
import melvotra.geometry.Util3D;
import melvotra.geometry.search.IResult;
import melvotra.geometry.search.ITest;
import melvotra.scene3d.picking.GeomType;
import melvotra.scene3d.picking.IIsectCollector;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.util.theUtil;

/**
 * A {@link Shape} with an accompanying transformation.  Assumes that the shape is in the z = 0 plane
 * in local coordinates.
 */
public class ShapeGeom implements IGeom
{
    @SuppressWarnings( "hiding" )
    static final long serialVersionUID = 1L;

    /**
     * Transient because writeObject and readObject move it through ShapeUtil instead of default
     * serialization.
     */
    public final transient Shape shape;
    /**
     * Maps local shape coordinates (x, y, 0) to world coordinates.
     */
    public final Matrix4d lwXform;
    /**
     * Inverse of lwXform; the collector may clear it at any time and it is null after
     * deserialization, so read it only through getWLXform.
     */
    private transient SoftReference<Matrix4d> wlXformCache;

    public ShapeGeom( Shape shape, Matrix4d lwXform )
    {
        this.shape = shape;
        this.lwXform = lwXform;
    }

    public ShapeGeom( Shape shape, Plane3d plane )
    {
        this( shape, Util.getLocalToWorldXform( plane ) );
    }

    private void writeObject( ObjectOutputStream stream ) throws IOException
    {
        // Default fields go first and the shape follows; readObject must read them back in this
        // same order.
        stream.defaultWriteObject();
        ShapeUtil.writeShape( stream, shape );
    }

    private void readObject( ObjectInputStream stream ) throws IOException, ClassNotFoundException
    {
        stream.defaultReadObject();
        Shape shape = ShapeUtil.readShape( stream );

        try
        {
            // shape is final, so it cannot be assigned outside a constructor; the helper sets it
            // after the fact, and any failure there reaches the stream reader as an IOException.
            theUtil.assignFinalField( this, "shape", shape );
        }
        catch ( Exception ex )
        {
            throw new IOException( ex );
        }
    }

    private static Matrix4d invert( Matrix4d xform )
    {
        // Copies first so the in-place invert leaves the caller's matrix unchanged.
        Matrix4d wlXform = new Matrix4d( xform );
        wlXform.invert();
        return wlXform;
    }

    public Matrix4d getWLXform()
    {
        // While cached, every caller gets the same matrix instance.
        Matrix4d wlXform = ( wlXformCache != null ) ? wlXformCache.get() : null;

        // Either the cache was never filled or the collector cleared it; both cases recompute and
        // refill it.
        if ( wlXform == null )
        {
            wlXform = invert( lwXform );
            wlXformCache = new SoftReference<>( wlXform );
        }
        return wlXform;
    }

    @Override
    public boolean isAxisAlignedBlock( Matrix4d out_lwXform )
    {
        return false;
    }

    @Override
    public boolean isShell()
    {
        return true;
    }

    @Override
    public IGeom optimize( IPointOptimizer optimizer )
    {
        return this;
    }

    @Override
    public AABox getBoundingBox( AABox target )
    {
        target.add( ShapeUtil.getBounds( shape, lwXform ) );
        return target;
    }

    @Override
    public IDOF getDOF()
    {
        return IDOF.FREE;
    }

    @Override
    public IGeom transform( Matrix4d xform, XformOp op )
    {
        Matrix4d newXform = new Matrix4d( xform );
        // newXform = xform × lwXform: a local point first goes to world through lwXform and then
        // through xform. The new geometry shares the same shape object.
        newXform.mul( lwXform );

        return new ShapeGeom( shape, newXform );
    }

    @Override
    public int getNumPrims( int requestedDim )
    {
        // Bit 1 requests faces, bit 2 requests edges
        if ( shape instanceof Area )
        {
            // An Area is exactly one face and contributes no edges to the count.
            return ( requestedDim & 1 ) != 0 ? 1 : 0;
        }
        else if ( ( requestedDim & 2 ) != 0 )
        {
            // Counts subpaths that have at least one segment after their moveTo, with close
            // counted as a segment. Example: moveTo, lineTo, close, moveTo, moveTo, lineTo gives
            // 2, the same number of ShapeCurves that getCurves produces.
            int numPrims = 0;
            int numSegs = 0;
            double[] coords = new double[6];
            PathIterator itor = shape.getPathIterator( null );
            while ( !itor.isDone() )
            {
                switch ( itor.currentSegment( coords ) )
                {
                    case PathIterator.SEG_MOVETO:
                        if ( numSegs > 0 )
                        {
                            numPrims++;
                        }
                        numSegs = 0;
                        break;
                    default:
                        numSegs++;
                        break;
                }
                itor.next();
            }

            if ( numSegs > 0 )
            {
                numPrims++;
            }
            return numPrims;
        }
        else
        {
            return 0;
        }
    }

    @Override
    public boolean canExplode()
    {
        return true;
    }

    @Override
    public Collection<IGeom> explode( Collection<IGeom> target )
    {
        if ( shape instanceof Area )
        {
            // The cached inverse is handed to each piece so that none of them has to invert again.
            target.add( new AreaFace( (Area)shape, lwXform, getWLXform() ) );
        }
        else
        {
            getCurves( target, shape, lwXform, getWLXform() );
        }

        return target;
    }

    /**
     * Splits the path into one ShapeCurve per subpath. A moveTo that follows segments closes off
     * the current Path2D and starts a fresh one, and the last path is added after the loop. The
     * segment counting matches getNumPrims, so both agree on how many curves exist.
     */
    private static void getCurves(
        Collection<? super ICurve> target,
        Shape shape,
        Matrix4d lwXform,
        Matrix4d wlXform )
    {
        int numSegs = 0;
        double[] coords = new double[6];

        Path2D.Double path2d = new Path2D.Double();

        PathIterator itor = shape.getPathIterator( null );
        while ( !itor.isDone() )
        {
            int type = itor.currentSegment( coords );

            if ( type == PathIterator.SEG_MOVETO )
            {
                // A moveTo with no segments before it is not flushed, so it stays in the current
                // path ahead of the segments that follow.
                if ( numSegs > 0 )
                {
                    target.add( new ShapeCurve( path2d, lwXform, wlXform ) );
                    path2d = new Path2D.Double();
                }
                numSegs = 0;
            }
            else
            {
                numSegs++;
            }

            // Copies the segment into the current path using the layout PathIterator fills: one
            // coordinate pair for a line, two for a quad, three for a cubic.
            switch ( type )
            {
                case PathIterator.SEG_MOVETO:
                    path2d.moveTo( coords[0], coords[1] );
                    break;
                case PathIterator.SEG_LINETO:
                    path2d.lineTo( coords[0], coords[1] );
                    break;
                case PathIterator.SEG_QUADTO:
                    path2d.quadTo( coords[0], coords[1], coords[2], coords[3] );
                    break;
                case PathIterator.SEG_CUBICTO:
                    path2d.curveTo( coords[0], coords[1], coords[2], coords[3],
                        coords[4], coords[5] );
                    break;
                case PathIterator.SEG_CLOSE:
                    path2d.closePath();
                    break;
                default:
                    break;
            }
            itor.next();
        }

        if ( numSegs > 0 )
        {
            target.add( new ShapeCurve( path2d, lwXform, wlXform ) );
        }
    }

    private static Point3d xform( Matrix4d xform, Point2d pnt )
    {
        Point3d xpnt = new Point3d( pnt.x, pnt.y, 0.0 );
        xform.transform( xpnt );
        return xpnt;
    }

    /**
     * Each query explodes the shape anew into a fresh list; no pieces are kept between calls.
     */
    @Override
    public boolean intersectsBox( Object id, IIsectFilter filter, ConvexHull proxy )
    {
        // Use the exploded components of this shape to test
        for ( IGeom geom : explode( new ArrayList<IGeom>() ) )
            if ( geom.intersectsBox( id, filter, proxy ) )
                return true;
        return false;
    }

    @Override
    public void find( ITest<AABox> boxTest, IResult<? super IPrimitive> target )
    {
        // Use the exploded components of this shape to test
        for ( IGeom geom : explode( new ArrayList<IGeom>() ) )
            geom.find( boxTest, target );
    }

    @Override
    public void getAll( IResult<? super IPrimitive> target )
    {
        // Use the exploded components of this shape to test
        for ( IGeom geom : explode( new ArrayList<IGeom>() ) )
            geom.getAll( target );
    }

    @Override
    public void pickPoints( IIsectCollector target, IIsectFilter filter, Object id,
        Point3d origin, Point3d viewDir, Vector3d forward, ITest<AABox> boxTest )
    {
        // Use the exploded components of this shape to test
        for ( IGeom geom : explode( new ArrayList<IGeom>() ) )
            geom.pickPoints( target, filter, id, origin, viewDir, forward, boxTest );
    }

    /**
     * Shared picking routine for the exploded pieces; the piece is passed along so each hit is
     * reported against it. An Area reports face-flavoured vertex, edge and face types, while other
     * shapes report plain vertex and edge types and never a face.
     */
    private static void pickPoints( IPrimitive primitive, IIsectCollector target, IIsectFilter filter,
        Object id, Point3d origin, Point3d viewDir, Vector3d forward, ITest<AABox> boxTest,
        Shape shape, Matrix4d lwXform, Matrix4d wlXform )
    {
        GeomType vertex, edge, face;

        if ( shape instanceof Area )
        {
            vertex = GeomType.FACE_VERTEX;
            edge = GeomType.FACE_EDGE;
            face = GeomType.FACE;
        }
        else
        {
            vertex = GeomType.VERTEX;
            edge = GeomType.EDGE;
            face = null;
        }

        boolean hasVertex = filter.acceptGeomType( id, vertex );
        boolean hasEdge = filter.acceptGeomType( id, edge );
        boolean hasFace = face != null && filter.acceptGeomType( id, face );
        // When the filter rejects every relevant type, nothing is collected and no transforms are
        // done.
        if ( !hasVertex && !hasEdge && !hasFace )
            return;

        // Transform the primary vectors into local space
        if ( hasEdge || hasFace )
        {
            // Edge and face tests run in local 2D, so only they need the ray in local space;
            // vertex hits are produced directly in world space. forward is renormalised because
            // the inverse matrix need not preserve length.
            origin = Util3D.xform( wlXform, origin );
            viewDir = Util3D.xform( wlXform, viewDir );
            forward = Util3D.xform( wlXform, forward );
            forward.normalize();
        }

        if ( hasVertex )
            getVerts( primitive, target, id, vertex, shape, lwXform );

        if ( hasEdge )
            getClosestToEdges( primitive, target, id, origin, viewDir, forward, edge, shape, lwXform );

        if ( hasFace )
            getFaceIsect( primitive, target, id, origin, viewDir, forward, shape, lwXform );

    }

    /**
     * Reports each moveTo start and the end point of every drawing segment, mapped to world space.
     * Offsets 2 and 4 pick the last coordinate pair, so control points of quadratic and cubic
     * segments are skipped. Close adds nothing, since its target is the subpath start already
     * reported.
     */
    private static void getVerts( IPrimitive primitive, IIsectCollector target, Object id,
        GeomType geomType, Shape shape, Matrix4d lwXform )
    {
        // Test each point of the shape
        PathIterator itor = shape.getPathIterator( null );
        double[] coords = new double[6];
        while ( !itor.isDone() )
        {
            switch ( itor.currentSegment( coords ) )
            {
                case PathIterator.SEG_MOVETO:
                case PathIterator.SEG_LINETO:
                    target.add( id, ShapeUtil.extract3d( lwXform, coords, 0 ), geomType, primitive );
                    break;
                case PathIterator.SEG_QUADTO:
                    target.add( id, ShapeUtil.extract3d( lwXform, coords, 2 ), geomType, primitive );
                    break;
                case PathIterator.SEG_CUBICTO:
                    target.add( id, ShapeUtil.extract3d( lwXform, coords, 4 ), geomType, primitive );
                    break;
                case PathIterator.SEG_CLOSE:
                default:
                    break;
            }
            itor.next();
        }
    }

    private static void getClosestToEdges( IPrimitive primitive, IIsectCollector target, Object id,
        Point3d origin, Point3d viewDir, Vector3d forward, GeomType geomType, Shape shape, Matrix4d lwXform )
    {
        final double tol = 1.0e-9;

        // Find where ray intersects the z = 0 plane
        Point3d isect = new Point3d();
        boolean intersected = Inter3D.lineZPlaneIntersection( isect, origin, forward, 0.0, tol );
        // Edge candidates are measured from the ray's hit point on the plane, so without a hit
        // there is nothing to measure from.
        if ( !intersected )
        {
            return;
        }

        // Transform 3d -> 2d
        Point2d pivot = new Point2d( isect.x, isect.y );

        // pnt tracks the current pen position and firstPnt the start of the current subpath. Each
        // segment leaving pnt yields one nearest-point candidate, so a square drawn as moveTo,
        // three lineTo and close reports four.
        double[] coords = new double[6];
        Point2d pnt = null, firstPnt = null;
        PathIterator itor = shape.getPathIterator( null );
        while ( !itor.isDone() )
        {
            switch ( itor.currentSegment( coords ) )
            {
                case PathIterator.SEG_MOVETO:
                    firstPnt = ShapeUtil.extract2d( coords, 0 );
                    pnt = firstPnt;
                    break;
                case PathIterator.SEG_LINETO:
                    Point2d pnt2 = ShapeUtil.extract2d( coords, 0 );
                    // Find the nearest point to the line segment (in 2D) and unproject the
                    // result into 3D.  This point is on the z = 0 plane in local coordinates
                    Point2d np = Inter2D.nearestToLineSeg( pivot, pnt, pnt2 );
                    target.add( id, ShapeUtil.xform( lwXform, np.x, np.y ), geomType, primitive );
                    pnt = pnt2;
                    break;
                case PathIterator.SEG_QUADTO:
                    Point2d cp = ShapeUtil.extract2d( coords, 0 );
                    pnt2 = ShapeUtil.extract2d( coords, 2 );
                    np = nearestToQuadraticSpline( pivot, pnt, cp, pnt2 );
                    target.add( id, ShapeUtil.xform( lwXform, np.x, np.y ), geomType, primitive );
                    pnt = pnt2;
                    break;
                case PathIterator.SEG_CUBICTO:
                    Point2d cp1 = ShapeUtil.extract2d( coords, 0 );
                    Point2d cp2 = ShapeUtil.extract2d( coords, 2 );
                    pnt2 = ShapeUtil.extract2d( coords, 4 );
                    np = nearestToCubicSpline( pivot, pnt, cp1, cp2, pnt2 );
                    target.add( id, ShapeUtil.xform( lwXform, np.x, np.y ), geomType, primitive );
                    pnt = pnt2;
                    break;
                case PathIterator.SEG_CLOSE:
                    // Closing edge back to the start of the subpath
                    if ( !pnt.equals( firstPnt ) )
                    {
                        np = Inter2D.nearestToLineSeg( pivot, pnt, firstPnt );
                        target.add( id, ShapeUtil.xform( lwXform, np.x, np.y ), geomType, primitive );
                    }
                    break;
                default:
                    break;
            }
            itor.next();
        }
    }

    /**
     * Finds the curve parameter nearest the pivot and evaluates the curve there; the result stays
     * in the same local 2D space as the inputs.
     */
    private static Point2d nearestToQuadraticSpline( Point2d pivot, Point2d start, Point2d ctrl, Point2d end )
    {
        Spline2D.Quadratic curve = new Spline2D.Quadratic( start, ctrl, end );
        double t = curve.getClosestT( pivot );
        Point2d np = curve.get( t );
        return np;
    }

    /**
     * Cubic counterpart of nearestToQuadraticSpline, with two control points.
     */
    private static Point2d nearestToCubicSpline( Point2d pivot, Point2d start, Point2d ctrl1, Point2d ctrl2, Point2d end )
    {
        Spline2D.Cubic curve = new Spline2D.Cubic( start, ctrl1, ctrl2, end );
        double t = curve.getClosestT( pivot );
        Point2d np = curve.get( t );
        return np;
    }

    private static void getFaceIsect( IPrimitive primitive, IIsectCollector target, Object id,
        Point3d origin, Point3d viewDir, Vector3d forward, Shape shape, Matrix4d lwXform )
    {
        // Find where ray intersects the z = 0 plane
        Point3d isect = new Point3d();
        boolean intersected = Inter3D.lineZPlaneIntersection( isect, origin, forward, 0.0, 1.0e-9 );
        if ( !intersected )
        {
            return;
        }

        // Check that the intersection point is in the shape (in its local coordinate system)
        Point2D.Double pnt = new Point2D.Double( isect.x, isect.y );
        // Containment follows the shape's own interior definition in local coordinates; the hit is
        // reported at the world-space image of the plane point.
        if ( shape.contains( pnt ) )
        {
            target.add( id, ShapeUtil.xform( lwXform, isect.x, isect.y ), GeomType.FACE, primitive );
        }
    }

    /**
     * One subpath of a non-Area shape, exposed as an edge primitive; the primitive type 2 matches
     * the edge bit tested in getNumPrims.
     */
    public static class ShapeCurve extends ShapePrimitive<Shape> implements ICurve
    {
        public ShapeCurve( Shape shape, Matrix4d lwXform, Matrix4d wlXform )
        {
            super( shape, lwXform, wlXform );
        }

        @Override
        protected int getPrimType()
        {
            // Edge
            return 2;
        }

        @Override
        public ICurve optimize( IPointOptimizer optimizer )
        {
            return this;
        }

        @Override
        public Point3d project( Point3d pnt, double tol )
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public ICurve transform( Matrix4d xform )
        {
            // Composes like ShapeGeom.transform, but computes the inverse at once because the
            // primitive holds it in a final field.
            Matrix4d newXform = new Matrix4d( xform );
            newXform.mul( lwXform );

            return new ShapeCurve( shape, newXform, ShapeGeom.invert( newXform ) );
        }

        @Override
        public boolean intersectsBox( Object id, IIsectFilter filter, ConvexHull proxy )
        {
            // Rejects early when the filter takes neither edges nor vertices, before any polyline
            // is built.
            if ( !( filter.acceptGeomType( id, GeomType.EDGE ) || filter.acceptGeomType( id, GeomType.VERTEX ) ) )
                return false;

            // TODO: Intersect chain of edges with bounding volume
            // For now, just perform a broad intersect
            return getSegments( 1e-3 ).intersectsBox( id, filter, proxy );
        }

        /**
         * Turns the subpath into a line-segment mesh in world space, reading only moveTo, lineTo
         * and close; close repeats the start vertex to shut the loop. Consecutive vertices are
         * joined, so n vertices give n - 1 segments. For moveTo, lineTo, lineTo, close the
         * vertices are A, B, C, A and the indices are 0,1, 1,2, 2,3.
         */
        @Override
        public Mesh getSegments( double tol )
        {
            Point3d startPnt = null;
            double[] coords = new double[6];
            List<Point3d> verts = new ArrayList<>();
            PathIterator itor = ShapeUtil.getPathIterator( shape, null, tol );
            while ( !itor.isDone() )
            {
                switch ( itor.currentSegment( coords ) )
                {
                    case PathIterator.SEG_MOVETO:
                        // getCurves hands each ShapeCurve a single subpath, so a second moveTo is
                        // not expected here.
                        assert verts.isEmpty();
                        startPnt = ShapeUtil.extract3d( lwXform, coords, 0 );
                        verts.add( startPnt );
                        break;
                    case PathIterator.SEG_CLOSE:
                        verts.add( startPnt );
                        break;
                    case PathIterator.SEG_LINETO:
                        verts.add( ShapeUtil.extract3d( lwXform, coords, 0 ) );
                        break;
                    default:
                        break;
                }
                itor.next();
            }

            Point3d[] coarseVerts = verts.toArray( new Point3d[verts.size()] );

            int[] indices = new int[( coarseVerts.length - 1 ) * 2];
            for ( int i = 0, k = 0; i < ( coarseVerts.length - 1 ); i++, k += 2 )
            {
                indices[k] = i;
                indices[k + 1] = i + 1;
            }

            return new Mesh( coarseVerts, indices, Mesh.PT_LINESEGS );
        }
    }

    /**
     * An Area exposed as a planar face; the primitive type 1 matches the face bit in getNumPrims.
     * Polygon-based operations convert the area with AreaUtil.toPoly each time they are called.
     */
    public static class AreaFace extends ShapePrimitive<Area> implements IPlanarFace
    {
        public AreaFace( Area shape, Matrix4d lwXform, Matrix4d wlXform )
        {
            super( shape, lwXform, wlXform );
        }

        @Override
        public IFace optimize( IPointOptimizer optimizer )
        {
            return this;
        }

        @Override
        public IPolygon toPoly( double tol )
        {
            return AreaUtil.toPoly( shape, lwXform, tol );
        }

        @Override
        public Plane3d getPlane()
        {
            return Util.getPlane( lwXform );
        }

        @Override
        protected int getPrimType()
        {
            // Face
            return 1;
        }

        @Override
        public Point3d project( Point3d pnt )
        {
            return Util.getPlane( lwXform ).projectOntoPlane( pnt );
        }

        @Override
        public PointClassify classify( Point3d pnt, double tol )
        {
            // Tests containment in local 2D against the area; only INSIDE or OUTSIDE is ever
            // returned.
            Point3d localPnt = Util3D.xform( wlXform, pnt );
            if ( shape.contains( localPnt.x, localPnt.y ) )
                return PointClassify.INSIDE;
            else
                return PointClassify.OUTSIDE;
        }

        @Override
        public void getBoundary( List<ICurve> result )
        {
            // The boundary is the area's outline, split per subpath and reusing this face's
            // matrices.
            ShapeGeom.getCurves( result, shape, lwXform, wlXform );
        }

        @Override
        public IFace transform( Matrix4d xform )
        {
            Matrix4d newXform = new Matrix4d( xform );
            newXform.mul( lwXform );

            return new AreaFace( shape, newXform, ShapeGeom.invert( newXform ) );
        }

        @Override
        public boolean intersectsBox( Object id, IIsectFilter filter, ConvexHull proxy )
        {
            // Early reject when the filter accepts no face-related type.
            if ( !( filter.acceptGeomType( id, GeomType.FACE )
                || filter.acceptGeomType( id, GeomType.FACE_EDGE ) || filter.acceptGeomType( id, GeomType.FACE_VERTEX ) ) )
                return false;

            // TODO: Do this properly.  For now, just invoke the broad intersector.
            IPolygon poly = AreaUtil.toPoly( shape, lwXform, 1e-3 );
            return poly.intersectsBox( id, filter, proxy );
        }

        @Override
        public Mesh triangulate( double tol )
        {
            IPolygon poly = AreaUtil.toPoly( shape, lwXform, tol );
            return poly.triangulate( tol );
        }
    }

    /**
     * Common base for the exploded pieces. It keeps the shape together with both matrices, so
     * picking and classification need no inversion, and it routes picking into ShapeGeom's static
     * routine with itself as the reported primitive.
     */
    private static abstract class ShapePrimitive<T extends Shape> extends APrimitive
    {
        public final T shape;
        public final Matrix4d lwXform;
        public final Matrix4d wlXform;

        public ShapePrimitive( T shape, Matrix4d lwXform, Matrix4d wlXform )
        {
            this.shape = shape;
            this.lwXform = lwXform;
            this.wlXform = wlXform;
        }

        @Override
        public AABox getBoundingBox( AABox target )
        {
            target.add( ShapeUtil.getBounds( shape, lwXform ) );
            return target;
        }

        @Override
        public IDOF getDOF()
        {
            return IDOF.FREE;
        }

        @Override
        public IGeom transform( Matrix4d xform, XformOp op )
        {
            // Forwards to the subclass's single-argument transform.
            return transform(xform);
        }

        @Override
        public void pickPoints(
            IIsectCollector target, IIsectFilter filter, Object id,
            Point3d origin, Point3d viewDir, Vector3d forward, ITest<AABox> boxTest )
        {
            ShapeGeom.pickPoints( this, target, filter, id, origin, viewDir, forward, boxTest, shape, lwXform, wlXform );
        }
    }
}
