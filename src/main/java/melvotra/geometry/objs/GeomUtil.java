/*
 * Static helpers that break geometry into primitives, tessellate it, group it and test transform
 * matrices. The explode methods recurse through canExplode/explode until each item matches a
 * requested primitive class; flag bits 1, 2 and 4 select faces, curves and points.
 * convertToLineSegs and convertToTriangles feed that output into getSegments or triangulate and
 * turn the mesh indices into LineSeg or Triangle lists. getRotation underlies
 * isAxisAlignedTransform and isZRotation, which the IDOF constants call. Polygon helpers pass
 * straight through to PolyUtil, and the only shared state is the public AXIS_VECS array.
 */
package melvotra.geometry.objs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.vecmath.AxisAngle4d;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.GeomConstants;
import melvotra.geometry.Util3D;
import melvotra.util.Pair;
import melvotra.util.theUtil;

public class GeomUtil {
	/**
	 * Ordered negative then positive per axis, so indices 2k and 2k+1 are opposite directions of
	 * axis k (0 = X, 1 = Y, 2 = Z).
	 */
	public static final Vector3d[] AXIS_VECS = new Vector3d[] {
		new Vector3d(-1, 0, 0),
		new Vector3d(1, 0, 0),
		new Vector3d(0, -1, 0),
		new Vector3d(0, 1, 0),
		new Vector3d(0, 0, -1),
		new Vector3d(0, 0, 1)
	};

	public static List<IPrimitive> explodeToTypes(final IGeom geom, final int flags) {
		return explodeToTypes(Arrays.asList(geom), flags);
	}

	/**
	 * The output is pre-sized from getNumPrims(flags), and the assert requires that count to equal
	 * what the recursive explode yields for the same flags; for example, flags 3 collects IFace
	 * and ICurve items.
	 */
	public static List<IPrimitive> explodeToTypes(final Collection<? extends IGeom> coll, final int flags) {
		final Class[] classes = getPrimClasses(flags);
		int total = 0;
		for(final IGeom geom : coll) {
			total += geom.getNumPrims(flags);
		}
		final List<IPrimitive> out = new ArrayList<IPrimitive>(total);
		explodeToTypes(coll, classes, out);
		assert(out.size() == total);
		return out;
	}

	public static <T extends IPrimitive> List<T> explode(final IGeom geom, final Class<? extends T>... classes) {
		return explode(Arrays.asList(geom), classes);
	}

	/**
	 * Unlike the flag version, the list is not pre-sized and there is no count check.
	 */
	public static <T extends IPrimitive> List<T> explode(final Collection<? extends IGeom> coll, final Class<? extends T>... classes) {
		final List<T> out = new ArrayList<T>();
		explodeToTypes(coll, classes, out);
		return out;
	}

	/**
	 * Depth-first walk that keeps input order. A geom that already matches a class is added whole
	 * and not exploded further. A non-matching, non-explodable geom is dropped. The unchecked cast
	 * is backed by the isType test.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends IPrimitive> void explodeToTypes(final Collection<? extends IGeom> coll, final Class<? extends T>[] classes, final List<T> out) {
		for(final IGeom geom : coll) {
			if(isType(geom, classes)) {
				out.add((T)geom);
			} else
			if (geom.canExplode()) {
				explodeToTypes(geom.explode(new ArrayList<IGeom>()), classes, out);
			}
		}
	}

	/**
	 * The identity check on the shared EmptyGeom instance avoids a count; otherwise a geom holding
	 * no faces, curves or points counts as empty.
	 */
	public static boolean isEmpty(final IGeom geom) {
		// 7 = faces | curves | points
		return geom == EmptyGeom.INSTANCE || geom.getNumPrims(7) == 0;
	}

	private static Class<? extends IPrimitive>[] getPrimClasses(final int flags) {
		// bit 1 = faces, bit 2 = curves, bit 4 = points
		final int filtered = flags & 7;
		final Class[] classes = new Class[Integer.bitCount(filtered)];
		int idx = 0;
		if((filtered & 1) != 0) classes[idx++] = IFace.class;
		if((filtered & 2) != 0) classes[idx++] = ICurve.class;
		if((filtered & 4) != 0) classes[idx++] = Point.class;
		return classes;
	}

	/**
	 * Returns true on the first class that matches; with no classes, or a null obj, the result is
	 * false.
	 */
	public static boolean isType(final Object obj, final Class... classes) {
		for(int idx = 0; idx < classes.length; idx++) {
			if(classes[idx].isInstance(obj)) {
				return true;
			}
		}
		return false;
	}

	public static IPolygon newPoly(final Point3d[] verts) {
		return PolyUtil.newPoly(verts);
	}

	public static IPolygon newPoly(final Point3d[] verts, final int[] loopIdx) {
		return PolyUtil.newPoly(verts, loopIdx);
	}

	public static IPolygon newPoly(final Point3d[][] verts) {
		return PolyUtil.newPoly(verts);
	}

	public static boolean polysEqual(final IPolygon p1, final IPolygon p2) {
		return PolyUtil.polysEqual(p1, p2);
	}

	/**
	 * True only if every bit of req is set in caps. For example, caps 6 with req 2 is true, with
	 * req 3 is false, and req 0 is always true.
	 */
	public static boolean test(final int caps, final int req) {
		return (caps & req) == req;
	}

	/**
	 * A zero on any diagonal entry returns true before the rotation is examined. After that, a
	 * skewed matrix (null rotation) is rejected, a zero angle is accepted, and otherwise the
	 * normalized axis must lie within 1e-6 of one of the six axis directions.
	 */
	public static boolean isAxisAlignedTransform(final Matrix4d xform) {
		// check scale
		if (
			xform.m00 == 0 ||
			xform.m11 == 0 ||
			xform.m22 == 0
		) {
			return true;
		}

		// check rotation
		final AxisAngle4d aa = getRotation(xform);
		if(aa == null) {
			return false;
		}
		if(aa.angle == 0) {
			return true;
		}

		final Vector3d vec = new Vector3d(aa.x, aa.y, aa.z);
		vec.normalize();
		if(
			!vec.epsilonEquals(GeomConstants.VEC3D_XPOS, 1.0e-6) &&
			!vec.epsilonEquals(GeomConstants.VEC3D_XNEG, 1.0e-6) &&
			!vec.epsilonEquals(GeomConstants.VEC3D_YPOS, 1.0e-6) &&
			!vec.epsilonEquals(GeomConstants.VEC3D_YNEG, 1.0e-6) &&
			!vec.epsilonEquals(GeomConstants.VEC3D_ZPOS, 1.0e-6) &&
			!vec.epsilonEquals(GeomConstants.VEC3D_ZNEG, 1.0e-6)
		) {
			return false;
		}

		// The angle is measured in quarter turns and must be whole. For example, angle π gives
		// 2.0, fraction 0, so the result is true. Angle π/4 gives 0.5, so the result is false.
		final double rot = Math.abs(aa.angle / (Math.PI/2.0));
		return theUtil.eq0(rot - Math.floor(rot), 1.0e-6);
	}

	/**
	 * Each boundary curve is paired with the index of its face in the exploded face list, so
	 * curves of one face share an index. The capacity is only a hint, because one face can yield
	 * several curves.
	 */
	public static List<Pair<ICurve, Integer>> getFaceOutlines(final IGeom geom) {
		final List<ICurve> crvs = new ArrayList<ICurve>();
		final List<Pair<ICurve, Integer>> out = new ArrayList<Pair<ICurve, Integer>>(geom.getNumPrims(1));
		final List<IPrimitive> faces = explodeToTypes(geom, 1);
		for(int i = 0; i < faces.size(); i++) {
			final IFace face = (IFace)faces.get(i);
			if(face == null) continue;
			// The scratch list is reused, so it must be cleared before each face appends its
			// boundary.
			crvs.clear(); 
			face.getBoundary(crvs);
			for(final ICurve crv : crvs) {
				out.add(new Pair<ICurve, Integer>(crv, i));
			}
		}
		return out;
	}

	public static void getBoundary(final List<ICurve> out, final IPolygon poly) {
		PolyUtil.getBoundary(out, poly);
	}

	public static Point3d[] getAllVerts(final IPolygon poly) {
		return PolyUtil.getAllVerts(poly, false);
	}

	public static Point3d[][] getLoops(final IPolygon poly) {
		return PolyUtil.getLoops(poly, false);
	}

	public static int[] getLoopOffsets(final IPolygon poly) {
		return PolyUtil.getLoopOffsets(poly, false);
	}

	/**
	 * Only GeomGroup is opened, recursively in child order; any other geom, explodable or not, is
	 * added whole.
	 */
	public static void flatten(final IGeom geom, final List<IGeom> out) {
		if(geom instanceof GeomGroup) {
			for(final IGeom child : ((GeomGroup)geom).children) {
				flatten(child, out);
			}
		} else {
			out.add(geom);
		}
	}

	public static List<IGeom> flatten(final IGeom geom) {
		final List<IGeom> out = new ArrayList<IGeom>();
		flatten(geom, out);
		return out;
	}

	/**
	 * Accepts a zero angle about any axis, or an axis whose x and y are within 1e-9 of zero and
	 * whose z is not. The raw, unnormalized axis components are compared. A null rotation gives
	 * false.
	 */
	public static boolean isZRotation(final Matrix4d xform) {
		final AxisAngle4d aa = getRotation(xform);
		if(aa == null) {
			return false;
		}
		return theUtil.eq0(aa.angle, 1.0e-9) || (theUtil.eq0(aa.x, 1.0e-9) && theUtil.eq0(aa.y, 1.0e-9) && !theUtil.eq0(aa.z, 1.0e-9));
	}

	public static AxisAngle4d getRotation(final Matrix4d xform) {
		final AxisAngle4d out = new AxisAngle4d();
		out.set(xform);
		// The exact result (0,1,0,0) is treated as ambiguous, so the rotation is rebuilt from the
		// signs of the diagonal.
		if(out.x == 0 && out.y == 1 && out.z == 0 && out.angle == 0) {
			final double signX = Math.signum(xform.m00);
			final double signY = Math.signum(xform.m11);
			final double signZ = Math.signum(xform.m22);
			// Any zero diagonal entry, or any off-diagonal entry of the 3x3 part beyond 1e-12,
			// means the matrix is not a pure scale or flip, so null is returned.
			if(signX == 0 || signY == 0 || signZ == 0 ||
				!theUtil.eq0(xform.m01, 1.0e-12) ||
				!theUtil.eq0(xform.m10, 1.0e-12) ||
				!theUtil.eq0(xform.m20, 1.0e-12) ||
				!theUtil.eq0(xform.m02, 1.0e-12) ||
				!theUtil.eq0(xform.m21, 1.0e-12) ||
				!theUtil.eq0(xform.m12, 1.0e-12)
			) {
				return null; //skew/transform
			} else {
				// The axis whose diagonal sign differs from the other two gets a half turn. For
				// example, diag(2,-3,-3) yields (1,0,0,π), and diag(1,1,-1) yields (0,0,1,π). When
				// all three signs are equal, the result is a zero angle about Z.
				if(signX != signY && signY == signZ) {
					out.set(1, 0, 0, Math.PI);
				} else
				if(signX != signY && signX == signZ) {
					out.set(0, 1, 0, Math.PI);
				} else
				if(signX == signY && signY != signZ) {
					out.set(0, 0, 1, Math.PI);
				}else {
					out.set(0, 0, 1, 0);
				}
			}
		}
		return out;
	}

	public static Point3d[] xformVerts(final Point3d[] verts, final Matrix4d xform) {
		// Returns a new array, index-aligned with verts; an empty input gives an empty output.
		final Point3d[] out = new Point3d[verts.length];
		for(int i = 0; i < verts.length; i++) {
			out[i] = Util3D.xform(xform, verts[i]);
		}
		return out;
	}

	/**
	 * Picks the axis with the largest absolute dot product and keeps its sign. Ties keep the
	 * earlier axis, because the comparison is strict. For example, (0.2,-0.9,0.3) returns YNEG. A
	 * zero vector leaves the index at -1 and returns XNEG. The returned vectors are the shared
	 * constants.
	 */
	public static Vector3d getClosestAxis(final Vector3d vec) {
		double closestVal = 0;
		int closestIdx = -1;
		final Vector3d[] dirs = new Vector3d[] {GeomConstants.VEC3D_XPOS, GeomConstants.VEC3D_YPOS, GeomConstants.VEC3D_ZPOS};
		for(int i = 0; i < dirs.length; i++) {
			final double val = vec.dot(dirs[i]);
			if(Math.abs(val) > Math.abs(closestVal)) {
				closestVal = val;
				closestIdx = i;
			}
		}
		if(closestIdx == -1) {
			return GeomConstants.VEC3D_XNEG;
		}
		if(closestVal < 0) {
			switch(closestIdx) {
			case 0: return GeomConstants.VEC3D_XNEG;
			case 1: return GeomConstants.VEC3D_YNEG;
			case 2: return GeomConstants.VEC3D_ZNEG;
			}
		}
		return dirs[closestIdx];
	}

	public static List<LineSeg> getLineSegs(final double tolerance, final ICurve... curves) {
		return getLineSegs(tolerance, Arrays.asList(curves));
	}

	public static List<LineSeg> getLineSegs(final double tolerance, final Collection<? extends ICurve> coll) {
		final List<LineSeg> out = new ArrayList<LineSeg>();
		for(final ICurve crv : coll) {
			final Mesh mesh = crv.getSegments(tolerance);
			// Indices are read in pairs as segment endpoints, so the mesh must supply an even
			// count.
			for(int i = 0; i < mesh.indices.length; ) {
				final Point3d a = mesh.vertices[mesh.indices[i++]];
				final Point3d b = mesh.vertices[mesh.indices[i++]];
				out.add(new LineSeg(a, b));
			}
		}
		return out;
	}

	public static List<LineSeg> convertToLineSegs(final double tolerance, final IGeom geom) {
		return convertToLineSegs(tolerance, Arrays.asList(geom));
	}

	public static List<LineSeg> convertToLineSegs(final double tolerance, final Collection<? extends IGeom> coll) {
		// Flag 2 selects curves, and the filter narrows the result to ICurve instances.
		final List<IPrimitive> prims = explodeToTypes(coll, 2);
		return getLineSegs(tolerance, theUtil.filter(prims, ICurve.class));
	}

	public static List<Triangle> convertToTriangles(final double tolerance, final IGeom geom) {
		return convertToTriangles(tolerance, Arrays.asList(geom));
	}

	public static List<Triangle> convertToTriangles(final double tolerance, final Collection<? extends IGeom> coll) {
		// Flag 1 selects faces.
		final List<IPrimitive> prims = explodeToTypes(coll, 1);
		return getTriangles(tolerance, theUtil.filter(prims, IFace.class));
	}

	public static List<Triangle> getTriangles(final double tolerance, final IFace... faces) {
		return getTriangles(tolerance, Arrays.asList(faces));
	}

	public static List<Triangle> getTriangles(final double tolerance, final Collection<? extends IFace> coll) {
		final List<Triangle> out = new ArrayList<Triangle>();
		for(final IFace face : coll) {
			final Mesh mesh = face.triangulate(tolerance);
			// Indices are read three at a time, one triangle each, so the count must be a multiple
			// of three.
			for(int i = 0; i < mesh.indices.length; ) {
				final Point3d a = mesh.vertices[mesh.indices[i++]];
				final Point3d b = mesh.vertices[mesh.indices[i++]];
				final Point3d c = mesh.vertices[mesh.indices[i++]];
				out.add(new Triangle(a, b, c));
			}
		}
		return out;
	}

	/**
	 * Zero geoms give the EmptyGeom singleton, and one geom is returned unwrapped; the group is
	 * built over a list view of the varargs array.
	 */
	public static IGeom group(final IGeom... geoms) {
		if(geoms.length == 0) return EmptyGeom.INSTANCE;
		if(geoms.length == 1) return geoms[0];
		return new GeomGroup(Arrays.asList(geoms));
	}

	public static IGeom group(final Collection<? extends IGeom> coll) {
		if(coll.isEmpty()) return EmptyGeom.INSTANCE;
		if(coll.size() == 1) return coll.iterator().next();
		return new GeomGroup(coll);
	}

	/**
	 * The result can be EmptyGeom, a single primitive or a group, depending on how many primitives
	 * match.
	 */
	public static IGeom filter(final IGeom geom, final int flags) {
		return group(explodeToTypes(geom, flags));
	}

	public static IDOF groupDOFs(final Collection<? extends IDOF> coll) {
		// A Set argument is used as is. Any other collection is copied into a HashSet, so equal
		// DOFs collapse and an empty input gives FREE.
		final Set<IDOF> unique = coll instanceof Set ? (Set<IDOF>)coll : new HashSet<IDOF>(coll);
		if(unique.isEmpty()) return IDOF.FREE;
		if(unique.size() == 1) return unique.iterator().next();
		return new IDOF.CompositeDOF(unique);
	}

	/**
	 * Each consecutive pair becomes a spline segment, with neighbouring points as guides. Open
	 * paths repeat their end points as padding, and loops wrap around. For three points open, the
	 * segments are (P0,P0,P1,P2) and (P0,P1,P2,P2). With two points, a straight LineSeg is
	 * returned and the loop flag is ignored.
	 */
	public static ICurve generatePathCatmullRom(final List<Point3d> positions, final boolean loop, final CatmullRomSpline.Type type) {
		assert(positions.size() >= 2);
		if(positions.size() == 2) {
			return new LineSeg(positions.get(0), positions.get(1));
		}
		final Point3d startPad, endPad;
		if(loop) {
			startPad = positions.get(positions.size() - 1);
			endPad = positions.get(0);
		} else {
			startPad = positions.get(0);
			endPad = positions.get(positions.size() - 1);
		}
		final ICurve[] curves = new ICurve[loop ? positions.size() : positions.size() - 1];
		Point3d prev = startPad;
		for(int i = 0; i < positions.size() - 1; i++) {
			final Point3d cur = positions.get(i);
			final Point3d next = positions.get(i + 1);
			final Point3d after = (i == positions.size() - 2) ? endPad : positions.get(i + 2);
			curves[i] = new CatmullRomSpline(type, prev, cur, next, after);
			prev = cur;
		}
		// The closing segment runs from the last point back to the first. For three points, it is
		// (P1,P2,P0,P1), with prev left at the last cur of the loop.
		if(loop) {
			Point3d cur = startPad;
			final Point3d next = endPad;
			final Point3d after = positions.get(1);
			curves[curves.length - 1] = new CatmullRomSpline(type, prev, cur, next, after);
		}

		return new PolyCurve(curves);
	}
}
