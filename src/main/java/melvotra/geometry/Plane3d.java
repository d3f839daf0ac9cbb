package melvotra.geometry;

import java.io.Serializable;
import java.util.Arrays;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector4d;

import melvotra.util.theUtil;

/** 
 * A plane equation: normal = <code>[x, y, z]</code>, plane eqn
 * is <code>x*px + y*py + z*pz + w = 0</code>
 */
public class Plane3d implements Serializable {

   static final long serialVersionUID = 1L;
   
   /**
    * These are the coefficients of x*px + y*py + z*pz + w = 0, and the normal is not kept
    * normalized.
    */
   public double x, y, z, w;
   
   /**
    * Constructs a Plane3d with all coefficients zero.
    */
   public Plane3d() {
   }

   /**
    * Constructs and initializes a Plane3d from another plane
    * @param v1
    */
   public Plane3d(Plane3d v1) {
      this(v1.x, v1.y, v1.z, v1.w);
   }

   /**
    * Constructs and initializes a Plane3d from the specified x, y, z, w 
    * coordinates.
    */
   public Plane3d(double x, double y, double z, double w) {
      set(x, y, z, w);
   }

   /**
    * w = -n.p, so the point satisfies the equation. For example, n=(0,0,2) and p=(1,1,3) give
    * w=-6, which is the plane 2z - 6 = 0.
    */
   public Plane3d(Vector3d normal, Point3d pointOnPlane) {
      x = normal.x;
      y = normal.y;
      z = normal.z;
      w = calcD(normal, pointOnPlane);
   }
   
   /**
    * Tolerance 0 is passed on, so points that are not coplanar leave an all-zero plane.
    */
   public Plane3d(Point3d... coplanarPoints) {
      set(coplanarPoints);
   }
   
   /** 
    * @return Plane equation where normal vector is normalized [a, b, c]
    * and w = d.
    */
   public Plane3d normalize() {
      // A zero normal makes invMag infinite, so check isValid first.
      double invMag = 1. / Math.sqrt(x*x + y*y + z*z);
      return new Plane3d(x*invMag, y*invMag, z*invMag, w*invMag);
   }
   
   /** 
    * Normalize in place.
    */
   public static Vector4d normalizeEq(Vector4d vPlaneEq) {
      double invMag = 1. / Math.sqrt(vPlaneEq.x*vPlaneEq.x + vPlaneEq.y*vPlaneEq.y + vPlaneEq.z*vPlaneEq.z);
      vPlaneEq.x *= invMag;
      vPlaneEq.y *= invMag;
      vPlaneEq.z *= invMag;
      vPlaneEq.w *= invMag;
      return vPlaneEq;
   }
   
   /**
    * Returns true only if normal vector is non-zero.
    */
   public boolean isValid() {
      return x != 0. || y != 0. || z != 0.;
   }
   
   /**
    * True if normal vector of the given plane is parallel to the normal of
    * this one, does not check if they are coplanar.
    * @param p2
    * @param tol
    */
   public boolean isParallel(Plane3d p2, double tol) {
      // |n1.n2| equals 1 only for unit normals, so both planes must be normalized; opposite
      // normals also count as parallel.
      return theUtil.eq(Math.abs(p2.x*x + p2.y*y + p2.z*z), 1., tol);
   }
   
   /**
    * Set the plane from the polygon points.
    * @param tol
    * @param polyPoints
    */
   public void set(double tol, Point3d... polyPoints) {
      // Get plane
      Plane3d p = Util3D.simplePolygonPlane(Arrays.asList(polyPoints), tol);
      // An all-zero plane is what isValid reports as false.
      if (p == null) { // not planar - not valid
         set(0, 0, 0, 0);
      } else {
         set(p);
      }
   }
   
   /**
    * Set the plane from a set of points on the plane, should be coplanar!!
    * @param coplanarPoints
    */
   public void set(Point3d... coplanarPoints) {
      set(0, coplanarPoints);
   }
   
   /** 
    * Set the plane from a vector per the form given by {@link #toVec4d()}. 
    * @param vPlaneEq
    */
   public void set(Vector4d vPlaneEq) {
      set(vPlaneEq.x, vPlaneEq.y, vPlaneEq.z, vPlaneEq.w);
   }
   
   public void set(Plane3d plane) {
      set(plane.x, plane.y, plane.z, plane.w);
   }
   
   /** 
    * Set the plane from its equation coefficients.
    */
   public void set(double x, double y, double z, double w) {
      this.x = x;
      this.y = y;
      this.z = z;
      this.w = w;
   }

   
   /** 
    * Get the plane as a vector per the form given by {@link #set(double, double, double, double)}. 
    */
   public Vector4d toVec4d() {
      return new Vector4d(x, y, z, w);
   }
   
   @Override
   public boolean equals(Object obj) {
      if (!(obj instanceof Plane3d)) {
         return false;
      }
      Plane3d planeEq = (Plane3d) obj; 
      if (this == planeEq) {
         return true;
      }

      // The comparison is exact, so a negated or scaled equation of the same plane is not equal.
      return x == planeEq.x && y == planeEq.y &&
             z == planeEq.z && w == planeEq.w; 
   }
   
   public boolean epsilonEquals(Plane3d planeEq, double tol) {
      if (this == planeEq) {
         return true;
      }
      // This is a per-coefficient tolerance, so scaled or negated equations still differ.
      return Math.max(Math.max(Math.max(Math.abs(x - planeEq.x), Math.abs(y - planeEq.y)),
            Math.abs(z - planeEq.z)), Math.abs(w - planeEq.w)) <= tol;
   }
   
   /**
    * Get normal vector of the plane
    */
   public Vector3d getNormal() {
      return new Vector3d(x, y, z);      
   }
   
   /**
    * Get normal vector of the plane
    */
   public void getNormal(Vector3d vNormalOut) {
      vNormalOut.set(x, y, z);
   }
   
   /**
    * Negate the plane's equation. Plane remains the same, but the 
    * normal vector will be flipped.
    */
   public void negateEq() {
      x = -x;
      y = -y;
      z = -z;
      w = -w;         
   }
   
   /**
    * Return a plane with negative equation.
    */
   public Plane3d negate() {
      return new Plane3d(-x, -y, -z, -w);
   }
   
   private static double calcD(Vector3d n, Point3d pt) {
      return (-n.x*pt.x - n.y*pt.y - n.z*pt.z);
   }
   
   
   /**
    * Return distance to plane. Plane need not be normalized.
    * @param point
    */
   public double distance(Point3d point) {
      // Dividing by |n| makes this valid for an unnormalized normal; a zero normal gives NaN.
      return Math.abs(x*point.x + y*point.y + z*point.z + w) /
            (Math.sqrt(x*x + y*y + z*z));
   }
   
   /**
    * Projection of point onto the plane
    * @param point
    */
   public Point3d projectOntoPlane(Point3d point) {
      // A unit normal is required, because the point moves by n*(n.p + w) with no division by
      // |n|^2. For example, plane (0,0,1,-3) and point (1,2,5) give t=2 and the result (1,2,3).
      double t = this.dot(point);
      Point3d result = new Point3d(point);
   
      result.x -= x*t;
      result.y -= y*t;
      result.z -= z*t;
      return result;
   }
   
   public double dot(Point3d pt) {
      return x*pt.x + y*pt.y + z*pt.z + w;
   }
   
   public double dot(double x, double y, double z) {
      return this.x*x + this.y*y + this.z*z + w;
   }

   /**
    * Return an arbitrary point on the plane
    */
   public Point3d getPointOnPlane() {
      final double tol = 1.e-9;
      // For a unit normal, -w*n is the foot of the perpendicular from the origin.
      if (theUtil.eq(1, x*x + y*y + z*z, tol)) {
         return new Point3d(-x*w, -y*w, -z*w);
      }
      // Otherwise the plane is hit on the first axis whose normal component is not negligible.
      if (!theUtil.eq0(x, tol)) { 
         return new Point3d(-w/x, 0, 0);
      } else if (!theUtil.eq0(y, tol)) { 
         return new Point3d(0, -w/y, 0);
      } else if (!theUtil.eq0(z, tol)) { 
         return new Point3d(0, 0, -w/z);
      } 
      // This is reached only with a zero normal, which has no real point.
      return new Point3d(0, 0, 0);
   }
   
   @Override
   public String toString() {
      return "(" + x + ", " + y + ", " + 
         z + ", " + w + ")";      
   }
   
   /**
    * Returns this plane transformed by the given matrix.
    * @param m
    */
   public Plane3d transformBy(Matrix4d m) {
      // Two in-plane axes and a point are transformed rather than the normal itself, so
      // non-uniform scaling keeps the plane correct. Matrix4d.transform on a Vector3d ignores
      // translation, which only the point needs.
      Vector3d u = new Vector3d(), v = new Vector3d();
      Util.constructOrthogonalAxes(getNormal(), u, v);
      Point3d p = getPointOnPlane();
      m.transform(p);
      m.transform(u);
      m.transform(v);
      // The rebuilt normal is normalized, so the returned plane is in unit form.
      Vector3d n = Util3D.cross(u, v);
      n.normalize();
      return new Plane3d(n, p);
   }
   
}
