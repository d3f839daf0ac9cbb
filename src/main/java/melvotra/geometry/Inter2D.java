package melvotra.geometry;

import java.util.Random;

import javax.vecmath.Point2d;
import javax.vecmath.Vector2d;

import melvotra.delaunay.GeomTests;
import melvotra.util.theUtil;

/**
 * 2D intersection and proximity routines. Prefixes on method names indicate the type
 * of entity used to define the intersection operation 'isect' --> returns single intersection
 *
 */

public class Inter2D {
   
   public static double ISECT_TOL = 1.e-7;   
   
   public static double[] isectLinesegLineseg(Point2d p0a, Point2d p0b, 
         Point2d p1a, Point2d p1b, double tol) {
      // The parallel test uses its own fixed 1.e-12 tolerance; the caller's tol only decides how
      // far outside [0, 1] a segment parameter may fall and still count.
      double[] tt = isectLineLine(p0a, Util2D.vector(p0a, p0b), p1a, Util2D.vector(p1a, p1b), 1.e-12);
      if (tt == null) {
         return null;
      }
      if (!Util.clampTIfValid(tt, 0., 1., tol)) {
         return null;
      } 
      return tt;
   }
   
   /**
    * Returns true if line segments ({@code a, b}) and ({@code c, d}) cross, using exact orientation tests. 
    */
   public static boolean copLineSegLineSegCrossExact(Point2d a, Point2d b, Point2d c, Point2d d) {
      return copLineSegLineSegCrossExact(a.x, a.y, b.x, b.y, c.x, c.y, d.x, d.y);
   }
   
   /**
    * Returns true if line segments ({@code a, b}) and ({@code c, d}) cross, using exact orientation tests. 
    */
   public static boolean copLineSegLineSegCrossExact(double ax, double ay,
         double bx, double by, double cx, double cy, double dx, double dy) {
      // neA and neB give the side of line (c, d) on which a and b lie. Same strict side means no
      // crossing.
      double neA = GeomTests.orient2d(cx, cy, dx, dy, ax, ay), neB = GeomTests.orient2d(cx, cy, dx, dy, bx, by);
      // When both are zero, the segments are collinear, and collinear overlap is reported as not
      // crossing.
      if (neA < 0.0 && neB < 0.0 || neA > 0.0 && neB > 0.0 || neA == 0 && neB == 0.0) {
         return false;
      }
      double neC = GeomTests.orient2d(ax, ay, bx, by, cx, cy), neD = GeomTests.orient2d(ax, ay, bx, by, dx, dy);
      assert neC != 0.0 || neD != 0.0; // segs are degenerate to a point
      // The tests are inclusive, so an endpoint lying exactly on the other segment, or a
      // T-junction, counts as crossing.
      if (neC >= 0.0 && neD <= 0.0 || neC <= 0.0 && neD >= 0.0) {
         return true;
      }
      return false;
   }

   /**
    * Get intersection of two lines; full info is returned. Take the
    * lines to be (q + e*s1) and (r + f*s2).
    * @param tol
    * @return [0] -&gt; calculated parameter for line1, [1] -&gt; calculated 
    * parameter for line2 or <tt>null</tt> if lines are considered to be parallel
    */
   public static double[] isectLineLine(double qx, double qy, double s1x, double s1y,
         double rx, double ry, double s2x, double s2y, double tol) {
      double tt[] = new double[2];
      return isectLineLine(qx, qy, s1x, s1y, rx, ry, s2x, s2y, tol, tt)? tt : null;
   }
   
   /**
    * Same as {@link Inter2D#isectLineLine(double, double, double, double, double, double, double, double, double)},
    * writing the parameters into {@code res}; returns false if the lines are considered to be parallel.
    */
   public static boolean isectLineLine(double qx, double qy, double s1x, double s1y,
         double rx, double ry, double s2x, double s2y, double tol, double[] res) {
      assert res.length >= 2;
      // denom is the 2D cross product s1 x s2. It is zero for parallel lines, and because tol is
      // compared against it directly, the threshold scales with both direction lengths.
      double denom = s2y*s1x - s2x*s1y;
      if (theUtil.eq0(denom, tol)) 
         return false;
      double denomRecip = 1./denom;
      double qry = qy - ry;
      double qrx = qx - rx;
      // Solving q + mu1*s1 = r + mu2*s2. For example, q=(0,0), s1=(1,0), r=(0.5,-1), s2=(0,2)
      // gives denom=2, mu1=0.5 and mu2=0.5, so both lines meet at (0.5,0).
      double mu1 = (s2x*qry - s2y*qrx) * denomRecip;
      double mu2 = (s1x*qry - s1y*qrx)  * denomRecip;
      res[0] = mu1;
      res[1] = mu2;
      return true;
   }

   /**
    * 
    * @param q start point of 1st line
    * @param srt tangent of 1st line
    * @param r start point of 2nd line
    * @param ser tangent of 2nd line
    * @param tol
    */
   public static double[] isectLineLine(Point2d q, Vector2d srt, Point2d r, Vector2d ser, double tol) {
      return isectLineLine(q.x, q.y, srt.x, srt.y, r.x, r.y, ser.x, ser.y, tol);
   }

   /**
    * Get intersection between linesegs; full info is returned. Take finite
    * lines to be (q + e*s1) and (r + f*s2) parameters e in [0, 1]
    * 
    * @param tol
    * @return array of calculated parameters for non-degenerate intersections, 
    * <tt>null</tt> if lines are parallel OR there is no intersection - check tangents!
    */
   public static double[] isectLineSegLineSeg(double qx, double qy, double e1x, double e1y,
         double rx, double ry, double e2x, double e2y, double tol) {
      double tt[] = new double[2];
      return isectLineSegLineSeg(qx, qy, e1x, e1y, rx, ry, e2x, e2y, tol, tt) ? tt : null;      
   }
   
   /**
    * Find the intersection point between two line segments.
    * See docs for {@link Inter2D#isectLineSegLineSeg(double, double, double, 
    * double, double, double, double, double, double)} for more info
    * @param tol
    * @param rtVals receives the parameters on each segment
    * @return true if the segments intersect
    */
   public static boolean isectLineSegLineSeg(double qx, double qy, double e1x, double e1y,
         double rx, double ry, double e2x, double e2y, double tol, double[] rtVals) {
      // e1 and e2 are end points, turned into directions here, so the parameters run 0..1 along
      // each segment. When the lines are parallel, rtVals is left untouched, so only read it after
      // a true result.
      return isectLineLine(qx, qy, e1x-qx, e1y-qy, rx, ry, e2x-rx, e2y-ry, tol, rtVals)
            && Util.clampTIfValid(rtVals, 0.0, 1.0, tol);
   }

   /**
    * Find the intersection point between two line segments.
    * See docs for {@link Inter2D#isectLineSegLineSeg(double, double, double, 
    * double, double, double, double, double, double)} for more info
    * @param q
    * @param e1
    * @param r
    * @param e2
    * @param tol
    */
   public static double[] isectLineSegLineSeg(Point2d q, Point2d e1, Point2d r, Point2d e2, double tol) {
      return isectLineSegLineSeg(q.x, q.y, e1.x, e1.y, r.x, r.y, e2.x, e2.y, tol);
   }
   
   /**
    * Stretches segment (s0, s1) to reach the line (r, w) when that line meets it outside the
    * segment. If the lines are parallel or meet inside the segment, the ends are returned
    * unchanged. The returned array holds the given Point2d instances for any end that is not
    * moved.
    */
   public static Point2d[] extendSeg(Point2d s0, Point2d s1, Point2d r, Vector2d w, double tol) {
      Vector2d v = Util2D.vector(s0, s1);
      double[] tt = isectLineLine(s0, v, r, w, tol);
      if (tt != null) {
         // A negative parameter lies before s0, so s0 is replaced; a parameter above 1 lies past
         // s1, so s1 is replaced.
         if (tt[0] < 0.) {
            return new Point2d[]{ Util2D.linePoint(s0, v, tt[0]), s1};
         } else if (tt[0] > 1.) {
            return new Point2d[]{ s0, Util2D.linePoint(s0, v, tt[0])};
         }
      }
      return new Point2d[]{ s0, s1};
   }

   /**
    * Returns line segment overlap interval(s) for two linesegs. 
    * @param q
    * @param e1
    * @param r
    * @param e2
    * @param tol
    * @return Parameters on each line specifying overlap.
    * {@code [0]} -> parameters on 1st seg, {@code [1]} -> parameters on 2nd seg<br>
    * Return <tt>null</tt> if lines are not aligned or the segments do not overlap.
    */
   public static double[][] lineSeglineSegOverlap(Point2d q, Point2d e1, 
         Point2d r, Point2d e2, double tol) {
      Vector2d v = Util2D.vector(q, e1);
      Vector2d w = Util2D.vector(r, e2);
      if (!Util2D.areLinesAligned(q, v, r, w, tol)) {
         return null;
      }
      // These are the second segment's end points as parameters on the first segment's line. They
      // are sorted next so the interval reads low to high whichever way w points.
      double t00 = Util2D.tOnLine(q, v, r); 
      double t11 = Util2D.tOnLine(q, v, e2);
      if (t00 > t11) { // swap
         double a = t00; t00 = t11; t11 = a;
      }
      // The intervals are disjoint only when the second segment lies wholly past one end of the
      // first, allowing tol.
      if (theUtil.gt(t00, 1, tol) || theUtil.lt0(t11, tol)) {
         return null;
      }
      // The interval is cut to the first segment, and the cut ends are then mapped back onto the
      // second segment.
      t00 = Util.clampT(t00, 0., 1.);
      t11 = Util.clampT(t11, 0., 1.);
      
      Point2d r2 = Util2D.linePoint(q, v, t00);
      Point2d e3 = Util2D.linePoint(q, v, t11);
      
      // These follow the first segment's order, so the second pair is descending when w points
      // against v.
      double t10 = Util2D.tOnLine(r, w, r2);
      double t01 = Util2D.tOnLine(r, w, e3);
      
      double t2 = Util.clampT(t10, 0., 1.);
      double t3 = Util.clampT(t01, 0., 1.);
      
      return new double[][]{
            new double[]{ t00, t11},
            new double[]{ t2, t3}
      };
   }

   /**
    * Get the point on line segment ({@code s0, s1}) nearest to {@code candidate}
    * @param candidate
    * @param s0
    * @param s1
    * @return nearest point on the segment
    */
   public static Point2d nearestToLineSeg(Point2d candidate, Point2d s0, Point2d s1) {
      return Util2D.linePoint(s0, s1, nearestTOnLineSeg(candidate, s0, s1));
   }

   /**
    * Get nearest point on given line to {@code r}
    * @param q point on line
    * @param v line direction (does not need to be normalized)
    * @param r
    * @return nearest point
    */
   public static Point2d nearestPtOnLine(Point2d q, Vector2d v, Point2d r) {
      return Util2D.linePoint(q, v, nearestTOnLine(q, v, r));
   }
   
   public static double nearestTOnLine(Point2d q, Vector2d v, Point2d r) {
      return nearestTOnLine(q.x, q.y, v.x, v.y, r.x, r.y);
   }

   /**
    * Distance between given point and the nearest point on a line segment
    * @param xA seg end point 1 x
    * @param yA seg end point 1 y
    * @param xB seg end point 2 x
    * @param yB seg end point 2 y
    * @param xCand point x
    * @param yCand point y
    * @return distance^2 from line seg
    */
   public static double distSqToNearestPtOnLineSeg(final double xA, 
         final double yA, final double xB, final double yB, 
         final double xCand, final double yCand) {
      // Return minimum distance between line segment vw and point p
      final double vx = xB - xA;
      final double vy = yB - yA;
      final double l2 = vx*vx + vy*vy;  //i.e. |w-v|^2 -  avoid a sqrt
      final double dx = xCand - xA;
      final double dy = yCand - yA;
      if (l2 == 0) 
         return dx*dx + dy*dy;   // v == w case => just get distance from one of these points ...
      // Consider the line extending the segment, 
      // parameterized as v + t (w - v). The projection of point p onto the line 
      // falls where t = [(p-v) . (w-v)] / l2; only the numerator is computed here
      final double t = vx*dx + vy*dy;
      // t is the projection dot product before dividing by l2, so the far end is tested against l2
      // rather than 1. For example, A=(0,0), B=(2,0), cand=(1,1) gives l2=4 and t=2, which is
      // inside, so the distance squared is 2 - 4/4 = 1.
      if (t <= 0) { // Beyond the 'v' end of the segment
         return dx*dx + dy*dy;
      }
      else if (t >= l2) { // Beyond the 'w' end of the segment
         return (xB-xCand)*(xB-xCand) + (yB-yCand)*(yB-yCand);
      }
      // Projection falls on the segment
      return Math.max(0, dx*dx + dy*dy - t*t / l2);
   }

   
   /**
    * This works on the infinite line, so no clamping is done. v must be non-zero, because v2 is a
    * divisor.
    */
   public static double distSqToNearestPtOnLine(double qx, double qy, double vx, double vy, double rx, double ry) {
      double v2 = vx*vx + vy*vy;
      double computex = rx - qx;
      double computey = ry - qy;
      double t = (vx*computex + vy*computey);
      return computex*computex + computey*computey - t*t / v2;
   }

   /**
    * Here (r1x, r1y) is a second point on the line rather than a direction.
    */
   public static double distSqToNearestPtOnLine2(double qx, double qy, double r1x, double r1y, double rx, double ry) {
      return distSqToNearestPtOnLine(qx, qy, r1x - qx, r1y - qy, rx, ry);
   }
   
   /**
    * Return distance and time of nearest point on given line
    * @param rx given point x 
    * @param ry given point y
    * @param qx line point x
    * @param qy line point y 
    * @param vx line dir x
    * @param vy line dir y
    * @param clamp
    * @return double[] res such that {@code res[0]} is the time
    *  on the line and {@code res[1]} is the dist^{2}
    */
   public static double[] projectPointLine(double rx, double ry, double qx, double qy, double vx, double vy, boolean clamp) {
      double res[] = new double[2];
      projectPointLine(rx, ry, qx, qy, vx, vy, clamp, res);
      return res;
   }

   /**
    * See docs for {@link Inter2D#projectPointLine(double, double, double, 
    * double, double, double, boolean)} 
    * @param rx given point x 
    * @param ry given point y
    * @param qx line point x
    * @param qy line point y 
    * @param vx line dir x
    * @param vy line dir y
    * @param clamp if true, time will be clamped to [0., 1.]
    * @param res {@code res[0]} is the time
    *  on the line and {@code res[1]} is the dist^{2}
    * @return false if the line direction is zero
    */
   public static boolean projectPointLine(double rx, double ry, double qx, double qy, double vx, double vy, boolean clamp, double[] res) {
      final double v2 = vx*vx + vy*vy;
      final double computex = rx - qx;
      final double computey = ry - qy;
      // Even when false is returned, res is filled, with t = 0 and the distance to q.
      if (v2 == 0) {
         res[0] = 0.; 
         res[1] = computex*computex + computey*computey;  // zero direction => just get distance from the line point
         return false;
      }
      // dot is |v|^2 times the line parameter, so the clamp tests below compare it with 0 and v2
      // instead of 0 and 1.
      double dot = (vx*computex + vy*computey);
      if (clamp) {
         if (dot <= 0) { // Beyond the 'v' end of the segment
            res[0] = 0.; 
            res[1] = computex*computex + computey*computey;
            return true;
         }
         if (dot >= v2) { // Beyond the 'w' end of the segment
            final double endx = rx - (qx + vx);
            final double endy = ry - (qy + vy);
            res[0] = 1.; 
            res[1] = endx*endx + endy*endy;
            return true;
         }
      }
      final double t = dot / v2;
      res[0] = t; 
      // t*dot equals dot^2/v2, the squared length of the projection; Math.max stops rounding from
      // producing a tiny negative. For example, q=(0,0), v=(2,0), r=(1,1) gives t=0.5 and a
      // distance squared of 2 - 1 = 1.
      res[1] = Math.max(0, computex*computex + computey*computey - t*dot);
      return true;
   }
   
   
   /**
    * Get value of parameter t for the nearest point on a given line
    * @param xA x pos of point on line 
    * @param yA y pos of point on line
    * @param vx dir of line x
    * @param vy dir of line y
    * @param xCand pos of point x
    * @param yCand pos of point y
    * @return {@code t}, or {@code Double.NaN} in case of error
    */
   public static double nearestTOnLine(final double xA, final double yA, 
         final double vx, final double vy, final double xCand, final double yCand) {
      final double l2 = vx*vx + vy*vy;  //i.e. |v|^2 -  avoid a sqrt
      if (l2 == 0) 
         return Double.NaN;   // zero direction => no parameter
      return ((xCand - xA)*vx + (yCand - yA)*vy) / l2;
   }

   /**
    * Get value of parameter t for the nearest point on a given line segement
    * @param xCand pos of point x
    * @param yCand pos of point y
    * @param xA x pos of 1st seg end point 
    * @param yA y pos of 1st seg end point
    * @param xB x pos of 2nd seg end point
    * @param yB y pos of 2nd seg end point
    * @return {@code t}, or zero in case of error
    */
   public static double nearestTOnLineSeg(final double xCand, final double yCand, 
         final double xA, final double yA, final double xB, final double yB) {
      final double t = nearestTOnLine(xA, yA, xB - xA, yB - yA, xCand, yCand);
      // A zero-length segment yields 0, which is the parameter of the first end point.
      return Double.isNaN(t) ? 0 : Util.clampT(t, 0., 1.);
   }
   
   
   /**
    * See docs for {@link Inter2D#nearestTOnLineSeg(double, double, double, 
    * double, double, double)} 
    * @param candidate
    * @param s0
    * @param s1
    * @return Value of parameter t
    */
   public static double nearestTOnLineSeg(Point2d candidate, Point2d s0, Point2d s1) {
      return nearestTOnLineSeg(candidate.x, candidate.y, s0.x, s0.y, s1.x, s1.y);
   }
   
   /**
    * Returns the parameter on the given line at point {@code r}
    * @param q Point on line
    * @param v Tangent of line
    * @param r Given point 
    * @param tol Tolerance - should be very loose
    * @return Parameter on line, {@code Double.NaN} if point is not on the line.
    */
   public static double pointOnLine(Point2d q, Vector2d v, Point2d r, double tol) {
      if (!Util2D.areLinesParallel(v, Util2D.vector(q, r), tol)) {
         return Double.NaN;
      }
      // The result is not clamped, so it can lie outside [0, 1].
      return nearestTOnLine(q, v, r);
   }

   /**
    * Returns the parameter on the given line segment at point {@code r}
    * @param r1 Starting point seg line segment
    * @param r2 End point of line segment
    * @param r Given point 
    * @param tol Tolerance - should be very loose
    * @return Parameter on line segment; {@code Double.NaN} if point is not
    * on the line segment. 
    */
   public static double pointOnLineSeg(Point2d r1, Point2d r2, Point2d r, double tol) {
      double t = pointOnLine(r1, Util2D.vector(r1, r2), r, tol);
      if (Double.isNaN(t)) {
         return t;
      }
      // clampTIfValid takes an array, so the single parameter is wrapped and read back from v[0].
      double[] v = new double[]{ t};
      return Util.clampTIfValid(v, 0., 1., tol)? v[0] : Double.NaN;
   }
   
   /**
    * Returns true if the two boxes touch or intersect.
    * @param axMin
    * @param ayMin
    * @param axMax
    * @param ayMax
    * @param bxMin
    * @param byMin
    * @param bxMax
    * @param byMax
    * @param tol Use 0.0 if using 'crude' bounding boxes; use something like an edge 
    * length to detect bounding boxes touching but not intersecting.
    */
   public static boolean aabbAABBIntersect(double axMin, double ayMin, double axMax, double ayMax,
         double bxMin, double byMin, double bxMax, double byMax, double tol) {
      // tol widens both boxes, so gaps up to 2*tol still report contact. For example, axMax=1.0,
      // bxMin=1.15, tol=0.1 gives 1.05 <= 1.1, which is true.
      return bxMin - tol <= axMax + tol && bxMax + tol >= axMin - tol &&
             byMin - tol <= ayMax + tol && byMax + tol >= ayMin - tol;
   }
   
   /**
    * Returns true if the two boxes touch or intersect.
    * @param axMin
    * @param ayMin
    * @param axMax
    * @param ayMax
    * @param bxMin
    * @param byMin
    * @param bxMax
    * @param byMax
    */
   public static boolean aabbAABBIntersect(double axMin, double ayMin, double axMax, double ayMax,
         double bxMin, double byMin, double bxMax, double byMax) {
      return bxMin <= axMax && bxMax >= axMin && byMin <= ayMax && byMax >= ayMin;
   }
   
   /**
    * Intersects a line with a circle.
    * @param qx Point on line x
    * @param qy Point on line y
    * @param vx Line dir x 
    * @param vy Line dir y
    * @param cx Point circle x 
    * @param cy Point circle y
    * @param rad Circle radius 
    * @param tol Tolerance on the discriminant
    * @return Parameters on line in ascending order - two equal values for a tangent line or 2 
    * values for a secant line; null if line misses the circle
    */
   public static double[] lineCircleIsect(double qx, double qy, double vx, double vy,
         double cx, double cy, double rad, double tol) {
      // Substituting q + t*v into |p - c|^2 = rad^2 gives aa*t^2 + bb*t + cc = 0, and v must be
      // non-zero. For example, q=(-2,0), v=(1,0), c=(0,0), rad=1 gives disc=4 and roots [1, 3].
      final double a = qx - cx;
      final double b = qy - cy;
      // get coefficients of aa*t^2 + bb*t + cc
      final double aa = vx*vx + vy*vy;
      final double bb = 2.*(vx*a + vy*b);
      final double cc = a*a + b*b - rad*rad;
      final double disc = bb*bb - 4.0*aa*cc;
      // A discriminant clearly below zero means a miss; within tol of zero is treated as tangent,
      // with the single root returned twice.
      if (theUtil.lt0(disc, tol)) {
         return null;
      }
      if (theUtil.le0(disc, tol)) {
         double t = -bb/(2.0*aa);
         return new double[]{ t, t};
      }
      // 0.5/aa is 1/(2*aa) from the quadratic formula.
      double denom = 0.5/aa;
      double sqrtDisc = Math.sqrt(disc);
      final double s0 = (-bb + sqrtDisc)*denom;
      final double s1 = (-bb - sqrtDisc)*denom;
      if (s0 <= s1) {
         return new double[]{ s0, s1};
      }
      return new double[]{ s1, s0};
   }


   /**
    * 2D point in a polygon;
    * @param tol Parameter for robustness.
    * @param query
    * @param points They must lie in a plane. Can be convex or concave.
    */
   public static boolean pointInSimplePoly(double tol, Point2d query, Point2d...points) {
      // The fixed seed makes the ray directions, and so the result, the same on every call.
      Random rnd = new Random(0);
      boolean res[] = new boolean[2];
      // When a ray hits a polygon vertex, the crossing count is ambiguous, so another random ray
      // is tried. After 15 failures the query is reported as outside.
      for (int i = 0; i < 15; i++) {
         Vector2d v = Util2D.newRandomVec2D(rnd);
         if (testPointInSimplePoly(points, query, v, tol, res)) {
            // res[0] means the query lies on the boundary and res[1] means an odd crossing count;
            // either counts as inside.
            return res[0] || res[1];
         }
      }
      System.err.println("Could not complete Inter2D.pointInSimplePoly using test point = " + query.toString());
      return false;
   }
   
   private static boolean testPointInSimplePoly(Point2d[] poly, Point2d query, Vector2d v, double tol, boolean[] res) {
      assert res.length >= 2;
      
      int nisect = 0;
      for (int i = 0; i < poly.length; i++) {
         Point2d q1 = poly[i];
         // tt[0] is the parameter along the ray from query and tt[1] is the parameter along the
         // edge; the modulo closes the polygon back to poly[0].
         double[] tt = Inter2D.isectLineLine(query, v, q1, Util2D.vector(q1, poly[(i+1)%poly.length]), tol);
         if (tt == null) {
            continue;
         }
         if (!Util.checkRange(0., 1., tt[1], tol)) {
            continue;
         }
         // A ray parameter near zero places the query on an edge. Negative ray parameters lie
         // behind the query and are ignored, so the ray is one-sided.
         double t0 = tt[0], t1 = tt[1];
         if (theUtil.eq0(t0, tol)) { // query lies on the poly boundary
            res[0] = true;
            res[1] = false;
            return true;
         } else if (t0 < 0.) {
            continue;
         }
         // When the ray passes through an edge end, false tells the caller this direction failed,
         // not that the point is outside.
         if (theUtil.eq0(t1, tol) || theUtil.eq(t1, 1., tol)) { // hit on boundary
            return false;
         }
         nisect++;
      }
      res[0] = false;
      // The even-odd rule is used: an odd number of crossings means inside.
      res[1] = nisect % 2 != 0;
      return true;
   }

   
   
   /**
    * Point in a convex polygon test
    * @param tol Parameter for robustness
    * @param query
    * @param points They must lie in a plane.
    */
   public static boolean pointInConvexPoly(double tol, Point2d query, Point2d...points) {
      assert points.length >= 3;
      
      double rtSg = Double.NaN;
      Vector2d pVec = new Vector2d();
      Vector2d edge = new Vector2d();
      int nUniqueSides = 0;
      // Edge length is compared squared, so the tolerance is squared to match.
      final double tolSq = tol*tol;
      for (int i = 0; i < points.length; i++) {
         Point2d p1 = points[i];
         edge.sub(points[(i+1)%points.length], p1);
         // Zero-length edges from repeated points carry no side information and are skipped.
         if (theUtil.eq0(edge.lengthSquared(), tolSq)) {
            continue;
         }         
         pVec.sub(query, p1);

         double cross = Util2D.cross(edge, pVec);
         // When the query lies on an edge's line, the answer comes from this edge alone: inside
         // when its projection falls within the edge, that is pVec.edge in [0, |edge|^2].
         if (theUtil.eq0(cross, tol)) {  // on line
            double param = pVec.dot(edge);
            return Util.checkRange(0, edge.dot(edge), param, tol);
         }
         // The first usable edge sets the reference side, so both windings work; any edge seeing
         // the query on the other side means outside.
         if (Double.isNaN(rtSg)) {
            rtSg = cross;
         } else if ((rtSg < 0. && cross > 0.) || (rtSg > 0. && cross < 0.)) {
            return false;
         } else {
            nUniqueSides++;
         }
      }
      // This is true only when at least one further edge agreed with the first edge's side.
      return nUniqueSides > 0;
   }
   
   /**
    * Point in a polygon;
    * @param tol Parameter for robustness.
    * @param query
    * @param convex True if the polygon is convex
    * @param points They must lie in a plane. Can be convex or concave.
    */
   public static boolean pointInPoly(double tol, Point2d query, final boolean convex,
         final Point2d...points) {
      // Only the test matching the convex flag runs.
      return (convex && pointInConvexPoly(tol, query, points)
            || !convex && pointInSimplePoly(tol, query, points));
   }
   
}
