package melvotra.geometry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.objs.LineSeg;
import melvotra.geometry.search.ITest;
import melvotra.util.theUtil;

/**
 * Hull defined by set of clipping planes.
 *
 */
public class ConvexHull implements ITest<AABox> {

    /**
     * Shared sentinel for an empty hull. optimize and intersect return it. acceptsNone also
     * matches any hull holding just one plane equal to its plane.
     */
    public static final ConvexHull ACCEPT_NONE = new ConvexHull(new Plane3d(0, 0, -1, Double.MAX_VALUE));

    private final Plane3d[] d_planes;
    /**
     * Filled lazily by getPlaneEdges and never reset, so the planes must not change after the
     * first call.
     */
    private Tuple3d[][] d_planeEdges;

    public ConvexHull(Plane3d... planes) {
        this(Arrays.asList(planes));
    }

    public ConvexHull(Collection<? extends Plane3d> planes) {
        // The planes are copied into a new array, so later changes to the caller's array or
        // collection do not affect this hull.
        d_planes = planes.toArray(new Plane3d[planes.size()]);
        d_planeEdges = null;
    }

    protected Tuple3d[][] getPlaneEdges() {

        if (d_planeEdges != null) {
            return d_planeEdges;
        }

        List<Tuple3d[]> listEdges = new ArrayList<>();
        // Each unordered pair is handled once because j starts past i. Pairs for which
        // planePlaneIsect returns null give no line and are skipped.
        for (int i = 0; i < d_planes.length; i++) {
            Plane3d a = d_planes[i];
            for (int j = i + 1; j < d_planes.length; j++) {
                Tuple3d[] edgeTs = Inter3D.planePlaneIsect(a, d_planes[j], 1e-09);
                if (edgeTs != null) {
                    listEdges.add(edgeTs);
                }
            }
        }

        d_planeEdges = listEdges.toArray(new Tuple3d[listEdges.size()][]);
        return d_planeEdges;
    }

    public Plane3d[] getPlanes() {
        // Returns the backing array itself. Writing to it alters this hull and leaves the cached
        // edges stale.
        return d_planes;
    }

    // INTERSECTION -------------
    /**
     * Get point containment (see Containment) with this hull when
     * all the provided test points are in.
     *
     * @param points
     * @return containment code of the points
     */
    public int contains(Point3d... points) {
        return Containment.convert(test(points));
    }

    public melvotra.geometry.search.Containment test(Point3d... points) {
        int in = 0;
        for (Point3d point : points) {
            if (contains(point)) {
                in++;
            }
        }

        // This is checked before INSIDE, so an empty array yields OUTSIDE rather than INSIDE.
        if (in == 0) {
            return melvotra.geometry.search.Containment.OUTSIDE;
        }

        if (in == points.length) {
            return melvotra.geometry.search.Containment.INSIDE;
        }

        return melvotra.geometry.search.Containment.INTERSECTS;
    }

    /**
     * @param points
     * @return true if any point is inside this hull
     */
    public boolean containsAtLeastPart(Point3d... points) {
        return test(points) != melvotra.geometry.search.Containment.OUTSIDE;
    }

    /**
     * @param point
     * @return true if this point is inside the hull
     */
    public boolean contains(Point3d point) {
        // A point is inside only when it is strictly behind every plane. A dot of zero, a point on
        // a face, counts as outside. With no planes every point is inside.
        for (int i = 0; i < d_planes.length; i++) {
            double d = d_planes[i].dot(point);
            if (d >= 0) {
                return false;
            }
        }

        return true;
    }

    /**
     * @param point
     * @param epsilon how much to bloat the hull or negative to shrink it
     * @return true if this point is inside the hull
     */
    public boolean contains(Point3d point, double epsilon) {
        for (int i = 0; i < d_planes.length; i++) {
            double d = d_planes[i].dot(point);
            if (theUtil.gt0(d, epsilon)) {
                return false;
            }
        }

        return true;
    }

    /**
     * @param other
     * @return containment of given AABox made of the given points tested against
     * this shape
     */
    public int contains(final AABox other) {
        return Containment.convert(test(other));
    }

    @Override
    public melvotra.geometry.search.Containment test(final AABox other) {
        return test(other, 0);
    }

    /**
     * @param other
     * @param epsilon how much to bloat the hull or negative to shrink it
     * @return containment of given AABox made of the given points tested
     * against this shape
     */
    public melvotra.geometry.search.Containment test(final AABox other, double epsilon) {
        // A box collapsed to a point within epsilon is tested as that point. epsilon is used only
        // here; the corner tests below use the fixed 1e-09.
        if (other.getMin().epsilonEquals(other.getMax(), epsilon)) {
            return contains(other.getMin(), epsilon) ? melvotra.geometry.search.Containment.INSIDE
                    : melvotra.geometry.search.Containment.OUTSIDE;
        }

        Point3d min = other.getMin();
        Point3d max = other.getMax();

        int cInside = 0;
        // This is a per-plane test over the eight corners. A box that lies outside the hull but
        // straddles each plane separately is reported as INTERSECTS, not OUTSIDE.
        for (int i = 0; i < d_planes.length; i++) {
            // if any point is in front, the box is not entirely inside
            // if all points are in front, the box is outside
            // if all points are inside, the box is inside
            int f = 0;

            Plane3d plane = d_planes[i];

            // one bit per box corner that lies in front of the plane
            if (theUtil.gt0(plane.dot(min.x, min.y, min.z), 1e-09)) {
                f = f | 0b00000001;
            }

            if (theUtil.gt0(plane.dot(min.x, min.y, max.z), 1e-09)) {
                f = f | 0b00000010;
            }

            if (theUtil.gt0(plane.dot(min.x, max.y, min.z), 1e-09)) {
                f = f | 0b00000100;
            }

            if (theUtil.gt0(plane.dot(min.x, max.y, max.z), 1e-09)) {
                f = f | 0b00001000;
            }

            if (theUtil.gt0(plane.dot(max.x, min.y, min.z), 1e-09)) {
                f = f | 0b00010000;
            }

            if (theUtil.gt0(plane.dot(max.x, min.y, max.z), 1e-09)) {
                f = f | 0b00100000;
            }

            if (theUtil.gt0(plane.dot(max.x, max.y, min.z), 1e-09)) {
                f = f | 0b01000000;
            }

            if (theUtil.gt0(plane.dot(max.x, max.y, max.z), 1e-09)) {
                f = f | 0b10000000;
            }

            //all inside
            if (f == 0) {
                // cInside counts planes with all corners behind. INSIDE needs this for every
                // plane, so a hull with no planes reports every box INSIDE.
                cInside++;
            }

            //all outside
            if (f == 0b11111111) {
                // With all eight bits set, the whole box is in front of this single plane, so no
                // later plane can change the result.
                return melvotra.geometry.search.Containment.OUTSIDE;
            }
        }

        //some inside
        return cInside == d_planes.length ? melvotra.geometry.search.Containment.INSIDE
                : melvotra.geometry.search.Containment.INTERSECTS;
    }

    /**
     * @param other
     * @return true if the hull intersects the box
     */
    public boolean containsAtLeastPart(AABox other) {
        return test(other).positive;
    }

    // BOUNDING SPHERE INTERSECTION
    /**
     * Get containment (see Containment) of the bounding sphere against this
     * hull.
     *
     * @param sph
     * @return containment code of the sphere
     */
    public int contains(BoundingSphere sph) {
        return Containment.convert(test(sph));
    }

    /**
     * Get containment of the bounding sphere against this hull.
     *
     * @param sph
     * @return containment of the sphere
     */
    public melvotra.geometry.search.Containment test(BoundingSphere sph) {
        int cCont = 0;
        for (int i = 0; i < d_planes.length; i++) {
            double d = d_planes[i].dot(sph.center);
            // d strictly between -radius and radius means the sphere crosses this plane. Otherwise
            // d >= radius puts the whole sphere in front, and d <= -radius leaves it fully behind
            // this plane.
            if (d < sph.radius && d > -sph.radius) {
                cCont++;
            } else if (d >= 0) {
                return melvotra.geometry.search.Containment.OUTSIDE;
            }
        }

        // The sphere is INSIDE only when no plane cuts it. With no planes, any sphere is INSIDE.
        return cCont == 0 ? melvotra.geometry.search.Containment.INSIDE
                : melvotra.geometry.search.Containment.INTERSECTS;
    }

    /**
     * @param sph
     * @return true if the part of the sphere is inside this hull
     */
    public boolean containsAtLeastPart(BoundingSphere sph) {
        return test(sph).positive;
    }

    // TRANSFORMING -------------
    public ConvexHull transform(Matrix4d tx) {
        // The result is a new hull with its own edge cache; this hull is unchanged.
        Plane3d[] tPlanes = new Plane3d[d_planes.length];
        for (int i = 0; i < d_planes.length; i++) {
            tPlanes[i] = d_planes[i].transformBy(tx);
        }

        return new ConvexHull(tPlanes);
    }

    // INTERSECTION -------------
    public ConvexHull intersect(ConvexHull other, boolean optimize) {
        // The checks run in this order, so intersecting an accept-all hull with an empty one
        // returns the empty one. The operands themselves are returned, not copies.
        if (other.acceptsAll()) {
            return this;
        }

        if (this.acceptsAll()) {
            return other;
        }

        if (this.acceptsNone()) {
            return this;
        }

        if (other.acceptsNone()) {
            return other;
        }

        // Planes are deduplicated by equals, with this hull's planes first. The list scan makes
        // this quadratic in the plane count.
        List<Plane3d> planes = new ArrayList<>(d_planes.length + other.d_planes.length);
        for (Plane3d p : d_planes) {
            if (!planes.contains(p)) {
                planes.add(p);
            }
        }

        for (Plane3d p : other.d_planes) {
            if (!planes.contains(p)) {
                planes.add(p);
            }
        }

        ConvexHull c = new ConvexHull(planes.toArray(new Plane3d[planes.size()]));
        if (optimize) {
            c = c.optimize();
        }

        return c;
    }

    /**
     *
     * @return true if this shape has no planes and therefore accepts all points
     */
    public boolean acceptsAll() {
        return d_planes.length == 0;
    }

    /**
     *
     * @return true if this shape accepts no points
     */
    public boolean acceptsNone() {
        // Matches by identity, or by being a single plane equal to the sentinel's. A hull that is
        // empty for other reasons is not detected here.
        return this == ACCEPT_NONE || (d_planes.length == 1 && d_planes[0].equals(ACCEPT_NONE.d_planes[0]));
    }

    public ConvexHull mergeIfTouching(ConvexHull other) {
        // Returns null when neither hull loses a plane. Otherwise it returns the optimized hull of
        // the surviving planes from both.
        int cDupe = 0;

        int cObjA = 0;
        List<Plane3d> planes = new ArrayList<>();
        /**
         * for each plane on this object, see if there is a plane on the other
         * that fully covers this one meaning redundant
         */
        for (Plane3d p : this.d_planes) {
            // A plane of this hull is kept if the other hull has no parallel plane covering it, or
            // if the other hull contains it exactly. Its copy in the other hull is then counted in
            // cDupe below.
            if ((!isPlaneRedundant(other.d_planes, p) || Arrays.asList(other.d_planes).contains(p)) && !planes.contains(p)) {
                //non-redundant plane
                planes.add(p);
            } else {
                cObjA++;
            }
        }

        for (Plane3d p : other.d_planes) {
            // Planes already added are dropped too, so a plane shared by both hulls is kept once.
            if (!isPlaneRedundant(this.d_planes, p) && !planes.contains(p)) {
                //non-redundant plane
                planes.add(p);
            } else {
                cDupe++;
            }
        }

        // Both counters at zero means no plane was covered or shared, so the hulls are treated as
        // not touching.
        if (cObjA == 0 && cDupe == 0) {
            return null;
        }

        return new ConvexHull(planes).optimize();
    }

    public ConvexHull optimize() {
        // This is a working copy; d_planes is left untouched.
        List<Plane3d> planes = new ArrayList<>(Arrays.asList(d_planes));

        // get sets of parallel planes
        List<List<Plane3d>> sets = getParallelSets(d_planes);

        //trim redundant parallel planes
        for (List<Plane3d> set : sets) {
            List<Plane3d> redunds = new ArrayList<>();
            for (Plane3d potential : set) {
                // A plane is dropped when it lies on or in front of another plane of its parallel
                // set.
                if (!isValidPlane(set, potential)) {
                    redunds.add(potential);
                }
            }

            // if every plane of the set is redundant, the shape is empty
            if (redunds.size() == set.size()) {
                return ACCEPT_NONE;
            }

            // remove the redundant planes
            for (Plane3d redund : redunds) {
                planes.remove(redund);
            }
        }

        // if only parallel
        if (areAllParallel(planes)) {
            // if that's all the planes, then there is no optimization
            return new ConvexHull(planes);
        }

        // determine which planes contribute an edge to the shape
        List<Plane3d> set = new ArrayList<>();
        // A plane is kept when its intersection line with at least one other plane survives
        // clipping by the rest. Planes that add no edge are dropped.
        for (Plane3d a : planes) {
            for (Plane3d b : planes) {
                if (a == b) {
                    continue;
                }

                if (partOfMinHullOutline(planes, a, b)) {
                    set.add(a);
                    break;
                }
            }
        }

        // No plane contributes an edge, so the hull is treated as empty.
        if (set.isEmpty()) {
            return ACCEPT_NONE;
        }

        //make hull from the essential planes
        return new ConvexHull(set.toArray(new Plane3d[set.size()]));
    }

    private static boolean partOfMinHullOutline(List<Plane3d> planes, Plane3d a, Plane3d b) {
        // a and b are left out of the clipping because their own intersection line lies on both of
        // them.
        Tuple3d[] ilineT = Inter3D.planePlaneIsect(a, b, 1e-09);
        if (ilineT == null) {
            return false;
        }

        double[] minMaxT = clipToMinHull(planes, (Point3d) ilineT[0], (Vector3d) ilineT[1], a, b);
        return minMaxT != null;
    }

    /**
     * Clip a line to the optimal min hull shape using provided planes.
     *
     * @param planes
     * @param from start point of the line
     * @param t direction of the line
     * @param a plane excluded from clipping
     * @param b plane excluded from clipping
     * @return t-values clipped to convex hull of the planes, or null if the
     * line lies outside
     */
    private static double[] clipToMinHull(List<Plane3d> planes, Point3d from, Vector3d t, Plane3d a, Plane3d b) {
        // Start with the whole line, t from -MAX to MAX, and narrow it plane by plane.
        double minT = -Double.MAX_VALUE;
        double maxT = Double.MAX_VALUE;

        for (Plane3d c : planes) {
            if (c == a || c == b) {
                continue;
            }

            double tointer = Inter3D.linePlaneIntersectionT(from, t, c, 1e-09);
            // NaN means the line never crosses c, so one point decides for the whole line.
            if (Double.isNaN(tointer)) {
                // anywhere along line
                double tc = c.dot(from);
                if (tc > 0) {
                    // not on the line
                    return null;
                }
            } else if (tointer <= minT) {
                // The crossing is at or before the current interval, so the whole interval lies on
                // one side of c and its minT end decides.
                double tc = c.dot(Util3D.linePoint(from, t, minT));
                if (tc > 0) {
                    // not on the line
                    return null;
                }
            } else if (tointer >= maxT) {
                // Same as above for a crossing at or beyond the maxT end.
                double tc = c.dot(Util3D.linePoint(from, t, maxT));
                if (tc > 0) {
                    // not on the line
                    return null;
                }
            } else {
                //plane somewhere along. which end u need to move to?
                if (t.dot(c.getNormal()) >= 0) {
                    // Moving along t heads to c's front side, so the part past the crossing is
                    // cut. Otherwise the part before it is cut.
                    maxT = tointer;
                } else {
                    minT = tointer;
                }

                // An empty or single-point interval means the line misses the hull.
                if (minT >= maxT) {
                    // not a line
                    return null;
                }
            }

        }

        // An end stays at ±MAX when no plane bounded that side.
        return new double[]{minT, maxT};
    }

    private static boolean areAllParallel(List<Plane3d> planes) {
        // An empty list counts as all parallel.
        if (planes.isEmpty()) {
            return true;
        }

        Plane3d a = planes.get(0);
        for (int i = 1; i < planes.size(); i++) {
            if (!a.isParallel(planes.get(i), 1e-09)) {
                return false;
            }
        }

        return true;
    }

    private static boolean isValidPlane(List<Plane3d> set, Plane3d potential) {
        for (Plane3d b : set) {
            // Equal planes skip each other, so exact duplicates never remove one another.
            if (b.equals(potential)) {
                continue;
            }

            if (b.isParallel(potential, 1e-09)) {
                if (theUtil.ge0(parallelPlaneDot(b, potential), 1e-09)) {
                    // redundant. already in set
                    return false;
                }
            }
        }

        return true;
    }

    private static List<List<Plane3d>> getParallelSets(Plane3d[] planes) {
        List<List<Plane3d>> sets = new ArrayList<>();
        for (Plane3d p : planes) {
            List<Plane3d> set = null;
            for (List<Plane3d> candidate : sets) {
                // Each set is keyed by its first plane, so a plane joins the first set whose first
                // member it is parallel to.
                if (candidate.get(0).isParallel(p, 1e-09)) {
                    set = candidate;
                    break;
                }
            }

            if (set == null) {
                set = new ArrayList<>();
                sets.add(set);
            }

            set.add(p);
        }

        return sets;
    }

    private static boolean isPlaneRedundant(Plane3d[] others, Plane3d plane) {
        // A plane is redundant only if it has at least one parallel plane in others and lies
        // nowhere in front of any of them. With no parallel plane it is never redundant.
        int cParallel = 0;
        for (Plane3d b : others) {
            if (plane.isParallel(b, 1e-09)) {
                // parallel plane
                cParallel++;

                // a point of this plane in front of the other plane makes it non-redundant
                if (theUtil.gt(parallelPlaneDot(b, plane), 0, 1e-09)) {
                    return false;
                }
            }
        }

        return cParallel > 0;
    }

    private static double parallelPlaneDot(Plane3d a, Plane3d b) {
        // A point of b is measured against a. Its sign tells which side of a the whole parallel
        // plane b lies on.
        return a.dot(b.getPointOnPlane());
    }

    // INTERSECTION -------------
    /**
     * @param p0 line edge0
     * @param p1 line edge1
     * @return true if line within epsilon distance of the hull
     */
    public boolean intersectsLineSeg(Point3d p0, Point3d p1, double epsilon) {
        // Endpoints are tested first. The face crossings below only catch segments that enter the
        // hull with both ends outside.
        if (this.contains(p0, epsilon) || this.contains(p1, epsilon)) {
            return true;
        }

        Vector3d dir = Util3D.vector(p0, p1);
        for (Plane3d p : d_planes) {
            double tp = Inter3D.linePlaneIntersectionT(p0, dir, p, 1e-09);
            // Skips planes the segment never crosses, and crossings outside t in 0..1 (widened by
            // epsilon), which lie off the segment between p0 and p1.
            if (Double.isNaN(tp) || !theUtil.ge0(tp, epsilon) || !theUtil.le(tp, 1, epsilon)) {
                continue;
            }

            // A segment entering the hull crosses a face on the boundary. This relies on
            // contains(point, epsilon) accepting a point on a face.
            if (this.contains(Util3D.linePoint(p0, dir, tp), epsilon)) {
                return true;
            }
        }

        return false;
    }

    /**
     * @param points ordered list of the vertices
     * @return true if a convex poly made of given ordered set of co-planar
     * points intersects this convex hull by passing through
     */
    public boolean intersectsConvexPoly(double epsilon, Point3d... points) {

        Plane3d plane = Util3D.simplePolygonPlane(Arrays.asList(points));
        // Points that give no polygon plane are reported as not intersecting.
        if (plane == null) {
            return false;
        }

        return intersectsConvexPoly(epsilon, plane, points);
    }

    /**
     * @param points ordered list of the vertices
     * @return true if a convex poly made of given ordered set of co-planar
     * points intersects this convex hull by passing through
     */
    public boolean intersectsConvexPoly(double epsilon, Plane3d polyPlane, Point3d... points) {

        for (Point3d point : points) {
            if (this.contains(point, epsilon)) {
                return true;
            }
        }

        // if a polygon segment front to back for any of the planes of the hull
        // then case true
        for (int i = 0; i < points.length; i++) {
            Point3d p0 = points[i];
            // The modulo wraps the last vertex back to the first, closing the polygon.
            Point3d p1 = points[(i + 1) % points.length];

            for (Plane3d plane : this.d_planes) {
                Point3d ints = Inter3D.lineSegPlaneIntersection(p0, p1, plane, epsilon);
                if (ints != null && this.contains(ints, epsilon)) {
                    return true;
                }
            }
        }

        //how about a clip of this hull?
        for (Tuple3d[] lp : this.getPlaneEdges()) {
            // This catches a hull edge passing through the polygon's interior when no polygon
            // vertex or edge reaches inside the hull.
            Tuple3d linePt = lp[0]; // point
            Tuple3d lineDir = lp[1]; // direction

            Point3d ints = Inter3D.linePolyIntersection((Point3d) linePt, (Vector3d) lineDir, polyPlane, epsilon, points);
            if (ints != null && this.contains(ints, epsilon)) {
                return true;
            }
        }

        return false;
    }

    /**
     * @return edges of the hull
     */
    public List<LineSeg> getEdges() {
        Tuple3d[][] lpes = getPlaneEdges();

        // clip each plane-plane intersection line by all the other intersection
        // lines, the range of t-values where they touch gives the edge
        double[][] clipTs = new double[lpes.length][2];
        for (double[] f : clipTs) {
            // Each range starts with min above max, so a line that meets no other line stays
            // inverted and is skipped below.
            f[0] = Double.MAX_VALUE;
            f[1] = -Double.MAX_VALUE;
        }

        for (int i = 0; i < lpes.length; i++) {
            Tuple3d[] lpei = lpes[i];

            Point3d ai = (Point3d) lpei[0];
            Vector3d ti = (Vector3d) lpei[1];
            double[] mMi = clipTs[i];

            for (int j = i + 1; j < lpes.length; j++) {
                Tuple3d[] lpej = lpes[j];

                Point3d aj = (Point3d) lpej[0];
                Vector3d tj = (Vector3d) lpej[1];

                double[] mMj = clipTs[j];
                // Gives the closest-approach parameters on both lines. A null result is skipped.
                double[] tt = Inter3D.lineLineProximityT(ai, ti, aj, tj, 1e-09);
                if (tt == null) {
                    // unlikely
                    continue;
                }

                // do they actually touch?
                Point3d pi = Util3D.linePoint(ai, ti, tt[0]);
                Point3d pj = Util3D.linePoint(aj, tj, tt[1]);
                // The lines must truly meet, at a point inside the hull within 1e-09, for that
                // point to count as a hull vertex.
                if (!pi.epsilonEquals(pj, 1e-09) || !this.contains(pi, 1e-09)) {
                    // nope
                    continue;
                }

                // Each line's range widens to span every vertex found on it. For example, vertices
                // at t=2 and t=5 give the edge from t=2 to t=5.
                if (tt[0] < mMi[0]) {
                    mMi[0] = tt[0];
                }

                if (tt[0] > mMi[1]) {
                    mMi[1] = tt[0];
                }

                if (tt[1] < mMj[0]) {
                    mMj[0] = tt[1];
                }

                if (tt[1] > mMj[1]) {
                    mMj[1] = tt[1];
                }
            }
        }

        List<LineSeg> edges = new ArrayList<>();
        for (int i = 0; i < lpes.length; i++) {
            double[] mM = clipTs[i];

            // A line touching the hull at one vertex or none has zero or inverted length and
            // yields no edge.
            if (theUtil.ge(mM[0], mM[1], 1e-09)) {
                continue;
            }

            Tuple3d[] lpei = lpes[i];

            Point3d ai = (Point3d) lpei[0];
            Vector3d ti = (Vector3d) lpei[1];

            edges.add(new LineSeg(Util3D.linePoint(ai, ti, mM[0]), Util3D.linePoint(ai, ti, mM[1])));
        }

        return edges;
    }

}
