/*
 * Turns a stream of geometry callbacks (polygons, polylines, shells, grid meshes, circles, arcs
 * and 2D polylines with bulges) into one DisplayGeom. Each callback maps its flat coordinate
 * arrays through the shared transform and point pool, builds a geometry object and passes it to
 * addGeom. addGeom sorts it into a face list or a non-face list and records the current props and
 * UV once per primitive, so the lists stay aligned by primitive. Polylines are held back in
 * d_lastPolyline so that connected pieces can merge. finish must come last: it flushes that
 * polyline and joins geometry, props and UV in matching order.
 */
package melvotra.teigha;

import java.awt.Color;
import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.GeomConstants;
import melvotra.geometry.Plane3d;
import melvotra.geometry.ShapeUtil;
import melvotra.geometry.Util;
import melvotra.geometry.Util3D;
import melvotra.geometry.objs.GeomGroup;
import melvotra.geometry.objs.GeomUtil;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.IPointOptimizer;
import melvotra.geometry.objs.IPolygon;
import melvotra.geometry.objs.ITransform;
import melvotra.geometry.objs.LineSeg;
import melvotra.geometry.objs.Mesh;
import melvotra.geometry.objs.PolyLine;
import melvotra.geometry.objs.PolyUtil;
import melvotra.geometry.objs.Quad;
import melvotra.geometry.objs.ShapeGeom;
import melvotra.geometry.objs.SolidGeom;
import melvotra.geometry.objs.Triangle;
import melvotra.scene3d.geom.DisplayGeom;
import melvotra.scene3d.geom.IMaterial;
import melvotra.scene3d.geom.IPrimProps;
import melvotra.scene3d.geom.IPropsSrc;
import melvotra.scene3d.geom.IUVObj;
import melvotra.scene3d.geom.IUVPrim;
import melvotra.scene3d.geom.PropsBuilder;
import melvotra.scene3d.geom.UVBuilder;
import melvotra.scene3d.geom.UVEmpty;
import melvotra.scene3d.geom.UVMesh;
import melvotra.scene3d.geom.UVPoly;
import melvotra.util.theUtil;

public class GeomImportHelper
{
  public interface ITransformSrc
  {
    Matrix4d get();
  }

  // ------------------------- Fields -----------------------------------
  private static final Point3d[] EMPTY_ARRAY = new Point3d[0];

  /**
   * Every converted point passes through this pool, so equal points come back as one shared
   * instance; finish also hands it to optimize.
   */
  private final IPointOptimizer d_pointPool;
  /**
   * Applied to every 3D point in unflatten3d and used as the leftmost factor of every shape
   * transform built here.
   */
  private final ITransform d_transform;
  /**
   * When true, finish wraps all face geometry in one SolidGeom.
   */
  private final boolean d_solid;
  /**
   * Also serves as the return value of textProc.
   */
  public boolean ignoreText = false;

  /**
   * The setters replace these props objects rather than changing them, and addGeom reads them at
   * call time. A change therefore only affects primitives added afterwards.
   */
  private IPrimProps.Face d_currentFaceProps;
  private IPrimProps.Edge d_currentEdgeProps;
  private IPrimProps.Vertex d_currentVertexProps;
  private IPrimProps.GenericProps d_currentGenericProps;

  /**
   * Face geometry with its props and UV builders. Each entry adds as many props and UV entries as
   * it has primitives, which keeps the three in primitive order.
   */
  private final List<IGeom> d_faceGeoms;
  private final PropsBuilder d_faceProps;
  private final UVBuilder d_faceUV;
  /**
   * Non-face geometry and its props; finish gives these primitives empty UV.
   */
  private final List<IGeom> d_geoms;
  private final PropsBuilder d_props;
  /**
   * Pending polyline, or null. It gets its props only when flushed, so a color set before the
   * flush also applies to it.
   */
  private Point3d[] d_lastPolyline;

  // ------------------------- Constructors -----------------------------

  public GeomImportHelper(ITransform trans, IPointOptimizer pointPool,
                          boolean solid)
  {
    d_pointPool = pointPool;
    d_transform = trans;
    d_solid = solid;
    d_faceGeoms = new ArrayList<>();
    d_faceProps = new PropsBuilder();
    d_faceUV = new UVBuilder();
    d_geoms = new ArrayList<>();
    d_props = new PropsBuilder();
    d_lastPolyline = null;

    // Until a setter is called, every primitive gets white props.
    d_currentFaceProps = new IPrimProps.Face(Color.WHITE, null, 0);
    d_currentEdgeProps = new IPrimProps.Edge(Color.WHITE, 1.0,
                                             IPrimProps.DEF_STIPPLE, 0);
    d_currentVertexProps = new IPrimProps.Vertex(Color.WHITE, 1.0);
    d_currentGenericProps = new IPrimProps.GenericProps(Color.WHITE, null, 1.0,
                                                        255, 1.0, 0);
  }

  public void setCurrentColor(Color color)
  {
    // Vertex and edge props take color but not material; see setCurrentMatl.
    d_currentFaceProps = setColor(d_currentFaceProps, color);
    d_currentEdgeProps = setColor(d_currentEdgeProps, color);
    d_currentVertexProps = setColor(d_currentVertexProps, color);
    d_currentGenericProps = setColor(d_currentGenericProps, color);
  }

  public void setCurrentMatl(IMaterial matl)
  {
    // Only face and generic props carry a material; edge and vertex props keep theirs.
    d_currentFaceProps = setMaterial(d_currentFaceProps, matl);
    d_currentGenericProps = setMaterial(d_currentGenericProps, matl);
  }

  /**
   * Returns the same instance when the color is unchanged. Otherwise it returns the object built
   * by props.setColor, cast back so the caller keeps its concrete props type.
   */
  private static <T extends IPrimProps> T setColor(T props, Color c)
  {
    if (!theUtil.equal(props.getColor(), c))
      return (T) props.setColor(c);
    return props;
  }

  private static <T extends IPrimProps> T setMaterial(T props, IMaterial matl)
  {
    if (!theUtil.equal(props.getMaterial(), matl))
      return (T) props.setMaterial(matl);
    return props;
  }

  /**
   * Reads the array as x,y,z triples, so its length must be a multiple of three. Each point is
   * transformed before pooling, so the pool matches world-space points. For example, [1,2,3,4,5,6]
   * gives two points.
   */
  private Point3d[] unflatten3d(double[] pnts)
  {
    Point3d[] ret = new Point3d[pnts.length / 3];
    for (int i = 0; i < pnts.length; i += 3)
    {
      int idx = i / 3;
      Point3d tmp = new Point3d(pnts[i], pnts[i + 1], pnts[i + 2]);
      d_transform.toMatrix()
                 .transform(tmp);
      ret[idx] = d_pointPool.getExisting(tmp);
    }
    return ret;
  }

  /**
   * Reads x,y pairs with no transform, because these are texture coordinates. They are still
   * pooled.
   */
  private Point2d[] unflatten2d(double[] pnts)
  {
    Point2d[] ret = new Point2d[pnts.length / 2];
    for (int i = 0; i < pnts.length; i += 2)
    {
      int idx = i / 2;
      Point2d tmp = new Point2d(pnts[i], pnts[i + 1]);
      ret[idx] = d_pointPool.getExisting(tmp);
    }
    return ret;
  }

  // ------------------------------- Methods ---------------------------------

  private static boolean isEmpty(IGeom geom)
  {
    return GeomUtil.isEmpty(geom);
  }

  // add geom to one list or other
  protected void addGeom(IGeom geom)
  {
    addGeom(geom, UVEmpty.PRIM);
  }

  /**
   * Empty geometry is dropped before any props or UV are recorded, so the lists stay aligned.
   * Geometry with any kind-1 primitives goes to the face lists with face props. Otherwise edge
   * props are used when the kind-2 count equals the total, vertex props when the kind-4 count
   * does, and generic props for a mix.
   */
  protected void addGeom(IGeom geom, IUVPrim uv)
  {
    if (isEmpty(geom))
      return;

    int count = geom.getNumPrims(7);
    int faceCount = geom.getNumPrims(1);
    if (faceCount > 0)
    {
      // A geometry that has faces is expected to contain nothing but faces.
      assert faceCount == count;
      d_faceGeoms.add(geom);
      d_faceProps.add(d_currentFaceProps, faceCount);
      d_faceUV.add(uv, faceCount);
    }
    else
    {
      assert faceCount == 0;
      IPrimProps.AProps curr;
      if (count == geom.getNumPrims(2))
        curr = d_currentEdgeProps;
      else if (count == geom.getNumPrims(4))
        curr = d_currentVertexProps;
      else
        curr = d_currentGenericProps;
      d_geoms.add(geom);
      d_props.add(curr, count);
    }
  }

  /**
   * @param pnts array of points, multiple of 3
   * @param uv texture coordinates, multiple of 2, may be null or empty
   * @param normal empty or a single normal vector
   */
  public void polygonOut(double[] pnts, double[] uv, double[] normal)
  {
    assert pnts.length % 3 == 0;
    assert normal.length == 0 || normal.length == 3;
    // UV pairs are wrapped as a UVPoly when present, and empty UV is used otherwise.
    Point3d[] p3d = unflatten3d(pnts);
    IUVPrim uvPrim;
    if (uv != null && uv.length > 0)
      uvPrim = new UVPoly(unflatten2d(uv));
    else
      uvPrim = UVEmpty.PRIM;
    addGeom(PolyUtil.newPoly(p3d), uvPrim);
  }

  public void polylineOut(double[] pnts)
  {
    // merge with the previous polyline when this one starts where it ends
    assert 6 <= pnts.length;
    assert pnts.length % 3 == 0;
    // Example: pending [A,B] and a new [B,C,D] merge into [A,B,C,D] (2+3-1 points). A new [E,F]
    // instead flushes the pending polyline and becomes the pending one.
    Point3d[] p3d = unflatten3d(pnts);
    if (d_lastPolyline != null &&
        d_lastPolyline[d_lastPolyline.length - 1].equals(p3d[0]))
    {
      assert 2 <= d_lastPolyline.length;
      // The shared joint point is stored once, which is why copying starts at index 1 of p3d.
      Point3d[] next = new Point3d[d_lastPolyline.length + p3d.length - 1];
      System.arraycopy(d_lastPolyline, 0, next, 0, d_lastPolyline.length);
      System.arraycopy(p3d, 1, next, d_lastPolyline.length, p3d.length - 1);
      d_lastPolyline = next;
    } else if (d_lastPolyline != null)
    {
      finishPolyline(d_lastPolyline);
      d_lastPolyline = p3d;
    } else
      d_lastPolyline = p3d;
  }

  /**
   * A two-point run becomes a LineSeg and anything longer a PolyLine. The current props at flush
   * time apply.
   */
  private void finishPolyline(Point3d[] p3d)
  {
    addGeom(p3d.length == 2 ? new LineSeg(p3d[0], p3d[1])
                            : new PolyLine(p3d));
  }

  /**
   * Each loop in crossReference is a count followed by that many vertex indices. A following loop
   * with a negative or zero count belongs to the same face. Example: [4,0,1,2,3,-3,4,5,6] makes
   * one polygon with loops of 4 and 3 points and offsets [0,4]. Example: [3,0,1,2,3,3,4,5] makes
   * two triangles. uvCrossReference is read at the same positions, so the two must have equal
   * length.
   */
  public void shellProc(double[] pnts, int[] crossReference,
                        double[] textureCoordinates,
                        int[] uvCrossReference)
  {
    assert pnts.length % 3 == 0;
    assert textureCoordinates.length % 2 == 0;
    assert crossReference != null;
    assert uvCrossReference != null;
    assert uvCrossReference.length == 0 ||
           uvCrossReference.length == crossReference.length;

    final Point3d[] verts = unflatten3d(pnts);
    final Point2d[] texUV0;
    // UV is used only when both the coordinates and their index array are non-empty. Otherwise UV
    // lookup is switched off entirely.
    if (textureCoordinates.length > 0 && uvCrossReference.length > 0)
      texUV0 = unflatten2d(textureCoordinates);
    else
      texUV0 = null;
    if (texUV0 == null)
      uvCrossReference = null;

    // Collect the loops of the current face until a non-negative count starts the next face.
    List<Point3d> points = new ArrayList<>();
    List<Point2d> texUV = new ArrayList<>();
    List<Integer> offsets = new ArrayList<>();
    // Triangles and quads are merged into two shared meshes with deduplicated vertices. Any other
    // polygon is kept on its own.
    final MeshBuilder tris = new MeshBuilder(Mesh.PT_TRIANGLES);
    final MeshBuilder quads = new MeshBuilder(Mesh.PT_QUADS);
    final List<IGeom> others = new ArrayList<>();
    {
      int idx = 0;
      while (idx < crossReference.length)
      {
        int len = crossReference[idx++];
        // negative numbers mark subsequent loops
        assert points.isEmpty() || len < 0;
        len = Math.abs(len);
        offsets.add(points.size());
        for (int i = 0; i < len; ++i)
        {
          points.add(verts[crossReference[idx + i]]);
          if (texUV0 != null)
            texUV.add(texUV0[uvCrossReference[idx + i]]);
        }
        idx += len;

        // A count of zero or less after this loop means the loop belongs to the current face, so
        // the polygon is not built yet.
        if (crossReference.length > idx && 0 >= crossReference[idx])
          continue;

        Point3d[] pts = theUtil.toArray(points, Point3d.class);
        Point2d[] uv = null;
        if (texUV0 != null)
          uv = theUtil.toArray(texUV, Point2d.class);
        // The offsets mark where each loop starts within pts.
        IPolygon poly = PolyUtil.newPoly(pts, theUtil.toIntArray(offsets));
        if (poly instanceof Triangle)
        {
          Triangle t = (Triangle) poly;
          if (uv != null)
            tris.addTexturedPrim(d_currentFaceProps,
                                 new Point3d[]{t.p1, t.p2, t.p3},
                                 new Point2d[]{uv[0], uv[1], uv[2]});
          else
            tris.addPrim(d_currentFaceProps, t.p1, t.p2, t.p3);
        }
        else if (poly instanceof Quad)
        {
          Quad q = (Quad) poly;
          if (uv != null)
            quads.addTexturedPrim(d_currentFaceProps,
                                  new Point3d[]{q.p1, q.p2, q.p3, q.p4},
                                  new Point2d[]{uv[0], uv[1], uv[2], uv[3]});
          else
            quads.addPrim(d_currentFaceProps, q.p1, q.p2, q.p3, q.p4);
        }
        else
        {
          IUVPrim prim;
          if (uv != null)
            prim = new UVPoly(uv);
          else
            prim = UVEmpty.PRIM;
          // Props and UV for lone polygons are recorded now, and those for the meshes after the
          // loop. This matches their order in others, where the meshes are appended last.
          others.add(poly);
          d_faceProps.add(d_currentFaceProps);
          d_faceUV.add(prim, 1);
        }
        // Reset so the next face starts with no loops.
        points.clear();
        texUV.clear();
        offsets.clear();
      }
    }

    //TODO: think about indexed props
    if (!tris.isEmpty())
    {
      // The mesh carries its own props and UV, added for as many primitives as the finished mesh
      // reports.
      DisplayGeom mesh = tris.finalizeGeom();
      others.add(mesh.geom);
      int count = mesh.geom.getNumPrims(7);
      d_faceProps.add(mesh.props, count);
      d_faceUV.add(mesh.texuv, count);
    }
    if (!quads.isEmpty())
    {
      DisplayGeom mesh = quads.finalizeGeom();
      others.add(mesh.geom);
      int count = mesh.geom.getNumPrims(7);
      d_faceProps.add(mesh.props, count);
      d_faceUV.add(mesh.texuv, count);
    }
    IGeom allOthers = GeomUtil.group(others);
    if (!isEmpty(allOthers))
      d_faceGeoms.add(allOthers);
  }

  /**
   * Treats the points as an mCount by nCount grid in row-major order and makes one quad per cell
   * in the order i1,i4,i3,i2. Example with mCount=2 and nCount=3: the cells give [0,3,4,1] and
   * [1,4,5,2], which is 8 indices.
   */
  public void meshProc(int mCount, int nCount, double[] pnts)
  {
    Point3d[] verts = unflatten3d(pnts);
    int[] prims = new int[(mCount - 1) * (nCount - 1) * 4];
    int idx = 0;
    for (int m = 0; m < mCount - 1; ++m)
      for (int n = 0; n < nCount - 1; ++n)
      {
        int i1 = m * nCount + n;
        int i2 = m * nCount + n + 1;
        int i3 = (m + 1) * nCount + n + 1;
        int i4 = (m + 1) * nCount + n;
        prims[idx++] = i1;
        prims[idx++] = i4;
        prims[idx++] = i3;
        prims[idx++] = i2;
      }

    //TODO: think about indexed props
    Mesh mesh = new Mesh(verts, prims, Mesh.PT_QUADS, 0);
    addGeom(mesh.fix());
  }

  /**
   * Only an all-zero extent is handled. The circle of the given radius is built in the normal's
   * plane and moved to pnt by getLWXform.
   */
  public boolean circleProc(double[] pnt, double radius, double[] normal,
                            double[] extent)
  {
    if (!isNullExtrusion(extent))
      return false;

    //TODO, why do we need normal?
    Matrix4d xform = getLWXform(pnt, null, new Plane3d(normal[0], normal[1],
                                                       normal[2], 0.0));
    Ellipse2D.Double circ = ShapeUtil.newCircle(radius);
    addGeom(new ShapeGeom(circ, xform));
    return true;
  }

  /**
   * Returns false for thickness, any nonzero width, a non-zero status or a non-zero generation
   * type, and for an empty point list. Points are x,y pairs in the plane's local frame.
   */
  public boolean plineProc(double elev, double[] points, double[] bulges,
                           double[] widths, int[] breaks, double thickness,
                           double[] norm, boolean close, double[] xfm,
                           int status, int plineGenType)
  {
    if (thickness != 0.0 || points.length == 0 || status != 0 ||
        plineGenType != 0)
      return false;
    for (double w : widths)
      if (w != 0.0)
        return false;

    Point2d[] verts = new Point2d[points.length / 2];
    for (int i = 0; i < verts.length; ++i)
    {
      double x = points[i * 2];
      double y = points[i * 2 + 1];
      verts[i] = new Point2d(x, y);
    }
    assert bulges.length == verts.length;
    assert widths.length == 0 || widths.length / 2 == verts.length;
    assert breaks.length == verts.length;

    ShapeUtil.PolyLineBuilder builder = new ShapeUtil.PolyLineBuilder();
    for (int i = 0; i < verts.length; ++i)
    {
      Point2d v1 = verts[i];
      if (i == 0)
        builder.moveTo(v1);
      // The index wraps to 0 so the last vertex can connect back to the first.
      Point2d v2 = verts[(i + 1) % verts.length];
      // Three vertices give segments 0→1, 1→2 and 2→0 when closed, but only 0→1 and 1→2 when open.
      // A closed polyline whose last vertex repeats the first also skips the closing segment.
      if (i == verts.length - 1)
      {
        if (!close)
          break;
        else if (v1.equals(v2))
          break;
      }
      // Break value 0 draws a straight segment and 1 a bulged segment to the next vertex. Any
      // other value adds no segment.
      switch (breaks[i])
      {
        case 0:
          builder.lineTo(v2);
          break;
        case 1:
          builder.bulgeTo(v2, bulges[i]);
          break;
      }

    }
    Path2D.Double path = builder.getPath();

    // The elevation enters as the plane offset -elev. The product is d_transform × xfm × plane
    // frame, where xfm is read as 16 row-major values.
    Plane3d plane = new Plane3d(norm[0], norm[1], norm[2], -elev);
    Matrix4d full = new Matrix4d(d_transform.toMatrix());
    if (xfm != null)
      full.mul(new Matrix4d(xfm));
    full.mul(TeighaUtil.getLocalToWorldXform(plane));
    addGeom(new ShapeGeom(path, full));
    return true;
  }

  /**
   * Also true for an empty array.
   */
  private static boolean isNullExtrusion(double[] norm)
  {
    for (double comp : norm)
      if (comp != 0.0)
        return false;
    return true;
  }

  /**
   * Only prints the frame and adds no geometry.
   */
  public void metafileProc(double[] pnt, double[] vecU, double[] vecV)
  {
    System.out.printf("Origin: %s%n", Arrays.toString(pnt));
    System.out.printf("U: %s%n", Arrays.toString(vecU));
    System.out.printf("V: %s%n", Arrays.toString(vecV));
  }

  private Matrix4d getLWXform(double[] origin, double[] xform, Plane3d plane)
  {
    return getLWXform(origin, xform, TeighaUtil.getLocalToWorldXform(plane));
  }

  // xform * origin trans * plane local
  private Matrix4d getLWXform(double[] origin, double[] xform,
                              Matrix4d planeLW)
  {
    Matrix4d full = new Matrix4d(d_transform.toMatrix());
    if (origin != null)
      full.mul(Util.translateMat(origin[0], origin[1], origin[2]));
    if (xform != null)
      full.mul(new Matrix4d(xform));
    full.mul(planeLW);
    return full;
  }

  /**
   * The start is given as a vector. It is turned into an angle from the plane's local x axis,
   * measured about the plane normal, and the end angle is start plus sweep. The arc is centered on
   * the local origin and placed at pnt.
   */
  public boolean circularArcProc(double[] pnt, double radius,
                                 double[] plnNormal, double[] start_angle,
                                 double sweep_angle, int arcType,
                                 double[] extrusion)
  {
    if (arcType != 0 || !isNullExtrusion(extrusion))
      return false;

    Plane3d plane = new Plane3d(plnNormal[0], plnNormal[1], plnNormal[2],
                                0.0);

    Matrix4d planeLW = TeighaUtil.getLocalToWorldXform(plane);
    Matrix4d xform = getLWXform(pnt, null, planeLW);
    Vector3d zeroAngle = Util3D.xform(planeLW, GeomConstants.VEC3D_XPOS);
    Vector3d startVec = new Vector3d(start_angle);
    double start = Util3D.angle0To2PI(zeroAngle, startVec, plane.getNormal());

    Arc2D.Double arc = ShapeUtil.newCircularArc(0, 0, radius, start,
                                                start + sweep_angle, true);
    addGeom(new ShapeGeom(arc, xform));
    return true;
  }

  /**
   * Always returns false after printing, adding nothing.
   */
  public boolean circularArcProc(double[] pnt, double[] plnNormal,
                                 double[] vecS, int arcType,
                                 double[] extrusion)
  {
    //TODO maybe it makes sense to simplify this to 3 point arc
    System.out.println("circularArcProc() - simplifying");
    return false;
  }

  /**
   * The matrix columns are vecU, vecV and norm, so local x runs along vecU and local y along vecV.
   * The arc's box is 2·R1 by 2·R2, which are full diameters, at the local origin moved to pnt.
   */
  public boolean ellipticalArcProc(double[] pnt, double[] vecU, double R1,
                                   double[] vecV, double R2, double[] norm,
                                   double angle_start, double angle_end,
                                   double[] tf1, int tf2, double[] vecC)
  {
    // Returns false for a non-zero tf2, any nonzero vecC component, or a non-empty tf1.
    if (tf2 != 0 || !isNullExtrusion(vecC) || tf1.length > 0)
      return false;
    Matrix4d xform = getLWXform(pnt, null, new Matrix4d(vecU[0], vecV[0],
                                                        norm[0], 0.0,
                                                        vecU[1], vecV[1],
                                                        norm[1], 0.0,
                                                        vecU[2], vecV[2],
                                                        norm[2], 0.0,
                                                        0.0, 0.0, 0.0, 1.0));
    final double startX = 0.0;
    final double startY = 0.0;
    Arc2D.Double arc = ShapeUtil.newArc(startX, startY, 2 * R1, 2 * R2,
                                        angle_start, angle_end, true);
    addGeom(new ShapeGeom(arc, xform));
    return true;
  }

  //does not render yet, just prints warning
  public boolean textProc(double[] pnt, double[] vecU, double[] norm,
                          String str, boolean vertical,
                          int textStyle, double[] vecC)
  {
    if (ignoreText)
      System.out.println("textProc() - ignoring: " + str);
    return ignoreText;
  }

  /**
   * Call once after all callbacks, because the pending polyline is added here. With both kinds
   * present, faces come first, followed by non-face geometry. Props and UV are rebuilt in that
   * order, and the non-face primitives get empty UV. Primitive counts are taken from the face list
   * before any solid wrapping.
   */
  public DisplayGeom finish()
  {
    if (d_lastPolyline != null)
      finishPolyline(d_lastPolyline);

    final List<IGeom> geoms;
    PropsBuilder props;
    UVBuilder uv;

    if (!d_faceGeoms.isEmpty() && !d_geoms.isEmpty())
    {
      if (d_solid)
      {
        geoms = new ArrayList<>(1 + d_geoms.size());
        geoms.add(new SolidGeom(GeomUtil.group(d_faceGeoms)));
        geoms.addAll(d_geoms);
      }
      else
      {
        geoms = new ArrayList<>(d_faceGeoms.size() + d_geoms.size());
        geoms.addAll(d_faceGeoms);
        geoms.addAll(d_geoms);
      }

      int faceCount = countPrims(d_faceGeoms);
      int polyCount = countPrims(d_geoms);

      props = new PropsBuilder();
      props.add(d_faceProps.finalizeProps(), faceCount);
      props.add(d_props.finalizeProps(), polyCount);

      uv = new UVBuilder();
      uv.add(d_faceUV.finish(), faceCount);
      uv.add(UVEmpty.OBJ, polyCount);
    }
    else if (!d_faceGeoms.isEmpty())
    {
      if (d_solid)
        geoms = Arrays.<IGeom>asList(new SolidGeom(GeomUtil.group(
                d_faceGeoms)));
      else
        geoms = d_faceGeoms;
      props = d_faceProps;
      uv = d_faceUV;
    }
    else
    {
      geoms = d_geoms;
      props = d_props;
      uv = new UVBuilder();
      uv.add(UVEmpty.OBJ, countPrims(geoms));
    }
    // The whole result is grouped and then optimized against the same point pool.
    IGeom geom = GeomUtil.group(geoms).optimize(d_pointPool);
    IPropsSrc propsSrc = props.finalizeProps();
    IUVObj uvObj = uv.finish();
    return new DisplayGeom(geom, uvObj, propsSrc);
  }

  /**
   * Total primitive count of the collection, taken from a temporary group.
   */
  private static int countPrims(Collection<? extends IGeom> geoms)
  {
    return new GeomGroup(geoms).getNumPrims(7);
  }

  /**
   * Builds one indexed mesh of a single primitive type. Vertices and UV points are deduplicated
   * through insertion-ordered maps, so a map's key order matches the indices handed out.
   */
  private static class MeshBuilder
  {
    private final byte d_primType;
    private final PropsBuilder d_props;
    private final Map<Point3d, Integer> d_verts;
    private final Map<Point2d, Integer> d_uvVerts;
    private final List<Integer> d_prims;
    private final List<Integer> d_uvPrims;

    public MeshBuilder(byte primType)
    {
      d_primType = primType;
      d_props = new PropsBuilder();
      d_verts = new LinkedHashMap<>();
      d_uvVerts = new LinkedHashMap<>();
      d_prims = new ArrayList<>();
      d_uvPrims = new ArrayList<>();
    }

    /**
     * Each vertex and its UV point are indexed separately, so shared positions can have different
     * UVs.
     */
    public void addTexturedPrim(IPrimProps props, Point3d[] pts,
                                Point2d[] uvPts)
    {
      for (int i = 0; i < pts.length; ++i)
      {
        //either reuses or creates the point
        Integer idx = indexOf(d_verts, pts[i]);
        d_prims.add(idx);
        idx = indexOf(d_uvVerts, uvPts[i]);
        d_uvPrims.add(idx);
      }
      d_props.add(props);
    }

    public void addPrim(IPrimProps props, Point3d... pts)
    {
      for (Point3d pt3 : pts)
      {
        //either reuses or creates the point
        Integer idx = indexOf(d_verts, pt3);
        d_prims.add(idx);
      }
      d_props.add(props);
    }

    public boolean isEmpty()
    {
      return d_prims.isEmpty();
    }

    /**
     * A new value gets the current map size as its index. For example, A gives 0, B gives 1, and A
     * again gives 0.
     */
    private static <T> Integer indexOf(Map<T, Integer> map, T val)
    {
      Integer ret = map.get(val);
      if (ret == null)
      {
        ret = map.size();
        map.put(val, ret);
      }
      return ret;
    }

    public DisplayGeom finalizeGeom()
    {
      // Works only because the LinkedHashMap keeps insertion order, which equals index order.
      Point3d[] pnts = theUtil.toArray(d_verts.keySet(), Point3d.class);
      int[] prims = theUtil.toIntArray(d_prims);
      Mesh geom = new Mesh(pnts, prims, d_primType)
              .fix();

      IUVObj obj = UVEmpty.OBJ;
      // UV is attached only when every primitive was added with UV. A mix prints an error and
      // leaves the mesh without UV. Identical index lists share one array.
      if (d_prims.size() == d_uvPrims.size())
      {
        Point2d[] uv = theUtil.toArray(d_uvVerts.keySet(), Point2d.class);
        int[] uvPrims;
        if (d_prims.equals(d_uvPrims))
          uvPrims = prims;
        else
          uvPrims = theUtil.toIntArray(d_uvPrims);
        obj = new UVMesh(uv, uvPrims, d_primType);
      }
      else if (!d_uvPrims.isEmpty())
        System.err.println(
            "GeomImportHelper.MeshBuilder missing UV coordinates for some " +
            "faces.");

      return new DisplayGeom(geom, obj, d_props.finalizeProps());
    }

  }
}
