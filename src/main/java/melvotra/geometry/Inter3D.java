/*
 * Floating-point intersection, proximity and containment tests in 3D, using javax.vecmath points
 * and vectors, for lines, rays, segments, planes, polygons, axis-aligned boxes, spheres, capsules
 * and triangles. Most tests use the parametric form p + t*v. A core routine computes the t values
 * and returns NaN or null when the case is degenerate. Thin wrappers turn those values into
 * points, write them into caller-supplied store objects, or limit them to a ray (t ≥ 0) or a
 * segment (t in [0,1]) through the Util clamping helpers. Tolerances are passed on each call, and
 * several overloads that take none fall back to DBL_EPSILON. The class keeps no state of its own:
 * results come back as new objects or are written into points and arrays the caller passes in.
 */
package melvotra.geometry;

import java.util.Arrays;
import java.util.Random;

import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.search.Containment;
import melvotra.util.theUtil;

/**
 * Real-valued intersection methods.
 */
public class Inter3D {

    /**
     * Default tolerance used by the overloads of lineSegLineSegProximity, lineLineProximity,
     * lineLineSegProximity and testTriSphere that take no eps argument.
     */
    public static final double DBL_EPSILON=1e-9;

    /**
     * Builds the line direction from p2 - p1 and delegates to the point-plus-direction overload,
     * so store receives the hit point and false means the line was judged parallel to the plane.
     */
    public static boolean linePlaneIntersection(Point3d store, Point3d p1, Point3d p2, Plane3d plane, double eps) {
        Vector3d normlv = new Vector3d();
        normlv.sub(p2,p1);
        // Normalizing makes the parallel test in linePlaneIntersectionT compare the normal's
        // component along a unit direction against eps, so the test does not depend on how far
        // apart p1 and p2 are.
        normlv.normalize();
        return linePlaneIntersection(store,p1,normlv,plane,eps);
    }

    /**
     * Returns t such that point + t*lvec lies on the plane, reading the plane as x*X + y*Y + z*Z +
     * w = 0. For example, plane (0,0,1,-2), point at the origin and lvec (0,0,4) give mu = 4 and t
     * = -(-2)/4 = 0.5, which is the point (0,0,2).
     */
    public static double linePlaneIntersectionT(Point3d point, Vector3d lvec,
              Plane3d plane, double eps) {
        // Dot product of the direction with the plane's normal coefficients; if it is near zero
        // the line runs parallel to the plane and NaN is returned, which every caller here checks.
        double mu = lvec.x*plane.x + lvec.y*plane.y + lvec.z*plane.z;
        if (theUtil.eq0(mu,eps))
            return Double.NaN;
        // Signed plane value at the start point, divided by the rate at which that value changes
        // per unit of t, with the sign flipped.
        return -(plane.w + plane.x*point.x + plane.y*point.y + plane.z*point.z) / mu;
    }

    /**
     * Writes the hit into store only when a finite t exists; on false, store is left as it was.
     */
    public static boolean linePlaneIntersection(Point3d store, Point3d point, Vector3d lvec, Plane3d plane, double eps) {
        double mu = linePlaneIntersectionT(point,lvec,plane,eps);
        if (Double.isNaN(mu))
            return false;
        store.x = point.x + lvec.x*mu;
        store.y = point.y + lvec.y*mu;
        store.z = point.z + lvec.z*mu;
        return true;
    }

    /**
     * Allocating form: returns a new point, or null when the line is parallel to the plane.
     */
    public static Point3d linePlaneIntersection(Point3d point, Vector3d lvec, Plane3d plane, double eps) {
        Point3d rv = new Point3d();
        return linePlaneIntersection(rv,point,lvec,plane,eps) ? rv : null;
    }

    /**
     * The direction is p1 - p0, so t in [0,1] covers exactly the segment.
     */
    public static Point3d lineSegPlaneIntersection(Point3d p0, Point3d p1, Plane3d plane, double eps) {
        Vector3d lvec = Util3D.vector(p0,p1);
        double mu = linePlaneIntersectionT(p0,lvec,plane,eps);
        if (Double.isNaN(mu))
            return null;
        // Util.clampTIfValid is expected to pull a t lying just outside [0,1] (within eps) back to
        // the range; a NaN result is treated as a miss.
        mu = Util.clampTIfValid(mu, 0, 1, eps);
        return Double.isNaN(mu) ? null : Util3D.linesegPoint(p0,p1,mu);
    }

    /**
     * Same as the segment version, but only the lower bound 0 is enforced, which keeps the hit on
     * the forward side of p0.
     */
    public static Point3d rayPlaneIntersection(Point3d p0, Vector3d lvec, Plane3d plane, double eps) {
        double mu = linePlaneIntersectionT(p0,lvec,plane,eps);
        if (Double.isNaN(mu))
            return null;
        mu = Util.clampTIfValid(mu, 0, Double.MAX_VALUE, eps);
        return Double.isNaN(mu) ? null : Util3D.linePoint(p0,lvec,mu);
    }


    /**
     * Intersects the line with the plane X = plane. The parallel test is on lvec.x alone, and the
     * t value is the X distance to go divided by the X rate.
     */
    public static boolean lineXPlaneIntersection(Point3d store,
            Point3d point, Vector3d lvec, double plane, double eps) {
        if (theUtil.eq0(lvec.x,eps)) return false;
        double mu = (plane - point.x)/lvec.x;
        // The matching coordinate is written as the plane value itself instead of being
        // recomputed, so the result lies exactly on the plane.
        store.x = plane;
        store.y = point.y + lvec.y*mu;
        store.z = point.z + lvec.z*mu;
        return true;
    }

    public static boolean lineYPlaneIntersection(Point3d store,
            Point3d point, Vector3d lvec, double plane, double eps) {
        if (theUtil.eq0(lvec.y,eps)) return false;
        double mu = (plane - point.y)/lvec.y;
        store.x = point.x + lvec.x*mu;
        store.y = plane;
        store.z = point.z + lvec.z*mu;
        return true;
    }

    public static boolean lineZPlaneIntersection(Point3d store,
            Point3d point, Vector3d lvec, double plane, double eps) {
        if (theUtil.eq0(lvec.z,eps)) return false;
        double mu = (plane - point.z)/lvec.z;
        store.x = point.x + lvec.x*mu;
        store.y = point.y + lvec.y*mu;
        store.z = plane;
        return true;
    }

    /**
     * Allocating form of the Z-plane test; returns null when lvec.z is within eps of zero.
     */
    public static Point3d lineZPlaneIntersection(Point3d point, Vector3d lvec,
    double plane, double eps) {
        Point3d rv = new Point3d();
        return lineZPlaneIntersection(rv,point,lvec,plane,eps) ? rv : null;
    }

    /**
     * Copies the result of the allocating overload into store; store is untouched when there is no
     * hit.
     */
    public static boolean lineSegPolyIntersection(Point3d store,
            Point3d p0, Point3d p1, Vector3d lvec, Plane3d plane, double eps,
            Point3d... poly) {
        Point3d i = lineSegPolyIntersection(p0,p1,plane,eps,poly);
        if (i != null) {
            store.set(i);
            return true;
        }
        return false;
    }

    /**
     * The hit must fall within the segment's t range [0,1], with eps slack at both ends, and then
     * inside the polygon according to the convex test in pointInPoly.
     */
    public static Point3d lineSegPolyIntersection(Point3d p0, Point3d p1, Plane3d plane, double eps, Point3d... poly) {
        Vector3d lvec = Util3D.vector(p0,p1);
        double mu = linePlaneIntersectionT(p0,lvec,plane,eps);
        // NaN covers a segment parallel to the plane; the two range checks reject hits before p0
        // or past p1 by more than eps.
        if (Double.isNaN(mu) || !theUtil.ge0(mu,eps) || !theUtil.le(mu,1,eps)) {
            return null;
        }
        Point3d i = Util3D.linePoint(p0,lvec,mu);
        // Containment uses classifyConvexPolyPoint, so a hit on the polygon boundary counts as
        // inside.
        return pointInPoly(eps,i,poly) ? i : null;
    }

    /**
     * Allocating form of the line-polygon test; null on any miss.
     */
    public static Point3d linePolyIntersection(Point3d point, Vector3d lvec, Plane3d plane, double eps, Point3d... poly) {
        Point3d rv = new Point3d();
        return linePolyIntersection(rv,point,lvec,plane,eps,poly) ? rv : null;
    }


    /**
     * Needs at least three polygon vertices.
     */
    public static boolean linePolyIntersection(Point3d store, Point3d point, Vector3d lvec, Plane3d plane, double eps, Point3d... poly) {
        assert poly.length >= 3;
        // The plane test always uses the fixed tolerance 1e-9, and eps only reaches the polygon
        // test. Store holds the plane hit even when false is returned because the hit lies outside
        // the polygon.
        if (!linePlaneIntersection(store,point,lvec,plane,1e-9)) return false;
        return pointInPoly(eps,store,poly);
    }



   /**
    * True when testPoint lies within tolerance of the line through point along lvec.
    */
   public static boolean linePointIntersect(Point3d point, Vector3d lvec, Point3d testPoint, double eps) {
        Point3d closest = linePointProximity(point,lvec,testPoint);
        Vector3d diff = new Vector3d();
        diff.sub(testPoint,closest);
        // The squared distance is compared with eps itself, so eps acts as a squared tolerance
        // here.
        return diff.lengthSquared() <= eps;
    }

    /**
     * Projects pt onto the line and returns t = i·(pt-p0)/|i|². For example, p0 at the origin, i =
     * (2,0,0) and pt = (3,5,0) give 6/4 = 1.5, the point (3,0,0). i must be non-zero, since |i|²
     * is the divisor.
     */
    public static double nearestTOnLine(Point3d p0, Vector3d i, Point3d pt) {
        double d = i.x*i.x + i.y*i.y + i.z*i.z;
        double divisor=(i.x*(pt.x-p0.x) + i.y*(pt.y-p0.y) + i.z*(pt.z-p0.z));
        return divisor / d;
    }

    /**
     * Segment version of the projection, with t clamped to [0,1]; a zero-length segment returns 0,
     * which is the point p0.
     */
    public static double nearestTOnLineSeg(Point3d p0, Point3d p1, Point3d pt) {
        double ax = p1.x-p0.x, ay = p1.y-p0.y, az=p1.z-p0.z;
        double d = (ax*ax + ay*ay + az*az);
        if (d == 0) return 0;
        double divisor=(ax*(pt.x-p0.x) + ay*(pt.y-p0.y) + az*(pt.z-p0.z));
        // The projection falls before p0, so p0 is the nearest point.
        if (divisor <= 0) return 0;
        // Comparing the raw dot product with d avoids a division for the case past p1.
        if (divisor >= d) return 1;
        return divisor / d;
    }

    /**
     * Squared distance from pt to the infinite line, by Pythagoras: |pt-p0|² minus the squared
     * projected length. With p0 at the origin, i = (2,0,0) and pt = (3,5,0) this gives 34 - 36/4 =
     * 25.
     */
    public static double distSqToNearestPtOnLine(Point3d p0, Vector3d i, Point3d pt) {
        double d = i.x*i.x + i.y*i.y + i.z*i.z;
        double divisor=(i.x*(pt.x-p0.x) + i.y*(pt.y-p0.y) + i.z*(pt.z-p0.z));
        return (pt.x-p0.x)*(pt.x-p0.x) + (pt.y-p0.y)*(pt.y-p0.y)
                + (pt.z-p0.z)*(pt.z-p0.z) - (divisor*divisor / d);
    }

    /**
     * Squared distance from pt to the segment. Before p0 and past p1 the distance is to the nearer
     * endpoint; otherwise it is the perpendicular distance, computed as on the line.
     */
    public static double distSqToNearestPtOnLineSeg(Point3d p0, Point3d p1, Point3d pt) {
        double ax = p1.x-p0.x, ay = p1.y-p0.y, az=p1.z-p0.z;
        double d = (ax*ax + ay*ay + az*az);
        // A degenerate segment reduces to a point-to-point distance, which also avoids dividing by
        // zero below.
        if (d == 0) return pt.distanceSquared(p0);
        double x = pt.x-p0.x, y = pt.y-p0.y, z=pt.z-p0.z;
        double divisor=(ax*x + ay*y + az*z);
        if (divisor <= 0) return pt.distanceSquared(p0);
        if (divisor >= d) return pt.distanceSquared(p1);
        // Rounding in the subtraction can go slightly negative for points on the segment, so the
        // result is floored at 0.
        return Math.max(0, x*x + y*y + z*z - (divisor*divisor / d));
    }

    /**
     * Point on the line at the projected t; i need not be unit length.
     */
    public static Point3d nearestPointOnLine(Point3d p0, Vector3d i, Point3d pt) {
        double mu = nearestTOnLine(p0,i,pt);
        return Util3D.linePoint(p0,i,mu);
    }

    /**
     * Nearest point on the segment, using the clamped t from nearestTOnLineSeg.
     */
    public static Point3d nearestPointOnLineSeg(Point3d p0, Point3d p1, Point3d pt) {
        double mu = nearestTOnLineSeg(p0,p1,pt);
        return Util3D.linesegPoint(p0,p1,mu);
    }

    /**
     * Returns the point on segment p at the shared t pair from copLineSegLineSegT, or null when
     * the lines are parallel or the meeting point lies outside either segment.
     */
    public static Point3d copLineSegLineSeg(
          Point3d p0, Point3d p1, Point3d q0, Point3d q1, double eps) {
        double[] mus = copLineSegLineSegT(p0,p1,q0,q1,eps);
        return mus == null ? null : Util3D.linesegPoint(p0,p1,mus[0]);
    }

    /**
     * Directions are built from the endpoints, so both t values are in segment units where [0,1]
     * spans each segment.
     */
    public static double[] copLineSegLineSegT(
      Point3d p0, Point3d p1, Point3d q0, Point3d q1, double eps) {
        Vector3d dp = Util3D.vector(p0,p1);
        Vector3d dq = Util3D.vector(q0,q1);
        double[] mus = new double[2];
        if (!copLineLine(p0,dp,q0,dq,mus,eps))
            return null;
        // The array form of Util.clampTIfValid must accept both values within eps of [0,1]; a
        // false result rejects the pair.
        if (!Util.clampTIfValid(mus,0,1,eps))
            return null;
        return mus;
    }

    /**
     * Builds the plane through a, b and c and tests whether x's plane value is within eps of zero;
     * the scale of that value depends on how Plane3d sizes its normal.
     */
    public static boolean areCoplanar(Point3d a, Point3d b, Point3d c,
                                     Point3d x, double eps) {
        return (Math.abs(new Plane3d(a,b,c).dot(x)) <= eps);
    }

    /**
     * Solves p + s*dp = q + t*dq and stores s in store[0] and t in store[1], using s =
     * ((q-p)×dq)·(dp×dq)/|dp×dq|². For example, p at the origin, dp = (1,0,0), q = (1,-1,0) and dq
     * = (0,1,0) give s = 1 and t = 1, both meeting at (1,0,0). Callers rely on the two lines being
     * coplanar.
     */
    public static boolean copLineLine(
            Point3d p, Vector3d dp, Point3d q, Vector3d dq,
            double[] store, double eps) {
        assert store.length >= 2;
        Vector3d dpcdq = Util3D.cross(dp,dq);
        double m2 = dpcdq.lengthSquared();
        // |dp×dq| near zero means parallel or degenerate directions; store is left unwritten and
        // false is returned.
        if (theUtil.eq0(Math.sqrt(m2),eps)) return false;
        // One reciprocal of |dp×dq|² is shared by both t values.
        double mr2 = 1f/m2;
        Vector3d pq = Util3D.vector(p,q);
        Vector3d tmp = new Vector3d();
        tmp.cross(pq,dq);
        store[0] = Util3D.dot(tmp,dpcdq)*mr2;
        // Negating both pq and the cross product turns the same formula into the one for t on the
        // q line, with the roles of the two lines swapped.
        dpcdq.negate();
        pq.negate();
        tmp.cross(pq,dp);
        store[1] = Util3D.dot(tmp,dpcdq)*mr2;
        return true;
    }

    /**
    * Checks coplanar line vs. line segment intersection.  Stores
    * the t values of the intersection in mus, testing the segment-t value with
    * the appropriate eps.
    * @param eps epsilon for testing coplanarity and line intersection
    * @param segEps epsilon for line segment t intersection
    * @return true if the line crosses the segment
    */
    public static boolean copLineLineSeg(
            Point3d p, Vector3d dp, Point3d q0, Point3d q1,
            double[] mus, double eps, double segEps) {
        // The segment direction spans q0 to q1, so mus[1] is in segment units while mus[0] stays
        // an unbounded line parameter.
        Vector3d dq = Util3D.vector(q0,q1);
        if (!copLineLine(p,dp,q0,dq,mus,eps)) return false;
        // The clamped segment t is written back into mus[1] even when it is NaN, so on false the
        // caller finds NaN there.
        if (!Double.isNaN(mus[1] = Util.clampTIfValid(mus[1], 0, 1, segEps))) {
            return true;
        } else return false;
    }


    /**
     * Foot of the perpendicular from test onto the line. The projection multiplies lvec by
     * lvec·offset, which gives the foot only when lvec has unit length. For example, lvec =
     * (1,0,0), start at the origin and test = (3,4,0) give (3,0,0).
     */
    public static Point3d linePointProximity(Point3d start, Vector3d lvec, Point3d test) {
        Vector3d majorAxis = new Vector3d(lvec);
        Vector3d offset = new Vector3d();
        offset.sub(test, start);
        majorAxis.scale(majorAxis.dot(offset));
        Point3d result = new Point3d();
        result.add(start, majorAxis);
        return result;
    }

    /**
     * Computes the segment vector and delegates.
     */
    public static Point3d lineLineSegIntersection(Point3d start, Vector3d lvec, Point3d segStart, Point3d segEnd, double eps) {
        Vector3d segVec = new Vector3d();
        segVec.sub(segEnd, segStart);
        return lineLineSegIntersection(start, lvec, segStart, segEnd, segVec, eps);
    }

    /**
     * Finds the closest points between the line and the segment and returns the line's point when
     * they lie within tolerance of each other.
     */
    public static Point3d lineLineSegIntersection(Point3d start, Vector3d lvec, Point3d segStart, Point3d segEnd, Vector3d segVec, double eps) {
        Point3d closestAxis = new Point3d();
        Point3d closestSeg = new Point3d();
        if (!lineLineSegProximity(closestAxis, closestSeg, start, lvec, segStart, segEnd, segVec)) return null;
        Vector3d diff = new Vector3d();
        diff.sub(closestSeg, closestAxis);
        // Squared distance compared with eps, so eps is a squared tolerance here.
        if (diff.lengthSquared() <= eps) return closestAxis;
        return null;
    }

    /**
     * Closest points come from lineLineProximityT with each t clamped separately; the pair is
     * accepted only if those points are within eps, measured as a plain distance.
     */
    public static double[] lineSegLineSegIntersection(
            Point3d s0, Point3d s1, Point3d o0, Point3d o1, double eps) {
        double[] mus = lineSegLineSegProximityT(s0,s1,o0,o1,eps);
        if (mus == null) return null;
        return Util3D.linesegPoint(s0,s1,mus[0]).distance(
              Util3D.linesegPoint(o0,o1,mus[1])) <= eps ? mus : null;
    }

    /**
     * Uses the clamped segment-segment solver, so parallel pairs and pairs whose nearest points
     * needed clamping return null; the rest must be within dsqEps in squared distance.
     */
    public static double[] getLineSegLineSegIntersection(
          Point3d s0, Point3d s1, Point3d o0, Point3d o1, double eps, double dsqEps) {
        double[] mus = getNearestTLinesegLineSeg(s0,s1,o0,o1,eps);
        return mus == null ? null :
                Util3D.linesegPoint(s0,s1,mus[0]).distanceSquared(
                Util3D.linesegPoint(o0,o1,mus[1])) <= dsqEps ?
                mus : null;
    }

     /**
        Returns the t range on the first segment {s0,s1} covered by the
        second segment {o0,o1} when the two are aligned, or null if they
        are not aligned or do not overlap.

        @param s0  first lineSeg start
        @param s1  first lineSeg end
        @param o0  second lineSeg start
        @param o1  second lineSeg end
        @param dotEps epsilon for the alignment test
        @param lenEps length epsilon for the alignment test
      */
    public static double[] lineSeglineSegOverlap(
          Point3d s0, Point3d s1, Point3d o0, Point3d o1, double dotEps, double lenEps) {
        // The first segment's vector serves as the axis; Util3D.testAligned decides whether the
        // second segment lies along it within the dot and length tolerances.
        Vector3d start = Util3D.vector(s0,s1);
        if (!Util3D.testAligned(s0,start,o0,Util3D.vector(o0,o1),dotEps,lenEps))
            return null;
        // The two endpoints of the second segment are projected into t values along the first,
        // then Util.clampTRange forms the covered range.
        double[] ts = Util.clampTRange(nearestTOnLine(s0,start,o0),
              nearestTOnLine(s0,start,o1));
        // A range that lies entirely beyond either end, or has shrunk to a single t, counts as no
        // overlap.
        return ts[0] < 1 && ts[1] > 0 && ts[0] != ts[1] ? ts : null;
    }

    /**
     * Returns t values of the mutual closest points of two infinite lines, or null when they are
     * near parallel. |sV×oV| equals |sV||oV|sinθ, so minSinT bounds the sine of the angle only for
     * unit directions.
     */
    public static double[] lineLineProximityT(Point3d sP, Vector3d sV,
            Point3d oP, Vector3d oV, double minSinT) {
        Vector3d across = new Vector3d();
        across.cross(sV,oV);
        if (theUtil.eq0(across.length(),minSinT)) return null;
        // Each line is intersected with the plane that contains the other
        // line and the common perpendicular.
        double[] store = new double[2];
        Vector3d c = new Vector3d();
        c.cross(across,oV);
        // The normal is across×oV, which is perpendicular to oV and lies in the plane spanned by
        // oV and the common perpendicular.
        c.normalize();
        // The same tolerance is passed to the plane test; a NaN t here would come back in the
        // returned array.
        store[0] = linePlaneIntersectionT(sP,sV,
                        Util3D.getPlane(c,oP),minSinT);
        c = new Vector3d();
        // The mirrored plane contains sV and the common perpendicular, and its hit gives the t on
        // the second line.
        c.cross(across,sV);
        c.normalize();
        store[1] = linePlaneIntersectionT(oP,oV,
                        Util3D.getPlane(c,sP),minSinT);
        return store;
    }

    /**
     * Segment directions come from the endpoints, so t values in [0,1] lie on the segments.
     */
    public static double[] lineSegLineSegProximityT(Point3d s0, Point3d s1,
         Point3d o0, Point3d o1,double eps) {
        double mus[] = lineLineProximityT(s0,Util3D.vector(s0,s1),
              o0,Util3D.vector(o0,o1),eps);
        if (mus == null) return null;
        // Each t is clamped into [0,1] on its own; the other value is not recomputed after
        // clamping.
        Util.clampTs(mus,0,1);
        return mus;
    }

    /**
     * Unpacks the points into coordinates; ts receives the two clamped t values whatever the
     * classification.
     */
    public final static LinesegClassify getNearestTLinesegLineSeg(
          Point3d u0, Point3d u1, Point3d v0, Point3d v1, double parallelEps, double[] ts) {
        return getNearestTLinesegLineSeg(u0.x,u0.y,u0.z,
                                u1.x,u1.y,u1.z,
                                v0.x,v0.y,v0.z,
                                v1.x,v1.y,v1.z,
                                parallelEps, ts);
    }

    /**
     * Returns ts only for the INTERSECT case, and null for parallel or clamped results.
     */
    public final static double[] getNearestTLinesegLineSeg(
          Point3d P0, Point3d P1, Point3d P2, Point3d P3, double parallelEps) {
        double[] ts = new double[2];
        if (getNearestTLinesegLineSeg(P0,P1,P2,P3,parallelEps,ts).intersect)
            return ts;
        return null;
    }

    // get the parameters for the nearest segment points.
    public final static LinesegClassify getNearestTLinesegLineSeg(
    double u0x, double u0y, double u0z, double u1x, double u1y, double u1z,
    double v0x, double v0y, double v0z, double v1x, double v1y, double v1z,
    double parallelEpsilon, double[] ts) {
        // segment directions and the vector between the start points
        double ux = u1x - u0x, uy = u1y - u0y, uz = u1z - u0z;
        double vx = v1x - v0x, vy = v1y - v0y, vz = v1z - v0z;
        double wx = u0x - v0x, wy = u0y - v0y, wz = u0z - v0z;
        // uu and vv are squared segment lengths, uv their directions' dot product, and uw and vw
        // project the start offset onto each direction.
        double uu = dot(ux,uy,uz,ux,uy,uz);
        double uv = dot(ux,uy,uz,vx,vy,vz);
        double vv = dot(vx,vy,vz,vx,vy,vz);
        double uw = dot(ux,uy,uz,wx,wy,wz);
        double vw = dot(vx,vy,vz,wx,wy,wz);
        // D = uu*vv - uv² is |u×v|², which is zero for parallel segments. parallelEpsilon is
        // compared with D directly, so it scales with the square of both segment lengths.
        double D = uu * vv - uv * uv;
        // numerators and denominators of the two t values
        double sD = D;
        double tD = D;
        boolean parallel = false;
        boolean intersects = true;
        double sN;
        double tN;

        // If almost parallel
        if (D <= parallelEpsilon) {
            // For near-parallel segments s is fixed at 0 (u0), and t becomes the projection of u0
            // onto v.
            sN = 0.0;
            sD = 1.0;
            tN = vw;
            tD = vv;
            parallel = true;
            intersects = false;
        } else {
            // Unclamped closest-point numerators for the infinite lines; both share the
            // denominator D.
            sN = uv * vw - vv * uw;
            tN = uu * vw - uv * uw;
            // s falls before u0: s is clamped to 0, and t is recomputed as the projection of u0
            // onto v.
            if (sN < 0.0) {
                sN = 0.0;
                tN = vw;
                tD = vv;
                intersects = false;
            } else if (sN > sD) {
                // s falls past u1: s is clamped to 1, and t is recomputed for the point u1, whose
                // offset from v0 is w + u.
                sN = sD;
                tN = vw + uv;
                tD = vv;
                intersects = false;
            }
        }

        // clamp t and recompute s for the clamped end
        if (tN < 0.0) {
            // t falls before v0: t is clamped to 0, and s is recomputed as the projection of v0
            // onto u, itself clamped to [0,1].
            intersects = false;
            tN = 0.0;
            // -uw is u·(v0-u0), the projection numerator of v0 onto u.
            if (-uw < 0.0) {
                sN = 0.0;
            } else if (-uw > uu) {
                sN = sD;
            } else {
                sN = -uw;
                sD = uu;
            }
        } else if (tN > tD) {
            // t falls past v1: t is clamped to 1, and s is recomputed as the projection of v1 onto
            // u, where -uw + uv is u·(v1-u0).
            intersects = false;
            tN = tD;
            if (-uw + uv < 0.0) {
                sN = 0.0;
            } else if (-uw + uv > uu) {
                sN = sD;
            } else {
                sN = -uw + uv;
                sD = uu;
            }
        }

        // The final clamp guards against rounding pushing a ratio just outside [0,1].
        ts[0] = Util.clampT(sN / sD, 0.0, 1.0);
        ts[1] = Util.clampT(tN / tD, 0.0, 1.0);
        // INTERSECT only means no clamping was needed, so the nearest points lie inside both
        // segments; the distance between them is not checked. For example, u from (0,0,0) to
        // (2,0,0) and v from (1,-1,1) to (1,1,1) give s = t = 0.5 and INTERSECT, though the points
        // are 1 apart.
        if (intersects)
            return LinesegClassify.INTERSECT;
        if (parallel)
            return LinesegClassify.PARALLEL;
        return LinesegClassify.NO_INTERSECT;
    }

    /**
     * Coordinate dot product used by the segment-segment solver.
     */
    private static final double dot(double ux, double uy, double uz,
                                double vx, double vy, double vz) {
        return ux*vx+uy*vy+uz*vz;
    }

    /**
     * Line-versus-segment closest points: only the segment's t is clamped into [0,1], and the
     * line's t is kept from the unclamped solution.
     */
    public static double[] lineLineSegProximityT(
            Point3d sP, Vector3d sV, Point3d o0, Point3d o1, double eps) {
        double mus[] = lineLineProximityT(sP,sV,
              o0,Util3D.vector(o0,o1),eps);
        if (mus == null) return null;
        mus[1] = Util.clampT(mus[1],0,1);
        return mus;
    }

    /**
     * Overload that uses DBL_EPSILON as the parallel tolerance.
     */
    public static boolean lineSegLineSegProximity(
            Point3d sP, Point3d sE, Vector3d sV,
            Point3d oP, Point3d oE, Vector3d oV,
            Point3d p0, Point3d p1) {
        return lineSegLineSegProximity(sP,sE,sV,oP,oE,oV,p0,p1,DBL_EPSILON);
    }

    /**
     * Writes the closest points on each segment into p0 and p1; either may be null to skip it. The
     * direction arguments sV and oV are not used by this code.
     */
    public static boolean lineSegLineSegProximity(
            Point3d sP, Point3d sE, Vector3d sV,
            Point3d oP, Point3d oE, Vector3d oV,
            Point3d p0, Point3d p1, double eps) {
        double mus[] = lineSegLineSegProximityT(sP,sE,oP,oE,eps);
        if (mus == null) return false;
        if (p0 != null)
            p0.set(Util3D.linesegPoint(sP,sE,mus[0]));
        if (p1 != null)
            p1.set(Util3D.linesegPoint(oP,oE,mus[1]));
        return true;
    }

    /**
     * Overload that uses DBL_EPSILON as the parallel tolerance.
     */
    public static boolean lineLineProximity(
            Point3d p0, Point3d p1,
            Point3d sP, Vector3d sV, Point3d oP, Vector3d oV) {
        return lineLineProximity(p0,p1,sP,sV,oP,oV,DBL_EPSILON);
    }

    /**
     * Writes the mutual closest points of two infinite lines into p0 and p1 (either may be null);
     * false when the lines are near parallel.
     */
    public static boolean lineLineProximity(
            Point3d p0, Point3d p1,
            Point3d sP, Vector3d sV, Point3d oP, Vector3d oV, double eps) {
        double mus[] = lineLineProximityT(sP,sV,oP,oV,eps);
        if (mus == null) return false;
        if (p0 != null)
            p0.set(Util3D.linePoint(sP,sV,mus[0]));
        if (p1 != null)
            p1.set(Util3D.linePoint(oP,oV,mus[1]));
        return true;
    }

    /**
     * Computes the segment vector and delegates.
     */
    public static boolean lineLineSegProximity(Point3d p0, Point3d p1, Point3d axisPoint, Vector3d axisVec, Point3d segPoint0, Point3d segPoint1) {
        Vector3d segVec = new Vector3d();
        segVec.sub(segPoint1,segPoint0);
        return lineLineSegProximity(p0,p1,axisPoint,axisVec,segPoint0,segPoint1,segVec);
    }

    public static boolean lineLineSegProximity(Point3d p0, Point3d p1, Point3d axisPoint, Vector3d axisVec, Point3d segPoint0, Point3d segPoint1, Vector3d segVec) {
        // Always uses DBL_EPSILON for the parallel test.
        double[] mus = lineLineSegProximityT(axisPoint,axisVec,segPoint0,segPoint1,DBL_EPSILON);
        if (mus == null) return false;
        if (p0 != null) p0.set(Util3D.linePoint(axisPoint,axisVec,mus[0]));
        if (p1 != null) p1.set(Util3D.linesegPoint(segPoint0,segPoint1,mus[1]));
        return true;
    }


    /**
     * The point counts as within the segment when its projection onto the axis lies between the
     * projections of the two ends, ends included; the end order does not matter.
     */
    public static boolean pointWithinSeg(Point3d point, Point3d segStart, Point3d segEnd, Vector3d axis) {
        // Project each point onto the axis
        double pointProjected = Util3D.dot(axis,point);
        double startProjected = Util3D.dot(axis,segStart);
        double endProjected = Util3D.dot(axis,segEnd);
        // outside if beyond both segment ends on the same side
        if (pointProjected < startProjected && pointProjected < endProjected) return false;
        // Beyond both ends on the high side.
        if (pointProjected > startProjected && pointProjected > endProjected) return false;
        return true;
    }


    /**
     * If the point lies behind the plane as judged by Util3D.isPointBehindPlane, it is moved onto
     * pointOnPlane itself, not projected. The point is changed in place, and true reports the
     * move.
     */
    public static boolean constrainPoint(Point3d vec, Point3d pointOnPlane, Vector3d normal) {
        if (Util3D.isPointBehindPlane(vec, pointOnPlane, normal)) {
            vec.set(pointOnPlane);
            return true;
        }
        return false;
    }


    /**
     * t where the line reaches X = planeX, or NaN when dir.x is within eps of zero. The Y and Z
     * versions follow the same pattern.
     */
    public static double lineXPlaneIsect(Point3d origin, Vector3d dir, double planeX, double eps) {
        if (theUtil.eq0(dir.x,eps)) return Double.NaN;
        return (planeX - origin.x)/dir.x;
    }

    public static double lineYPlaneIsect(Point3d origin, Vector3d dir, double planeY, double eps) {
        if (theUtil.eq0(dir.y,eps)) return Double.NaN;
        return (planeY - origin.y)/dir.y;
    }

    public static double lineZPlaneIsect(Point3d origin, Vector3d dir, double planeZ, double eps) {
        if (theUtil.eq0(dir.z,eps)) return Double.NaN;
        return (planeZ - origin.z)/dir.z;
    }

    /**
     * Intersects line with a specified X face bounded by the y/z rectangle.
     *
     * @return the t parameter of the intersection, or NaN if no intersection.
     */
    public static double lineXFaceIsect(Point3d origin, Vector3d dir, double y1, double y2, double z1, double z2,
            double planeX, double eps) {
        double mu = lineXPlaneIsect(origin,dir,planeX,eps);
        if (Double.isNaN(mu)) return mu;
        double y = origin.y + dir.y*mu;
        double z = origin.z + dir.z*mu;
        // The face bounds are inclusive with eps slack, and they expect y1 ≤ y2 and z1 ≤ z2.
        if (theUtil.le(y1,y,eps) && theUtil.le(y,y2,eps)
        && theUtil.le(z1,z,eps) && theUtil.le(z,z2,eps))
            return mu;
        return Double.NaN;
     }

    /**
     * Intersects line with a specified Y face bounded by the x/z rectangle.
     *
     * @return the t parameter of the intersection, or NaN if no intersection.
     */
    public static double lineYFaceIsect(Point3d origin, Vector3d dir, double x1, double x2, double z1, double z2,
            double planeY, double eps) {
        double mu = lineYPlaneIsect(origin,dir,planeY,eps);
        if (Double.isNaN(mu)) return mu;
        double x = origin.x + dir.x*mu;
        double z = origin.z + dir.z*mu;
        if (theUtil.le(x1,x,eps) && theUtil.le(x,x2,eps)
        && theUtil.le(z1,z,eps) && theUtil.le(z,z2,eps))
            return mu;
        return Double.NaN;
    }

    /**
     * Intersects line with a specified Z face bounded by the x/y rectangle.
     *
     * @return the t parameter of the intersection, or NaN if no intersection.
     */
    public static double lineZFaceIsect(Point3d origin, Vector3d dir, double x1, double x2, double y1, double y2,
            double planeZ, double eps) {
        double mu = lineZPlaneIsect(origin,dir,planeZ,eps);
        if (Double.isNaN(mu)) return mu;
        double x = origin.x + dir.x*mu;
        double y = origin.y + dir.y*mu;
        if (theUtil.le(x1,x,eps) && theUtil.le(x,x2,eps)
        && theUtil.le(y1,y,eps) && theUtil.le(y,y2,eps))
            return mu;
        return Double.NaN;
    }


    /**
     * Intersects ray with a specified X face bounded by the y/z rectangle.
     *
     * @return the t parameter of the intersection, or NaN if no intersection.
     */
    public static double rayXFaceIsect(Point3d origin, Vector3d dir, double y1, double y2, double z1, double z2,
            double planeX, double eps, double zeroEps) {
        double mu = lineXFaceIsect(origin,dir,y1,y2,z1,z2,planeX,eps);
        if (Double.isNaN(mu)) return mu;
        // Hits behind the origin by more than zeroEps are rejected.
        if (theUtil.lt0(mu,zeroEps)) return Double.NaN;
        // A slightly negative t that passed the tolerance is snapped to 0, so the hit is reported
        // at the ray origin.
        return mu < 0 ? 0 : mu;
    }

    /**
     * Intersects ray with a specified Y face bounded by the x/z rectangle.
     *
     * @return the t parameter of the intersection, or NaN if no intersection.
     */
    public static double rayYFaceIsect(Point3d origin, Vector3d dir, double x1, double x2, double z1, double z2,
            double planeY, double eps, double zeroEps) {
        double mu = lineYFaceIsect(origin,dir,x1,x2,z1,z2,planeY,eps);
        if (Double.isNaN(mu)) return mu;
        if (theUtil.lt0(mu,zeroEps)) return Double.NaN;
        return mu < 0 ? 0 : mu;
    }

    /**
     * Intersects ray with a specified Z face bounded by the x/y rectangle.
     *
     * @return the t parameter of the intersection, or NaN if no intersection.
     */
    public static double rayZFaceIsect(Point3d origin, Vector3d dir, double x1, double x2, double y1, double y2,
            double planeZ, double eps, double zeroEps) {
        double mu = lineZFaceIsect(origin,dir,x1,x2,y1,y2,planeZ,eps);
        if (Double.isNaN(mu)) return mu;
        if (theUtil.lt0(mu,zeroEps)) return Double.NaN;
        return mu < 0 ? 0 : mu;
    }


    /**
     * Intersects line segment with a specified X face bounded by the y/z rectangle.
     *
     * @return the t parameter of the intersection, or NaN if no intersection.
     */
    public static double linesegXFaceIsect(
            Point3d origin, Point3d end, Vector3d dir, double y1, double y2, double z1, double z2,
            double planeX, double eps, double rangeEps) {
        double mu = lineXFaceIsect(origin,dir,y1,y2,z1,z2,planeX,eps);
        if (Double.isNaN(mu)) return mu;
        // The [0,1] range assumes dir spans the segment from origin to end; end itself is not
        // read.
        return Util.clampTIfValid(mu,0,1,rangeEps);
    }

    /**
     * Intersects line segment with a specified Y face bounded by the x/z rectangle.
     *
     * @return the t parameter of the intersection, or NaN if no intersection.
     */
    public static double linesegYFaceIsect(
            Point3d origin, Point3d end, Vector3d dir, double x1, double x2, double z1, double z2,
            double planeY, double eps, double rangeEps) {
        double mu = lineYFaceIsect(origin,dir,x1,x2,z1,z2,planeY,eps);
        if (Double.isNaN(mu)) return mu;
        return Util.clampTIfValid(mu,0,1,rangeEps);
    }

    /**
     * Intersects line segment with a specified Z face bounded by the x/y rectangle.
     *
     * @return the t parameter of the intersection, or NaN if no intersection.
     */
    public static double linesegZFaceIsect(
            Point3d origin, Point3d end, Vector3d dir, double x1, double x2, double y1, double y2,
            double planeZ, double eps, double rangeEps) {
        double mu = lineZFaceIsect(origin,dir,x1,x2,y1,y2,planeZ,eps);
        if (Double.isNaN(mu)) return mu;
        return Util.clampTIfValid(mu,0,1,rangeEps);
    }

    /** Returns ordered intersection t's on specified AABB. */
    public static double[] rayAABoxIsect(Point3d start, Vector3d dir,
            Point3d min, Point3d max, double eps) {
        // The box-line t pair is cut to the ray: the box must not lie entirely behind the origin.
        double[] mus = lineAABoxIsect(start,dir,min,max,eps);
        if (mus == null) return null;
        // eps is a distance, and dividing by |dir| converts it into t units. For example, eps =
        // 0.01 and |dir| = 5 give 0.002.
        double t0eps = eps/dir.length();
        // The exit t is behind the origin, so the whole box is behind the ray.
        if (theUtil.lt0(mus[1],t0eps)) return null;
        // An entry t below 0 means the origin is inside the box, so the entry is moved to the
        // origin.
        if (mus[0] < 0) mus[0] = 0;
        if (mus[1] < 0) mus[1] = 0;
        return mus;
    }

    /** Returns ordered, clamped segment intersection t's on specified AABB. */
    public static double[] linesegAABoxIsect(Point3d start, Point3d end, Vector3d dir,
            Point3d min, Point3d max, double eps) {
        // dir is expected to span start to end, so t in [0,1] is the segment.
        double[] mus = lineAABoxIsect(start,dir,min,max,eps);
        if (mus == null) return null;
        double t0eps = eps/dir.length();
        // The box ends before the segment starts.
        if (theUtil.lt0(mus[1],t0eps)) return null;
        // The box begins after the segment ends.
        if (theUtil.gt(mus[0],1,t0eps)) return null;
        Util.clampTs(mus,0,1);
        return mus;
    }

    /** Returns ordered intersection t's on specified AABB. */
    public static double[] lineAABoxIsect(Point3d point, Vector3d lvec,
            Point3d min, Point3d max, double eps) {
        // Intersect each of the six faces
        double minT = Double.MAX_VALUE, maxT = -Double.MAX_VALUE;
        // Each of the six faces is tested, and the smallest and largest hit t give entry and exit.
        // Faces parallel to the line return NaN and are skipped, and a line through an edge or
        // corner can report the same t from more than one face.
        double mu = lineXFaceIsect(point,lvec,min.y,max.y,min.z,max.z,min.x,eps);
        if (!Double.isNaN(mu)) {
            if (mu < minT) minT = mu;
            if (mu > maxT) maxT = mu;
        }
        mu = lineXFaceIsect(point,lvec,min.y,max.y,min.z,max.z,max.x,eps);
        if (!Double.isNaN(mu)) {
            if (mu < minT) minT = mu;
            if (mu > maxT) maxT = mu;
        }
        mu = lineYFaceIsect(point,lvec,min.x,max.x,min.z,max.z,min.y,eps);
        if (!Double.isNaN(mu)) {
            if (mu < minT) minT = mu;
            if (mu > maxT) maxT = mu;
        }
        mu = lineYFaceIsect(point,lvec,min.x,max.x,min.z,max.z,max.y,eps);
        if (!Double.isNaN(mu)) {
            if (mu < minT) minT = mu;
            if (mu > maxT) maxT = mu;
        }
        mu = lineZFaceIsect(point,lvec,min.x,max.x,min.y,max.y,min.z,eps);
        if (!Double.isNaN(mu)) {
            if (mu < minT) minT = mu;
            if (mu > maxT) maxT = mu;
        }
        mu = lineZFaceIsect(point,lvec,min.x,max.x,min.y,max.y,max.z,eps);
        if (!Double.isNaN(mu)) {
            if (mu < minT) minT = mu;
            if (mu > maxT) maxT = mu;
        }
        // No face was hit, so the line misses the box; a single hit gives equal entry and exit.
        if (minT == Double.MAX_VALUE
        || maxT == -Double.MAX_VALUE)
            return null;
        return new double[]{minT,maxT};
    }


    /**
     * Closed-box containment with exact comparisons, boundary included.
     */
    private static boolean pointInsideAABB( Point3d pt, Point3d min, Point3d max) {
        return ((   ((min.x <= pt.x) && (pt.x <= max.x))
                && ((min.y <= pt.y) && (pt.y <= max.y))
                && ((min.z <= pt.z) && (pt.z <= max.z))));
    }

    /**
     *Check for sphere-sphere intersection. If the spheres overlap in space,
     *return true
     *@param s1Ctr Center of sphere 1
     *@param s1Radius Radius of Sphere 1
     *@param s2Ctr Center of sphere 2
     *@param s2Radius Radius of Sphere 2
     */
    public static boolean sphereSphereIsect(Point3d s1Ctr, double s1Radius,
        Point3d s2Ctr, double s2Radius, double eps) {
        // The centers must be closer than the radius sum by more than eps, so spheres that only
        // touch do not count. For example, centers 3 apart with radii 1 and 2 give 0, which is not
        // below -eps.
        return s1Ctr.distance(s2Ctr) - s1Radius - s2Radius < -eps;
    }

    /**
     * Classifies the AABB against the sphere and returns the result as an int code.
     */
    public static int sphereContainsAABB (Point3d p1, double radius, Point3d min, Point3d max) {
        // Runs testSphereAABB and converts the result into an int code through
        // melvotra.geometry.Containment.convert.
        return melvotra.geometry.Containment.convert(testSphereAABB(p1,radius,min,max));
    }

    /**
     * Classifies the box against the sphere as INSIDE, INTERSECTS or OUTSIDE. For example, center
     * at the origin with radius 1 and the box from -0.5 to 0.5 on each axis: the farthest corner
     * has squared distance 0.75 ≤ 1, so the result is INSIDE.
     */
    public static Containment testSphereAABB (Point3d p1, double radius, Point3d min, Point3d max) {
        double dmin = 0;
        // Per-axis squared distances from the center to the min faces; the max faces follow, and
        // both sets are reused below.
        double nmin = p1.x - min.x;
        double dxMinSq = nmin * nmin;
        nmin = p1.y - min.y;
        double dyMinSq = nmin * nmin;
        nmin = p1.z - min.z;
        double dzMinSq = nmin * nmin;

        // Calculate the distance using the max point.
        double nmax = p1.x - max.x;
        double dxMaxSq = nmax * nmax;
        nmax = p1.y - max.y;
        double dyMaxSq = nmax * nmax;
        nmax = p1.z - max.z;
        double dzMaxSq = nmax * nmax;

        double radiusSq = radius * radius;
        boolean minInside = (dxMinSq + dyMinSq + dzMinSq <= radiusSq);
        boolean maxInside = (dxMaxSq + dyMaxSq + dzMaxSq <= radiusSq);

        // Taking the larger squared distance on each axis gives the farthest corner; if even that
        // corner is within the radius, all eight corners are, so the box is inside.
        if (Math.max(dxMinSq, dxMaxSq) + Math.max(dyMinSq, dyMaxSq)
                + Math.max(dzMinSq, dzMaxSq) <= radiusSq)
            return Containment.INSIDE;
        else if (minInside || maxInside)
            return Containment.INTERSECTS;
        else {
            // Squared distance from the center to the box.
            if (p1.x < min.x)
                dmin += dxMinSq;
            else
                if (p1.x > max.x)
                dmin += dxMaxSq;

            // Only axes where the center lies outside the slab add to the squared distance from
            // the center to the box; axes where it is inside the slab add 0.
            if (p1.y < min.y)
                dmin += dyMinSq;
            else
                if (p1.y > max.y)
                dmin += dyMaxSq;

            if (p1.z < min.z)
                dmin += dzMinSq;
            else
                if (p1.z > max.z)
                dmin += dzMaxSq;

            // The sphere reaches the nearest point of the box.
            if (dmin <= radiusSq)
                return Containment.INTERSECTS;
            else
                return Containment.OUTSIDE;
        }
    }


    /**
     * Convex containment that counts boundary points as inside, through PointClassify.positive.
     */
    public static boolean pointInPoly(double zeroEps, Point3d point, Point3d... poly) {
        return classifyConvexPolyPoint(zeroEps,point,poly).positive;
    }


    /** Tests convex polygon. */
    public static PointClassify classifyConvexPolyPoint(
            double zeroEps, Point3d point, Point3d... poly) {
        // Needs at least three vertices.
        assert poly.length >= 3;
        // The zero tests below compare squared lengths, so the tolerance is squared to match.
        double eps2 = zeroEps*zeroEps;
        Vector3d dpe = new Vector3d();
        Vector3d edge = new Vector3d();
        Vector3d across = new Vector3d();
        Vector3d norm = null;
        int scount = 0;
        // Edge plane method.  Testing each poly edge plane for positive containment.
        for (int i=0;i<poly.length; ++i) {
            Point3d prev = poly[i];
            // The modulo closes the loop, pairing the last vertex with the first.
            Point3d node = poly[((i+1)%(poly.length))];
            edge.sub(node, prev);
            // is the length of the edge basically zero?
            if (theUtil.eq0(edge.lengthSquared(),eps2)) continue;
            dpe.sub(point, prev);
            across.cross(edge,dpe);
            double m2 = across.lengthSquared();
           // is on line?  Also just shortcut out
           if (theUtil.eq0(m2, eps2)) {
               // The point is on the edge's line: it is ON_BOUNDARY when its projection lies
               // within the edge, with tolerance, and otherwise OUTSIDE at once without checking
               // the remaining edges.
               return Util.checkRange(0,edge.dot(edge),dpe.dot(edge),zeroEps) ? PointClassify.ON_BOUNDARY : PointClassify.OUTSIDE;
           }
           // Each edge-to-point cross product is normalized, so only its direction is compared
           // with the first one's.
           across.scale(1/Math.sqrt(m2));
           // The first non-degenerate edge sets the reference side; for the unit square and point
           // (0.5,0.5,0) it is +Z.
           if (norm == null) norm = new Vector3d(across);
           else {
               // A cross product pointing against the reference means the point is on the outer
               // side of this edge. For example, point (2,0.5,0) gives -Z at the edge from (1,0,0)
               // to (1,1,0).
               if(norm.dot(across) < 0) return PointClassify.OUTSIDE;
               else ++scount;
           }
        }
        // At least two usable edges must agree; if all edges but one are degenerate, the result is
        // OUTSIDE.
        return scount > 0 ? PointClassify.INSIDE : PointClassify.OUTSIDE;
    }



    public static boolean pointInSimplePoly(double zeroEps, Point3d point, Point3d[][] polys) {
        return classifySimplePolyPoint(zeroEps,point,polys).positive;
    }

    /** Tests point containment for a simple nonconvex polygon. */
    public static PointClassify classifySimplePolyPoint(double zeroEps, Point3d point, Point3d[][] polys) {
        // An empty loop list contains nothing.
        if (polys.length == 0) return PointClassify.OUTSIDE;
        // Help our testing by getting a good intersection test plane
        Plane3d inPlane = Util3D.simplePolygonPlane(Arrays.asList(polys[0]));
        // Util3D.simplePolygonPlane found no plane for the first loop, so no in-plane test
        // direction can be built.
        if (inPlane == null) return PointClassify.OUTSIDE; // Bad loop entirely
        // The plane comes from the first loop only, and all loops are expected to lie in it.
        return classifySimplePolyPoint(zeroEps,point,inPlane,polys);
    }


    /**
     * Boundary points count as inside.
     */
    public static boolean pointInSimplePoly(double zeroEps, Point3d pt, Plane3d plane, Point3d[][] polys) {
        return classifySimplePolyPoint(zeroEps,pt,plane,polys).positive;
    }

    public static PointClassify classifySimplePolyPoint(double zeroEps, Point3d pt, Plane3d plane, Point3d[][] polys) {
        // The fixed seed makes the sequence of test directions the same on every call, so results
        // repeat.
        Random frand = new Random(0);
        Vector3d planeNormal = plane.getNormal();
        Vector3d test = new Vector3d();
        // Up to 15 ray directions are tried; an attempt is abandoned when the ray passes through a
        // vertex, where counting crossings would be ambiguous.
        for (int i=0;i<15;i++) {
            // Crossing the plane normal with a random vector gives a direction lying in the plane.
            test.cross(planeNormal,Util3D.newRandomVector(frand));
            PointClassify result = testPointInSimplePoly(polys,pt,test,zeroEps);
            if (result != null) return result;
        }


        // Every attempt hit a vertex, so the point is reported OUTSIDE after a message on standard
        // error.
        System.err.println("Could not complete Inter3D.pointInSimplePoly using test point = "+pt.toString());
        return PointClassify.OUTSIDE;
    }


    /**
     * Casts a ray from point along test and counts crossings with every edge of every loop.
     * Returns null when the ray hits a vertex, so the caller picks another direction. The loops
     * are counted together, so an odd total means inside.
     */
    private static PointClassify testPointInSimplePoly(Point3d[][] polys, Point3d point, Vector3d test, double minSinT) {
        double[] mus;
        int intersectCount = 0;
        for (int j=0;j<polys.length;j++) {
            Point3d[] poly = polys[j];
            for(int i=0;i<poly.length;i++) {
                 Point3d last = poly[i];
                 Point3d cur = poly[((i+1)%(poly.length))];
                 // Near-parallel edges return null and are skipped, since a ray along an edge does
                 // not cross it.
                 mus = lineLineProximityT(point, test, last, Util3D.vector(last,cur), minSinT);
                 if (mus == null) continue;
                 // check if segment
                 if (!Util.checkRange(0,1,mus[1],minSinT)) continue;
                 double mu0 = mus[0];
                 double mu1 = mus[1];
                 // The crossing is at the test point itself, so the point lies on an edge.
                 if (theUtil.eq0(mu0,minSinT)) return PointClassify.ON_BOUNDARY;
                 // The crossing is behind the ray's start.
                 if (mu0 < 0) continue;
                 // ambiguous winding check.
                 if (theUtil.eq0(mu1,minSinT)
                 || theUtil.eq(mu1,1,minSinT)) return null;
                 // For example, a point inside a square whose ray leaves through one edge counts
                 // 1, which is odd, so INSIDE.
                 ++intersectCount;
            }
        }
        // odd number of intersects implies point inside loop.  Even implies outside.
        return ((intersectCount%2) != 0 ? PointClassify.INSIDE : PointClassify.OUTSIDE);
    }



  //  Routine to project a polygon onto an axis and find the interval
  // on the axis where the polygon is contained via simple dot products
  public static void projectOntoAxis(Point3d[] pgonVertices, Vector3d thisAxis, double[] minMax) {
      // Needs at least three vertices.
      assert (pgonVertices.length > 2);

      // Vertex positions are projected onto the axis and the extreme dot products kept; the first
      // vertex seeds both ends.
      double minDot = Util3D.dot(thisAxis, pgonVertices[0]);
      double maxDot = minDot;
      double pgonDot;

      for (int i=1; i<pgonVertices.length; ++i) {
          pgonDot = Util3D.dot(thisAxis, pgonVertices[i]);
          if (pgonDot < minDot) minDot = pgonDot;
          else if (pgonDot > maxDot) maxDot = pgonDot;
      }

      minMax[0] = minDot;
      minMax[1] = maxDot;
  }

  /**
   * Edge i runs from vertex i to vertex i+1, and the last edge wraps to vertex 0, so there are as
   * many edges as vertices.
   */
  public static Vector3d[] getEdges(Point3d ... pgonVertices) {
        final int len = pgonVertices.length;
        Vector3d[] sides = new Vector3d[len];
        for(int i = 0 ; i < len ; ++i) {
            Point3d p1 = pgonVertices[i];
            // The wrap closes the polygon.
            Point3d p2 = pgonVertices[(i+1)%len];
            sides[i] = new Vector3d(p2.x-p1.x,p2.y-p1.y,p2.z-p1.z);
        }
        return sides;
    }

  // Routine to test two simple 3D polygons for intersection
  public static boolean faceFaceIsect(final Point3d[] pgon1, final Point3d[] pgon2, double eps) {
        // Separating-axis test: returns false as soon as some axis shows disjoint projection
        // intervals, and true otherwise.
        assert ((pgon1.length > 2) && (pgon2.length >2));

        // First, compute for each polygon an equation of the supporting plane
        final Plane3d poly1Plane = new Plane3d(pgon1);
        final Plane3d poly2Plane = new Plane3d(pgon2);
        final Vector3d poly1Norm = poly1Plane.getNormal();

        final double[] minMax = new double [2];

        // pgon2 must reach the plane of pgon1
        double d = Util3D.dot(poly1Norm,pgon1[0]);
        // pgon1's plane offset along its normal must fall inside pgon2's projection interval on
        // that normal, or pgon2 lies entirely on one side of pgon1's plane.
        projectOntoAxis(pgon2, poly1Norm, minMax);
        if ((d < minMax[0]) || (d > minMax[1])) return false;

        final Vector3d poly2Norm = poly2Plane.getNormal();
        final Vector3d[] edges1 = getEdges(pgon1);
        final Vector3d[] edges2 = getEdges(pgon2);

        final double[] edgeMinMax1 = new double [2];

        // Compute edge perp to both plane normals
        Vector3d crossEdge = Util3D.cross(poly1Norm, poly2Norm);
        crossEdge.normalize();
        // The test on the normalized cross of the two normals chooses between the crossing-planes
        // branch and the parallel-planes branch.
        if (crossEdge.dot(crossEdge) >= eps) {
            // The planes intersect: pgon1 must reach the plane of pgon2
            d = Util3D.dot(poly2Norm,pgon2[0]);
            // The symmetric check: pgon1 must reach the plane of pgon2.
            projectOntoAxis(pgon1, poly2Norm, edgeMinMax1);
            if ((d < edgeMinMax1[0]) || (d > edgeMinMax1[1])) return false;
            // Test separation axes defined by vector-cross products of the
            // edges of the two polygons
            for (int j=0; j< edges2.length ; ++j) {
                for (int k=0; k< edges1.length; ++k) {
                    // Each pair of edges gives a candidate axis, so the loop costs (edges1 ×
                    // edges2) pairs of projections.
                    Vector3d tentativeAxis = Util3D.cross(edges1[k], edges2[j]);
                    tentativeAxis.normalize();

                    projectOntoAxis(pgon1, tentativeAxis, edgeMinMax1);
                    projectOntoAxis(pgon2, tentativeAxis, minMax);

                    // Disjoint intervals on any candidate axis prove separation.
                    if (edgeMinMax1[1] < minMax[0] ||
                        minMax[1] < edgeMinMax1[0])
                        return false;
                }
            }
        } else {
            // Parallel planes: test axes perpendicular to each edge within its plane
            for(int k=0; k< edges1.length; ++k) {
                // The in-plane normal to each edge of pgon1 is a candidate axis for coplanar or
                // parallel polygons.
                Vector3d intEdge1 = Util3D.cross(poly1Norm,edges1[k]);
                intEdge1.normalize();

                projectOntoAxis(pgon1, intEdge1, edgeMinMax1);
                projectOntoAxis(pgon2, intEdge1, minMax);
                if((edgeMinMax1[1] < minMax[0])  ||
                   (minMax[1] < edgeMinMax1[0])) return false;
            }
            // The same in-plane edge normals, taken from pgon2.
            for(int j=0; j< edges2.length; ++j) {
                Vector3d intEdge1 = Util3D.cross(poly2Norm,edges2[j]);
                intEdge1.normalize();

                projectOntoAxis(pgon1, intEdge1, edgeMinMax1);
                projectOntoAxis(pgon2, intEdge1, minMax);

                if ((edgeMinMax1[1] < minMax[0]) ||
                    (minMax[1] < edgeMinMax1[0]))
                    return false;
            }
        }

        // No separating axis found
        return true;
        }



    /**
     * Any polygon vertex inside the box means intersection. Otherwise each box face from
     * box.getFaces is tested against the polygon with the separating-axis test.
     */
    public static boolean faceAABoxIsect(double zeroEps,
     AABox box, Point3d... poly) {
        for (Point3d vert : poly)
            if (box.contains(vert,zeroEps)) return true;
        // This also catches a polygon that crosses the box with every vertex outside it.
        for(Point3d[] face : box.getFaces()) {
              if(faceFaceIsect(poly,face,zeroEps)) return true;
        }
        return false;
    }

    /**
     * Runs testConvexHullAABB and converts the result into an int code through
     * melvotra.geometry.Containment.convert.
     */
    public static int convexHullContainsAABB(Point3d min, Point3d max, Plane3d... planes) {
        return melvotra.geometry.Containment.convert(testConvexHullAABB(min,max,planes));
    }

    /**
     * Inside the hull is taken as the negative side of every plane. An empty plane list returns
     * INSIDE, since zero contained planes equals zero planes.
     */
    public static Containment testConvexHullAABB(Point3d min, Point3d max, Plane3d... planes) {
        int containedPlaneCount = 0;
        for(Plane3d plane : planes) {
            // Counts the corners on the negative side; a corner with plane value ≥ 0 is outside
            // this plane.
            int cornersInside = 8;
            boolean containment = true;
            // All eight corners are evaluated; min and max give each corner's coordinates.
            if(plane.dot(min.x,min.y,min.z) >= 0.0) {
                containment = false;
                --cornersInside;
            }
            if(plane.dot(min.x,min.y,max.z) >= 0.0) {
                containment = false;
                --cornersInside;
            }
            if(plane.dot(min.x,max.y,min.z) >= 0.0) {
                containment = false;
                --cornersInside;
            }
            if(plane.dot(min.x,max.y,max.z) >= 0.0) {
                containment = false;
                --cornersInside;
            }
            if(plane.dot(max.x,min.y,min.z) >= 0.0) {
                containment = false;
                --cornersInside;
            }
            if(plane.dot(max.x,min.y,max.z) >= 0.0) {
                containment = false;
                --cornersInside;
            }
            if(plane.dot(max.x,max.y,min.z) >= 0.0) {
                containment = false;
                --cornersInside;
            }
            if(plane.dot(max.x,max.y,max.z) >= 0.0) {
                containment = false;
                --cornersInside;
            }
            // All eight corners are outside one plane, so the box is entirely outside the hull.
            if(cornersInside == 0) return Containment.OUTSIDE;
            // all corners lie behind this plane
            if(containment) ++containedPlaneCount;
        }
        // INTERSECTS also covers a box that is outside the hull without being wholly outside any
        // single plane.
        return
            containedPlaneCount == planes.length ? Containment.INSIDE :
                            Containment.INTERSECTS;
    }

/** Uses raySphereIsectT()
    */
    public static double[] movingSphereMovingSphereIsect(
          Point3d cent0, double m0, Vector3d vel0,
          Point3d cent1, double m1, Vector3d vel1, double eps) {
        // The relative velocity, sphere 0's minus sphere 1's, lets sphere 1 be treated as
        // stationary.
        Vector3d v = Util3D.sub(vel0,vel1);
        return movingSphereSphereIsect(cent0, m0, v, cent1, m1, eps);
    }



/** Uses raySphereIsectT()
 */
    public static double[] movingSphereSphereIsect(Point3d cent0, double m0, Vector3d vel0,
            Point3d cent1, double m1, double eps) {
        // A sphere of radius m0 meeting a sphere of radius m1 is the same as its center meeting a
        // sphere of radius m0 + m1. raySphereIsectT takes the squared radius, so radii 1 and 2
        // give 9.
        double r = m0 + m1;
        double r2 = r*r;
        return raySphereIsectT(cent0, vel0, cent1, r2, eps);
    }

    /** Returns ordered mu values or null if no isect.  r is the squared radius. */
	public static double[] raySphereIsectT(
        Point3d p, Vector3d d, Point3d C, double r, double eps) {
        // Direction vector of ray, from start to end
        double dA = d.lengthSquared();
        // A near-zero direction length means the ray never moves.
        if (theUtil.eq0(dA,eps)) return null;        // Ray lengthless.  No isect.

        // Linear term of |p + t*d - C|² = r, using the offset between C and p.
        double dB = 2 * d.dot(Util3D.vector(C,p));
        // Constant term |p-C|² - r, expanded from dot products of the two positions.
        double dC = Util3D.dot(C,C) + Util3D.dot(p,p) - 2*Util3D.dot(C,p) - r;
        // Discriminant. For example, p = (-5,0,0), d = (1,0,0), C at the origin and r = 4 give 100
        // - 84 = 16 and the roots 3 and 7, the points (-2,0,0) and (2,0,0).
        double dD = dB*dB - (4.* dA *dC);

        // A discriminant within eps of zero falls to the tangent branch and returns a repeated
        // root.
        if (theUtil.gt0(dD,eps)) {
            // Two real roots
            double t = Math.sqrt(dD);
            double qA = 0.5/(dA);
            double pt1 = (-dB - t)*qA;
            double pt2 = (-dB + t)*qA;

            // The roots are in ascending order for any positive dA and may be negative; no clamp
            // to the ray start is applied.
            return new double[]{pt1,pt2};
        } else if (theUtil.lt0(dD,eps)) {
            // No Real root
            return null;
        } else {
            // One real root.  Line is tangent.
            double mu = -dB / (2. * dA);
            return new double[]{mu,mu};
        }
	}


	/**
	 * Converts the ordered t pair into entry and exit points; r is again the squared radius.
	 */
	public static Point3d[] raySphereIsect(Point3d p, Vector3d d, Point3d C, double r, double eps) {
        double[] mus = raySphereIsectT(p,d,C,r,eps);
        if (mus != null) {
            Point3d[] result = new Point3d[2];
            result[0] = Util3D.linePoint(p,d,mus[0]);
            result[1] = Util3D.linePoint(p,d,mus[1]);
            return result;
        }
        return null;
	}

    /**
     * Inclusive test against the squared radius.
     */
    public static boolean pointInSphere (Point3d pt, Point3d origin, double radiusSquared) {
        return (pt.distanceSquared(origin) <= radiusSquared);
    }


    /**
     * A zero radius reduces to a ray-segment test; otherwise the segment is swept into a capsule
     * of radius r and the capsule is intersected.
     */
    public static boolean movingSphereLineSegIsect(
            Point3d origin, double r, Vector3d vec,
            Point3d st, Point3d end, double[] ts, double eps) {
        if (r == 0) {
            Point3d isect = copRayLineSeg(origin,vec,st,end,ts,eps);
            // copRayLineSeg leaves the segment t in ts[1]; it is replaced by the ray t, so both
            // entries report the contact time.
            if (isect != null)
                ts[1] = ts[0];
            return isect != null;
        }
        // Entry and exit equal within eps count as a graze and are rejected.
        if (rayCapsuleIsect(origin,vec,st,end,r,ts,eps))
            return !theUtil.eq(ts[0],ts[1],eps);
        return false;
    }

    /**
     * Returns the segment point where the ray meets it; ts[0] receives the ray t and ts[1] the
     * segment t.
     */
    public static Point3d copRayLineSeg(Point3d rayPt, Vector3d d,
            Point3d st, Point3d end, double[] ts, double eps) {
        // The lines are not parallel: the candidate meeting point must lie at ray t ≥ 0 and
        // segment t in [0,1], and the two points must be within eps, which also rejects
        // non-coplanar pairs.
        if (copLineLine(rayPt,d,st,Util3D.vector(st,end),ts,eps)) {
            ts[0] = Util.clampTIfValid(ts[0], 0, Double.MAX_VALUE, eps);
            ts[1] = Util.clampTIfValid(ts[1], 0, 1, eps);
            if (Double.isNaN(ts[0]) || Double.isNaN(ts[1]))
                return null;
            Point3d pLin = Util3D.linePoint(rayPt,d,ts[0]);
            Point3d pSeg = Util3D.linesegPoint(st,end,ts[1]);
            return pLin.distance(pSeg) <= eps ? pSeg : null;
        }

        // A parallel segment can only be hit if it is collinear with the ray.
        if (isOnLine(st,rayPt,d,eps)) {
            double muSt = Util3D.tOnLine(rayPt,d,st);
            double muEnd = Util3D.tOnLine(rayPt,d,end);
            // Does segment span the ray pt?  Else the 0 is an endpoint
            if ((muSt < 0 && muEnd > 0)
            || (muSt > 0 && muEnd < 0)) {
                // The segment covers the ray start, so the contact is the origin itself.
                ts[0] = 0;
                ts[1] = Util3D.tOnLineSeg(st,end,rayPt);
                return new Point3d(rayPt);
            } else if (muSt >= 0 && muEnd >= 0) {
                // Both ends are ahead, and the nearer one is hit first. For example, a ray from
                // the origin along (1,0,0) with st = (3,0,0) and end = (1,0,0) gives ts = {1,1}
                // and returns end.
                if (muSt <= muEnd) {
                    ts[0] = muSt;
                    ts[1] = 0;
                    return new Point3d(st);
                } else {
                    ts[0] = muEnd;
                    ts[1] = 1;
                    return new Point3d(end);
                }
            }
        }
        return null;
    }

    /**
     * Measures the distance from test to its projection on the line; dir need not be unit length.
     */
    public static boolean isOnLine(Point3d test, Point3d start, Vector3d dir, double eps) {
        return nearestPointOnLine(start,dir,test).distance(test) <= eps;
    }


    /**
     * Midpoint of the two points.
     */
    public static Point3d edgeCenter(Point3d p1, Point3d p2) {
        return new Point3d(((p1.x+p2.x)*.5),
                                ((p1.y+p2.y)*.5),
                                ((p1.z+p2.z)*.5));
    }


    /**
     * The segment is treated as a ray whose vector spans st0 to st1, so t in [0,1] is the segment.
     * Results are clamped to that range; an empty or single-point range returns null.
     */
    public static double[] lineSegCapsuleIsect(Point3d st0, Point3d st1, Point3d capSt, Point3d capEnd,
          double capRad, double eps) {
        Vector3d rayVec = Util3D.vector(st0,st1);
        double[] mus = new double[2];
        if (!rayCapsuleIsect(st0,rayVec,capSt,capEnd,capRad,mus,eps)) return null;
        Util.clampTs(mus,0,1);
        // For example, raw values {1.2, 1.5} clamp to {1, 1} and are rejected, while {-0.5, 0.3}
        // become {0, 0.3}.
        if (theUtil.eq(mus[0],mus[1],eps)) return null;
        assert (mus[0] < mus[1]);
        return mus;
    }


    public static boolean rayCapsuleIsect(Point3d rayPt, Vector3d rayVec,
          Point3d capSt, Point3d capEnd,
          double r, double[] mus, double eps) {
        Point3d center = edgeCenter(capSt,capEnd);
        Vector3d capVec = Util3D.vector(capSt,capEnd);
        // capSt and capEnd must differ, since the axis is scaled by 1/s.
        double s = capVec.length();
        capVec.scale(1/s);
        return rayCapsuleIsect(rayPt,rayVec,center,capVec,s,r,mus,eps);
    }

    /**
     * Unpacks the tuples into coordinates for the scalar form.
     */
    public static boolean rayCapsuleIsect(Point3d rayPt, Vector3d rayVec, Point3d center, Vector3d capDir,
          double s, double r, double[] mus, double eps) {
        return rayCapsuleIsect(rayPt.x,rayPt.y,rayPt.z,
                rayVec.x,rayVec.y,rayVec.z,
                center.x,center.y,center.z,
                capDir.x,capDir.y,capDir.z,
                s,r,mus,eps);
    }

    /**
     * Intersects a ray with a capsule given by its center, unit axis
     * direction, length s and radius r.
     *
     * Stores the entry and exit mus in mus, where intersections occur
     * at rayPt + direction*mus.  Returns false if there is no intersection.
     */
    public static boolean rayCapsuleIsect(double px, double py, double pz,
          double dirx, double diry, double dirz,
          double cx, double cy, double cz,
          double bx, double by, double bz,
          double s, double r, double[] mus, double eps) {
        // md is the ray start's axial coordinate from the capsule center, nd the axial rate of the
        // ray, nm = d·m, and dd = |m|². bx, by, bz are assumed unit length.
        double mdx = px - cx, mdy = py - cy, mdz = pz - cz; // center to rayPt
        double n = dirx*dirx + diry*diry + dirz*dirz; // rayVec length squared
        double md = mdx*bx + mdy*by + mdz*bz;
        double nd = dirx*bx + diry*by + dirz*bz;
        double nm = dirx*mdx + diry*mdy + dirz*mdz;
        double dd = mdx*mdx + mdy*mdy + mdz*mdz;
        double mu1,mu2;
        // k = |d|² - (d·b)², the squared length of the direction's component perpendicular to the
        // axis.
        double k = n - nd*nd;
        double hs = s*.5;
        double r2 = r*r;
        if (Math.abs(k) < eps*eps) {
            // Ray parallel to the capsule's central axis;
            // only the end spheres can be hit.
            double cp = ((nd > 0.) ? hs : -hs);
            // cp is minus the axial offset of the end sphere being tested: with nd > 0 the ray
            // meets the low end first. For that sphere, cn is the half linear coefficient and kin
            // the cross term of the sphere quadratic.
            double cpbnd = cp * nd;
            double kin = (cp + cp) * md;
            double cn = nm + cpbnd;
            double bac = dd + hs*hs - r2;
            // Discriminant for the near end sphere; a miss there means the ray misses the whole
            // capsule.
            double arealQuad = cn*cn - n*(bac + kin);
            if (arealQuad <= 0.0) return false;
            double sinv = 1.0 / n;
            mu1 = (-cn - Math.sqrt(arealQuad)) * sinv;
            // The far end sphere uses the opposite offset, which flips the signs of cpbnd and kin,
            // and it supplies the exit root.
            double arealQuad2 = (nm-cpbnd)*(nm-cpbnd) - n*(bac - kin);
            if (arealQuad2 <= 0.0) return false;
            mu2 = (-nm + cpbnd + Math.sqrt(arealQuad2)) * sinv;
        } else {
            // Quadratic for the infinite cylinder: k t² + 2*bym*t + (dd - md² - r²) = 0, with b as
            // the quarter discriminant.
            double bym = nm - md*nd;
            double b = bym*bym - k*(dd - md*md - r2);
            if (b < 0) return false;
            double kinv = 1.0/k;
            // For example, center at the origin, axis (1,0,0), s = 2, r = 1, ray from (0,-3,0)
            // along (0,1,0): k = 1, bym = -3, b = 1, so the roots are 2 and 4 at (0,-1,0) and
            // (0,1,0).
            mu1 = (-bym - Math.sqrt(b)) * kinv;
            mu2 = (-bym + Math.sqrt(b)) * kinv;
            mus[0] = mu1;
            mus[1] = mu2;
            // Axial coordinates of the two cylinder hits; beyond ±hs they fall past an end cap,
            // where the end sphere decides.
            double t1v = md + mu1*nd;
            double t2v = md + mu2*nd;
            if (Math.abs(t1v) > hs) {
                // If first isect outside range, clamp in
                double cp = ((t1v < 0.0) ? hs : -hs);
                double cpbnd = cp * nd;
                double kin = (cp + cp) * md;
                double cn = nm + cpbnd;
                double bac = dd + hs*hs - r2;
                // The entry is moved to the end sphere on the side where the first hit overshot; a
                // negative discriminant means the ray passes beyond the capsule's end.
                double areaQuad = cn*cn - n*(bac + kin);
                if (areaQuad < 0.0) return false;
                double sinv = 1.0 / n;
                mu1 = (-cn - Math.sqrt(areaQuad)) * sinv;
                if (Math.abs(t2v) > hs) {
                    // Both hits overshoot on the same end, so the ray only clips that end sphere
                    // and leaves through its far root.
                    if (t1v*t2v > 0.0) {
                        // If second isect is the same side as last, clamp in
                        mu2 = (-cn + Math.sqrt(areaQuad)) * sinv;
                    } else {
                        // If second isect on other side, hit flat part
                        double tArealQuad2 = (nm-cpbnd)*(nm-cpbnd) - n*(bac - kin);
                        // A non-positive discriminant for the far sphere falls back to the t of
                        // closest approach to its center.
                        if (tArealQuad2 <= 0)
                            mu2 = (-nm + cpbnd) * sinv;
                        else mu2 = (-nm + cpbnd + Math.sqrt(tArealQuad2)) * sinv;
                    }
                }
            } else if (Math.abs(t2v) > hs) {
                // Only the exit overshoots, so it is recomputed on the end sphere where the second
                // hit lands; a non-positive discriminant takes the closest-approach t.
                double cp = ((t2v < 0.0) ? hs : -hs);
                double cpbnd = cp * nd;
                double kin = (cp + cp) * md;
                double cn = nm + cpbnd;
                double tArealQuad2 = cn*cn - n*(dd + kin + hs*hs - r2);
                if (tArealQuad2 <= 0.0)
                    mu2 = -cn / n;
                else mu2 = (-cn + Math.sqrt(tArealQuad2)) / n;
            }
        }
        mus[0] = mu1;
        mus[1] = mu2;
        return true;
    }


	/** Returns {point on the line, line direction}, or null if no isect. */
	public static Tuple3d[] planePlaneIsect(final Plane3d plane, final Plane3d plane2, double eps) {
		/* planes are plane = plane.x1 + plane.y1 + plane.z1 + plane.d = 0,
		p0 = plane2.x2 + plane2.y2 + plane2.z2 + plane2.d = 0
		*/
		if (Util3D.areParallel(plane,plane2,eps)) return null;
		// Get the direction of the line defined by the two input vectors
        Vector3d normal1 = plane.getNormal();
        // Normals from the plane coefficients; their cross product is the line's direction,
        // returned as computed without normalizing.
        Vector3d normal2 = plane2.getNormal();
		Vector3d dir = Util3D.cross(normal1,normal2);
		// The point is found by setting one coordinate to zero and solving the remaining 2×2
		// system by Cramer's rule, trying x = 0 first.
		double det = plane.y*plane2.z - plane.z*plane2.y;
		if (!theUtil.eq0(det,eps)) {
			// For example, planes (0,0,1,-1) and (0,1,0,-2) give det = -1, y = 2 and z = 1, so the
			// point is (0,2,1) and the direction is (-1,0,0).
			double y = (( plane.z*plane2.w - plane2.z*plane.w )/det);
			double z = (( plane.y*plane2.w - plane2.y*plane.w )/-det);
			return new Tuple3d[]{new Point3d(0,y,z),dir};
		}
		// The x = 0 system was singular, so y = 0 is tried.
		det = plane.x*plane2.z - plane.z*plane2.x;
			// At least one of these dets must be non-zero
		if (!theUtil.eq0(det,eps)) {
			double x = (( plane.z*plane2.w - plane2.z*plane.w )/det);
			double z = (( plane.x*plane2.w - plane2.x*plane.w )/-det);
			return new Tuple3d[]{new Point3d(x,0,z),dir};
		}
		// Last choice, z = 0; if this is singular too, null is returned.
		det = plane.x*plane2.y - plane.y*plane2.x;
		if (!theUtil.eq0(det,eps)) {
			double x = (( plane.y*plane2.w - plane2.y*plane.w )/det);
			double y = (( plane.x*plane2.w - plane2.x*plane.w )/-det);
			return new Tuple3d[]{new Point3d(x,y,0),dir};
		} else
			return null;
	}

    /** Classification of how a point lies with respect to a
        polygon. */
    public static enum PointClassify {
        /**
         * Boundary points are positive, so the boolean containment tests treat them as inside.
         */
        INSIDE(true), ON_BOUNDARY(true), OUTSIDE(false);
        public final boolean positive;
        PointClassify(boolean positive) {
            this.positive = positive;
        }
    };

    public static enum LinesegClassify {
        NO_INTERSECT(false), INTERSECT(true),
        PARALLEL(false);
        /**
         * True only for INTERSECT, which getNearestTLinesegLineSeg returns when no clamping was
         * needed.
         */
        public final boolean intersect;

        LinesegClassify(boolean inter) {
            this.intersect = inter;
        }
    }

    /**
     * Uses the nearest point on the segment to the center and compares squared distance with (r +
     * zeroEps)², so zeroEps widens the radius.
     */
    public static boolean testLineSegSphere(Point3d st0, Point3d st1, Point3d c, double r, double zeroEps) {
         Point3d lsp = nearestPointOnLineSeg(st0,st1,c);
         double distSq = lsp.distanceSquared(c);
         return (distSq <= (r+zeroEps)*(r+zeroEps));
    }

    /** Returns true when triangle abc is intersecting with sphere with
        radius r centered at origin.
    */
    public static boolean testTriSphere(Point3d a, Point3d b, Point3d c, Point3d origin, double r) {
        // Overload that uses DBL_EPSILON.
        return testTriSphere(a,b,c,origin,r,DBL_EPSILON);
    }

    /**
     * Separating tests between a sphere and triangle abc: the triangle's plane, then each vertex,
     * then each edge. The first test that separates them returns false; if none does, they
     * intersect.
     */
    public static boolean testTriSphere(Point3d a, Point3d b, Point3d c, Point3d origin, double r, double eps) {
        // Translate problem to object coordinates
        a = Util3D.sub(a,origin);
        b = Util3D.sub(b,origin);
        c = Util3D.sub(c,origin);
        double rSq = r*r;
        // triangle edges
        final Vector3d ab = Util3D.vector(a,b);
        final Vector3d ac = Util3D.vector(a,c);
        Vector3d n = Util3D.cross(ab,ac);

        double paqpan = dot(a,n);
        // (a·n)² > r²|n|² means the sphere's center lies farther than r from the triangle's plane.
        if (theUtil.gt(paqpan*paqpan,rSq*dot(n,n),eps)) return false;
        double paqpapa = dot(a,a);
        double paqpapb = dot(a,b);
        double paqpapc = dot(a,c);
        // a lies outside the sphere and both b and c lie farther along a's direction than a does,
        // so the whole triangle is beyond the plane through a perpendicular to a.
        if ((theUtil.gt(paqpapa,rSq,eps))
        && (theUtil.gt(paqpapb,paqpapa,eps))
        && (theUtil.gt(paqpapc,paqpapa,eps)))
            return false;

        double pbqpapb = dot(b,b);
        double pbqpapc = dot(b,c);
        if ((theUtil.gt(pbqpapb,rSq,eps))
        && (theUtil.gt(paqpapb,pbqpapb,eps))
        && (theUtil.gt(pbqpapc,pbqpapb,eps)))
            return false;

        double pcqpapc = dot(c,c);
        if ((theUtil.gt(pcqpapc,rSq,eps))
        && (theUtil.gt(paqpapc,pcqpapc,eps))
        && (theUtil.gt(pbqpapc,pcqpapc,eps)))
            return false;


        // Test edge ab
        Vector3d tabc = null;
        // a·(b-a) is the projection numerator of the origin-to-a offset along edge ab.
        double paqpapaTpapb = paqpapb - paqpapa;
        double abtab = dot(ab,ab);
        // pabc equals |ab|² times the point on line ab nearest the center, scaled to avoid
        // division. tabc points from that scaled point toward c.
        Vector3d pabc = doubleScaleDiff(a,abtab,paqpapaTpapb,ab);
        tabc = singleScaleDiff(c,abtab,pabc);
        // The edge line lies farther than r from the center (compared at |ab|⁴ scale), and c lies
        // beyond it on the same side, so the edge's outward region separates.
        if ((theUtil.gt(dot(pabc,pabc),(rSq*abtab*abtab),eps))
        && theUtil.gt0(dot(pabc,tabc),eps))
            return false;

        // Test edge bc
        double pbqpapbTpbpc = pbqpapc - pbqpapb;
        Vector3d bc = Util3D.vector(b,c);
        double bctbc = dot(bc,bc);
        Vector3d pbbc = doubleScaleDiff(b,bctbc,pbqpapbTpbpc,bc);
        Vector3d tbbc = singleScaleDiff(a,bctbc,pbbc);
        if ((theUtil.gt(dot(pbbc,pbbc),rSq*bctbc*bctbc,eps))
        && theUtil.gt0(dot(pbbc,tbbc),eps))
            return false;

        // Test edge ca
        Vector3d ca = ac;
        // ac is negated in place to serve as ca; ac is not read afterwards.
        ca.negate();
        double pcqpapcTpcpa = paqpapc - pcqpapc;
        double cactac = dot(ca,ca);
        Vector3d pcca = doubleScaleDiff(c,cactac,pcqpapcTpcpa,ca);
        Vector3d tcca = singleScaleDiff(b,cactac,pcca);
        if ((theUtil.gt(dot(pcca,pcca),rSq*cactac*cactac,eps))
        && theUtil.gt0(dot(pcca,tcca),eps))
            return false;


        return true;
    }


    /**
     * Returns v1*s1 - v2*s2 component by component, as a new vector.
     */
    private static Vector3d doubleScaleDiff(final Tuple3d v1, final double s1,
        final double s2, final Tuple3d v2) {
        return new Vector3d((v1.x*s1 - v2.x*s2),
                            (v1.y*s1 - v2.y*s2),
                            (v1.z*s1 - v2.z*s2));
    }

    /**
     * Returns v1*s - v2 component by component, as a new vector.
     */
    private static Vector3d singleScaleDiff(final Tuple3d v1, final double s,
        final Tuple3d v2) {
        return new Vector3d((v1.x*s - v2.x),
                            (v1.y*s - v2.y),
                            (v1.z*s - v2.z));
    }


    /**
     * Component dot product used by the triangle-sphere test.
     */
    private static double dot(final Tuple3d v1, final Tuple3d v2) {
        return v1.x*v2.x + v1.y*v2.y + v1.z*v2.z;
    }


}
