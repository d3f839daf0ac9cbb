/*
 * Serializes a geometry tree into a binary stream: four zero ints, then a sequence of records each
 * tagged with a GeomType ordinal, ending with GT_END. writeGeom dispatches on the runtime type and
 * threads an index into the properties source (fxNum) through every call, returning it advanced so
 * that each primitive reads its own properties entry. It also moves the UV iterator exactly once
 * per primitive, so both sequences stay aligned with the primitives. Single primitives get a tag
 * and metadata block, while meshes share deduplicated metadata across runs of primitives and may
 * split vertices so each vertex carries one texture coordinate.
 */
package melvotra.scene3d;

import java.awt.Color;
import java.io.DataOutput;
import java.io.IOException;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import melvotra.geometry.objs.ICurve;
import melvotra.geometry.objs.IFace;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.IPlanarFace;
import melvotra.geometry.objs.IPolygon;
import melvotra.geometry.objs.IPrimitive;
import melvotra.geometry.objs.LineSeg;
import melvotra.geometry.objs.Mesh;
import melvotra.geometry.objs.Point;
import melvotra.geometry.objs.PolyLine;
import melvotra.geometry.objs.Quad;
import melvotra.geometry.objs.Triangle;
import melvotra.util.LinkedIdentityHashMap;
import melvotra.scene3d.geom.IMatAttrs;
import melvotra.scene3d.geom.IMaterial;
import melvotra.scene3d.geom.IPrimProps;
import melvotra.scene3d.geom.IPropsSrc;
import melvotra.scene3d.geom.IUVObj;
import melvotra.scene3d.geom.IUVPrim;
import melvotra.scene3d.geom.IUVPrimIterator;
import melvotra.scene3d.geom.MatChannel;
import melvotra.scene3d.geom.UVEmpty;
import melvotra.util.Pair;

public class GeomWriter {
  /**
   * Ordinal of the last Version constant, so appending a constant raises it; with the four listed
   * it is 3.
   */
  public static int CURR_VERSION = Version.curr().ordinal();

  /**
   * Ordinals are written as int tags, so GT_END is 0 through GT_MESH at 7; reordering or inserting
   * constants changes the stream format.
   */
  private enum GeomType {
    GT_END,
    GT_POINT,
    GT_LINE_STRIP,
    GT_LINESEG,
    GT_TRIANGLE,
    GT_QUAD,
    GT_POLYGON,
    GT_MESH,
  }

  public enum Version {
    VERSION_0000,

    VERSION_0001,

    VERSION_0002,

    VERSION_0003;

    /**
     * Always the last declared constant, so new versions must be appended at the end.
     */
    public static Version curr() {
      Version[] vals = Version.values();
      return vals[vals.length - 1];
    }
  }

  /**
   * A null texCoord is replaced by UVEmpty.OBJ so later code can call next and skip
   * unconditionally; scale is passed to curve and planar-face conversion, and simplifyThreshold to
   * face triangulation.
   */
  public static void write(ObjectOutput out,
                           IGeom objects,
                           final IPropsSrc fx,
                           IUVObj texCoord,
                           double scale, double simplifyThreshold) throws IOException {
    if (texCoord == null)
      texCoord = UVEmpty.OBJ;

    // four-int header, all zero
    out.writeInt(0);
    out.writeInt(0);
    out.writeInt(0);
    out.writeInt(0);
    // Properties indexing starts at 0 for the root, and the final index returned is not needed
    // here.
    writeGeom(out, objects, fx, 0, texCoord.iterator(0), scale, simplifyThreshold);
    out.writeInt(GeomType.GT_END.ordinal());
  }

  /**
   * Returns the properties index following the last primitive written; composites recurse and pass
   * the running index along so nested primitives get consecutive entries.
   */
  private static int writeGeom(ObjectOutput out, IGeom geom, IPropsSrc fx,
                               int fxNum, IUVPrimIterator texCoord, double scale, double simplifyThreshold) throws IOException {
    if (geom instanceof Point) {
      // Points and lines write no texture coordinates, but the UV primitive is still consumed to
      // keep the iterator in step with the properties index.
      texCoord.next();
      writePoint(out, (Point) geom, fx.get(fxNum++));
    } else if (geom instanceof LineSeg) {
      texCoord.next();
      writeLineSeg(out, (LineSeg) geom, fx.get(fxNum++));
    } else if (geom instanceof PolyLine) {
      texCoord.next();
      writeLineStrip(out, (PolyLine) geom, fx.get(fxNum++));
    } else if (geom instanceof Triangle) {
      // The current index is read first and only then advanced, consuming one properties entry for
      // the triangle.
      writeTriangle(out, (Triangle) geom, fx.get(fxNum), texCoord.next());
      fxNum++;
    } else if (geom instanceof Quad) {
      writeQuad(out, (Quad) geom, fx.get(fxNum), texCoord.next());
      fxNum++;
    }  else if (geom instanceof IPlanarFace) {
      writePoly(out, ((IPlanarFace) geom).toPoly(scale), fx.get(fxNum), texCoord.next());
      fxNum++;
    } else if (geom instanceof Mesh) {
      fxNum = writeMesh(out, (Mesh) geom, fx, fxNum, texCoord, null);
    } else if (geom instanceof ICurve) {
      // The curve becomes a segment mesh, and passing it as simplifyTarget makes writeMesh count
      // the whole curve as a single properties entry.
      fxNum = writeMesh(out, ((ICurve)geom).getSegments(scale), fx, fxNum, texCoord, (IPrimitive)geom);
    } else if (geom instanceof IFace) {
      // The face is triangulated, then written as one mesh that uses a single properties entry
      // because the face is the simplifyTarget.
      fxNum = writeMesh(out, ((IFace)geom).triangulate(simplifyThreshold), fx, fxNum, texCoord, (IPrimitive)geom);
    } else if (geom.canExplode()) {
      for (IGeom obj : geom.explode(new ArrayList<IGeom>())) {
        fxNum = writeGeom(out, obj, fx, fxNum, texCoord, scale, simplifyThreshold);
      }
    } else {
      // Anything else writes nothing, so the index advances only by what getNumPrims(7) reports,
      // which the assertion expects to be zero.
      assert geom.getNumPrims(7) == 0;
      fxNum += geom.getNumPrims(7);
    }
    return fxNum;
  }

  /**
   * Without a textured material the list is empty, so the record carries a UV count of 0 and no
   * pairs.
   */
  private static List<Point2d> generateTexUV(IPolygon poly, IPrimProps fx, IUVPrim texCoord) {
    if (needsTexUV(fx)) {
      List<Point2d> results = new ArrayList<Point2d>();
      texCoord.generate(poly, fx, results);
      return results;
    } else {
      return Collections.emptyList();
    }
  }

  /**
   * Writes a count followed by float x,y pairs; three points take 4 + 6*4 = 28 bytes.
   */
  private static void write(DataOutput out, List<Point2d> texUV) throws IOException {
    out.writeInt(texUV.size());
    for (Point2d pt : texUV) {
      out.writeFloat((float) pt.x);
      out.writeFloat((float) pt.y);
    }
  }

  private static void writePoint(ObjectOutput out, Point geom, IPrimProps fx) throws IOException {
    beginGeom(out, geom, GeomType.GT_POINT.ordinal(), fx);
    write(out, geom.loc);
  }

  /**
   * A line segment record holds its two endpoints with no count, since the arity is fixed by the
   * tag.
   */
  private static void writeLineSeg(ObjectOutput out, LineSeg geom, IPrimProps fx) throws IOException {
    beginGeom(out, geom, GeomType.GT_LINESEG.ordinal(), fx);
    write(out, geom.p1, geom.p2);
  }

  /**
   * Unlike fixed primitives, a line strip's vertex list is length-prefixed.
   */
  private static void writeLineStrip(ObjectOutput out, PolyLine geom, IPrimProps fx) throws IOException {
    beginGeom(out, geom, GeomType.GT_LINE_STRIP.ordinal(), fx);
    writeArray(out, geom.verts);
  }

  /**
   * Triangle record layout: tag, metadata, UV list (possibly empty), then three points without a
   * count.
   */
  private static void writeTriangle(ObjectOutput out, Triangle geom, IPrimProps fx, IUVPrim texCoord) throws IOException {
    beginGeom(out, geom, GeomType.GT_TRIANGLE.ordinal(), fx);
    write(out, generateTexUV(geom, fx, texCoord));
    write(out, geom.p1, geom.p2, geom.p3);
  }

  private static void writeQuad(ObjectOutput out, Quad geom, IPrimProps fx, IUVPrim texCoord) throws IOException {
    beginGeom(out, geom, GeomType.GT_QUAD.ordinal(), fx);
    write(out, generateTexUV(geom, fx, texCoord));
    write(out, geom.p1, geom.p2, geom.p3, geom.p4);
  }

  /**
   * Polygon layout after the UV list: loop count, then for each loop its point count followed by
   * its points.
   */
  private static void writePoly(ObjectOutput out, IPolygon geom, IPrimProps fx, IUVPrim texCoord) throws IOException {
    beginGeom(out, geom, GeomType.GT_POLYGON.ordinal(), fx);
    write(out, generateTexUV(geom, fx, texCoord));
    out.writeInt(geom.getNumLoops());
    for (int i = 0; i < geom.getNumLoops(); ++i) {
      out.writeInt(geom.getNumPoints(i));
      for (int j = 0; j < geom.getNumPoints(i); ++j)
        write(out, geom.getPoint(i, j));
    }
  }


  /**
   * Mesh layout: GT_MESH tag, smooth-normals flag, element tag, distinct metadata count and
   * blocks, primitive count, (run length, metadata id) pairs, vertices, UV list, indices. Returns
   * fxNum advanced by the primitives covered.
   */
  private static int writeMesh(
          ObjectOutput out, Mesh mesh, IPropsSrc fx, int fxNum, IUVPrimIterator texCoord,
          IPrimitive simplifyTarget) throws IOException {
    out.writeInt(GeomType.GT_MESH.ordinal());
    out.writeBoolean(mesh.testFlag(Mesh.FLAG_SMOOTHNORMALS));

    switch (mesh.primtype) {
      case Mesh.PT_POINTS:
        out.writeInt(GeomType.GT_POINT.ordinal());
        break;
      case Mesh.PT_LINESEGS:
        out.writeInt(GeomType.GT_LINESEG.ordinal());
        break;
      case Mesh.PT_TRIANGLES:
        out.writeInt(GeomType.GT_TRIANGLE.ordinal());
        break;
      case Mesh.PT_QUADS:
        out.writeInt(GeomType.GT_QUAD.ordinal());
        break;
      default:
        assert false;
    }

    // only triangle (2) and quad (3) meshes carry texture coordinates
    boolean hasTex = mesh.primtype == Mesh.PT_QUADS || mesh.primtype == Mesh.PT_TRIANGLES;
    List<int[]> runs = new ArrayList<int[]>();
    // Props are keyed by identity, so equal but distinct objects get separate ids; ids come from
    // insertion order and the metadata loop below walks keySet, so the i-th block written must
    // belong to id i.
    Map<IPrimProps, Integer> backmap = new LinkedIdentityHashMap<IPrimProps, Integer>();
    boolean anyTC = false;

    int numPrims = mesh.getNumPrims(7);
    // A simplified curve or face stands for one original primitive, so only one properties entry
    // is consumed however many elements the mesh has.
    if (simplifyTarget != null)
      numPrims = 1;
    int endFxNum = fxNum + numPrims;
    // If the counts for properties A,A,B,A come back as 2, 1 and 1, runs become {2,0},{1,1},{1,0}
    // and backmap holds A as 0 and B as 1.
    while (fxNum < endFxNum) {
      IPrimProps props = fx.get(fxNum);
      // The remaining count caps the run, so runs never reach past this mesh's properties.
      int runLen = fx.getUniformCount(fxNum, endFxNum - fxNum);
      assert runLen > 0;
      Integer id = backmap.get(props);
      if (id == null) {
        id = backmap.size();
        backmap.put(props, id);
      }

      runs.add(new int[]{runLen, id});
      // UVs are needed only when the element type is triangles or quads and at least one run's
      // material has a texture.
      anyTC = anyTC || (hasTex && needsTexUV(props));
      fxNum += runLen;
    }

    out.writeInt(backmap.size());
    for (IPrimProps any : backmap.keySet())
      writeMeta(out, mesh, any);

    // The reader gets the primitive count first; the run lengths that follow add up to it.
    out.writeInt(numPrims);
    for (int[] ints : runs)
      for (int num : ints)
        out.writeInt(num);

    // Without textures the UV list is written empty and all numPrims UV primitives are skipped to
    // keep the iterator aligned.
    List<Point2d> texUV = Collections.emptyList();
    if (anyTC) {
      // One UV primitive covers the whole simplified mesh, generated from the original face with
      // the mesh's first properties entry.
      if (simplifyTarget != null) {
        IUVPrim prim = texCoord.next();
        texUV = new ArrayList<Point2d>();
        prim.generate((IFace) simplifyTarget, fx.get(fxNum - numPrims), mesh, texUV);
      } else {
        // The loop advanced fxNum by exactly numPrims, so fxNum - numPrims is this mesh's first
        // entry; the mesh is replaced because vertices may have been duplicated.
        Pair<Mesh, List<Point2d>> result = generateTexUV(texCoord, mesh, fx, fxNum - numPrims, numPrims);
        mesh = result.v1;
        texUV = result.v2;
      }
    } else {
      texCoord.skip(numPrims);
    }

    // Vertices are written after the replacement so they line up with the UV list and rewritten
    // indices.
    writeArray(out, mesh.vertices);
    write(out, texUV);
    writeArray(out, mesh.indices);

    return fxNum;
  }

  /**
   * True when the material has a texture on any channel; a null material means no UVs.
   */
  private static boolean needsTexUV(IPrimProps fx) {
    IMaterial mtl = fx.getMaterial();
    if (mtl == null) return false;
    IMatAttrs matAttrs = mtl.getAttributes();
    for (MatChannel ch : MatChannel.values())
      if (matAttrs.getTexture(ch) != null)
        return true;
    return false;
  }

  /**
   * Gives each vertex a single UV; when primitives sharing a vertex need different UVs, the vertex
   * is copied and the index redirected. With 8 vertices, if vertex 5 gets (0,0) from one triangle
   * and (1,0) from another, the second triangle uses new vertex 8 holding (1,0).
   */
  private static Pair<Mesh, List<Point2d>> generateTexUV(IUVPrimIterator texCoord, Mesh mesh, IPropsSrc fx, int fxStart, int numFx) {
    final Point2d DEFAULT = new Point2d(0, 0);
    List<Point2d> texUV = new ArrayList<Point2d>(mesh.vertices.length);
    for (int i = 0; i < mesh.vertices.length; i++)
      texUV.add(null);
    List<Point3d> verts = new ArrayList<Point3d>(Arrays.asList(mesh.vertices));

    int[] indices = new int[mesh.indices.length];
    // Only reached for triangle or quad meshes, so the stride is the number of corners per
    // element.
    final int TRI_STRIDE = mesh.primtype == Mesh.PT_QUADS ? 4 : 3;
    List<Point2d> primUV = new ArrayList<Point2d>(TRI_STRIDE);

    int outIndex = 0;
    // inIndex steps through indices one element at a time while outIndex counts elements,
    // selecting properties entry fxStart + outIndex.
    for (int inIndex = 0; inIndex < mesh.indices.length; outIndex++) {
      IPrimProps props = fx.get(fxStart + outIndex);
      // Untextured elements keep their original indices and skip one UV primitive.
      if (!needsTexUV(props)) {
        for (int i = 0; i < TRI_STRIDE; i++) {
          indices[inIndex + i] = mesh.indices[inIndex + i];
        }
        texCoord.skip(1);
      } else {
        IPolygon prim;
        if (mesh.primtype == Mesh.PT_TRIANGLES)
          prim = new Triangle(mesh.vertices[mesh.indices[inIndex + 0]],
                  mesh.vertices[mesh.indices[inIndex + 1]],
                  mesh.vertices[mesh.indices[inIndex + 2]]);
        else
          prim = new Quad(mesh.vertices[mesh.indices[inIndex + 0]],
                  mesh.vertices[mesh.indices[inIndex + 1]],
                  mesh.vertices[mesh.indices[inIndex + 2]],
                  mesh.vertices[mesh.indices[inIndex + 3]]);

        primUV.clear();
        texCoord.next().generate(prim, props, primUV);
        // The generator must yield exactly one UV per corner, since corners are matched to UVs by
        // position.
        assert primUV.size() == TRI_STRIDE;

        for (int t = 0; t < TRI_STRIDE; ++t) {
          final int origidx = mesh.indices[inIndex + t];
          int idx = origidx;

          Point2d existing = texUV.get(origidx);
          Point2d required = primUV.get(t);
          // The first element to use a vertex sets its UV; later ones reuse the vertex only when
          // their UV is equal by value.
          if (existing == null) {
            texUV.set(origidx, required);
          } else if (!existing.equals(required)) {
            // add a new point
            idx = verts.size();
            verts.add(mesh.vertices[origidx]);
            texUV.add(required);
          }
          indices[inIndex + t] = idx;
        }
      }
      inIndex += TRI_STRIDE;
    }

    // Vertices touched only by untextured elements get (0,0) so the UV list has no null entries.
    for (int i = 0; i < texUV.size(); i++)
      if (texUV.get(i) == null)
        texUV.set(i, DEFAULT);

    // The original vertex array is reused when no vertex was split.
    Point3d[] newVerts = verts.size() == mesh.vertices.length ? mesh.vertices
            : verts.toArray(new Point3d[verts.size()]);
    mesh = new Mesh(newVerts, indices, mesh.primtype, mesh.flags);
    return new Pair<Mesh, List<Point2d>>(mesh, texUV);
  }

  private static void beginGeom(ObjectOutput out, IGeom mesh, int type, IPrimProps fx) throws IOException {
    out.writeInt(type);
    writeMeta(out, mesh, fx);
  }

  /**
   * Metadata layout: four color floats, the material as a serialized object, edge width, stipple,
   * point size and option flags; a missing color falls back to the material's diffuse color.
   */
  private static void writeMeta(ObjectOutput out, IGeom mesh, IPrimProps fx) throws IOException {
    Color color = fx.getColor();
    IMaterial mtl = fx.getMaterial();
    if (color == null && mtl != null) // fallback to diffuse color
      color = mtl.getAttributes().getColor(MatChannel.DIFFUSE);
    assert color != null || mtl != null: "Either a material or a color must be specified.";

    write(out, color);
    out.writeObject(mtl);
    out.writeFloat((float) fx.getEdgeWidth());
    out.writeInt(fx.getEdgeStipple());
    out.writeFloat((float) fx.getPointSize());
    out.writeInt(fx.getOptions());
  }

  /**
   * getComponents fills the color's own color-space components followed by alpha, which is four
   * values for an RGB color.
   */
  private static void write(DataOutput out, Color color) throws IOException {
    float[] fl = new float[4];
    color.getComponents(fl);
    out.writeFloat(fl[0]);
    out.writeFloat(fl[1]);
    out.writeFloat(fl[2]);
    out.writeFloat(fl[3]);
  }

  /**
   * Length-prefixed form; the varargs write below omits the count for fixed-arity records.
   */
  private static void writeArray(DataOutput out, Point3d... points) throws IOException {
    out.writeInt(points.length);
    write(out, points);
  }

  private static void write(DataOutput out, Point3d... points) throws IOException {
    for (Point3d point : points)
      write(out, point);
  }

  private static void writeArray(DataOutput out, int... indices) throws IOException {
    out.writeInt(indices.length);
    for (int index : indices)
      out.writeInt(index);
  }

  /**
   * Coordinates are narrowed from double to float, 12 bytes per point.
   */
  private static void write(DataOutput out, Point3d point) throws IOException {
    out.writeFloat((float) point.x);
    out.writeFloat((float) point.y);
    out.writeFloat((float) point.z);
  }
}
