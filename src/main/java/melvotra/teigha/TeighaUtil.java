package melvotra.teigha;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import javax.vecmath.Matrix4d;
import javax.vecmath.Vector3d;

import melvotra.geometry.GeomConstants;
import melvotra.geometry.Plane3d;
import melvotra.geometry.objs.GeomGroup;
import melvotra.geometry.objs.GeomUtil;
import melvotra.geometry.objs.IFace;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.IPrimitive;
import melvotra.geometry.objs.TransformedGeom;
import melvotra.scene3d.geom.IPropsSrc;
import melvotra.scene3d.geom.IUVObj;
import melvotra.scene3d.geom.PropsBuilder;
import melvotra.scene3d.geom.UVBuilder;
import melvotra.util.Pair;
import melvotra.util.theUtil;

public class TeighaUtil {
  //----------------------------------------------------------------
  // Local Coord System math
  //----------------------------------------------------------------
  /**
   * Gets a transformation matrix that will transform from world coordinates
   * into the local coordinates defined by the given plane.
   */
  public static Matrix4d getWorldToLocalXform(Plane3d localPlane) {
    Vector3d localX = new Vector3d();
    Vector3d localY = new Vector3d();
    Vector3d localZ = new Vector3d();
    getLocalAxes(localPlane, localX, localY, localZ);

    // Note p = w*z
    double x = localZ.x*localPlane.w;
    double y = localZ.y*localPlane.w;
    double z = localZ.z*localPlane.w;
    double d0 = localX.x*x + localX.y*y + localX.z*z;
    double d1 = localY.x*x + localY.y*y + localY.z*z;
    double d2 = localZ.x*x + localZ.y*y + localZ.z*z;

    return new Matrix4d(localX.x, localX.y, localX.z, d0,
                        localY.x, localY.y, localY.z, d1,
                        localZ.x, localZ.y, localZ.z, d2,
                        0,        0,        0,        1);
  }

  /**
   * Converts from local coord system to world coords.<p>
   *
   * The rotation part is the transpose of the one in getWorldToLocalXform(...).
   *
   * @see #getWorldToLocalXform(Plane3d)
   */
  public static Matrix4d getLocalToWorldXform(Plane3d localPlane) {
    Vector3d localX = new Vector3d();
    Vector3d localY = new Vector3d();
    Vector3d localZ = new Vector3d();
    getLocalAxes(localPlane, localX, localY, localZ);

    // Note p = w*z
    double x = -localZ.x*localPlane.w;
    double y = -localZ.y*localPlane.w;
    double z = -localZ.z*localPlane.w;

    // transposed from getWorldToLocalXform
    return new Matrix4d(localX.x, localY.x, localZ.x, x,
                        localX.y, localY.y, localZ.y, y,
                        localX.z, localY.z, localZ.z, z,
                        0,        0,        0,        1);
  }

  /**
   * Gets the local +x and +y axes of the plane, with the plane normal as +z.
   */
  private static void getLocalAxes(Plane3d localPlane, Vector3d localX, Vector3d localY, Vector3d localZ) {
    localPlane.getNormal(localZ);
    if (Math.abs(localZ.x) < 1/64.0 && Math.abs(localZ.y) < 1/64.0) {
      // center normal lies close to z axis, use y for reference
      localX.cross(GeomConstants.VEC3D_YPOS, localZ);
    } else {
      // tilted normal, use z for reference
      localX.cross(GeomConstants.VEC3D_ZPOS, localZ);
    }
    localX.normalize();
    localY.cross(localZ, localX);
    localY.normalize();
  }

  public static class SplitGeom {
    /**
     * The original geom.
     */
    public final IGeom original;

    /**
     * The faces in the geom, or original if the geom contained only faces.  This may be null if there were
     * no faces in the geom.  Will have the same transform as original.
     */
    public final IGeom faces;

    /**
     * The non-face primitives, or the original geom if there were no faces.  This may be null if there were
     * only faces in the geom.  Will have the same transform as original.
     */
    public final IGeom nonFaces;

    /**
     * Primitive indices in the original geom of each face in faces. If null, faceIdx == primIdx.
     */
    public final int[] faceOffsets;

    public SplitGeom(IGeom original, IGeom faces, IGeom nonFaces, int[] faceOffsets) {
      this.original = original;
      this.faces = faces;
      this.nonFaces = nonFaces;
      this.faceOffsets = faceOffsets;
    }

    public Pair<IPropsSrc, IUVObj> getFaceProps(IPropsSrc props, IUVObj uvObj) {
      return getProps(props, uvObj, faces, faceOffsets);
    }

    public Pair<IPropsSrc, IUVObj> getNonFaceProps(IPropsSrc props, IUVObj uvObj) {
      int[] inverted = faceOffsets != null ? invertOffsets(faceOffsets, original.getNumPrims(7)) : null;
      return getProps(props, uvObj, nonFaces, inverted);
    }

    private static Pair<IPropsSrc, IUVObj> getProps(IPropsSrc props, IUVObj uvObj, IGeom split, int[] primOffsets) {
      PropsBuilder propsBuilder = new PropsBuilder();
      UVBuilder uvBuilder = new UVBuilder();
      if (primOffsets == null) {
        int numPrims = split.getNumPrims(7);
        propsBuilder.add(props, numPrims);
        uvBuilder.add(uvObj, numPrims);
      } else {
        for (int i : primOffsets) {
          propsBuilder.add(props.get(i));
          uvBuilder.add(uvObj.get(i));
        }
      }
      return new Pair<IPropsSrc, IUVObj>(propsBuilder.finalizeProps(), uvBuilder.finish());
    }

    private static int[] invertOffsets(int[] faceOffsets, int primCount) {
      int[] ret = new int[primCount - faceOffsets.length];
      int retIdx = 0;
      int srcIdx = 0;
      for (int offsetIdx = 0; offsetIdx < faceOffsets.length; offsetIdx++) {
        while (srcIdx < faceOffsets[offsetIdx]) {
          ret[retIdx++] = srcIdx++;
        }
        srcIdx++; // skip index in faceOffsets
      }
      while (srcIdx < primCount) {
        ret[retIdx++] = srcIdx++;
      }
      return ret;
    }
  }

  public static SplitGeom splitGeom(IGeom geom, Map<IGeom, SplitGeom> geomCache) {
    if (geomCache == null) geomCache = new IdentityHashMap<IGeom, SplitGeom>();
    else {
      SplitGeom split = geomCache.get(geom);
      if (split != null) return split;
    }

    int numFaces = geom.getNumPrims(1);
    int numNonFaces = geom.getNumPrims(6);
    if (numFaces <= 0 || numNonFaces <= 0) {
      if (numFaces > 0) return new SplitGeom(geom, geom, null, null);
      else              return new SplitGeom(geom, null, geom, null);
    }

    SplitGeom split;
    if (geom instanceof TransformedGeom) {
      TransformedGeom tGeom = (TransformedGeom)geom;
      SplitGeom nested = splitGeom(tGeom.geom, geomCache);
      assert nested.faces != null && nested.nonFaces != null;
      split = new SplitGeom(geom, new TransformedGeom(tGeom.xform, nested.faces),
                                  new TransformedGeom(tGeom.xform, nested.nonFaces),
                                  nested.faceOffsets);
    } else if (geom instanceof GeomGroup) {
      GeomGroup group = (GeomGroup)geom;
      List<IGeom> faceGeoms = new ArrayList<IGeom>();
      List<IGeom> nonFaceGeoms = new ArrayList<IGeom>();
      List<Integer> faceIdxs = new ArrayList<Integer>();
      int primIdx = 0;
      for (IGeom child : group.children) {
        SplitGeom childSplit = splitGeom(child, geomCache);
        if (childSplit.faces != null) {
          faceGeoms.add(childSplit.faces);
          if (childSplit.faceOffsets != null) {
            for (int offset : childSplit.faceOffsets) {
              faceIdxs.add(primIdx + offset);
            }
          } else {
            int numChildFaces = childSplit.faces.getNumPrims(1);
            for (int i=0; i<numChildFaces; ++i) {
              faceIdxs.add(primIdx+i);
            }
          }
        }
        if (childSplit.nonFaces != null) {
          nonFaceGeoms.add(childSplit.nonFaces);
        }

        primIdx += child.getNumPrims(7);
      }
      assert !faceGeoms.isEmpty() && !nonFaceGeoms.isEmpty();
      split = new SplitGeom(geom, GeomUtil.group(faceGeoms),
                                  GeomUtil.group(nonFaceGeoms),
                                  theUtil.toIntArray(faceIdxs));
    } else {
      List<IPrimitive> faceGeom = new ArrayList<IPrimitive>(numFaces);
      List<IPrimitive> nonFaceGeom = new ArrayList<IPrimitive>(numNonFaces);
      int[] faceIdxs = new int[numFaces];

      List<?> primGeoms = GeomUtil.explodeToTypes(geom, 7);
      for (int i = 0; i < primGeoms.size(); i++) {
        IPrimitive prim = (IPrimitive)primGeoms.get(i);
        if (prim instanceof IFace) {
          faceIdxs[faceGeom.size()] = i;
          faceGeom.add(prim);
        } else {
          nonFaceGeom.add(prim);
        }
      }
      split = new SplitGeom(geom, GeomUtil.group(faceGeom), GeomUtil.group(nonFaceGeom), faceIdxs);
    }
    geomCache.put(geom, split);
    return split;
  }
}
