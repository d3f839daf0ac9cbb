/*
 * Builds a solid wall by sweeping a reference curve sideways by a thickness and upward by a
 * height, and exposes it as a quad mesh for bounds, picking, searching and exploding. The curve is
 * flattened into a cached list of vertices. generateVerts turns each vertex into two side points,
 * mitred at the joints, and then copies that bottom ring up by the height. toMesh stitches those
 * points into quads, and getFaceRange records which slots of the face-index array belong to each
 * face. Handle classes edit the wall interactively, and each edit builds a new WallGeom rather
 * than changing this one.
 */
package melvotra.geometry.objs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.ConvexHull;
import melvotra.geometry.GeomConstants;
import melvotra.geometry.Inter3D;
import melvotra.geometry.Util;
import melvotra.geometry.Util3D;
import melvotra.geometry.manip.AExtrudeHandle;
import melvotra.geometry.manip.IHandle;
import melvotra.geometry.manip.IManipulatable;
import melvotra.geometry.search.IResult;
import melvotra.geometry.search.ITest;
import melvotra.scene3d.navtools.SnapMode;
import melvotra.scene3d.picking.GeomType;
import melvotra.scene3d.picking.IIsectCollector;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.scene3d.picking.ISnapConstraint;
import melvotra.scene3d.picking.LineConstraint;
import melvotra.util.Pair;
import melvotra.util.theUtil;

/** Wall Geom. */
public class WallGeom implements IGeom, IManipulatable {
    private static final long serialVersionUID = 1L;
    /**
     * Tolerance passed to getSegments when a curve that is not an ILinearCurve is tessellated into
     * straight segments.
     */
    private static final double NONLINEAR_CURVE_TOL = 1/1000d;

    /**
     * Face groups whose quad slots in the mesh built by toMesh are reported by getFaceRange.
     */
    public static enum Face {
        SIDE1, SIDE2, BOTTOM, TOP, ENDCAP_START, ENDCAP_END
    }

    /**
     * Places the reference curve relative to the thickness: LEFT offsets the wall along the left
     * normal of the curve direction, RIGHT along the right normal, and CENTER by half the
     * thickness to each side.
     */
    public static enum Alignment {
        LEFT, RIGHT, CENTER;
        /**
         * Swaps LEFT and RIGHT and keeps CENTER. ThicknessHandle uses it when a drag pushes the
         * thickness below zero.
         */
        Alignment opposite() {
            switch(this) {
                case LEFT:
                    return Alignment.RIGHT;
                case RIGHT:
                    return Alignment.LEFT;
                case CENTER:
                default:
                    return Alignment.CENTER;
            }

        }
    }

    /**
     * Base line of the wall, lying at its bottom. It is final, which keeps the vertex cache filled
     * by getReferenceVerts valid for the life of the object.
     */
    public final ICurve refCurve;
    public final Alignment alignment;
    /**
     * Full wall width, split between the sides as the alignment dictates.
     */
    public final double thickness;
    /**
     * Extrusion distance along +Z from the reference curve to the top face.
     */
    public final double height;

    // computed
    private transient Point3d[] d_refCurveVerts;

    /**
     * Stores the four defining values and leaves the vertex cache empty, so the curve is first
     * flattened when a geometry query needs it.
     */
    public WallGeom( ICurve refCurve, Alignment alignment, double thickness, double height) {
        this.refCurve = refCurve;
        this.alignment = alignment;
        this.thickness = thickness;
        this.height = height;
        this.d_refCurveVerts = null;

    }

    /**
     * Returns this same instance when the curve's optimize hands back the identical curve, so
     * callers can test for "no change" by reference.
     */
    @Override
    public WallGeom optimize(IPointOptimizer optimizer) {
        ICurve optCurve = refCurve.optimize(optimizer);
        if (optCurve == refCurve) return this;

        return new WallGeom(optCurve, alignment, thickness, height);
    }

    /**
     * Grows the given box by every bottom and top corner point, so the result spans the full
     * height.
     */
    @Override
    public AABox getBoundingBox(AABox result) {
        Point3d[] ptList = generateVerts();
        result.add(ptList);
        return result;
    }

    @Override
    public IDOF getDOF() {
        return IDOF.FREE;
    }

    /**
     * RETAINED keeps the wall editable by wrapping it together with the matrix. Any other hint
     * bakes the matrix into a plain mesh.
     */
    @Override
    public IGeom transform(Matrix4d m, XformOp hint) {
        switch(hint) {
            case RETAINED:
                return new TransformedGeom(m, this);
            default:
                return toMesh(m);
        }
    }

    /**
     * A curve counts as closed when it has at least three flattened vertices and the last one
     * matches the first within 1e-9. Closed walls get mitred at the seam and have no endcaps.
     */
    public boolean isWrapped() {
        Point3d[] ptList = getReferenceVerts();
        return ptList.length >= 3 &&
                ptList[0].epsilonEquals(ptList[ptList.length - 1],1e-9);
    }

    
    /**
     * Builds the quad mesh, applying m to the generated points in place first when m is not null.
     * An empty curve gives an empty solid mesh.
     */
    public Mesh toMesh(Matrix4d m) {
        Point3d[] refVerts = getReferenceVerts();
        if (refVerts.length == 0) return new Mesh(new Point3d[0], new int[0],
                Mesh.PT_QUADS, Mesh.FLAG_SOLID);

        Point3d[] verts = generateVerts(refVerts);

        if (m != null) for (Point3d p : verts) 
            m.transform(p);

        // Four index slots per quad, laid out in the order that getFaceRange describes.
        int numQuadPrims = getNumPrims(1);
        int[] faceIndices = new int[numQuadPrims * 4];
        int p,vSize;

        int[] iqRangeBottom = getFaceRange(Face.BOTTOM,numQuadPrims);
        int[] iqRangeTop = getFaceRange(Face.TOP,numQuadPrims);

        int[] iqRangeSide1 = getFaceRange(Face.SIDE1,numQuadPrims);
        int[] iqRangeSide2 = getFaceRange(Face.SIDE2,numQuadPrims);

        int[] iqRangeCapStart = getFaceRange(Face.ENDCAP_START,numQuadPrims);
        int[] iqRangeCapEnd = getFaceRange(Face.ENDCAP_END , numQuadPrims);

        p = 0;
        // Points per ring: two per reference vertex. Index k in the bottom ring sits directly
        // below index k + vSize in the top ring.
        vSize = refVerts.length * 2;

        //SIDE1
        int[] iqRangeSideLeft    = alignment == Alignment.RIGHT ? iqRangeSide2 : iqRangeSide1;
        // Quads over the odd-index points (the second offset point of each pair). When alignment
        // is RIGHT they go into the SIDE2 slots instead of SIDE1. For LEFT and RIGHT this leaves
        // the SIDE1 slots holding the face whose points lie on the reference curve.
        p = iqRangeSideLeft[0] * 4;
        for(int i=0,j; i < iqRangeSideLeft[1]; ++i) {
            j = i << 1;
            faceIndices[p++] = j + 1;
            faceIndices[p++] = j + 1 + 2;
            faceIndices[p++] = j + 1 + 2 + vSize;
            faceIndices[p++] = j + 1 + vSize;
        }

        //SIDE2
        int[] iqRangeSideRight    = alignment == Alignment.RIGHT ? iqRangeSide1 : iqRangeSide2;
        // Quads over the even-index points, wound in the opposite direction from the odd-index
        // quads so that the two side faces point away from each other.
        p = iqRangeSideRight[0] * 4;
        for(int i=0,j; i < iqRangeSideRight[1]; ++i) {
            j = i << 1;
            faceIndices[p++] = j + 2;
            faceIndices[p++] = j;
            faceIndices[p++] = j + vSize;
            faceIndices[p++] = j + 2 + vSize;
        }

        //BOTTOM
        p = iqRangeBottom[0] * 4;
        // Each bottom quad joins both points of vertex i to both points of vertex i+1. The top
        // loop below visits the same points in the reverse rotation, raised by vSize.
        for(int i=0,j; i < iqRangeBottom[1]; ++i) {
            j = i << 1;
            faceIndices[p++] = j + 1;
            faceIndices[p++] = j + 1 - 1;
            faceIndices[p++] = j + 1 + 1;
            faceIndices[p++] = j + 1 + 2;
        }
        //TOP
        p = iqRangeTop[0] * 4;
        for(int i=0,j; i < iqRangeTop[1]; ++i) {
            j = (i << 1) + vSize;
            faceIndices[p++] = j;
            faceIndices[p++] = j + 1;
            faceIndices[p++] = j + 1 + 2;
            faceIndices[p++] = j + 1 + 1;
        }

        // Endcaps get slots only for open walls. For closed walls their count is 0, and their
        // start slots are occupied by bottom quads.
        if (iqRangeCapStart[1] > 0) {
            //CAP START
            p = iqRangeCapStart[0] * 4;
            // The start cap closes the first pair of points, bottom 0 and 1 together with top
            // vSize and vSize+1.
            faceIndices[p++] = 0;
            faceIndices[p++] = 0 + 1;
            faceIndices[p++] = 0 + 1 + vSize;
            faceIndices[p++] = 0 + vSize;
        }

        // The end cap uses the last bottom pair, vSize-1 and vSize-2, with the two points above
        // them.
        if (iqRangeCapEnd[1] > 0) {
            //CAP END
            p = iqRangeCapEnd[0] * 4;
            faceIndices[p++] = vSize - 1;
            faceIndices[p++] = vSize - 1 - 1;
            faceIndices[p++] = vSize - 1 - 1 + vSize;
            faceIndices[p++] = vSize - 1 + vSize;
        }

        return new Mesh(verts, faceIndices, Mesh.PT_QUADS, Mesh.FLAG_SOLID);
    }

    /** Get the index range for a face within the WallGeom shell's faceIndices array.
     *  Return value is a 2 element array where [0] is the starting poly index
     *  and [1] is the # of polys for this face.
     */
    public int[] getFaceRange(Face f) {
        return getFaceRange(f, getNumPrims(1));
    }

    /**
     * Layout with n flattened vertices and s = n-1 quads per face: SIDE1 [0,s), SIDE2 [s,2s),
     * start cap at 2s, end cap at 2s+1, then BOTTOM and TOP. Example: an open curve with n=3 gives
     * 10 quads, with SIDE1 0-1, SIDE2 2-3, caps 4 and 5, BOTTOM 6-7 and TOP 8-9. A closed curve
     * with n=5 gives BOTTOM 8-11 and TOP 12-15.
     */
    protected int[] getFaceRange(Face f, int numQuadPrims) { //faceIndices array partitioning
        if (numQuadPrims == 0)
            return new int[]{0, 0};

        // Exactly two quads happens only with a single vertex (0 segments plus 2 caps). In that
        // case only the two endcaps exist.
        if (numQuadPrims == 2) {
            switch(f) {
                case ENDCAP_START:
                    return new int[]{0, 1};
                case ENDCAP_END:
                    return new int[]{1, 1};
                case BOTTOM:
                case TOP:
                case SIDE1:
                case SIDE2:
                default:
                    return new int[]{0, 0};
            }
        }

        int numEndcapPrims = getNumEndcaps();
        // Subtracting the caps and dividing by four recovers n-1, because every segment
        // contributes one quad to each of the four long faces.
        int sidePrims = (numQuadPrims - numEndcapPrims) / 4;
        switch(f) {
            case ENDCAP_START:
                return new int[]{sidePrims * 2, numEndcapPrims / 2};

            case ENDCAP_END:
                return new int[]{sidePrims * 2 + 1, numEndcapPrims / 2};
            case SIDE1:
                return new int[]{0, sidePrims};

            case SIDE2:
                return new int [] {sidePrims, sidePrims};
            case BOTTOM:
                return new int[]{sidePrims * 2 + numEndcapPrims, sidePrims};

            case TOP:
                return new int[]{sidePrims * 3 + numEndcapPrims, sidePrims};
        }
        return null;
    }


    
    /** @return 2, or 0 if wrapped */
    public int getNumEndcaps() {
        // Closed walls return 0 because their ends are joined by the mitre.
        return isWrapped() ? 0 : 2;
    }


    /** Gets number of primitives of the given type. */
    @Override
    public int getNumPrims(int type) {
        // Only type flag 1 reports a count. Any other type returns 0.
        if (GeomUtil.test(type, 1)) {
            int numInputVerts = getReferenceVerts().length;
            if (numInputVerts == 0) return 0;
            // For example, 4 vertices on an open curve give 3*4+2 = 14 quads, and 5 vertices on a
            // closed curve give 16.
            return (numInputVerts - 1) * 4 + getNumEndcaps();
        }
        return 0;
    }


    /**
     * True only for a single straight segment that is level (equal z within 1e-6) and runs
     * parallel to the X or Y axis within the same tolerance.
     */
    @Override
    public boolean isAxisAlignedBlock(Matrix4d xform) {
        Point3d a = null,b = null;
        if (!(refCurve instanceof ILinearCurve)) return false;
        ILinearCurve lCurve = (ILinearCurve)refCurve;
        if (lCurve.getNumVerts() != 2) return false;
        a = lCurve.getVert(0);
        b = lCurve.getVert(1);

        return theUtil.eq(a.z,b.z,1e-6) &&
                ( theUtil.eq(a.x,b.x,1e-6)
                || theUtil.eq(a.y,b.y,1e-6)
                );
    }

    @Override
    public boolean isShell() {
        return Boolean.FALSE;
    }

    public Point3d[] generateVerts() {
        Point3d[] inVerts = getReferenceVerts();
        return generateVerts(inVerts);
    }


    /** The core WallGeom generator. */
    protected Point3d[] generateVerts(Point3d... inVerts) {
        // Output holds 4 points per input vertex. The bottom ring comes first, as (first offset,
        // second offset) pairs in curve order, and the top ring copies it raised by the height.
        if (inVerts.length == 0)  //length == 1 handled below
            return new Point3d[0];

        // A lone vertex has no direction, so the thickness is laid along +Y and four points are
        // returned. This matches the two-endcap layout chosen by getFaceRange.
        if (inVerts.length == 1) { //thickness along Y, height along Z
            Point3d p = inVerts[0];
            return new Point3d[] {
                new Point3d(p.x, p.y + thickness, p.z),
                new Point3d(p),
                new Point3d(p.x, p.y, p.z + height),
                new Point3d(p.x, p.y + thickness, p.z + height)
            };
        }
        // Each segment end contributes one pair, and the first pair comes from the offset of the
        // curve start, so exactly 2n bottom points are written before the top copy.
        Point3d[] outputVerts = new Point3d[inVerts.length * 2 * 2];
        int v = 0;
        int numSegs = inVerts.length - 1;
        Vector3d[] segmentDirections = new Vector3d[numSegs];

        for(int i=0; i < numSegs; ++i)
            segmentDirections[i] = vectorN2d(inVerts[i],inVerts[i+1]);

        // Computed from the cached reference vertices, not from inVerts.
        boolean isWrapped = isWrapped();

        for(int i=0; i < numSegs; ++i) {
            Point3d p0 = inVerts[i];
            Point3d p1 = inVerts[i+1];
            Vector3d segDir = segmentDirections[i];
            Point3d[] offsetBaseSeg = getOffsetPoints(p0,p1);

            if (i == 0) {
                outputVerts[v++] =  new Point3d( offsetBaseSeg[0] );
                outputVerts[v++] = new Point3d( offsetBaseSeg[1] );
            }


            Vector3d miterDirection = null;
            // Mitring applies at inner joints. On a closed curve it also applies at the last
            // joint, which pairs the final segment with segment 0.
            if (isWrapped || i < numSegs - 1) { 
                Vector3d nextSegDir = segmentDirections[  (i + 1) % numSegs];

                if (
                    !theUtil.eq(   Math.abs(segDir.dot(nextSegDir)),1.0, 1e-6)
                    ) {

                    // Adding the two unit directions gives the bisector of the turn. Parallel or
                    // reversed segments are skipped first, because their sum is either the same
                    // direction or zero.
                    miterDirection = Util3D.add(segDir, nextSegDir);
                    miterDirection.normalize();
                }
            }

            // With no mitre the joint is square: the rotated segment direction is simply the
            // segment normal at p1.
            if (miterDirection == null) {
                miterDirection = new Vector3d(segDir);
            }

            // rotate 90 degrees in the XY plane
            double tmp = miterDirection.x;
            miterDirection.x = -miterDirection.y;
            miterDirection.y = tmp;

            // The joint points are where the line through p1 across the corner meets each side
            // line, which starts at an offset point and runs along segDir. Example: CENTER with
            // thickness 2, p1=(10,0), segment +X and next segment +Y. The bisector (1,1)/√2
            // rotates to (-1,1)/√2, which meets y=1 at (9,1) and y=-1 at (11,-1).
            double[] intersection = Inter3D.lineLineProximityT(p1,miterDirection,offsetBaseSeg[0],segDir,1e-6);
            double[] intersection2 = Inter3D.lineLineProximityT(p1,miterDirection,offsetBaseSeg[1],segDir,1e-6);

            Point3d intersectionPoint = null;
            Point3d intersectionPoint2 = null;
            // When no parameter comes back, the joint point falls back to the curve vertex itself.
            if (intersection != null) {
                intersectionPoint = Util3D.linePoint(p1,miterDirection,intersection[0]);
            }
            else {
                intersectionPoint = new Point3d(p1);
            }

            if (intersection2 != null) {
                intersectionPoint2 = Util3D.linePoint(p1,miterDirection,intersection2[0]);
            }
            else {
                intersectionPoint2 = new Point3d(p1);
            }

            outputVerts[v++] = intersectionPoint;
            outputVerts[v++] = intersectionPoint2;

            // On a closed curve the last joint is the mitred seam, so the start pair is
            // overwritten with it and the first and last rings coincide.
            if (isWrapped) {
                if (i == numSegs - 1) {
                    outputVerts[0] = new Point3d(intersectionPoint);
                    outputVerts[1] = new Point3d(intersectionPoint2);
                }
            }

        }

        Vector3d deltaHeight = new Vector3d(0,0,height);

        // The first half is the bottom ring, filled by the loop. The assert checks that exactly 2
        // + 2*(n-1) points were written.
        int vLen = outputVerts.length / 2;
        assert v == vLen;
        for(int j=0,k = vLen; j < vLen; ++j,++k) {
            outputVerts[k] = Util3D.add(outputVerts[j], deltaHeight);
        }

        return outputVerts;
    }

    /**
     * Exact comparison of x and y only, ignoring z. It is used to drop repeated vertices that
     * would give zero-length segment directions.
     */
    private static boolean equal2d(Point3d p0, Point3d p1) {
        return p0.x == p1.x && p0.y == p1.y;
    }

    /** @return a X-Y-plane normalized vector from p0 to p1
     */
    private static Vector3d vectorN2d(Point3d p0, Point3d p1) {
        // z is dropped before normalising, so a sloped segment still gives a horizontal direction.
        Vector3d rval = new Vector3d(p1.x - p0.x, p1.y - p0.y, 0);
        rval.normalize();

        return rval;
        
    }

    /**
     * Returns the two side points at p0, ordered left then right of the p0-to-p1 direction, with
     * the normal (-dy, dx) pointing left. For example, CENTER with thickness 2 on a +X segment
     * from the origin gives (0,1) and (0,-1).
     */
    private Point3d[] getOffsetPoints(Point3d p0, Point3d p1) {
        double dx = p1.x - p0.x;
        double dy = p1.y - p0.y;
        Vector3d normalVec;

        // Coincident points give no normal, so +X is used to keep the offsets finite.
        if (Math.abs(dx) < 1e-15 && Math.abs(dy) < 1e-15) {
            normalVec = new Vector3d(1,0,0);
        }
        else {
            normalVec = new Vector3d(-dy, dx, 0);
             normalVec.normalize();
        }

        // LEFT and RIGHT return p0 itself as one of the pair. generateVerts copies that point
        // before storing it.
        switch(alignment) {
            case LEFT:
                normalVec.scale(thickness);
                return new Point3d[] {
                    Util3D.add(p0, normalVec),
                    p0
                };
            case RIGHT:
                normalVec.scale(thickness);
                return new Point3d[] {
                    p0,
                    Util3D.sub(p0, normalVec)
                };
            case CENTER:
            default:
                normalVec.scale(thickness * 0.5);

                return new Point3d[] {
                    Util3D.add(p0, normalVec),
                    Util3D.sub(p0, normalVec)
                };
        }
    }

    /**
     * Flattens the curve once and caches the array, skipping points whose x and y equal the
     * previous kept point. The field is transient, so the cache is rebuilt after deserialisation.
     */
    private Point3d[] getReferenceVerts() {
        if (d_refCurveVerts != null) return d_refCurveVerts;

        List<Point3d> vertList;

        if (refCurve instanceof ILinearCurve) {
            ILinearCurve lCurve = (ILinearCurve)refCurve;
            vertList = new ArrayList<Point3d>(lCurve.getNumVerts());

            Point3d last = null;
            for(int i=0; i < lCurve.getNumVerts(); ++i) {
                Point3d p0 = lCurve.getVert(i);
                if (last != null && equal2d(last,p0)) continue;
                vertList.add(p0);
                last = p0;
            }
        }
        else {
            // Other curves are tessellated. The mesh indices are read as (start, end) pairs, one
            // pair per segment.
            Mesh polyLine = refCurve.getSegments(NONLINEAR_CURVE_TOL);
            if (polyLine.indices.length == 0) return new Point3d[0];
            Point3d last = null;
            // Keeps the start point of each segment, then adds the end of the final segment unless
            // it matches the last kept point.
            vertList = new ArrayList<Point3d>(polyLine.indices.length / 2 - 1);

            for(int i=0; i < polyLine.indices.length; i += 2) {
                Point3d p0 = polyLine.vertices[polyLine.indices[i + 0]];
                if (last != null && equal2d(last,p0)) continue;
                vertList.add(p0);
                last = p0;
            }
            Point3d end = polyLine.vertices[polyLine.indices[polyLine.indices.length - 1]];
            if (last == null || !equal2d(last,end)) vertList.add(end);
        }
        // Callers share this array, so its points should not be modified.
        d_refCurveVerts = vertList.toArray(new Point3d[vertList.size()]);
        return d_refCurveVerts;
    }

    @Override
    public boolean canExplode() {
        return true;
    }

    /**
     * Replaces the wall with the untransformed mesh built by toMesh.
     */
    @Override
    public Collection<IGeom> explode(Collection<IGeom> out) {
        out.add( toMesh(null));
        return out;
    }

    /**
     * Returns false at once unless the filter wants faces, face edges or face vertices. Otherwise
     * it tests a freshly built mesh.
     */
    @Override
    public boolean intersectsBox(Object key, IIsectFilter filter, ConvexHull box) {
        if (!filter.acceptGeomType(key, GeomType.FACE) &&
                !filter.acceptGeomType(key, GeomType.FACE_EDGE) &&
                !filter.acceptGeomType(key, GeomType.FACE_VERTEX)
                )
            return false;
        return toMesh(null).intersectsBox(key, filter, box);
    }

    @Override
    public void pickPoints(IIsectCollector res,
            IIsectFilter filter, Object key,
            Point3d worldEye, Point3d worldLookedAt,
            Vector3d worldLookedAtUnitVec,
            ITest<AABox> box)
    {

        // Returns without picking unless faces, face edges or face vertices are accepted.
        // Otherwise a new mesh is built on each call and picked.
        if (!(
                filter.acceptGeomType(key, GeomType.FACE) ||
                filter.acceptGeomType(key, GeomType.FACE_EDGE) ||
                filter.acceptGeomType(key, GeomType.FACE_VERTEX)
                )
            )
            return;
        
        toMesh(null).pickPoints( res, filter, key, worldEye, worldLookedAt, worldLookedAtUnitVec, box);
    }

    /**
     * Search and enumeration run over the quads of a mesh rebuilt on every call.
     */
    @Override
    public void find(ITest<AABox> box, IResult<? super IPrimitive> res) {
        toMesh(null).find(box,res);
    }

    @Override
    public void getAll(IResult<? super IPrimitive> res) {
        toMesh(null).getAll(res);   
    }

    /**
     * Gathers four kinds of handles: curve vertex handles for the bottom and top outlines, one
     * thickness handle per side quad, bottom and top height handles, and endcap handles for open
     * walls.
     */
    @Override
    public Collection<? extends IHandle> generateManipHandles() {
        ArrayList<IHandle> handles = new ArrayList<IHandle>();

        // The top outline is the reference curve raised by the height, so its vertex handles sit
        // on the top face.
        Matrix4d m = Util.translateMat(0, 0, height);
        ICurve topCurve = refCurve.transform(m);

        for(ICurve curve : new ICurve[] { refCurve, topCurve }) {
            if (curve instanceof IManipulatable) {
                for(IHandle h : ((IManipulatable)curve).generateManipHandles()) {
                    // The flag records whether the handle came from the bottom curve, so an edit
                    // on the top curve can be moved back down.
                    handles.add(new VertHandle(this, h, curve == refCurve));
                }
            }
        }

        Face[] faces;

        // Only CENTER walls get handles on both sides. Other alignments get them on SIDE1 only.
        if (alignment == Alignment.CENTER) {
            faces = new Face[] { Face.SIDE1, Face.SIDE2};
        }
        else {
            faces = new Face[] { Face.SIDE1};
        }

        for(Face f: faces) {
            int[] range = getFaceRange(f);
            // One handle per quad slot, since each segment's face has its own normal to drag
            // along.
            for(int faceIx = range[0]; faceIx < range[0] + range[1]; ++faceIx) {
                handles.add( new ThicknessHandle( this, faceIx ));
            }
        }


        handles.add( new HeightHandle( this, Face.BOTTOM));
        handles.add( new HeightHandle( this, Face.TOP));

        // Endcap handles reuse the first and last handles of the curve's handle list, and are made
        // only when the curve is open.
        if (refCurve instanceof IManipulatable && !isWrapped()) {
            List<IHandle> _endHandles = new ArrayList(((IManipulatable)refCurve).generateManipHandles());
            if (!_endHandles.isEmpty()) {
                handles.add(new EndcapHandle(this,WallGeom.Face.ENDCAP_START,_endHandles.get(0)));
                handles.add(new EndcapHandle(this,WallGeom.Face.ENDCAP_END, _endHandles.get(_endHandles.size() - 1)));
            }

        }


        return handles;
    }

    /**
     * Adapts a vertex handle of the bottom or top curve, turning each curve the handle produces
     * into a new wall. It has the same alignment, thickness and height as before.
     */
    private static class VertHandle implements IHandle {
        private final IHandle handle;
        private final boolean bottom;
        private WallGeom geom;

        public VertHandle(WallGeom wall, IHandle vertHandle, boolean bottom) {
            this.geom = wall;
            this.handle = vertHandle;
            this.bottom = bottom;
        }

        /**
         * Two adapters are equal when they wrap equal handles on the same level.
         */
        @Override
        public boolean equals(Object o) {
            return o == this || (o instanceof VertHandle
                    && ((VertHandle)o).handle.equals(this.handle)
                    && ((VertHandle)o).bottom == bottom);
        }

        @Override
        public IGeom getGeom() {
            return handle.getGeom();
        }

        @Override
        public Pair<SnapMode, IIsectFilter> getPickFilter() {
            return handle.getPickFilter();
        }

        @Override
        public ISnapConstraint getConstraint(Point3d eye) {

            return handle.getConstraint(eye);
        }

        @Override
        public void begin(Point3d t_pickLoc, ISnapConstraint filter) {
            handle.begin(t_pickLoc, filter);
        }

        /**
         * The inner handle returns the edited curve, and the resulting wall replaces geom, so
         * later calls build on it.
         */
        @Override
        public Object modify(Point3d t_pickLoc) throws Exception {
            Object newVert = handle.modify(t_pickLoc);
            geom = modify(newVert);
            return geom;
        }

        @Override
        public Object end() {
            Object newVert = handle.end();
            geom = modify(newVert);
            return geom;
        }

        /**
         * A result that is not a curve leaves the current wall unchanged.
         */
        protected WallGeom modify(Object newVert) {
            if (newVert instanceof ICurve) {
                ICurve refCurve = (ICurve)newVert;
                // A top-curve edit is lowered by the height so it becomes the new reference curve.
                if (!bottom) {
                    Matrix4d m2 = Util.translateMat(0, 0, -geom.height);
                    refCurve = refCurve.transform(m2);
                }
                return new WallGeom( refCurve, geom.alignment, geom.thickness, geom.height);
            }
            else {
                return geom;
            }

        }
    }

    /**
     * Drags the top or bottom face along +Z. Dragging the bottom moves the reference curve and
     * leaves the top where it was.
     */
    private static class HeightHandle extends AExtrudeHandle<WallGeom> {
        private final Face d_face;

        public HeightHandle(WallGeom geom, Face face) {
            super(geom);
            this.d_face = face;
        }

        @Override
        public boolean equals(Object o) {
            return super.equals(o) && o instanceof HeightHandle
                    && ((HeightHandle)o).d_face == d_face;
        }

        /**
         * Gathers the face's quads from a freshly built mesh into a single group.
         */
        @Override
        public IGeom getGeom() {
            int[] range = getManipGeom().getFaceRange(d_face);
            Mesh m = getManipGeom().toMesh(null);

            List<IPrimitive> plist = new ArrayList<IPrimitive>( range[1] );
            
            for(int i=range[0]; i < range[0] + range[1] ; ++i) {
                plist.add( m.getPrimitive(i));
            }
            
            return GeomUtil.group(plist);
        }

        @Override
        protected WallGeom extrude(WallGeom manipGeom, Vector3d direction, double distance) throws Exception {
            // Height grows by the drag distance, clamped at 0, so for example a height of 3
            // dragged by -5 becomes 0.
            if (d_face == Face.TOP) {
                double nHeight = manipGeom.height + distance;
                if (nHeight < 0) nHeight = 0;

                return new WallGeom( manipGeom.refCurve, manipGeom.alignment, manipGeom.thickness, nHeight);
                

                
            }
            else {
                // The distance is capped at the current height so the bottom cannot pass the top.
                // For example, height 3 with distance 1 raises the curve by 1 and leaves height 2,
                // keeping the top at 3.
                if (distance > manipGeom.height) distance = manipGeom.height;
                double nHeight = manipGeom.height - distance;
                Matrix4d m = Util.translateMat(0, 0, distance);
                ICurve refCurve = manipGeom.refCurve.transform(m);
                return new WallGeom( refCurve, manipGeom.alignment, manipGeom.thickness, nHeight);
            }
        }

        @Override
        protected Vector3d getExtrudeDir(WallGeom manipGeom) {
            return GeomConstants.VEC3D_ZPOS;
        }


    }

    /**
     * Moves one end of an open wall by driving the curve handle for that endpoint, forwarding
     * translated pick points to it.
     */
    private static class EndcapHandle implements IHandle {
        private WallGeom d_geom;
        private final Face d_face;
        private final IHandle d_refHandle;
        private Point3d t_pickLoc;

        public EndcapHandle(WallGeom geom, Face ecFace, IHandle refHandle) {
            d_geom = geom;
            d_face = ecFace;
            d_refHandle = refHandle;
        }

        /**
         * Equality compares only the face, so any two start-cap handles are equal.
         */
        @Override
        public boolean equals(Object o) {
            return o == this || (o instanceof EndcapHandle && ((EndcapHandle)o).d_face == d_face);
        }

        /**
         * The endcap is a single quad on open walls, which is the only case where these handles
         * are made.
         */
        @Override
        public IGeom getGeom() {
            int[] range = d_geom.getFaceRange( d_face);
            assert range[1] == 1;
            return d_geom.toMesh(null).getPrimitive(range[0]);
        }

        @Override
        public Pair<SnapMode, IIsectFilter> getPickFilter() {
            return null;
        }

        /**
         * The curve handle's own constraint wins. Without one, a LineConstraint is built from the
         * eye and the normal of the cap quad.
         */
        @Override
        public ISnapConstraint getConstraint(Point3d eye) {
            ISnapConstraint _constraint = d_refHandle.getConstraint(eye);

            if (_constraint != null) return _constraint;

            IPolygon endcap = (IPolygon)getGeom();
            
            return new LineConstraint( eye, endcap.getNormal());
        }

        /**
         * Stores the real pick point, but starts the curve handle at its own vertex location when
         * its geometry is a Point. This means a pick anywhere on the cap moves the endpoint
         * without jumping it.
         */
        @Override
        public void begin(Point3d pickLoc, ISnapConstraint filter) {
            t_pickLoc = pickLoc;
            IGeom geom = d_refHandle.getGeom();
            if (geom instanceof Point){ // start the reference handle at its own point
                pickLoc = ((Point)geom).loc;
            }
            d_refHandle.begin(pickLoc, filter);
        }


        /**
         * The movement since the previous pick is added to the curve handle's point. t_pickLoc
         * advances by the same delta, so each call measures only new movement.
         */
        @Override
        public Object modify(Point3d pickPt) throws Exception {
            IGeom geom = d_refHandle.getGeom();
            if (geom instanceof Point) {
                Vector3d delta = Util3D.vector(t_pickLoc, pickPt);
                pickPt = Util3D.add(((Point)geom).loc, delta);
                t_pickLoc = Util3D.add(t_pickLoc, delta);
            }

            Object newVert = d_refHandle.modify(pickPt);
            d_geom = finalize(newVert);
            return d_geom;
        }

        /**
         * Finishes the curve edit, builds the final wall and clears the stored pick point.
         */
        @Override
        public Object end() {
            Object newVert = d_refHandle.end();
            d_geom = finalize(newVert);
            t_pickLoc = null;
            return d_geom;
        }

        /**
         * Rebuilds the wall around a returned curve, keeping the alignment, thickness and height.
         * Any other result leaves the wall as it was.
         */
        private WallGeom finalize(Object newVert) {
            if (newVert instanceof ICurve) {
                return new WallGeom((ICurve)newVert, d_geom.alignment, d_geom.thickness, d_geom.height);
            }
            else {
                return d_geom;
            }
        }


    }


    /**
     * Drags one side quad along its normal to change the wall thickness.
     */
    private static class ThicknessHandle extends AExtrudeHandle<WallGeom> {
        private final int d_faceIx;

        public ThicknessHandle(WallGeom wallGeom, int faceIx) {
            super(wallGeom);
            this.d_faceIx = faceIx;
        }


        @Override
        public boolean equals(Object o) {
            return super.equals(o)
                    && o instanceof ThicknessHandle && ((ThicknessHandle)o).d_faceIx == d_faceIx;
        }

        /**
         * Rebuilds the mesh and returns the quad at the stored slot. That quad's normal is also
         * the drag direction.
         */
        @Override
        public IGeom getGeom() {
            Mesh m = getManipGeom().toMesh(null);
            return m.getPrimitive(d_faceIx);
        }


        @Override
        protected Vector3d getExtrudeDir(WallGeom manipGeom) {
            Mesh m = getManipGeom().toMesh(null);
            Quad q = (Quad) m.getPrimitive(d_faceIx);
            return q.getNormal();
        }


        @Override
        protected WallGeom extrude(WallGeom manipGeom, Vector3d direction, double distance) {
            // A CENTER wall grows on both sides, so one side moving by the distance changes the
            // full thickness by twice that amount.
            if (manipGeom.alignment == Alignment.CENTER)
                distance *= 2.0;

            double nThickness = manipGeom.thickness + distance;
            Alignment nAlignment = manipGeom.alignment;
            // A negative result flips the wall to the other side of the curve. For example, LEFT
            // with thickness 0.2 dragged by -0.5 becomes RIGHT with thickness 0.3, while a CENTER
            // wall keeps CENTER.
            if (nThickness < 0) {
                nAlignment = manipGeom.alignment.opposite();
                nThickness = -nThickness;
            }


            return new WallGeom( manipGeom.refCurve, nAlignment, nThickness, manipGeom.height);
        }
         
    }
}
