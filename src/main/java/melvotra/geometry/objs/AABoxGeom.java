/*
 * Represents an axis-aligned box by its min and max corners, plus a packed "swizzle" recording
 * which face names act as the box's three minimum faces after mirroring transforms. Aligned
 * transforms keep it a box and update the swizzle. Other transforms wrap it in a TransformedGeom
 * or turn it into a quad mesh whose face slots follow the swizzle. Picking, searching and
 * exploding mostly build that mesh on demand. Corner and face handles edit the box through a
 * SettableBox. The SettableBox clamps each coordinate against its opposite, so min never passes
 * max.
 */
package melvotra.geometry.objs;

import java.util.Arrays;
import java.util.Collection;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.ConvexHull;
import melvotra.geometry.GeomConstants;
import melvotra.geometry.Inter3D;
import melvotra.geometry.Util3D;
import melvotra.geometry.manip.APlaneHandle;
import melvotra.geometry.manip.IHandle;
import melvotra.geometry.manip.IManipulatable;
import melvotra.geometry.search.IResult;
import melvotra.geometry.search.ITest;
import melvotra.scene3d.navtools.SnapMode;
import melvotra.scene3d.picking.GeomType;
import melvotra.scene3d.picking.IIsectCollector;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.scene3d.picking.ISnapConstraint;
import melvotra.util.Pair;

public class AABoxGeom implements IGeom, IManipulatable
{
  /**
   * Indices into a six-value coordinate array in min/max pairs per axis. FaceHandle and the corner
   * handles use the same numbering as face names.
   */
  private static final long serialVersionUID = 1L;
  
  /* Low x, high x, low y, high y, low z, high z, */
  public static final int MIN_X = 0,
  MAX_X = 1,
  MIN_Y = 2,
  MAX_Y = 3,
  MIN_Z = 4,
  MAX_Z = 5;
  
  /**
   * Packs face names 0, 2 and 4 into nibbles: 0 | 2<<4 | 4<<8 = 0x420.
   */
  private static final short NATURAL_SWIZZLE = encodeSwzl(0, 2, 4);
  /**
   * Identity mapping, shared by both face-order getters when the box is unswizzled. Callers must
   * not modify it.
   */
  private static final int[] NATURAL_ORDER = { 0, 1, 2, 3, 4, 5 };
  
  /**
   * Stored by reference, not copied. The constructor does not check that min is less than or equal
   * to max.
   */
  public final Point3d min, max;
  
  /**
   * Identifies the three "minimum" faces used as axis vectors in 3 space.
   */
  public final short swizzle;
  
  public AABoxGeom(AABox box)
  {
    this(box.getMin(), box.getMax(), 0);
  }
  
  /**
   * A swizzle of 0 selects the natural order, so packed codes are never 0 once stored.
   */
  public AABoxGeom(Point3d min, Point3d max, int swizzle)
  {
    this.min = min;
    this.max = max;
    this.swizzle = (swizzle == 0 ? NATURAL_SWIZZLE : (short)swizzle);
  }
  
  /**
   * Each axis index must fit in four bits; higher bits would spill into the next nibble.
   */
  private static short encodeSwzl(int axis0, int axis1, int axis2)
  {
    return (short)(axis0 | (axis1 << 4) | (axis2 << 8));
  }
  
  /**
   * Reverses encodeSwzl: 0x420 decodes to {0, 2, 4}.
   */
  private static int[] decodeSwzl(short code)
  {
    return new int[] { code & 0x0F, (code & 0x00F0) >> 4, (code & 0x0F00) >> 8 };
  }
  
  @Override
  public int hashCode()
  {
    // Built from the same three fields that equals compares, so equal boxes hash alike.
    return 4739 + min.hashCode() + max.hashCode() + swizzle;
  }
  
  @Override
  public boolean equals(Object obj)
  {
    return obj == this
    || ((obj instanceof AABoxGeom) && ((AABoxGeom)obj).min.equals(min) && ((AABoxGeom)obj).max.equals(max) && ((AABoxGeom)obj).swizzle == swizzle);
  }
  
  /**
   * @return Whether this box is naturally oriented.
   */
  
  public boolean isNaturallyOrdered()
  {
    return swizzle == NATURAL_SWIZZLE;
  }
  
  /**
   * Face names: 0 = left (X-), 1 = right (X+), 2 = front (Y-), 3 = back (Y+), 4 = bottom (Z-), 5 = top (Z+)
   * 
   * @return The mapping of array index to local face name (left, right, front, etc...)
   */
  
  public int[] getIndexToNameFaceOrder()
  {
    // Slot pairs (0,1), (2,3) and (4,5) each get a decoded minimum face followed by its opposite.
    // For example, axes {2, 4, 0} give {2, 3, 4, 5, 0, 1}.
    if(isNaturallyOrdered()) return NATURAL_ORDER;
    
    final int[] axes = decodeSwzl(swizzle);
    final int s0 = oppositeix(axes[0]);
    final int s1 = oppositeix(axes[1]);
    final int s2 = oppositeix(axes[2]);
    
    final int[] faceOrder = new int[6];
    
    // Index -> Face name (left, right, front, etc)
    faceOrder[0] = axes[0];
    faceOrder[1] = s0;
    faceOrder[2] = axes[1];
    faceOrder[3] = s1;
    faceOrder[4] = axes[2];
    faceOrder[5] = s2;
    
    return faceOrder;
  }
  
  /**
   * Face names: 0 = left (X-), 1 = right (X+), 2 = front (Y-), 3 = back (Y+), 4 = bottom (Z-), 5 = top (Z+)
   * 
   * @return The mapping of local face name (left, right, front, etc...) to array index
   */
  
  public int[] getNameToIndexFaceOrder()
  {
    // Inverse of getIndexToNameFaceOrder. With axes {2, 4, 0}, name 2 maps to 0 and name 0 maps to
    // 4, giving {4, 5, 0, 1, 2, 3}.
    if(isNaturallyOrdered()) return NATURAL_ORDER;
    
    final int[] axes = decodeSwzl(swizzle);
    final int s0 = oppositeix(axes[0]);
    final int s1 = oppositeix(axes[1]);
    final int s2 = oppositeix(axes[2]);
    
    final int[] faceOrder = new int[6];
    
    // Face name (left, right, front, etc) -> Index
    faceOrder[axes[0]] = 0;
    faceOrder[s0] = 1;
    faceOrder[axes[1]] = 2;
    faceOrder[s1] = 3;
    faceOrder[axes[2]] = 4;
    faceOrder[s2] = 5;
    
    return faceOrder;
  }
  
  @Override
  public AABoxGeom optimize(IPointOptimizer optimizer)
  {
    final Point3d min = optimizer.getExisting(this.min);
    final Point3d max = optimizer.getExisting(this.max);
    
    // Returns this when the optimizer hands back the same corner objects, so no new box is
    // allocated.
    if(min == this.min && max == this.max) return this;
    
    return new AABoxGeom(min, max, swizzle);
  }
  
  @Override
  public AABox getBoundingBox(AABox inCase)
  {
    // Grows and returns the caller's box rather than allocating a result.
    inCase.add(new AABox(min, max));
    return inCase;
  }
  
  @Override
  public IDOF getDOF()
  {
    return IDOF.FREE;
  }
  
  @Override
  public IGeom transform(Matrix4d xform, XformOp operator)
  {
    // An aligned transform keeps the result a box. Corners are transformed and then rectified,
    // since a mirror or rotation can swap which corner is smaller.
    if(IDOF.ALIGNED.accept(xform))
    {
      final Point3d min = Util3D.xform(xform, this.min);
      final Point3d max = Util3D.xform(xform, this.max);
      
      Util3D.rectify(min, max);
      
      // Swizzle
      final Vector3d[] localVecs = getMinVecs();
      
      for(int i = 0; i < localVecs.length; i++)
      {
        localVecs[i] = Util3D.xform(xform, localVecs[i]);
        // Skips normalizing zero-length vectors, which would otherwise turn into NaN.
        if(localVecs[i].lengthSquared() != 0.0) localVecs[i].normalize();
      }
      
      // Each transformed minimum-face vector is snapped to its nearest axis index. The indices are
      // packed again, so face names follow the box through mirrors and rotations.
      final short newSwzl = encodeSwzl(getAxis(localVecs[0]), getAxis(localVecs[1]), getAxis(localVecs[2]));
      
      return new AABoxGeom(min, max, newSwzl);
    }
    else
    { // General case; transform may not have been aligned.
      
      switch(operator)
      {
      case RETAINED:
        return new TransformedGeom(xform, this);
      default:
        // Pick a representation
        return toMesh(xform);
      }
    }
  }
  
  /**
   * Gets the axis closest to the given vector.
   * 
   * @param normal
   *          The normal being assessed.
   * @return The index of the closest axis in GeomUtil.AXIS_VECS, or 0 if none matches.
   */
  
  private int getAxis(Vector3d normal)
  {
    // Indices into GeomUtil.AXIS_VECS are treated as the same numbers as face names, as in
    // getMinVecs. A vector matching no entry falls back to 0.
    normal = GeomUtil.getClosestAxis(normal);
    
    for(int i = 0; i < GeomUtil.AXIS_VECS.length; i++)
    {
      if(normal.equals(GeomUtil.AXIS_VECS[i])) return i;
    }
    
    return 0;
  }
  
  private Vector3d[] getMinVecs()
  {
    // Looks up the direction vectors for the three face names held in the swizzle.
    final int[] axes = decodeSwzl(swizzle);
    final Vector3d[] localVecs = new Vector3d[3];
    for(int i = 0; i < 3; i++)
    {
      localVecs[i] = GeomUtil.AXIS_VECS[axes[i]];
    }
    
    return localVecs;
  }
  
  // Inherit doc
  @Override
  public boolean isAxisAlignedBlock(Matrix4d xform)
  {
    // True only for a null or exact identity transform; any other matrix, even a pure translation,
    // returns false.
    return xform == null || GeomConstants.IDENTITY4d.equals(xform);
  }
  
  // Inherit doc
  @Override
  public boolean isShell()
  {
    // Auto-unboxes to false.
    return Boolean.FALSE;
  }
  
  // Inherit doc
  @Override
  public boolean canExplode()
  {
    return true;
  }
  
  // Inherit doc
  @Override
  public int getNumPrims(int mask)
  {
    // Only bit 0 of the mask counts; when set, the box reports its six quad faces.
    return (mask & 1) != 0 ? 6 : 0;
  }
  
  // Inherit doc
  @Override
  public Collection<IGeom> explode(Collection<IGeom> explodeIn)
  {
    explodeIn.add(toMesh(null));
    return explodeIn;
  }
  
  /**
   * Converts this box to a mesh.
   * 
   * @param xform
   *          A transform to apply to the mesh. Null for none.
   * @return A generated mesh in the transformed location.
   */
  
  private Mesh toMesh(Matrix4d xform)
  {
    // Point lextents
    final Point3d[] verts = new Point3d[] { min, new Point3d(min.x, min.y, max.z), new Point3d(min.x, max.y, min.z), new Point3d(min.x, max.y, max.z),
    new Point3d(max.x, min.y, min.z), new Point3d(max.x, min.y, max.z), new Point3d(max.x, max.y, min.z), max };
    
    // Slots 0 and 7 hold the box's own min and max objects. They go through Util3D.xform instead
    // of the in-place Matrix4d.transform applied to the fresh points at slots 1 to 6.
    if(xform != null)
    {
      for(int i = 1; i < 7; i++)
        xform.transform(verts[i]);
      verts[0] = Util3D.xform(xform, verts[0]);
      verts[7] = Util3D.xform(xform, verts[7]);
    }
    
    final int[] faceOrder = getIndexToNameFaceOrder();
    
    // Six quads of four vertex indices each. Quad i is the face named faceOrder[i], so primitive
    // order follows the swizzle.
    final int[] facing = new int[24];
    
    for(int face = 0; face < 6; face++)
    {
      setFaces(facing, face, s_faces[faceOrder[face]]);
    }
    
    return new Mesh(verts, facing, Mesh.PT_QUADS, Mesh.FLAG_SOLID);
  }
  
  // 0 - 5
  private static final int[][] s_faces = { { 2, 0, 1, 3 }, { 4, 6, 7, 5 }, { 0, 4, 5, 1 }, { 6, 2, 3, 7 }, { 0, 2, 6, 4 }, { 5, 7, 3, 1 } };
  
  /**
   * Pairs each face name with the other face on its axis: 0 and 1, 2 and 3, 4 and 5.
   */
  private static int oppositeix(int index)
  {
    if(index % 2 == 0) return index + 1;
    return index - 1;
  }
  
  private static void setFaces(int[] addTo, int index, int[] degenerateFace)
  {
    // Quad index becomes the offset of its first slot, so face 2 fills slots 8 to 11.
    index *= 4;
    
    addTo[index + 0] = degenerateFace[0];
    addTo[index + 1] = degenerateFace[1];
    addTo[index + 2] = degenerateFace[2];
    addTo[index + 3] = degenerateFace[3];
  }
  
  @Override
  public boolean intersectsBox(Object id, IIsectFilter filter, ConvexHull test)
  {
    // Only the first accepted type is tested. If the filter accepts faces, edges and vertices are
    // not checked.
    if(filter.acceptGeomType(id, GeomType.FACE))
    {
      // The cheap whole-box hull test runs first; the mesh is built only when that test passes.
      if(test.test(new AABox(min, max)).positive)
      {
        return toMesh(null).intersectsBox(id, filter, test);
      }
    }
    else if(filter.acceptGeomType(id, GeomType.FACE_EDGE))
    {
      final Point3d[] verts = getVerts();
      // Edge and vertex tests use a 1.0e-6 tolerance.
      for(int i = 0; i < s_edgeTests.length; i++)
      {
        final int[] edge = s_edgeTests[i];
        if(test.intersectsLineSeg(verts[edge[0]], verts[edge[1]], 1.0e-6)) return true;
      }
    }
    else if(filter.acceptGeomType(id, GeomType.FACE_VERTEX))
    {
      final Point3d[] verts = getVerts();
      for(final Point3d vert : verts)
      {
        if(test.contains(vert, 1.0e-6)) return true;
      }
    }
    
    return false;
  }
  
  @Override
  public void pickPoints(IIsectCollector out, IIsectFilter filter, Object id, Point3d fpnt, Point3d tpnt, Vector3d unitVec, ITest<AABox> test)
  {
    final boolean doFaces = filter.acceptGeomType(id, GeomType.FACE);
    final boolean doEdges = filter.acceptGeomType(id, GeomType.FACE_EDGE);
    final boolean doVerts = filter.acceptGeomType(id, GeomType.FACE_VERTEX);
    
    if(!doFaces && !doEdges && !doVerts) return;
    
    // Corners are built once and shared by the edge and vertex passes.
    Point3d[] verts = ((doEdges || doVerts) ? getVerts() : null);
    
    if(doFaces) getFaceIsects(out, id, fpnt, tpnt, unitVec);
    if(doEdges) getEdgeIsects(out, id, verts, fpnt, tpnt, unitVec);
    if(doVerts) getVertIsects(out, id, verts);
  }
  
  private void getVertIsects(IIsectCollector out, Object id, Point3d[] verts)
  {
    // Adds all eight corners, each carrying a Point primitive of itself.
    for(final Point3d vert : verts)
    {
      out.add(id, vert, GeomType.FACE_VERTEX, new Point(vert));
    }
  }
  
  private Point3d[] getVerts()
  { // Point lextents
    final AABox box = new AABox(min, max);
    // This corner order differs from toMesh's; s_edgeTests indexes into this one.
    final Point3d[] verts = new Point3d[] { box.mmm(), box.Mmm(), box.MMm(), box.mMm(), box.mmM(), box.MmM(), box.MMM(), box.mMM() };
    return verts;
  }
  
  private void getEdgeIsects(IIsectCollector out, Object id, Point3d[] verts, Point3d fpnt, Point3d tpnt, Vector3d unitVec)
  {
    final Point3d out2 = new Point3d();
    
    for(int i = 0; i < s_edgeTests.length; i++)
    {
      final int[] edge = s_edgeTests[i];
      edgeIsect(out, id, fpnt, unitVec, out2, verts[edge[0]], verts[edge[1]]);
    }
  }
  
  private void edgeIsect(IIsectCollector out, Object id, Point3d fpnt, Vector3d unitVec, Point3d out2, Point3d startOrg, Point3d endTip)
  {
    // Only the ray origin and direction are used, not tpnt. The closest point on the segment is
    // written into out2, which is copied before being reported because out2 is reused for all
    // twelve edges.
    final boolean intersects = Inter3D.lineLineSegProximity(null, out2, fpnt, unitVec, startOrg, endTip);
    if(intersects)
    {
      out.add(id, new Point3d(out2), GeomType.FACE_EDGE, new LineSeg(startOrg, endTip));
    }
  }
  
  private void getFaceIsects(IIsectCollector out, Object id, Point3d fpnt, Point3d tpnt, Vector3d unitVec)
  {
    // Setup params
    final double tpntd2 = fpnt.distanceSquared(tpnt);
    
    final double[] xValues = { min.x, max.x };
    final double[] yValues = { min.y, max.y };
    final double[] zValues = { min.z, max.z };
    
    double dist;
    
    // X faces
    for(final double xval : xValues)
    {
      dist = Inter3D.lineXFaceIsect(fpnt, unitVec, min.y, max.y, min.z, max.z, xval, 1.0e-6);
      // NaN means the ray misses the face rectangle. Negative distances lie behind fpnt and are
      // rejected.
      if(!Double.isNaN(dist) && dist >= 0 && dist * dist <= tpntd2)
      {
        out.add(id, Util3D.linePoint(fpnt, unitVec, dist), GeomType.FACE, new AARectangle(AARectangle.X, xval, min.y, min.z, max.y, max.z));
      }
    }
    // Y faces
    for(final double yval : yValues)
    {
      dist = Inter3D.lineYFaceIsect(fpnt, unitVec, min.x, max.x, min.z, max.z, yval, 1.0e-6);
      if(!Double.isNaN(dist) && dist >= 0.0 && dist * dist <= tpntd2)
      {
        out.add(id, Util3D.linePoint(fpnt, unitVec, dist), GeomType.FACE, new AARectangle(AARectangle.Y, yval, min.x, min.z, max.x, max.z));
      }
    }
    
    // Z faces
    for(final double zval : zValues)
    {
      dist = Inter3D.lineZFaceIsect(fpnt, unitVec, min.x, max.x, min.y, max.y, zval, 1.0e-6);
      if(!Double.isNaN(dist) && dist >= 0.0 && dist * dist <= tpntd2)
      {
        out.add(id, Util3D.linePoint(fpnt, unitVec, dist), GeomType.FACE, new AARectangle(AARectangle.Z, zval, min.x, min.y, max.x, max.y));
      }
    }
  }
  
  /**
   * Edges 0-1, 1-2, 2-3, 3-0 and 4-5 to 7-4 form two loops of four. The last four pairs join
   * corner i to corner i+4, for twelve edges in all.
   */
  private static final int[][] s_edgeTests = { { 0, 1 }, { 1, 2 }, { 2, 3 }, { 3, 0 }, { 4, 5 }, { 5, 6 }, { 6, 7 }, { 7, 4 }, { 0, 4 }, { 1, 5 }, { 2, 6 },
  { 3, 7 } };
  
  @Override
  public void find(ITest<AABox> find, IResult<? super IPrimitive> collect)
  {
    // A new mesh is built on every call; nothing is cached.
    toMesh(null).find(find, collect);
  }
  
  @Override
  public void getAll(IResult<? super IPrimitive> out)
  {
    toMesh(null).getAll(out);
  }
  
  @Override
  public Collection<? extends IHandle> generateManipHandles()
  {
    // The eight corner handles each choose MIN or MAX per axis, so (0, 2, 4) drags the min corner
    // and (1, 3, 5) the max. The six face handles use the coordinate index as the face.
    return Arrays.asList(new Handle(this, 0, 2, 4), new Handle(this, 1, 2, 4), new Handle(this, 1, 3, 4), new Handle(this, 0, 3, 4), new Handle(this, 0, 2, 5),
    new Handle(this, 1, 2, 5), new Handle(this, 1, 3, 5), new Handle(this, 0, 3, 5),
    
    new FaceHandle(this, 0), new FaceHandle(this, 1), new FaceHandle(this, 2), new FaceHandle(this, 3), new FaceHandle(this, 4), new FaceHandle(this, 5));
  }
  
  /**
   * Mutable working copy of the six coordinates, in MIN_X to MAX_Z order. It is used while a
   * handle drags.
   */
  private static class SettableBox
  {
    private final AABoxGeom d_original;
    private double[] d_coords;
    
    public SettableBox(AABoxGeom original)
    {
      d_original = original;
      d_coords = getCoords(original.min, original.max);
    }
    
    protected static double[] getCoords(Point3d min, Point3d max)
    {
      double[] coords = new double[6];
      
      coords[MIN_X] = min.x;
      coords[MIN_Y] = min.y;
      coords[MIN_Z] = min.z;
      
      coords[MAX_X] = max.x;
      coords[MAX_Y] = max.y;
      coords[MAX_Z] = max.z;
      
      return coords;
    }
    
    public void set(int index, double value)
    {
      // Bounds a coordinate by its partner on the same axis. With MIN_X = 0 and MAX_X = 5,
      // set(MAX_X, -2) stores 0, making the box zero-width rather than inverted.
      double min = -Double.MAX_VALUE, max = +Double.MAX_VALUE;
      
      switch(index)
      {
      case MIN_X:
        max = d_coords[MAX_X];
        break;
      case MAX_X:
        min = d_coords[MIN_X];
        break;
      case MIN_Y:
        max = d_coords[MAX_Y];
        break;
      case MAX_Y:
        min = d_coords[MIN_Y];
        break;
      case MIN_Z:
        max = d_coords[MAX_Z];
        break;
      case MAX_Z:
        min = d_coords[MIN_Z];
        break;
      }
      
      if(value < min) value = min;
      else if(value > max) value = max;
      
      d_coords[index] = value;
    }
    
    public double get(int index)
    {
      return d_coords[index];
    }
    
    public AABoxGeom toBox()
    {
      final Point3d min = new Point3d(d_coords[MIN_X], d_coords[MIN_Y], d_coords[MIN_Z]);
      final Point3d max = new Point3d(d_coords[MAX_X], d_coords[MAX_Y], d_coords[MAX_Z]);
      // Keeps the swizzle of the box it was built from.
      return new AABoxGeom(min, max, d_original.swizzle);
    }
  }
  
  private static class Handle implements IHandle
  {
    /**
     * Three SettableBox indices, one per axis, giving the corner this handle moves.
     */
    private final int[] d_coords;
    private AABoxGeom d_geom;
    private SettableBox t_box;
    
    public Handle(AABoxGeom geom, int coord0, int coord1, int coord2)
    {
      d_geom = geom;
      d_coords = new int[] { coord0, coord1, coord2 };
    }
    
    @Override
    public boolean equals(Object obj)
    {
      // Compares only the corner indices, not the box.
      return obj == this
      || ((obj instanceof Handle) && Arrays.equals(((Handle)obj).d_coords, d_coords));
    }
    
    @Override
    public IGeom getGeom()
    {
      AABoxGeom.SettableBox settable = new AABoxGeom.SettableBox(d_geom);
      // Reads the corner's current position from the box as it stands.
      Point3d point = new Point3d(settable.get(d_coords[0]), settable.get(d_coords[1]), settable.get(d_coords[2]));
      
      return new Point(point);
    }
    
    @Override
    public Pair<SnapMode, IIsectFilter> getPickFilter()
    {
      return null;
    }
    
    @Override
    public ISnapConstraint getConstraint(Point3d mouseLoc)
    {
      return null;
    }
    
    @Override
    public void begin(Point3d mouseLoc, ISnapConstraint constraint)
    {
      // Snapshots the box; modify needs this call first, since t_box starts null.
      t_box = new AABoxGeom.SettableBox(d_geom);
    }
    
    @Override
    public Object modify(Point3d loc) throws Exception
    {
      // Each axis is clamped against the snapshot's opposite coordinate, which never changes
      // during the drag because only one side per axis is set. Setting x, y and z in any order
      // gives the same result.
      t_box.set(d_coords[0], loc.x);
      t_box.set(d_coords[1], loc.y);
      t_box.set(d_coords[2], loc.z);
      // Keeps the newest box so that end returns the last modified geometry.
      return d_geom = t_box.toBox();
    }
    
    @Override
    public Object end()
    {
      return d_geom;
    }
  }
  
  private static class FaceHandle extends APlaneHandle<AABoxGeom>
  {
    /**
     * 0, 1, 2, 3, 4, 5 = -x, +x, -y, +y, -z, +z
     */
    
    private final int d_faceIx;
    
    public FaceHandle(AABoxGeom box, int faceIx)
    {
      super(box);
      d_faceIx = faceIx;
    }
    
    @Override
    public boolean equals(Object obj)
    {
      return obj == this
      || ((obj instanceof FaceHandle) && ((FaceHandle)obj).d_faceIx == d_faceIx);
    }
    
    @Override
    public IGeom getGeom()
    {
      final AABoxGeom box = getManipGeom();
      // Face names are mapped to mesh slots because toMesh places quads in swizzle order.
      return box.toMesh(null).getPrimitive(box.getNameToIndexFaceOrder()[d_faceIx]);
    }
    
    @Override
    protected Vector3d getPlaneNormal(AABoxGeom manipGeom)
    {
      // Both faces on an axis return the positive axis normal. Movement sign comes from translate,
      // applied to the coordinate in modify.
      switch(d_faceIx)
      {
      case 0:
      case 1:
        return GeomConstants.VEC3D_XPOS;
      case 2:
      case 3:
        return GeomConstants.VEC3D_YPOS;
      case 4:
      case 5:
        return GeomConstants.VEC3D_ZPOS;
      }
      
      return null;
    }
    
    @Override
    protected AABoxGeom modify(AABoxGeom startGeom, double translate)
    {
      // Starts from startGeom on each call, so translate is a total offset, not a step. The clamp
      // stops the face from crossing its opposite face.
      SettableBox setter = new SettableBox(startGeom);
      
      setter.set(d_faceIx, setter.get(d_faceIx) + translate);
      
      return setter.toBox();
    }
  }
}
