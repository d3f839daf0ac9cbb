package melvotra.geometry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collection;
import java.util.List;
import java.util.Random;

import javax.vecmath.AxisAngle4d;
import javax.vecmath.Matrix3d;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Quat4d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import melvotra.scene3d.nativebuffered.View;
import melvotra.util.theMath;
import melvotra.util.theUtil;

public class Util3D
{    
    public static final int X_AXIS = 0;
    public static final int Y_AXIS = 1;
    public static final int Z_AXIS = 2;
    
    /**
     * These shared instances are mutable; modifying one changes it for every user.
     */
    public static final Tuple3d TUP3D_ZERO = new Point3d(0, 0, 0);
    public static final Vector3d VEC3D_XPOS = new Vector3d(1, 0, 0);
    public static final Vector3d VEC3D_XNEG = new Vector3d(-1, 0, 0);
    public static final Vector3d VEC3D_YPOS = new Vector3d(0, 1, 0);
    public static final Vector3d VEC3D_YNEG = new Vector3d(0, -1, 0);
    public static final Vector3d VEC3D_ZPOS = new Vector3d(0, 0, 1);
    public static final Vector3d VEC3D_ZNEG = new Vector3d(0, 0, -1);
    public static final Point3d PNT3D_XPOS = new Point3d(1, 0, 0);
    public static final Point3d PNT3D_XNEG = new Point3d(-1, 0, 0);
    public static final Point3d PNT3D_YPOS = new Point3d(0, 1, 0);
    public static final Point3d PNT3D_YNEG = new Point3d(0, -1, 0);
    public static final Point3d PNT3D_ZPOS = new Point3d(0, 0, 1);
    public static final Point3d PNT3D_ZNEG = new Point3d(0, 0, -1);
    
    public static final Vector3d VEC_ZERO = new Vector3d(0, 0, 0);
    public static final Point3d PNT_ZERO = new Point3d(0, 0, 0);
    
    
    /**
     * Interpolates v1..v3 at p over triangle p1,p2,p3 by flattening it into 2D. The three points
     * must not be collinear, or W has zero length and the frame cannot be normalized.
     */
    public static double interpolateTriValues(Point3d p1, Point3d p2, Point3d p3, double v1, double v2, double v3, Point3d p)
    {
        Vector3d vex = new Vector3d(1, 0, 0);
        Vector3d vey = new Vector3d(0, 1, 0);
        Vector3d vez = new Vector3d(0, 0, 1);
        
        Point3d triPt1 = new Point3d(p2.x - p1.x, p2.y - p1.y, p2.z - p1.z);
        Point3d triPt2 = new Point3d(p3.x - p1.x, p3.y - p1.y, p3.z - p1.z);
        Point3d intPt = new Point3d(p.x - p1.x, p.y - p1.y, p.z - p1.z);
    
        Vector3d vecU = new Vector3d(triPt1);
        Vector3d vecW = Util3D.cross(vecU, new Vector3d(triPt2));
        Vector3d vecV = Util3D.cross(vecW, vecU);
        
        vecU.normalize();
        vecV.normalize();
        vecW.normalize();
        
        // Rows are the unit frame vectors, so transforming expresses a point in (U, V, W)
        // coordinates. U runs along p1->p2, V lies in the triangle's plane and W is normal to it.
        // The triangle then lies in z = 0 with p1 at the origin, and p's z, its offset from the
        // plane, is dropped.
        Matrix3d rotMat = new Matrix3d(
                vex.dot(vecU), vey.dot(vecU), vez.dot(vecU),
                vex.dot(vecV), vey.dot(vecV), vez.dot(vecV),
                vex.dot(vecW), vey.dot(vecW), vez.dot(vecW));
        
        rotMat.transform(triPt1);
        rotMat.transform(triPt2);
        rotMat.transform(intPt);
    
        return Util2D.interpolate(v1, v2, v3, Util2D.getInterpolateParams(
                new Point2d(0, 0), new Point2d(triPt1.x, triPt1.y),
                new Point2d(triPt2.x, triPt2.y), new Point2d(intPt.x, intPt.y)));
    }
    
    /**
     * Find the values for a, b, c and d such that the equation to the
     * plane is of the form a*x + b*y + c*z + d = 0
     */
    public static Plane3d getPlane(Vector3d normal, Point3d point)
    {
        // d is chosen so that point satisfies the equation. The normal is used as given, so
        // distance() gives a true distance only for a unit normal. For normal (0,0,1) and point
        // (0,0,5), d = -5.
        double d = -(normal.x * point.x + normal.y * point.y + normal.z * point.z);
        return new Plane3d(normal.x, normal.y, normal.z, d);
    }
    
    public static Plane3d getPlane(Point3d originPt, Point3d pt2)
    {
        // The normal is the unit direction from originPt to pt2, so pt2 lies on the positive side
        // and distances are metric.
        Vector3d vec3d = Util3D.vector(originPt, pt2);
        vec3d.normalize();
        return getPlane(vec3d, originPt);
    }
    
    /**Get the signed distance of a point to a plane.
     * returns `a * point.x + b * point.y + c * point.z + d`
     * where `plane[a, b, c, d]` is the distance between the point
     * and its closest point on the plane
     *
     * Positive distance is in the direction the normal points
     *
     * Returns:distance, a float.*/
    public static double distance(Point3d point, Plane3d plane)
    {
        return point.x * plane.x + point.y * plane.y + point.z * plane.z + plane.w;
    }
    
    public static boolean pointOnPlane(Point3d point, Plane3d plane, double epsilon)
    {
        return Math.abs(point.x * plane.x + point.y * plane.y + point.z * plane.z + plane.w) <= epsilon;
    }

    public static boolean isPointBehindPlane(Point3d point, Point3d planePoint, Vector3d planeNormal)
    {
        // Only the sign is used, so planeNormal need not be unit length. Points on the plane are
        // not behind it.
        double planeD = -(planeNormal.x * planePoint.x + planeNormal.y * planePoint.y + planeNormal.z * planePoint.z);
        return planeNormal.x * point.x + planeNormal.y * point.y + planeNormal.z * point.z + planeD < 0;
    }
    
    public static int getClosestAxis(Vector3d vec)
    {
        Vector3d normVec = new Vector3d();
        normVec.normalize(vec);
        double xdot = normVec.dot(VEC3D_XPOS);
        double ydot = normVec.dot(VEC3D_YPOS);
        double zdot = normVec.dot(VEC3D_ZPOS);
        
        // ||dot| - 1| ranks axes by alignment regardless of sign. Strict < breaks ties toward X,
        // then Y. For (1, 2, 0) the dots are about 0.447, 0.894 and 0, so Y_AXIS wins.
        double xdist = Math.abs(Math.abs(xdot) - 1);
        double ydist = Math.abs(Math.abs(ydot) - 1);
        double zdist = Math.abs(Math.abs(zdot) - 1);
        
        int ret = X_AXIS;
        double min = xdist;
        
        if (ydist < min)
        {
            ret = Y_AXIS;
            min = ydist;
        }
        if (zdist < min)
        {
            ret = Z_AXIS;
        }
        return ret;
    }
    
    /**returns closest Point3d to mousePt in screen space, or null if no point
     * is closer than mouseSnapThresh to mousePt.*/
    public static Point3d getClosestPoint(View view, Point3d mousePt, double mouseSnapThresh, Point3d... worldPoints)
    {
        return getClosestPoint(view, mousePt, mouseSnapThresh, Arrays.asList(worldPoints));
    }
    
    public static Point3d getClosestPoint(View view, Point3d mousePt, double mouseSnapThresh, Collection<Point3d> worldPoints)
    {
        Point3d screenPt = view.worldToScreen(mousePt);
        
        double screenDistSq;
        // Squared distances avoid square roots; the threshold is in screen units. An empty or
        // all-null collection returns null.
        double closestDistSq = mouseSnapThresh * mouseSnapThresh;
        Point3d closestPt = null;
        
        for (Point3d wpt : worldPoints)
        {
            if(wpt == null)
                continue;
            
            Point3d sp = view.worldToScreen(wpt);
            
            screenDistSq = (sp.x - screenPt.x) * (sp.x - screenPt.x)
                    + (sp.y - screenPt.y) * (sp.y - screenPt.y);
            
            // <= lets a point exactly at the threshold qualify and lets a later point win a tie.
            // Only screen x and y are compared.
            if(screenDistSq <= closestDistSq)
            {
                closestDistSq = screenDistSq;
                closestPt = wpt;
            }
        }
        
        return closestPt;
    }
    
    /**
     * One-sided test: true when v1 is at most epsilon above v2, and for any amount below it. With
     * v2 = -1 this accepts any dot <= -1 + epsilon.
     */
    private static boolean lEqual(double v1, double v2, double epsilon)
    {
        return v1 - v2 <= epsilon;
    }
    
    private static boolean gEqual(double v1, double v2, double epsilon)
    {
        return v1 - v2 >= -epsilon;
    }
    
    public static Quat4d shortestArc(Vector3d startVec, Vector3d endVec, Vector3d fallbackAxis, double epsilon)
    {
        Quat4d q = new Quat4d();
        
        // Pre-normalize
        Vector3d vec1 = new Vector3d();
        vec1.normalize(startVec);
        Vector3d vec2 = new Vector3d();
        vec2.normalize(endVec);
        
        double dotProd = vec1.dot(vec2);
        
        //check for vectors exactly opposite (180 degree rotation)
        if (lEqual(dotProd, -1, epsilon))
        {
            Vector3d tmp = new Vector3d();
            tmp.normalize(fallbackAxis);
            q.set(tmp.x, tmp.y, tmp.z, 0.0);
            return q;
        }
        
        //check for equivalent vectors
        if (gEqual(dotProd, 1, epsilon))
        {
            //rotation is complete (0 degrees)
            q.set(0.0, 0.0, 0.0, 1.0);
            return q;
        }
        
        Vector3d tmp = new Vector3d();
        tmp.cross(vec1, vec2);
        // |cross(vec1, vec2)| is sin(a) and s is 2*cos(a/2), so dividing by s yields sin(a/2)
        // times the unit axis, with w = cos(a/2). This gives a unit quaternion without trig calls.
        // For a 90 degree turn, dot is 0, s is about 1.414 and w is about 0.707.
        double s = Math.sqrt((1.0 + dotProd) * 2.0);
        double invs = 1.0 / s;
        q.set(tmp.x * invs, tmp.y * invs, tmp.z * invs, s * 0.5);
        return q;
    }
    
    public static double getRotation(Quat4d quat)
    {
        return getRotation(quat, null);
    }
    
    public static double getRotation(Quat4d quat, Vector3d axis)
    {
        // w is cos(half angle), so acos gives the half angle and the result is doubled, in [0,
        // 2pi]. The quaternion must be unit length to keep w in [-1, 1]. The axis is scaled by
        // 1/sin(half angle) to undo the quaternion's sin factor.
        double angle = Math.acos(quat.w);
        if(axis != null)
        {
            double scale = 1 / Math.sin(angle);
            axis.set(quat.x * scale, quat.y * scale, quat.z * scale);
        }
        return 2 * angle;
    }
    
    /**returns Vector3d of p2 - p1.*/
    public static Vector3d vector(Point3d p1, Point3d p2)
    {
        return new Vector3d(p2.x - p1.x, p2.y - p1.y, p2.z - p1.z);
    }
    
    public static Vector3d vectorN(Point3d p1, Point3d p2)
    {
        Vector3d v = vector(p1, p2);
        v.normalize();
        return v;
    }
    
    public static Vector3d normalize(Vector3d v)
    {
        // Returns a new vector; v is not modified.
        double invDist = 1.0 / Math.sqrt(v.x * v.x + v.y * v.y + v.z * v.z);
        return new Vector3d(v.x * invDist, v.y * invDist, v.z * invDist);
    }
    
    public static Vector3d cross(Vector3d u, Vector3d v)
    {
        Vector3d w = new Vector3d();
        w.cross(u, v);
        return w;
    }
    
    /**Normalize v, or leave it unchanged if its squared length is within `epsilon` of 0.
     * 
     * @param v Vector3d to normalize.
     * @param epsilon tolerance for the squared length of v.
     * @return the original length of v before normalization, or 0 if v was left unchanged.*/
    public static double safeNormalize(Vector3d v, double epsilon)
    {
        // epsilon bounds the squared length. v is scaled in place: (3,4,0) returns 5 and becomes
        // (0.6,0.8,0).
        double len2 = v.lengthSquared();
        if(theUtil.eq0(len2, epsilon))
            return 0.0;
        
        double len = Math.sqrt(len2);
        v.scale(1.0 / len);
        return len;
    }
    
    public static double dot(Tuple3d a, Tuple3d b)
    {
        return a.x * b.x + a.y * b.y + a.z * b.z;
    }
    
    /**returns v1 + v2*/
    public static Vector3d add(Vector3d v1, Tuple3d v2)
    {
        return new Vector3d(v1.x + v2.x, v1.y + v2.y, v1.z + v2.z);
    }
    
    /**returns p + v*/
    public static Point3d add(Point3d p, Tuple3d v)
    {
        return new Point3d(p.x + v.x, p.y + v.y, p.z + v.z);
    }
    
    /**returns v1 - v2*/
    public static Vector3d sub(Vector3d v1, Tuple3d v2)
    {
        return new Vector3d(v1.x - v2.x, v1.y - v2.y, v1.z - v2.z);
    }
    
    /**Returns p - v*/
    public static Point3d sub(Point3d p, Tuple3d v)
    {
        return new Point3d(p.x - v.x, p.y - v.y, p.z - v.z);
    }
    
    /**returns `v * s`*/
    public static Vector3d scale(Vector3d v, double s)
    {
        return new Vector3d(v.x * s, v.y * s, v.z * s);
    }
    
    /**Returns point halfway between p1 and p2*/
    public static Point3d getMidPoint(Point3d p1, Point3d p2)
    {
        return new Point3d((p1.x + p2.x) * 0.5, (p1.y + p2.y) * 0.5, (p1.z + p2.z) * 0.5);
    }
    
    /**Returns `-v`*/
    public static Vector3d negate(Vector3d v)
    {
        return new Vector3d(-v.x, -v.y, -v.z);
    }
    
    /**negate `v`, return the modified `v`*/
    public static Vector3d negateEq(Vector3d v)
    {
        v.negate();
        return v;
    }
    
    /**Get angle in radians between pln and vector.
     * @return angle in [0, pi/2], or 0 if vec is on plane, or pi/2 if vec is parallel with
     * the plane's normal.*/
    public static double angleWithPlane(Plane3d pln, Vector3d vec, double epsilon)
    {
        Vector3d norm = pln.getNormal();
        // crossV is perpendicular to both vec and the normal. norm x crossV then lies in the plane
        // on vec's side, so its angle to vec is the angle with the plane. The squared length is
        // tested against epsilon squared.
        Vector3d crossV = cross(vec, norm);
        if(theUtil.eq0(crossV.dot(crossV), epsilon * epsilon))
            return 0.5 * Math.PI; // vec is parallel with the normal.
        
        crossV.cross(norm, crossV);
        return crossV.angle(vec);
    }
    
    public static boolean areParallel(Plane3d pln, Vector3d vec, double epsilon)
    {
        return arePerpendicular(pln.getNormal(), vec, epsilon);
    }
    
    public static boolean areParallel(Plane3d pln1, Plane3d pln2, double epsilon)
    {
        return areParallel(pln1.getNormal(), pln2.getNormal(), epsilon);
    }
    
    /**Return true if line is contained within plane.*/
    public static boolean lineInPlane(Plane3d pln, Point3d pt, Vector3d dir, double epsilon)
    {
        if (Math.abs(pln.dot(pt)) > epsilon)
            return false;
        // A direction lying in the plane is perpendicular to its normal.
        return areParallel(pln, dir, epsilon);
    }
    
    /**Return true if line segment is contained within plane.*/
    public static boolean linesegInPlane(Plane3d pln, Point3d pt1, Point3d pt2, double epsilon)
    {
        // The plane equation is linear along the segment, so if both endpoints are within epsilon,
        // every point between them is too.
        return Math.abs(pln.dot(pt1)) <= epsilon && Math.abs(pln.dot(pt2)) <= epsilon;
    }
    
    /**Get point `p1 + tparam * (p2 - p1)` on the line segment between points `p1` and `p2`*/
    public static Point3d linesegPoint(Point3d p1, Point3d p2, double tparam)
    {
        // p1 + 1 * (p2 - p1) need not equal p2 exactly in floating point, so t == 1 returns an
        // exact copy of p2. t is not clamped; values outside [0, 1] extrapolate.
        if(tparam == 1.0)
            return new Point3d(p2);
        
        return new Point3d(p1.x + tparam * (p2.x - p1.x), p1.y + tparam * (p2.y - p1.y), p1.z + tparam * (p2.z - p1.z));
    }
    
    /**Get point on the line defined by starting point `pt` and direction `dir`, at
     * parameter value `t`.*/
    public static Point3d linePoint(Point3d pt, Vector3d dir, double t)
    {
        return new Point3d(pt.x + dir.x * t, pt.y + dir.y * t, pt.z + dir.z * t);
    }
    
    /**Set `result` with point on the line defined by starting point `pt` and direction
     * `dir`, at parameter value `t`.*/
    public static Point3d linePoint(Point3d pt, Vector3d dir, double t, Point3d result)
    {
        result.set(pt.x + dir.x * t, pt.y + dir.y * t, pt.z + dir.z * t);
        return result;
    }
    
    /**Calculate dot product of two direction vectors after normalizing them.
     * @param dir1 The first direction vector.
     * @param dir2 The second direction vector.
     * @return The dot product, or NaN if the squared length of either vector is at most `epsilon`.*/
    private static double dirDotTest(Vector3d dir1, Vector3d dir2, double epsilon)
    {
        // epsilon is compared with squared lengths, not lengths.
        double len1Sqr = dir1.lengthSquared();
        if(len1Sqr <= epsilon)
            return Double.NaN;
        
        double len2Sqr = dir2.lengthSquared();
        if(len2Sqr <= epsilon)
            return Double.NaN;
        
        return scale(dir1, 1 / Math.sqrt(len1Sqr)).dot(scale(dir2, 1 / Math.sqrt(len2Sqr)));
    }
    
    private static double dirDotTest(Vector3d dir1, Vector3d dir2)
    {
        // Only exactly zero vectors are rejected here; tiny ones still get normalized.
        double len1Sqr = dir1.lengthSquared();
        if(len1Sqr == 0)
            return Double.NaN;
        
        double len2Sqr = dir2.lengthSquared();
        if(len2Sqr == 0)
            return Double.NaN;
        
        double s1 = 1 / Math.sqrt(len1Sqr);
        double s2 = 1 / Math.sqrt(len2Sqr);
        return dir1.x * s1 * dir2.x * s2 + dir1.y * s1 * dir2.y * s2 + dir1.z * s1 * dir2.z * s2;
    }
    
    /**Return true if vec1 and vec2 are parallel. If either vector is zero-length,
     * return true.*/
    public static boolean areParallel(Vector3d vec1, Vector3d vec2, double epsilon)
    {
        double testVal = dirDotTest(vec1, vec2, epsilon);
        // NaN means a zero-length input and counts as parallel. Antiparallel vectors also pass,
        // since the absolute dot is tested.
        return Double.isNaN(testVal) || Math.abs(Math.abs(testVal) - 1) <= epsilon;
    }
    
    /** Test if two vectors defining directions are *nearly* parallel.
     * Unlike areParallel(), this will return false if either
     * direction is zero-length.*/
    public static boolean testParallel(Vector3d vec1, Vector3d vec2, double epsilon)
    {
        double testVal = dirDotTest(vec1, vec2);
        return !Double.isNaN(testVal) && Math.abs(Math.abs(testVal) - 1) <= epsilon;
    }
    
    /**Return true if vec1 and vec2 are perpendicular. If either
     * vector is zero-length, return true.*/
    public static boolean arePerpendicular(Vector3d vec1, Vector3d vec2, double epsilon)
    {
        double testVal = dirDotTest(vec1, vec2, epsilon);
        return Double.isNaN(testVal) || Math.abs(testVal) <= epsilon;
    }
    
    /** Return true if two vectors defining directions are *nearly* perpendicular.
     * Unlike arePerpendicular(), this will return false if either
     * direction is zero-length. */
    public static boolean testPerpendicular(Vector3d vec1, Vector3d vec2, double epsilon)
    {
        double testVal = dirDotTest(vec1, vec2);
        return !Double.isNaN(testVal) && Math.abs(testVal) <= epsilon;
    }
    
    public static boolean areAligned(Point3d pt1, Vector3d dir1, Point3d pt2, Vector3d dir2, double epsilon)
    {
        // Coincident points give a zero vector, which counts as parallel.
        return areParallel(dir1, dir2, epsilon)
                && areParallel(dir1, vector(pt1, pt2), epsilon);
    }
    
    /** Test if two vectors lie along some single line.
     * Unlike areAligned(), this will return false if either
     * direction is zero-length.*/
    public static boolean testAligned(Point3d pt1, Vector3d dir1, Point3d pt2, Vector3d dir2, double dirEpsilon, double ptEpsilon)
    {
        if(!testParallel(dir1, dir2, dirEpsilon))
            return false;
        return Inter3D.distSqToNearestPtOnLine(pt1, dir1, pt2) <= ptEpsilon;
    }
    
    /**Return true if pt1 and pt2 are in the same direction from the origin,
     * (that is, they are both at some positive scale of dir).
     * If the length of either pt1 or pt2 is less than `epsilon`, return true.*/
    public static boolean pointSameDir(Vector3d pt1, Vector3d pt2, double epsilon)
    {
        double testVal = dirDotTest(pt1, pt2, epsilon);
        // There is no absolute value, so opposite directions fail: a dot of -1 gives a difference
        // of 2.
        return Double.isNaN(testVal) || Math.abs(testVal - 1) <= epsilon;
    }
    
    /**Return true if pt1 and pt2 are in the same direction from the origin.  Returns
     * false if either vector is zero-length.*/
    public static boolean testSameDir(Vector3d pt1, Vector3d pt2, double epsilon)
    {
        double testVal = dirDotTest(pt1, pt2);
        return !Double.isNaN(testVal) && Math.abs(testVal - 1) <= epsilon;
    }
    
    /**@return The original vector `v`, rotated around `axis` by `angleRad`.*/
    public static Vector3d rotate(Vector3d v, Vector3d axis, double angleRad)
    {
        AxisAngle4d aa = new AxisAngle4d(axis, angleRad);
        Matrix4d rotMat = new Matrix4d();
        // new Matrix4d() is all zeros and setRotation fills only the rotation part, so identity
        // first gives zero translation and m33 = 1.
        rotMat.setIdentity();
        rotMat.setRotation(aa);
        
        Vector3d ret = new Vector3d(v);
        rotMat.transform(ret);
        return ret;
    }
    
    public static boolean isVecZero(Vector3d v)
    {
        // epsilonEquals tests each component against 1e-9.
        return v.epsilonEquals(VEC_ZERO, 1e-9);
    }
    
    /**@return the value `t` on line segment `p1p2` that minimizes distance to `p`.*/
    public static double tOnLineSeg(Point3d p1, Point3d p2, Point3d p)
    {
        double vx = p2.x - p1.x;
        double vy = p2.y - p1.y;
        double vz = p2.z - p1.z;
        // Not clamped: values below 0 lie before p1, above 1 beyond p2. For p1 (0,0,0), p2 (2,0,0)
        // and p (3,1,0), t = 1.5.
        double t = (vx * (p.x - p1.x) + vy * (p.y - p1.y) + vz * (p.z - p1.z)) / (vx * vx + vy * vy + vz * vz);
        return t;
    }
    
    /**@return the value `t` on the line with point `p0` and direction `vec` that minimizes
     * distance to `p`.*/
    public static double tOnLine(Point3d p0, Vector3d vec, Point3d p)
    {
        double vx = p.x - p0.x;
        double vy = p.y - p0.y;
        double vz = p.z - p0.z;
        // Dividing by the squared length lets vec be any length; t is measured in units of vec.
        double t = (vec.x * vx + vec.y * vy + vec.z * vz) / vec.lengthSquared();
        return t;
    }
    
    public static Point3d round(Point3d p, int decPlace)
    {
        return new Point3d(
                theMath.round(p.x, decPlace),
                theMath.round(p.y, decPlace),
                theMath.round(p.z, decPlace));
    }
    
    public static Point3d round(Point3d p, double interval)
    {
        return new Point3d(
                theMath.round(p.x, interval),
                theMath.round(p.y, interval),
                theMath.round(p.z, interval));
    }
    
    /**Retrieve the angle between two directed line segments.*/
    public static double lineAngle(Vector3d v0, Vector3d v1)
    {
        double ang = v0.angle(v1);
        assert ang >= 0.0;
        // Lines have no direction, so obtuse angles fold to their supplement: 120 degrees becomes
        // 60. The result is in [0, pi/2].
        if(ang > Math.PI * 0.5)
            ang = Math.PI - ang;
        return ang;
    }
    
    /**Retrieve the angle between two vectors, wrapped to +/- PI radians.
     * Positive angle is a rotation around `normal` in the same right-hand sense.*/
    public static double angle(Vector3d v0, Vector3d v1, Vector3d normal)
    {
        double angle = v0.angle(v1);
        // The sign comes from the cross product's side relative to normal. Parallel or
        // antiparallel vectors give a zero cross product and a positive angle.
        if(cross(v0, v1).dot(normal) >= 0.0)
            return angle;
        return -angle;
    }
    
    /**@return The angle between two vectors, wrapped to [0, 2pi].  Positive is in
     * the same right-hand sense around `normal`.
     *
     * @param v0 Starting vector.
     * @param v1 Ending vector.
     * @param normal Direction to define the direction of rotation.*/
    public static double angle0To2PI(Vector3d v0, Vector3d v1, Vector3d normal)
    {
        if(v0.equals(v1))
            return 0.0;
        
        double angle = v0.angle(v1);
        // Turns in the negative sense map to 2pi minus the angle: 90 degrees the negative way
        // returns 3pi/2.
        if(cross(v0, v1).dot(normal) >= 0.0)
            return angle;
        return Math.PI * 2 - angle;
    }
    
    /**Convert Point3d in 3d to Point3d in 2d by ignoring the z-component.*/
    public static Point2d to2d(Point3d p)
    {
        return new Point2d(p.x, p.y);
    }
    
    /**Returns a copy of `v`.*/
    public static Vector2d to2d(Vector2d v)
    {
        return new Vector2d(v.x, v.y);
    }
    
    /**@return a 2D Point3d transformed with `xform`, ignoring the z-coordinate.*/
    public static Point2d xform2d(Matrix4d xform, Point3d p)
    {
        return xform2d(xform, p, false);
    }
    
    /**@return a 2D Point3d transformed with `xform`, ignoring the z-coordinate.
     *
     * @param p 3D point to transform.
     * @param normalizeW If true, `xform` will be applied with normalization of the
     * resulting Point3d (that is, divide x, y, z by w-component `w`).*/
    public static Point2d xform2d(Matrix4d xform, Point3d p, boolean normalizeW)
    {
        Point3d pxf = xform(xform, p, normalizeW);
        return new Point2d(pxf.x, pxf.y);
    }
    
    /**@return a 3D Point3d transformed with `xform`.*/
    public static Point3d xform(Matrix4d xform, Point3d p)
    {
        return xform(xform, p, false);
    }
    
    /**@return a 3D Point3d transformed with `xform`.
     *
     * @param p 3D point to transform.
     * @param normalizeW If true, `xform` will be applied with normalization of the
     * resulting Point3d (that is, divide x, y, z by w-component `w`).*/
    public static Point3d xform(Matrix4d xform, Point3d p, boolean normalizeW)
    {
        // Works on a copy, so p is unchanged; xformEq transforms p in place.
        Point3d pxf = new Point3d(p);
        if(normalizeW)
            normalizedXform(xform, pxf);
        else
            xform.transform(pxf);
        return pxf;
    }
    
    public static Point3d xformEq(Matrix4d xform, Point3d p)
    {
        return xformEq(xform, p, false);
    }
    
    public static Point3d xformEq(Matrix4d xform, Point3d p, boolean normalizeW)
    {
        if(normalizeW)
            normalizedXform(xform, p);
        else
            xform.transform(p);
        return p;
    }
    
    public static Vector3d xform(Matrix4d xf, Vector3d v)
    {
        Vector3d vxf = new Vector3d(v);
        // Matrix4d.transform on a Vector3d applies only the upper 3x3 part, so translation is
        // ignored.
        xf.transform(vxf);
        return vxf;
    }
    
    public static void normalizedXform(Matrix4d xform, Point3d p)
    {
        // This is the full homogeneous product including the bottom row, followed by division by
        // w, as projective matrices need. For an affine matrix w0 is 1 and the result matches
        // transform().
        double x0 = xform.m00 * p.x + xform.m01 * p.y + xform.m02 * p.z + xform.m03;
        double y0 = xform.m10 * p.x + xform.m11 * p.y + xform.m12 * p.z + xform.m13;
        double z0 = xform.m20 * p.x + xform.m21 * p.y + xform.m22 * p.z + xform.m23;
        double w0 = xform.m30 * p.x + xform.m31 * p.y + xform.m32 * p.z + xform.m33;
        
        double normFac = 1 / w0;
        p.x = x0 * normFac;
        p.y = y0 * normFac;
        p.z = z0 * normFac;
    }
    
    /**
     * Each component is uniform in [-1, 1).
     */
    private static double randomVecComp(Random rand) {return rand.nextDouble() * 2 - 1;}
    
    public static Vector3d newRandomVector(Random rand)
    {
        Vector3d ret = new Vector3d(randomVecComp(rand), randomVecComp(rand), randomVecComp(rand));
        ret.normalize();
        return ret;
    }
    
    /**Query the signed area of a polygon in 3-dimensional space, 
     * assuming that it is planar and is not self intersecting.
     * if `refVec != null`, then this will return a negative value if the cross product
     * of the area is opposite `refVec`; else, it will return a positive value.
     * @return The signed area of the polygon, or 0 if there are fewer than three points
     * (incorrect indications if it is non-planar or self intersecting).*/
    public static double simplePolygonArea(List<Point3d> polyPts, Vector3d refVec)
    {
        Vector3d crossProd = simplePolygonCross(polyPts);
        if(crossProd == null)
            return 0;
        
        // The summed cross products are twice the vector area, hence the half. Without refVec the
        // result is never negative.
        double area = 0.5 * crossProd.length();
        if(refVec != null && crossProd.dot(refVec) < 0.0)
            return -area;
        return area;
    }
    
    /**{@link #simplePolygonArea(java.util.List, Vector3d) Query the area}
     * of a polygon, returning a positive value for areas in either direction.*/
    public static double simplePolygonArea(List<Point3d> polyPts)
    {
        return simplePolygonArea(polyPts, null);
    }
    
    /**Query the normal direction that defines the winding order of the provided points.
     * This is algorithmically similar to simplePolygonArea().
     * @return Direction of winding (not necesarily area), or null if the points are degenerate,
     * e.g. fewer than three points or a zero-length cross product.*/
    public static Vector3d simplePolygonNormal(List<Point3d> polyPts)
    {
        return simplePolygonNormal(polyPts, 0);
    }
    
    /**Query the normal direction that defines the winding order of the provided points,
     * with result normalized.
     * This is algorithmically similar to simplePolygonArea().
     * @return Direction of winding (not necesarily area), or null if the points are degenerate,
     * e.g. fewer than three points or a cross product with length within `epsilon` of 0.*/
    public static Vector3d simplePolygonNormal(List<Point3d> polyPts, double epsilon)
    {
        Vector3d crossProd = simplePolygonCross(polyPts);
        if(crossProd == null || theUtil.eq0(crossProd.lengthSquared(), epsilon * epsilon))
            return null;
        
        crossProd.normalize();
        return crossProd;
    }
    
    public static Plane3d simplePolygonPlane(List<Point3d> polyPts)
    {
        return simplePolygonPlane(polyPts, 0.0);
    }
    
    public static Plane3d simplePolygonPlane(List<Point3d> polyPts, double epsilon)
    {
        Vector3d normal = Util3D.simplePolygonNormal(polyPts, epsilon);
        if(normal == null)
            return null;
        // The plane passes through the first point with a unit normal.
        return new Plane3d(normal, polyPts.get(0));
    }
    
    /**Sum of the cross products of the fan triangles from the first point,
     * or null if there are fewer than three points.*/
    private static Vector3d simplePolygonCross(List<Point3d> polyPts)
    {
        if(polyPts.size() < 3)
            return null;
        
        Point3d pt0 = polyPts.get(0);
        boolean wrapped = pt0.equals(polyPts.get(polyPts.size() - 1));
        
        double crossX = 0.0;
        double crossY = 0.0;
        double crossZ = 0.0;
        
        double off1X, off1Y, off1Z;
        {
            Point3d pt1 = polyPts.get(1);
            off1X = pt1.x - pt0.x;
            off1Y = pt1.y - pt0.y;
            off1Z = pt1.z - pt0.z;
        }
        
        // A closing point equal to the first is left out of the fan. Each step adds the cross
        // product of consecutive offsets from pt0, so the sum is twice the polygon's vector area.
        // For the unit square (0,0,0),(1,0,0),(1,1,0),(0,1,0) both fan triangles give z = 1,
        // summing to (0,0,2), an area of 1.
        for(int i = 2,  j = wrapped ? polyPts.size() - 1 : polyPts.size(); i < j; ++i)
        {
            Point3d pt2 = polyPts.get(i);
            double off2X = pt2.x - pt0.x;
            double off2Y = pt2.y - pt0.y;
            double off2Z = pt2.z - pt0.z;
            
            crossX += off1Y * off2Z - off2Y * off1Z;
            crossY += off1Z * off2X - off2Z * off1X;
            crossZ += off1X * off2Y - off2X * off1Y;
            
            off1X = off2X;
            off1Y = off2Y;
            off1Z = off2Z;
        }
        
        return new Vector3d(crossX, crossY, crossZ);
    }
    
    /**Calculate an approximation of the centroid of a simple polygon.
     * If all points are on one plane, then the result is exact.
     *
     * @param pts Counter-clockwise or clockwise set of 3 or more points forming a simple polygon.
     * If the final point equals the base point, it will be ignored.
     * @return the centroid, or null if the polygon area is 0.*/
    public static Point3d simplePolygonCentroid(Point3d... pts)
    {
        double totalArea = simplePolygonArea(Arrays.asList(pts));
        // A zero total area means degenerate input; returning early also avoids dividing by zero
        // below.
        if(totalArea == 0)
            return null;
        
        assert pts.length >= 3;
        Vector3d normal = simplePolygonNormal(Arrays.asList(pts));
        Point3d pt0 = pts[0];
        boolean wrapped = pt0.equals(pts[pts.length - 1]);
        double xSum = 0;
        double ySum = 0;
        double zSum = 0;
        Vector3d v0 = vector(pt0, pts[1]);
        Vector3d v1 = new Vector3d();
        Vector3d cross = new Vector3d();
        
        // Each fan triangle adds its doubled area, signed against the normal, times (v0 + v1),
        // which is three times its centroid offset from pt0. Dividing by 6 * totalArea gives the
        // area-weighted mean. For the unit square the sums are (3,3,0), giving (0.5,0.5,0).
        for(int i = 2; i < (wrapped ? pts.length - 1 : pts.length); ++i)
        {
            v1.sub(pts[i], pt0);
            cross.cross(v0, v1);
            double areaX2 = cross.dot(normal);
            xSum += areaX2 * (v0.x + v1.x);
            ySum += areaX2 * (v0.y + v1.y);
            zSum += areaX2 * (v0.z + v1.z);
            v0.set(v1);
        }
        
        double recipMassX6 = 1.0 / (6.0 * totalArea);
        return new Point3d(pt0.x + recipMassX6 * xSum, pt0.y + recipMassX6 * ySum, pt0.z + recipMassX6 * zSum);
    }

    public static boolean areCoplanar(double epsilon, Point3d... points)
    {
        // Fewer than three points are trivially coplanar. Points that give no plane, such as
        // collinear ones, return false.
        if(points.length < 3)
            return true;
        
        Plane3d pln = Util3D.simplePolygonPlane(Arrays.asList(points));
        if(pln == null)
            return false;
        
        for(Point3d pt : points)
            if(!theUtil.eq0(Math.abs(pln.distance(pt)), epsilon))
                 return false;
        return true;
    }

    public static int[] getNonCoplanar(double epsilon, Point3d... points)
    {
        if(points.length < 3)
            return new int[0];
        
        Plane3d pln = Util3D.simplePolygonPlane(Arrays.asList(points));
        if(pln == null)
        {
            int[] nonCoplanar = new int[points.length];
            for(int i = 0; i < nonCoplanar.length; ++i)
                nonCoplanar[i] = i;
            return nonCoplanar;
        }
        
        List<Integer> nonCoplanar = new ArrayList<>();
        
        for(int i = 0; i < points.length; ++i)
            if(!theUtil.eq0(Math.abs(pln.distance(points[i])), epsilon))
                nonCoplanar.add(i);
        
        return theUtil.toIntArray(nonCoplanar);
    }
    
    /**Return true if the points form a convex polygon.  Returns false for fewer than
     * three points, for all-colinear points, and for edges that turn back on themselves.*/
    public static boolean isConvex(double epsilon, Point3d... points)
    {
        if(points.length < 3)
            return false;
        
        // epsilon bounds the cross product length, which scales with both edge lengths.
        double epsilonSqr = epsilon * epsilon;
        
        // Find first non-colinear vector.
        Vector3d startEdge = new Vector3d();
        Vector3d normal = new Vector3d();
        Vector3d endEdge = new Vector3d();
        Vector3d cross0 = new Vector3d();
        Point3d pt0;
        
        startEdge.sub(points[1], points[0]);
        int i;
        
        // Scan consecutive edge pairs for the first turn whose cross product has length at least
        // epsilon; it becomes the reference normal. A collinear pair that reverses direction fails
        // at once.
        for (i = 1; i < points.length; ++i)
        {
            pt0 = points[i];
            endEdge.sub(points[(i + 1) % points.length], pt0);
            normal.cross(startEdge, endEdge);
            if(normal.lengthSquared() >= epsilonSqr)
            {
                // Non-colinear vectors found.
                startEdge.set(endEdge);
                break;
            }
            
            if(startEdge.dot(endEdge) < 0.0)
                return false; // Two of the vectors are in opposite directions.
        }
        
        if(i == points.length)
            return false; // All vectors are colinear.      
        
        // Check remaining vertices for convexity/collinearity.
        double dot = 0;
        // i runs up to points.length and indices wrap, so the closing edge and the edge from
        // points[0] are checked too. Each non-collinear turn is compared with the previous turn's
        // cross product, and all comparisons must share one sign.
        for (i = i + 1; i <= points.length; ++i)
        {
            pt0 = points[i % points.length];
            endEdge.sub(points[(i + 1) % points.length], pt0);
            cross0.cross(startEdge, endEdge);
            if(cross0.dot(cross0) >= epsilonSqr)
            {
              //Non colinear.
              double dot0 = normal.dot(cross0);
              
              if (dot == 0.0)
                dot = dot0; // First nonzero dot product.
              else if ((dot < 0.0 && dot0 > 0.0) || (dot > 0.0 && dot0 < 0.0))
                return false; // Mixture of positive and negative dot products; not convex.
              
              startEdge.set(endEdge);
              normal.set(cross0);
            } 
            else if(startEdge.dot(endEdge) < 0.0)
                return false; // A vector is in opposite direction from the preceeding one.
        }
        
        return true;
    }
    
    public static boolean rectify(Point3d pt1, Point3d pt2)
    {
        boolean changed = false;
        
        // Swaps per axis so pt1 ends with the minimum and pt2 the maximum of each coordinate. For
        // example, (3,0,5),(1,2,4) become (1,0,4),(3,2,5) and return true.
        if(pt2.x < pt1.x)
        {
            double swap = pt2.x;
            pt2.x = pt1.x;
            pt1.x = swap;
            changed = true;
        }
        
        if(pt2.y < pt1.y)
        {
            double swap = pt2.y;
            pt2.y = pt1.y;
            pt1.y = swap;
            changed = true;
        }
        
        if(pt2.z < pt1.z)
        {
            double swap = pt2.z;
            pt2.z = pt1.z;
            pt1.z = swap;
            changed = true;
        }
        
        return changed;
    }
    
    public static Point3d lerp(Point3d pt1, Point3d pt2, double param)
    {
        return new Point3d(theUtil.lerp(pt1.x, pt2.x, param),
                theUtil.lerp(pt1.y, pt2.y, param),
                theUtil.lerp(pt1.z, pt2.z, param));
    }
    
    public static Vector3d slerp(Vector3d v0, Vector3d v1, double param)
    {
        double epsilon = 1e-9;
        // Near-equal vectors return a copy of v1, since their cross product would give no usable
        // axis.
        if(v0.epsilonEquals(v1, epsilon))
            return new Vector3d(v1);
        
        double angle = v0.angle(v1);
        Vector3d perpVec = cross(v0, v1);
        
        AxisAngle4d aa0 = new AxisAngle4d(perpVec, 0);
        Quat4d q0 = new Quat4d();
        q0.set(aa0);
        
        AxisAngle4d aa1 = new AxisAngle4d(perpVec, angle);
        Quat4d q1 = new Quat4d();
        q1.set(aa1);
        
        // Interpolating from the identity to the full rotation about v0 x v1 turns v0 by param *
        // angle. The result keeps v0's length; at param 1 it points along v1 but is not rescaled
        // to v1's length.
        q0.interpolate(q1, param);
        
        Matrix4d rotMat = new Matrix4d();
        rotMat.set(q0);
        
        return xform(rotMat, v0);
    }
    
    /**Delete duplicate points.*/
    public static Point3d[] deleteDupPoints(double epsilon, boolean fromEnd, Point3d... points)
    {
        if(points.length == 0)
            return points;
        
        double epsiSqr = epsilon * epsilon;
        
        BitSet keepPoints = null;
        Point3d prevPt;
        int iPt;
        int iPrevPt;
        
        if(fromEnd)
        {
            iPrevPt = points.length - 1;
            iPt = 0;
        }
        else
        {
            iPrevPt = 0;
            iPt = 1;
        }
        
        prevPt = points[iPrevPt];
        // Each point is compared with the last kept point, not its neighbour, so a run collapses
        // to its first point only while every member stays within epsilon of it. With fromEnd the
        // first point is tested against the last, so a closing duplicate drops the leading point.
        for(; iPt < points.length; ++iPt)
        {
            Point3d curPt = points[iPt];
            if(prevPt.distanceSquared(curPt) <= epsiSqr)
            {
                if(keepPoints == null)
                {
                    // The BitSet is created only on the first duplicate, starting with every point
                    // marked kept.
                    keepPoints = new BitSet(points.length);
                    keepPoints.set(0, points.length);
                }
                
                keepPoints.clear(iPt);
            }
            else
            {
                prevPt = curPt;
            }
        }
        
        // With no duplicate found, the same array instance is returned, not a copy. Otherwise kept
        // points stay in their original order.
        if(keepPoints == null)
            return points;
        
        Point3d[] newPoints = new Point3d[keepPoints.cardinality()];
        int iWrite = 0;
        for(int iCopyPt = 0; iCopyPt < points.length; ++iCopyPt)
            if(keepPoints.get(iCopyPt))
                newPoints[iWrite++] = points[iCopyPt];
        return newPoints;
    }
}
