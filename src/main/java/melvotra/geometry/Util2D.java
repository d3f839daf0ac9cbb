package melvotra.geometry;

import java.awt.geom.Rectangle2D;
import java.util.List;
import java.util.Random;

import javax.vecmath.Point2d;
import javax.vecmath.Tuple2d;
import javax.vecmath.Vector2d;

import melvotra.util.theMath;
import melvotra.util.theUtil;

/** Miscellaneous utilities which don't deserve their own home, and are thus all stuffed in 
 * here.  Includes some basic vector operations, basic geometry, and some computational geometry.
 *
 */
public class Util2D 
{
	public static Point2d linePoint(final Point2d p1, final Point2d p2, final double u) {
		
		if (u==1.0) {
			// return p2 exactly, since p1+1*(p2-p1) may differ from p2 by roundoff
			return new Point2d(p2);
		}
		
		return new Point2d(
					p1.x+(p2.x-p1.x)*u,
					p1.y+(p2.y-p1.y)*u
					);
	}
	
	public static Point2d linePoint(final Point2d p, final Vector2d v, final double u) {
		
		return new Point2d(
					p.x+v.x*u,
					p.y+v.y*u
					);
	}


	/** Dot product of the normalized vectors, or NaN if either squared length is <= EPS_SQR */
	private static double dirDotTest(final Vector2d a, final Vector2d b, final double EPS_SQR) {
		
		final double alen2 = a.lengthSquared();
		if (alen2 <= EPS_SQR) { return Double.NaN; }
		final double blen2 = b.lengthSquared();
		if (blen2 <= EPS_SQR) { return Double.NaN; }
		final double alen = Math.sqrt(alen2);
		final double blen = Math.sqrt(blen2);
		
		// scale a and b to unit length then dot them
		return Util2D.scale(a,1.0/alen).dot(Util2D.scale(b,1.0/blen));
	}

	/** Random component in the range [-1,1) */
	private static double randomVecComp(final Random random) {
		return random.nextDouble()*2.0-1.0;
	}

	/** Returns a normalized vector with random direction */
	public static Vector2d newRandomVec2D(final Random random) {
		final Vector2d r = new Vector2d(randomVecComp(random), randomVecComp(random));
		r.normalize();
		return r;
	}


	public static boolean areLinesParallel(final Vector2d v1, final Vector2d v2, final double EPS) {
		final double dot = dirDotTest(v1,v2, EPS);
		return Double.isNaN(dot) || Math.abs(Math.abs(dot)-1.0)<=EPS;
	}
	
	/** True if two lines are parallel and also the points 1 and 2 are along the 
	 *  line (direction doesn't matter, just parallel). */
	public static boolean areLinesAligned(final Point2d p1, final Vector2d v1,
										  final Point2d p2, final Vector2d v2, final double EPS)
	{
		return Util2D.areLinesParallel(v1,v2, EPS) &&
			   Util2D.areLinesParallel(v1,Util2D.vector(p1,p2), EPS);
	}


	public static boolean areLineSegsAligned(final Point2d p0, final Point2d p1,
			  								 final Point2d p2, final Point2d p3, final double EPS)
	{
		final Vector2d v0 = Util2D.vector(p0,p1);
		final Vector2d v1 = Util2D.vector(p2,p3);
		final double delta0 = Inter2D.nearestPtOnLine(p0,v0,p2).distanceLinf(p2);
		final double delta1 = Inter2D.nearestPtOnLine(p0,v0,p3).distanceLinf(p3);
		final double delta2 = Inter2D.nearestPtOnLine(p2,v1,p0).distanceLinf(p0);
		final double delta3 = Inter2D.nearestPtOnLine(p2,v1,p1).distanceLinf(p1);
		final double delta4 = Math.max(delta0,delta1);
		final double delta5 =    delta2>delta4 ?  delta2 : delta4;
		final double maxDelta = delta3>delta5 ?  delta3 : delta5;
		return maxDelta<=EPS;
	}
	
	
	public static Point2d add(final Point2d p, final Tuple2d t) { return new Point2d(p.x+t.x,p.y+t.y); }
	
	/** Vector from one point to another point = end-beg */
	public static Vector2d vector(final Point2d beg, final Point2d end) { final Vector2d r=new Vector2d(); r.sub(end,beg); return r; }

	/** Vector from one point to another point = end-beg, normalized */
	public static Vector2d vectorN(final Point2d beg, final Point2d end) { final Vector2d r=new Vector2d(); r.sub(end,beg); r.normalize(); return r; }
	
	/** Returns a normalized copy of the provided vector */
	public static Vector2d normalize(final Vector2d a) { final Vector2d r=new Vector2d(); r.normalize(a); return r; }
	
	/** Returns a scaled copy of the provided vector. */
	public static Vector2d scale(Vector2d a, final double b) { return new Vector2d(a.x*b, a.y*b); }
	
	/** Returns the z component of the cross product of (a.x,a.y,0) and (b.x,b.y,0). */
	public static double cross(final Vector2d a, final Vector2d b){ return a.x*b.y - a.y*b.x; }

	/** Returns the z component of the cross product of (ax,ay,0) and (bx,by,0). */
	public static double cross(final double ax, final double ay, final double bx, final double by){ return ax*by - ay*bx; }

	/** Returns the parameter t of the projection of x onto the line p1+t*lineVec */
	public static double tOnLine(final Point2d p1, final Vector2d lineVec, final Point2d x){
		double t = lineVec.dot(Util2D.vector(p1,x))/lineVec.lengthSquared();
		return t;
	}
	
	public static Vector2d negate(final Vector2d v) { return new Vector2d(-v.x,-v.y); }
	
	public static double angle(final Vector2d v0, final Vector2d v1){
		final double angle = v0.angle(v1);
		final double x = cross(v0,v1);
		return (x>=0.0) ? angle : -angle;
	}

	public static double angle(final double x0, final double y0, final double x1, final double y1){
		return Math.acos((x0*x1+y0*y1)/(Math.sqrt(x0*x0+y0*y0)*Math.sqrt(x1*x1+y1*y1)));
	}

	/**
	 * Computes the signed angle between the two vectors (ax,ay) and (bx,by).  Return value
	 * is in the range [-pi,pi].  Returns 0 if either vector has zero length.
	 * @return signed angle
	 */
	public static double sAngle(final double ax, final double ay, final double bx, final double by) {
		final double ac = (ax * by - ay * bx);
		final double len = Math.sqrt(ax * ax + ay * ay) * Math.sqrt(bx * bx + by * by);
		if (len == 0.0) {
			return 0.0;
		}
		final double cx = (ac / len);
		
		double angle = 0.0;
		if (cx > 1.0) {
			angle = Math.PI / 2.0;
		} else if (cx < -1.0) {
			angle = -Math.PI / 2.0;
		} else {
			angle = Math.asin(cx);
		}

		if (ax * bx + ay * by < 0.0) {
			if (angle < 0.0) {
				angle = -angle - Math.PI;
			}
			else {
				angle = Math.PI - angle;
			}
		}

		return angle;
	}

	/**
	 * Returns a copy of 'p' with both coordinates rounded via theMath.round.
	 *
	 * @param p         point
	 * @param n         int
	 */
	public static Point2d round(final Point2d p, final int n) { return new Point2d(theMath.round(p.x,n),theMath.round(p.y,n)); }

	public static Point2d round(final Point2d p, final double n) { return new Point2d(theMath.round(p.x,n),theMath.round(p.y,n)); }
	
	public static double simplePolygonArea(final Point2d ... p) {
		
		if (p.length<3) { return 0.0; }
		
		final Point2d p0 = p[0];
		// if first point equal last point, skip last point; typical with polyline-style shapes
		final int npoints = p0.equals(p[p.length-1]) ? p.length-1 : p.length;
		
		double area = 0.0;
		
		double xI = p[1].x-p0.x;
		double yI = p[1].y-p0.y;
		for (int J=2; J<npoints; J++) {
			final double x = p[J].x-p0.x;
			final double y = p[J].y-p0.y;
			area += xI*y-x*yI;
			xI = x;
			yI = y;
		}
		
		return 0.5*area;
		
		

	}
	
	public static Point2d simplePolygonCentroid(final Point2d ... p) {
		
		final double area = simplePolygonArea(p);
		if (area==0.0) { return null; }
		
		// a nonzero area implies at least 3 points
		assert p.length>=3;  
		
		final Point2d p0 = p[0];
		// if first point equal last point, skip last point; typical with polyline-style shapes
		final int npoints = p0.equals(p[p.length-1]) ? p.length-1 : p.length;
		
		double xI = 0.0;
		double yI = 0.0;
		
		double xI0 = p[1].x-p0.x;
		double yI0 = p[1].y-p0.y;
		for (int J=2; J<npoints; J++) {
			final double x = p[J].x-p0.x;
			final double y = p[J].y-p0.y;
			final double term2 = xI0*y-x*yI0;
			xI += (xI0+x)*term2;
			yI += (yI0+y)*term2;
			xI0 = x;
			yI0 = y;
		}
		
		final double term3 = 1./(6.*area);
		final double cx = term3 * xI + p0.x;
		final double cy = term3 * yI + p0.y;
		
		return new Point2d(cx,cy);
	}
	

    public static boolean rectify(final Point2d beg, final Point2d end) {

        boolean retval = false;
        if (end.x < beg.x) {
            final double tx = end.x;
            end.x = beg.x;
            beg.x = tx;
            retval = true;
        }
        if (end.y < beg.y) {
            final double ty = end.y;
            end.y = beg.y;
            beg.y = ty;
            retval = true;
        }

        return retval;
    }
		
	public static Point2d lerp(final Point2d p0, final Point2d p1, final double t) {
		return new Point2d(
				theUtil.lerp(p0.x,p1.x,t),
				theUtil.lerp(p0.y,p1.y,t));
	}

	/** Gets the bounding rectangle of the provided set of points.
	 *  returns an empty Rectangle2D.Double if no points provided; returns rectangle 
	 *  with width==0, height==0, and a corner at the first point if there's just one 
	 *  point provided.  Order of points in the list does not matter. */
	public static Rectangle2D getBounds(final Point2d ... pointArray) {
		final int ncoords = pointArray.length;
		if (ncoords==0) {
			return new Rectangle2D.Double();
		}
		else {
			final Point2d startPoint = pointArray[0];
			final Rectangle2D.Double rect = new Rectangle2D.Double(startPoint.x,startPoint.y,0.0,0.0);
			for (int i=1; i<pointArray.length; i++) {
				final Point2d point = pointArray[i];
				rect.add(point.x,point.y);
			}
			return rect;
		}
	}
	
	/** Gets the bounding rectangle of the provided list of points.  returns an empty 
	 *  Rectangle2D.Double if no points provided; returns rectangle with 
	 *  width==0, height==0, and a corner at the first point if there's just one point 
	 *  provided.  Order of points in the list does not matter. */
	public static Rectangle2D getBounds(final List<Point2d> pointList) {
		final int ncoords = pointList.size();
		if (ncoords==0) {
			return new Rectangle2D.Double();
		}
		else {
			final Point2d startPoint = pointList.get(0);
			final Rectangle2D.Double rect = new Rectangle2D.Double(startPoint.x,startPoint.y,0.0,0.0);
			for (int i=1; i<pointList.size(); i++) {
				final Point2d point = pointList.get(i);
				rect.add(point.x,point.y);
			}
			return rect;
		}
	}
	

	public static double[] getInterpolateParams(final Point2d origin, final Point2d p1, final Point2d p2, final Point2d p)
	{
		final double[] retvec = new double[2];
		getInterpolateParams(origin,p1,p2,p, retvec);
		return retvec;

	}
	

	public static void getInterpolateParams(final Point2d origin, final Point2d p1, final Point2d p2, final Point2d p, final double[] params)
	{
		final double ax = p1.x - origin.x;
		final double ay = p1.y - origin.y;
		final double bx = p2.x - origin.x;
		final double by = p2.y - origin.y;
		final double cx = p.x - origin.x;
		final double cy = p.y - origin.y;
		final double denominv = 1.0/Util2D.cross(ax,ay, bx,by);
		params[0] = Util2D.cross(cx,cy, bx,by)*denominv;
		params[1] = Util2D.cross(ax,ay, cx,cy)*denominv;

	}
	

	public static double interpolate(final double v0, final double v1, final double v2, final double[] params)
	{
		return v0 + (v1-v0)*params[0] + (v2-v0)*params[1];
	}
	
	
	/** Tests whether a <b>simple</b> polygon (no self-intersections) is convex, in either 
	 * winding order.  Collinear consecutive points are allowed unless the boundary reverses 
	 * there; returns false if all points are collinear or there are fewer than 3 points. 
	 * Works with both open and closed (first point repeated at the end) point lists. */
	public static boolean isConvex(final double EPS, final Point2d ... p) {
		
		if (p.length<3) { return false; }
		
		// cross products scale with length squared, so compare against eps squared
		final double EPS_SQR = EPS*EPS;
		
		final Vector2d AB = new Vector2d();
		double abc = Double.NaN;
		final Vector2d BC = new Vector2d();
		double bca = Double.NaN;
		
		int i;
		AB.sub(p[1],p[0]);
		for (i=1; i<p.length; i++) {
			final Point2d b = p[i];
			BC.sub(p[(i+1) % p.length],b);
			abc = Util2D.cross(AB,BC);
			if (!theUtil.eq0(abc, EPS_SQR)) {
				AB.set(BC);
				break;
			}
			
			if (AB.dot(BC)<0.0) { return false; }  
		}
		if (i==p.length) { return false; }  // not convex if all points are collinear
		
		for (i=i+1; i<=p.length; i++) {  // <= to catch p[0] which references p[p.length]%p.length 
			final Point2d b = p[i % p.length];
			BC.sub(p[(i+1) % p.length],b);
			bca = Util2D.cross(AB,BC);
			if (!theUtil.eq0(bca, EPS_SQR)) {
				if ((abc<0.0 && bca>0.0) || (abc>0.0 && bca<0.0)) { return false; }
				AB.set(BC);
			}
			else {
				// collinear points cause us to check for reversal using dot
				if (AB.dot(BC)<0.0) { return false; }  
			}
		}
		
		return true;
	}
	
	
	public static double triArea(final Point2d a, final Point2d b, final Point2d c)
	{
		return 0.5*Math.abs(Util2D.cross(a,b,c));
	}
	
	/** Twice the area of triangle abc, signed by its winding */
	public static double cross(final Point2d a, final Point2d b, final Point2d c)
	{
		return b.x*a.y-a.x*b.y + c.x*b.y-b.x*c.y + a.x*c.y-c.x*a.y;
	}
	
	/** Normalizes 'v' only if its squared length is not zero within eps2 
	* @return length
	*/
	public static double safeNormalize(final Vector2d v, final double eps2){
		final double len2 = v.lengthSquared();
		if (theUtil.eq0(len2, eps2)){
			return 0.0;
		}
		else {
			// If v is long enough relative to EPSILON, take Math.sqrt(len2) to get len.
			final double len = Math.sqrt(len2);
			v.scale(1.0/len);
			return len;
		}
	}

}
