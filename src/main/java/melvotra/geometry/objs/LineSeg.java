/*
 * A straight segment between two endpoints that works as a curve for evaluation, trimming,
 * transforming, bounding, meshing and picking, and also offers two endpoint handles for
 * interactive editing. The fields are final, and operations that change the shape return a new
 * LineSeg instead. Parameter t runs from 0 at p1 to 1 at p2 in get, evaluate, trim and getT. A
 * Handle holds the current segment and replaces it on every modify call, and end hands back the
 * latest one.
 */
package melvotra.geometry.objs;

import java.util.Arrays;
import java.util.Collection;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.ConvexHull;
import melvotra.geometry.Inter3D;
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

/**
 * immutable line segment object.
 */
public class LineSeg extends ACurve implements ILinearCurve, IManipulatable,
IParametricCurve
{
    static final long serialVersionUID = 1L;
    public final Point3d p1, p2;

    public LineSeg(Point3d p1, Point3d p2) { this.p1 = p1; this.p2 = p2; }

    @Override
    public boolean equals(Object o) 
    { 
        if(!(o instanceof LineSeg)) return false;
        LineSeg l = (LineSeg) o;
        // Uses the ordered comparison, so a segment and its reverse are not equal here.
        return equals(l, true);
    }
    
    public boolean equals(LineSeg l, boolean ordered) 
    {
        if(l == this) return true;
        // Unordered mode also accepts swapped endpoints, so (A,B) matches (B,A) only when ordered
        // is false.
        if(!ordered) return (p1.equals(l.p1) && p2.equals(l.p2)) || 
                            (p1.equals(l.p2) && p2.equals(l.p1));
        else return p1.equals(l.p1) && p2.equals(l.p2);
    }

    @Override
    public int getNumVerts() { return 2; }

    @Override
    public Point3d getVert(int i) { return i == 0 ? p1 : p2; }

    public double getT(Point3d p) 
    { 
        return Util3D.tOnLineSeg(p1, p2, p); 
    }

    public Point3d get(double t) 
    { 
        return Util3D.linesegPoint(p1, p2, t); 
    }    
    
    public LineSeg optimize(IPointOptimizer po)
    {
        Point3d np1 = po.getExisting(p1), np2 = po.getExisting(p2);
        // Identity comparison detects whether the optimizer substituted a shared point; when
        // neither endpoint changed, the same instance is returned without allocating.
        if(np1 != p1 || np2 != p2) return new LineSeg(np1, np2);
        else return this;
        
    }

    @Override
    public AABox getBoundingBox(AABox box) 
    {
        // Grows the caller's box in place and returns it, so calls can accumulate several
        // geometries into one box.
        box.add(p1); box.add(p2);
        return box;
    }

    public Vector3d getTangent(double t, Orient dir, boolean normalize) 
    { 
        // t is ignored because a segment's tangent is constant; POSITIVE points from p1 to p2 and
        // every other orientation points back.
        Vector3d v;
        switch(dir)
        {
        case POSITIVE:
            v = Util3D.vector(p1, p2);
            break;
        default:
            v = Util3D.vector(p2, p1);
        }
        if(normalize) Util3D.safeNormalize(v, 1e-09);
        return v;
    }

    public Point3d evaluate(double t) 
    {
        // Exact ends return copies of the endpoints, so the results carry no interpolation
        // rounding and callers cannot alter p1 or p2 through them.
        if(t == 0) return new Point3d(p1);
        else if(t == 1) return new Point3d(p2);
        return Util3D.linesegPoint(p1, p2, t);
    }

    public LineSeg negate() { return new LineSeg(p2, p1); }

    public LineSeg trim(double tstart, double tend) 
    {
        // The full range returns this; trim(1,0) yields copies of p2 and p1, a reversed segment.
        if(tstart == 0 && tend == 1) return this;
        return new LineSeg(evaluate(tstart), evaluate(tend));
    }

    public double length() { return p1.distance(p2); }
    
    public double lengthSq() { return p1.distanceSquared(p2); }

    public IDOF getDOF() { return IDOF.FREE; }

    public LineSeg transform(Matrix4d xform) 
    { 
        return new LineSeg(Util3D.xform(xform, p1), Util3D.xform(xform, p2)); 
    }
    
    /**
     * The argument is ignored because a segment needs no tessellation; the mesh is the single
     * index pair 0,1.
     */
    public Mesh getSegments(double unused)
    { 
        Point3d[] pv = {p1, p2};
        return new Mesh(pv, new int[] { 0, 1 }, Mesh.PT_LINESEGS);
    }

    public boolean intersectsBox(Object topobj, IIsectFilter filt, 
        ConvexHull box)
    {
        if(filt.acceptGeomType(topobj, GeomType.EDGE)) 
            return box.intersectsLineSeg(p1, p2, 1e-06);
        return false;
    }

    public void pickPoints(IIsectCollector collector, IIsectFilter filt, 
        Object topobj, Point3d rayStart, Point3d rayEnd, 
        Vector3d rayDir, ITest<AABox> fasthull)
    {
        // Endpoints are reported as vertex hits regardless of their distance from the ray.
        if(filt.acceptGeomType(topobj, GeomType.VERTEX)) // endpts
        {
            collector.add(topobj, p1, GeomType.VERTEX, this);
            collector.add(topobj, p2, GeomType.VERTEX, this);
        }
        if(filt.acceptGeomType(topobj, GeomType.EDGE)) // closest pt on line seg to ray
        {
            double[] inter = Inter3D.getNearestTLinesegLineSeg(rayStart, rayEnd, p1, p2, 
                1e-06);
            // inter[1] is read as this segment's parameter, and a null result adds no edge hit.
            if(inter != null)
                collector.add(topobj, Util3D.linesegPoint(p1, p2, inter[1]), GeomType.EDGE, this);
        }
    }

    public Point3d project(Point3d p, double tolerance) 
    { 
        // The tolerance argument plays no part in the result.
        return Inter3D.nearestPointOnLineSeg(p1, p2, p); 
    }

    public Collection<? extends IHandle> generateManipHandles() 
    {
        // Handle 0 moves p1 and handle 1 moves p2.
        return Arrays.asList(new Handle(this, 0), new Handle(this, 1));
    }

    protected static class Handle implements IHandle
    {
        public LineSeg d_geom;
        public final int d_ix;
    
        public Handle(LineSeg geom, int ix) { d_geom = geom; d_ix = ix; }
        
        @Override
        public boolean equals(Object o)
        { return o == this || ((o instanceof Handle) && ((Handle)o).d_ix == d_ix); }

        public IGeom getGeom() { return new Point(getLocation()); }
    
        protected Point3d getLocation() { return (d_ix == 0 ? d_geom.p1 : d_geom.p2); }
        public Pair<SnapMode, IIsectFilter> getPickFilter() { return null; }
    
        public IGeom getOriginalGeom() { return d_geom; }
        public ISnapConstraint getConstraint(Point3d initpt) { return null; }
    
        public void begin(Point3d origin, ISnapConstraint scs) { }
        public Object modify(Point3d pt) throws Exception 
        { 
            // Copies both endpoints, replaces the one at d_ix, and stores the rebuilt segment so
            // later calls build on it.
            Point3d[] pp = { d_geom.p1, d_geom.p2 };
            pp[d_ix] = pt;
            d_geom = newGeom(d_geom, d_ix, pp[0], pp[1]);
            return d_geom; 
        }
        
        /**
         * Overridable hook that builds the edited segment.
         */
        protected LineSeg newGeom(LineSeg old, int ix, Point3d p1, Point3d p2) 
        throws Exception
        {
            return new LineSeg(p1, p2);
        }
    
        public Object end() { return d_geom; }
    }
}
