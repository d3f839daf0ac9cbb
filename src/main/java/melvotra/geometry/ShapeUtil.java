package melvotra.geometry;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Area;
import java.awt.geom.CubicCurve2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.QuadCurve2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import melvotra.util.theUtil;

public class ShapeUtil {

  public static AABox getBounds(Shape s, Matrix4d m)
  {    
    Rectangle2D rect = s.getBounds2D();
    AABox ret = new AABox();
    // All four corners are transformed, so under rotation the box encloses the rectangle, not just
    // the shape.
    ret.add(
        xform(m, rect.getMinX(), rect.getMinY()),
        xform(m, rect.getMinX(), rect.getMaxY()),
        xform(m, rect.getMaxX(), rect.getMinY()),
        xform(m, rect.getMaxX(), rect.getMaxY()));
    return ret;
  }
  
  public static boolean isZAligned(Matrix4d m)
  {
    // True when row 2 is (0, 0, 1, ·), so output z is input z plus m23. For points built with z=0
    // this is m23 alone.
    return m.m20 == 0 && m.m21 == 0 && m.m22 == 1;
  }
  
  public static double getZLoc(Matrix4d m)
  {
    // Only meaningful for z-aligned matrices; otherwise z depends on x and y.
    assert isZAligned(m);
    return m.m23;
  }
  
  public static void setZLoc(Matrix4d m, double z)
  {
    // Overwrites the whole third row, discarding any rotation or scale into z.
    m.setRow(2, 0, 0, 1, z);
  }

  public static Point3d xform(Matrix4d m, double x, double y)
  {
    Point3d pt = new Point3d(x, y, 0);
    m.transform(pt);
    return pt;
  }
  
  // allocations galore here:
  public static Point3d xform(Matrix4d m, Point2d pt)
  {
    Point3d pt3 = new Point3d(pt.x, pt.y, 0);
    m.transform(pt3);
    return pt3;
  }
  
  // allocations galore here:
  public static Vector3d xform(Matrix4d m, Vector2d v)
  {
    Vector3d v3 = new Vector3d(v.x, v.y, 0);
    // A vector transform ignores the matrix translation, unlike the point overloads.
    m.transform(v3);
    return v3;
  }

  /**
   * Apply given matrix to a copy of the given vector
   * @return new vector
   */
  public static Vector3d invXform(Matrix4d m, Vector3d pt)
  {
    // Copies first so the caller's vector is not modified.
    pt = new Vector3d(pt);
    m.transform(pt);
    return pt;
  }
  
  /**
   * Apply given matrix to a copy of the given point
   * @return new point
   * <DT>allocations</DT><DD>1 point3d
   */
  public static Point3d invXform(Matrix4d m, Point3d pt)
  {
    pt = new Point3d(pt);
    m.transform(pt);
    return pt;
  }
  
  /**
   * Apply given matrix to a copy of the given point and drop z
   * <DT>allocations</DT><DD>1 point3d, 1 point2d
   */
  public static Point2d invXform2d(Matrix4d m, Point3d pt)
  {
    pt = new Point3d(pt);
    m.transform(pt);
    return new Point2d(pt.x, pt.y);
  }
  
  /**
   * <DT>allocations</DT><DD>1 point3d
   */
  public static Point3d extract3d(Matrix4d m, double[] coords, int offset)
  {
    return xform(m, coords[offset], coords[offset+1] );
  }

  /** 
   * <DT>allocations</DT><DD>1 point2d
   */  
  public static Point2d extract2d(double[] coords, int offset)
  {
    return new Point2d(coords[offset], coords[offset+1]);
  }

  public static CubicCurve2D subcurve(CubicCurve2D c, double startT, double endT)
  {
    double[] validRange = Util.clampTRange(startT, endT);
    startT = validRange[0];
    endT = validRange[1];
    
    // we never alter c, so this *can* be shared, temporarily.
    // but return a distinct obj.
    if(startT == 0 && endT == 1) return (CubicCurve2D) c.clone();
    
    if(startT == 0)
    {
      CubicCurve2D ret = new CubicCurve2D.Double();
      split(c, ret, null, endT);
      return ret;
    }
    
    if(endT == 1)
    {
      CubicCurve2D ret = new CubicCurve2D.Double();
      split(c, null, ret, startT);
      return ret;
    }
    
    CubicCurve2D a = new CubicCurve2D.Double();
    split(c, a, null, endT);

    CubicCurve2D b = new CubicCurve2D.Double();
    // The first split maps [0, endT] onto [0, 1], so the old startT lands at startT / endT on a.
    // For example 0.25..0.5 takes the right part of a from 0.5. endT is nonzero here because
    // startT == 0 returned earlier.
    split(a, null, b, startT / endT);

    return b;
  }

  /**
   * Split the given cubic curve at parameter <code>t</code> (de Casteljau).
   * Either side may be null.
   * @param full   curve to split (not altered)
   * @param side0  receives the part from 0 to t
   * @param side1  receives the part from t to 1
   * @param t      split parameter
   */
  public static void split(CubicCurve2D full, CubicCurve2D side0, CubicCurve2D side1, double t)
  {
    // At t <= 0 side0 collapses to the start point and side1 is the whole curve.
    if(t <= 0)
    {
      if(side0 != null)
      {
        Point2D p1 = full.getP1();
        side0.setCurve(p1, p1, p1, p1);
      }
      if(side1 != null) side1.setCurve(full);
      return;
    }

    if(t >= 1)
    {
      Point2D p2 = full.getP2();
      if(side0 != null) side0.setCurve(p2, p2, p2, p2);
      if(side1 != null) side1.setCurve(p2, p2, p2, p2);
      return;
    }

    // get properties:
    final double x0 = full.getX1();
    final double y0 = full.getY1();
    final double cx0 = full.getCtrlX1();
    final double cy0 = full.getCtrlY1();
    final double cx1 = full.getCtrlX2();
    final double cy1 = full.getCtrlY2();
    final double x1 = full.getX2();
    final double y1 = full.getY2();

    // De Casteljau step on each control leg. For x: 0, 1, 3, 4 with t=0.5 this gives lcx0=0.5,
    // mx=2, rcx1=3.5, lcx1=1.25, rcx0=2.75, sx=2.
    final double mx = cx0 + (cx1 - cx0) * t;
    final double my = cy0 + (cy1 - cy0) * t;
    final double lcx0 = x0 + (cx0 - x0) * t;
    final double lcy0 = y0 + (cy0 - y0) * t;
    final double rcx1 = cx1 + (x1 - cx1) * t;
    final double rcy1 = cy1 + (y1 - cy1) * t;
    final double lcx1 = lcx0 + (mx - lcx0) * t;
    final double lcy1 = lcy0 + (my - lcy0) * t;
    final double rcx0 = mx + (rcx1 - mx) * t;
    final double rcy0 = my + (rcy1 - my) * t;
    // point on the curve at t:
    final double sx = lcx1 + (rcx0 - lcx1) * t;
    final double sy = lcy1 + (rcy0 - lcy1) * t;

    if(side0 != null) side0.setCurve(x0, y0, lcx0, lcy0, lcx1, lcy1, sx, sy);
    if(side1 != null) side1.setCurve(sx, sy, rcx0, rcy0, rcx1, rcy1, x1, y1);
  }

  public static QuadCurve2D subcurve(QuadCurve2D c, double startT, double endT)
  {
    double[] validRange = Util.clampTRange(startT, endT);
    startT = validRange[0];
    endT = validRange[1];
    
    // we never alter c, so this *can* be shared, temporarily.
    // but return a distinct obj.
    if(startT == 0 && endT == 1) return (QuadCurve2D) c.clone();
    
    if(startT == 0)
    {
      QuadCurve2D ret = new QuadCurve2D.Double();
      split(c, ret, null, endT);
      return ret;
    }
    
    if(endT == 1)
    {
      QuadCurve2D ret = new QuadCurve2D.Double();
      split(c, null, ret, startT);
      return ret;
    }
    
    QuadCurve2D a = new QuadCurve2D.Double();
    split(c, a, null, endT);

    QuadCurve2D b = new QuadCurve2D.Double();
    split(a, null, b, startT / endT);

    return b;
  }

  /**
   * Split the given quadratic curve at parameter <code>t</code> (de Casteljau).
   * Either side may be null.
   * @param full   curve to split (not altered)
   * @param side0  receives the part from 0 to t
   * @param side1  receives the part from t to 1
   * @param t      split parameter
   */
  public static void split(QuadCurve2D full, QuadCurve2D side0, QuadCurve2D side1, double t)
  {
    if(t <= 0)
    {
      if(side0 != null)
      {
        Point2D p1 = full.getP1();
        side0.setCurve(p1, p1, p1);
      }
      if(side1 != null) side1.setCurve(full);
      return;
    }

    if(t >= 1)
    {
      Point2D p2 = full.getP2();
      if(side0 != null) side0.setCurve(p2, p2, p2);
      if(side1 != null) side1.setCurve(p2, p2, p2);
      return;
    }

    // get properties:
    final double x0 = full.getX1();
    final double y0 = full.getY1();
    final double cx = full.getCtrlX();
    final double cy = full.getCtrlY();
    final double x1 = full.getX2();
    final double y1 = full.getY2();

    // For x0=0, cx=2, x1=4 and t=0.5: lcx=1, rcx=3, sx=2.
    final double lcx = x0 + (cx - x0) * t;
    final double lcy = y0 + (cy - y0) * t;
    final double rcx = cx + (x1 - cx) * t;
    final double rcy = cy + (y1 - cy) * t;
    // point on the curve at t:
    final double sx = lcx + (rcx - lcx) * t;
    final double sy = lcy + (rcy - lcy) * t;

    if(side0 != null) side0.setCurve(x0, y0, lcx, lcy, sx, sy);
    if(side1 != null) side1.setCurve(sx, sy, rcx, rcy, x1, y1);
  }
  
  public static double getFlatness(Shape s, double flatness)
  {
    return getFlatness(s.getBounds2D(), flatness);
  }
  
  public static double getFlatness(Rectangle2D bounds, double flatness)
  {
    // Tolerance scales with the smaller side of the bounds. For example 100 x 20 with flatness
    // 0.01 gives 0.2. A zero-width or zero-height shape yields 0.
    return Math.min(bounds.getWidth(), bounds.getHeight()) * flatness;
  }
  
  public static PathIterator getPathIterator(Shape shape, AffineTransform m, double flatness)
  {
    // A non-positive flatness keeps curves as curves.
    if(flatness > 0)
      return shape.getPathIterator(m, getFlatness(shape, flatness));
    else
      return shape.getPathIterator(m);
  }
  
  /**
   * @param shape
   * @param m            transform applied by the path iterator
   * @param flatness     if positive, flattens curves into line segments (relative to the shape bounds)
   * @param type         only boundary pieces of this type are returned
   */
  public static <T extends IParametric2D> Collection<T> getBoundary2D(Shape shape, AffineTransform m, double flatness, Class<T> type)
  {
    return theUtil.filter(getBoundary2D(shape, m, flatness), type);
  }

  /**
   * @param shape
   * @param m            transform applied by the path iterator
   * @param flatness     if positive, flattens curves into line segments (relative to the shape bounds)
   */
  public static List<IParametric2D> getBoundary2D(Shape shape, AffineTransform m, double flatness)
  {
    List<IParametric2D> ret = new ArrayList<IParametric2D>();
    // Six slots hold the three points of a SEG_CUBICTO.
    double coords[] = new double[6];
    Point2d firstPoint = null, lastPoint = null;
    // Each segment of an Area is reversed on its own, but the list keeps iteration order, so a
    // closed loop is traversed backwards only if callers walk the list in reverse.
    boolean reverse = shape instanceof Area;
    IParametric2D curve;
    
    PathIterator pathIterator = getPathIterator(shape, m, flatness);
    while(!pathIterator.isDone())
    {
      curve = null;
      switch(pathIterator.currentSegment(coords))
      {
      case PathIterator.SEG_MOVETO:
        firstPoint = extract2d(coords, 0);
        lastPoint = firstPoint;
        break;

      case PathIterator.SEG_LINETO:
      {
        Point2d thisPoint = extract2d(coords, 0);
        
        curve = new LineSeg2D(lastPoint, thisPoint);
        
        lastPoint = thisPoint;
        break;
      }
      case PathIterator.SEG_QUADTO:
      {
        Point2d controlPoint = extract2d(coords, 0);
        Point2d thisPoint = extract2d(coords, 2);
        
        curve = new Spline2D.Quadratic(lastPoint, controlPoint, thisPoint);
        
        lastPoint = thisPoint;
        break;
      }
        
      case PathIterator.SEG_CUBICTO:
      {
        Point2d controlPointA = extract2d(coords, 0);
        Point2d controlPointB = extract2d(coords, 2);
        Point2d thisPoint = extract2d(coords, 4);

        curve = new Spline2D.Cubic(lastPoint, controlPointA, controlPointB, thisPoint);
        
        lastPoint = thisPoint;
        break;
      }
      
      case PathIterator.SEG_CLOSE:
        // The closing line is added only when the subpath does not already end at its start, so no
        // zero-length segment appears.
        if( ! lastPoint.equals(firstPoint))
          curve = new LineSeg2D(lastPoint, firstPoint);
        break;
      }
      
      if(curve != null)
      {
        if(reverse)
          curve = curve.reverse();
        ret.add(curve);
      }
      
      pathIterator.next();
    }
    
    return ret;
  }
  
  public static <T extends IParametric3D> Collection<T> getBoundary3D(Shape shape, Matrix4d m, double flatness, Class<T> type)
  {
    return theUtil.filter(getBoundary3D(shape, m, flatness), type);
  }
  
  public static List<IParametric3D> getBoundary3D(Shape shape, Matrix4d m, double flatness)
  {
    List<IParametric3D> ret = new ArrayList<IParametric3D>();
    double coords[] = new double[6];
    Point3d firstPoint = null, lastPoint = null;
    boolean reverse = shape instanceof Area;
    IParametric3D curve;
    
    // The iterator is left untransformed; m is applied point by point so results carry z. Relative
    // flatness is therefore measured in shape space.
    PathIterator pathIterator = getPathIterator(shape, null, flatness);
    while(!pathIterator.isDone())
    {
      curve = null;
      switch(pathIterator.currentSegment(coords))
      {
      case PathIterator.SEG_MOVETO:
        firstPoint = extract3d(m, coords, 0);
        lastPoint = firstPoint;
        break;

      case PathIterator.SEG_LINETO:
      {
        Point3d thisPoint = extract3d(m, coords, 0);
        
        curve = new LineSeg3D(lastPoint, thisPoint);
        
        lastPoint = thisPoint;
        break;
      }
      case PathIterator.SEG_QUADTO:
      {
        Point3d controlPoint = extract3d(m, coords, 0);
        Point3d thisPoint = extract3d(m, coords, 2);
        
        curve = new Spline3D.Quadratic(lastPoint, controlPoint, thisPoint);
        
        lastPoint = thisPoint;
        break;
      }
        
      case PathIterator.SEG_CUBICTO:
      {
        Point3d controlPointA = extract3d(m, coords, 0);
        Point3d controlPointB = extract3d(m, coords, 2);
        Point3d thisPoint = extract3d(m, coords, 4);
        
        curve = new Spline3D.Cubic(lastPoint, controlPointA, controlPointB, thisPoint);
        
        lastPoint = thisPoint;
        break;
      }
      
      case PathIterator.SEG_CLOSE:
        if( ! lastPoint.equals(firstPoint))
          curve = new LineSeg3D(lastPoint, firstPoint);
        break;
      }
      
      if(curve != null)
      {
        if(reverse)
          curve = curve.reverse();
        ret.add(curve);
      }
      
      pathIterator.next();
    }
    
    return ret;
  }
  
  /**
   * Only segment end points are kept; curve control points are dropped. SEG_CLOSE adds nothing, so
   * the first vertex is not repeated, and each subpath's moveTo point is included.
   */
  public static Point3d[] getBoundaryVerts(Shape shape, Matrix4d m, double flatness)
  {
    List<Point3d> pts = new ArrayList<Point3d>();
    double coords[] = new double[6];

    boolean reverse = shape instanceof Area;
    
    PathIterator pathIterator = getPathIterator(shape, null, flatness);
    while(!pathIterator.isDone())
    {
      switch(pathIterator.currentSegment(coords))
      {
      case PathIterator.SEG_MOVETO:
        pts.add(extract3d(m, coords, 0));
        break;

      case PathIterator.SEG_LINETO:
        pts.add(extract3d(m, coords, 0));
        break;
        
      case PathIterator.SEG_QUADTO:
        pts.add(extract3d(m, coords, 2));
        break;
        
      case PathIterator.SEG_CUBICTO:
        pts.add(extract3d(m, coords, 4));
        break;
      
      case PathIterator.SEG_CLOSE:
        break;
      }
      
      pathIterator.next();
    }
    
    Point3d[] ret = new Point3d[pts.size()];
    
    // Unlike getBoundary3D, an Area here reverses the order of the vertices themselves.
    if(reverse)
      for(int i = pts.size() - 1; i >= 0; i--)
        ret[pts.size() - 1 - i] = pts.get(i);
    else
      pts.toArray(ret);
      
    return ret;
  }

  /** have to be planar */
  public static Path2D.Double toPolygon(Point3d... vs)
  {
    assert vs.length >= 3;
    // The points must be coplanar; z in the plane's local frame is dropped.
    return toPolygon(Util.getWorldToLocalXform(new Plane3d(vs)), vs);
  }

  /** have to be planar */
  public static Path2D.Double toPolygon(Matrix4d m, Point3d... vs)
  {
    assert vs.length >= 3;
    Path2D.Double p = toPath(m, vs);
    p.closePath();
    return p;
  }

  public static Path2D.Double toPolygon(Point2d... vs)
  {
    assert vs.length >= 3;
    Path2D.Double p = toPath(vs);
    p.closePath();
    return p;
  }
  
  public static void appendAsSubPath(Path2D.Double out, List<? extends IParametric2D> coords)
  {
    // An empty list leaves out unchanged. Otherwise the subpath starts at the first curve's t=0
    // point.
    if( ! coords.isEmpty())
    {
      Point2d start = coords.get(0).get(0.0);
      out.moveTo(start.x, start.y);
      for(IParametric2D curve : coords)
        curve.append(out);
    }
  }

  public static Path2D.Double toPath(List<? extends IParametric2D> coords)
  {
    Path2D.Double ret = new Path2D.Double();
    ShapeUtil.appendAsSubPath(ret, coords);
    return ret;
  }

  /** have to be planar */
  public static Path2D.Double toPath(Matrix4d m, Point3d... vs)
  {
    Point2d[] vs2 = new Point2d[vs.length];
    // should be planar and parallel to xy
    for(int i = 0; i < vs.length; i++)
      vs2[i] = invXform2d(m, vs[i]);
    return toPath(vs2);
  }
  
  public static Path2D.Double toPath(Point2d... vs)
  {
    Path2D.Double ret = new Path2D.Double();
      
    // vs must hold at least one point; an empty array throws here.
    ret.moveTo(vs[0].x, vs[0].y);
    for(int i = 1; i < vs.length; i++)
      ret.lineTo(vs[i].x, vs[i].y);
    
    return ret;
  }

  /**
   * Write given shape by converting to serializable instance
   * @param out
   * @param s
   * @throws IOException 
   */
  public static void writeShape(ObjectOutputStream out, Shape s ) throws IOException
  {
    out.writeObject(new SerShape(s));
  }

  /**
   * Reads a SerShape object, and converts to Shape
   * @param instream
   * @throws IOException
   * @throws ClassNotFoundException
   */
  public static Shape readShape(ObjectInputStream instream) throws IOException, ClassNotFoundException
  {
    // The stream must hold a SerShape, as written by writeShape; anything else fails the cast.
    return ((SerShape) instream.readObject()).getShape();
  }

  /**
   * Create a circular arc between given points.
   * 
   * @param a   start point
   * @param b   end point
   * @param tan bulge factor; its magnitude sets the curvature, its sign the side and direction of the arc
   */
  public static Arc2D.Double newCircularArc(Point2d a, Point2d b, double tan)
  {
    double absTan = Math.abs(tan);

    Vector2d bias;
    double tx, ty;
    tx = (b.x - a.x) * .5;
    ty = (b.y - a.y) * .5;
    if(tan > 0)
    {
      // Unit perpendicular to the chord, flipped by the sign of tan to choose the side the centre
      // moves towards.
      bias = new Vector2d(ty, -tx);
    }
    else
    {
      bias = new Vector2d(-ty, tx);
    }
    
    double midX, midY;
    midX = a.x + tx;
    midY = a.y + ty;
 
    double halfChord = Math.sqrt(tx * tx + ty * ty);
    // l is the arc's height above the chord (h * |tan|), and the radius is (h² + l²) / (2l) = .5 *
    // (l + h / |tan|). For a=(0,0), b=(2,0), tan=1: h=1, l=1, radius=1, bl=0, so the centre is the
    // chord midpoint and the arc is a half circle.
    double l = halfChord * absTan;
    double radius = absTan == 0 ? 0 : Math.abs(.5 * (l + halfChord / absTan));

    // offset of the center from the chord midpoint
    double bl = l - radius;
    bias.normalize();
    bias.scale(bl);

    tx = midX + bias.x;
    ty = midY + bias.y;

    Point2d center = new Point2d(tx, ty);

    double startAngle = Util2D.sAngle(1, 0, a.x - center.x, a.y - center.y);
    double endAngle = Util2D.sAngle(1, 0, b.x - center.x, b.y - center.y);
    
    // A non-negative tan gives a counter-clockwise arc; the end angle goes in the arcAngle slot,
    // and newArc turns it into an extent.
    return newCircularArc(tx, ty, radius, startAngle, endAngle, tan >= 0);
  }
  
  /** See {@link #newArc} 
   */
  public static Arc2D.Double newCircularArc(double cx, double cy, double radius, double startAngle, double arcAngle, boolean ccw)
  {
    // Arc2D takes a bounding box, so the radius is doubled into a diameter.
    double width = radius + radius;
    return newArc(cx, cy, width, width, startAngle, arcAngle, ccw);
  }
  
  public static Arc2D.Double newArc(double cx, double cy, double width, double height, double startAngle, double arcAngle, boolean ccw)
  {
    arcAngle = adjustAngle2(startAngle, arcAngle, ccw);
    // Arc2D takes degrees with the sign of y flipped relative to (cos, sin), so both angles are
    // negated. The end angle then becomes an extent by subtracting the start.
    startAngle = -Math.toDegrees(startAngle);
    arcAngle = -Math.toDegrees(arcAngle);
    arcAngle -= startAngle;
    return new Arc2D.Double(cx - width * .5, cy - height * .5, width, height, startAngle, arcAngle, Arc2D.OPEN);
  }
  
  /** Returns the end angle, shifted by a full turn if needed to match the direction */
  private static double adjustAngle2(double startAngle, double endAngle, boolean ccw)
  {
    // Moves the end by a full turn so the sweep sign matches ccw. For example start=0, end=π/2,
    // ccw=false gives -3π/2. Equal angles give a zero sweep, not a full circle.
    double arcAngle = endAngle - startAngle;
    if(startAngle < endAngle && !ccw)
      arcAngle -= 2 * Math.PI;
    else if(startAngle > endAngle && ccw)
      arcAngle += 2 * Math.PI;
    return startAngle + arcAngle;
  }

  /**
   * @param radius
   * @return new circle centered at origin
   */
  public static Ellipse2D.Double newCircle(double radius)
  {
    // Doubles the radius into the diameter that newEllipse expects.
    double diam = radius + radius;
    return newEllipse(diam, diam);
  }

  /**
   * @param width
   * @param height
   * @return new ellipse centered at origin
   */
  public static Ellipse2D.Double newEllipse(double width, double height)
  {
    // Offsets by half the size so the ellipse is centred on the origin.
    return new Ellipse2D.Double(-width*.5, -height*.5, width, height);
  }

  /**
   * Builds a {@link Path2D} from points, line segments and bulged circular arcs.
   */
  public static class PolyLineBuilder
  {
    private final Path2D.Double path;

    public PolyLineBuilder()
    {
      path = new Path2D.Double();
    }

    /**
     * @return the path being built
     */
    public Path2D.Double getPath()
    {
      // Returns the live path, so later builder calls keep changing it.
      return path;
    }

    public void moveTo(Point2d p)
    {
      getPath().moveTo(p.x, p.y);
    }
    
    public void lineTo(Point2d p)
    {
      getPath().lineTo(p.x, p.y);
    }
    
    public void bulgeTo(Point2d p, double tanx)
    {
      Path2D.Double path = getPath();
      // Needs a prior moveTo. Otherwise there is no current point to start the arc from.
      Point2D current = path.getCurrentPoint(); 
      // Passing true joins the arc to the current point with a line instead of a move, keeping one
      // subpath.
      path.append(newCircularArc(new Point2d(current.getX(), current.getY()), p, tanx), true);
    }
    
    public void close()
    {
      getPath().closePath();
    }
    
    public void clear()
    {
      // Removes all segments, so the next call must start with moveTo.
      getPath().reset();
    }
  }
}
