/*
 * Stores a planar polygon with one or more loops as one flat point array, where loopOffsets gives
 * the start index of each loop. The normal and plane come from the first loop. Triangulation
 * projects every point into the plane's 2D frame, runs an even-odd Delaunay triangulation over all
 * loop edges, and maps the output back to 3D. Transform and optimize return new instances, or the
 * same one when no point changed.
 */
package melvotra.geometry.objs;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.delaunay.MeshBuilder;
import melvotra.delaunay.TriangulatorInfo;
import melvotra.geometry.AABox;
import melvotra.geometry.ConvexHull;
import melvotra.geometry.GeomConstants;
import melvotra.geometry.Plane3d;
import melvotra.geometry.Util;
import melvotra.geometry.Util3D;
import melvotra.geometry.manip.IHandle;
import melvotra.geometry.manip.IManipulatable;
import melvotra.geometry.search.ITest;
import melvotra.scene3d.picking.IIsectCollector;
import melvotra.scene3d.picking.IIsectFilter;

/**
 * Multi loop poly
 */
public class GeneralPoly extends AFace implements IPolygon, IManipulatable {
	static final long serialVersionUID = 1L;

	public final Point3d[] points;
	public final int[] loopOffsets;

	public GeneralPoly(Collection<Point3d> loop, int... loopOffsets) {
		this(loop.toArray(new Point3d[loop.size()]), loopOffsets);
	}

	public GeneralPoly(Point3d[] points, int... loopOffsets) {
		assert(points.length >= 3);
		// Only checks that each offset lies within the point array; their order is not checked.
		assert(checkLoopOffsets(points, loopOffsets));
		this.points = points;
		this.loopOffsets = loopOffsets;
	}

	public GeneralPoly(Point3d[][] loops) {
		int totalPoints = 0;
		for (int i = 0; i < loops.length; ++i) {
			totalPoints += loops[i].length;
		}

		this.points = new Point3d[totalPoints];
		int offsets = 0;
		this.loopOffsets = new int[loops.length];
		for (int i = 0; i < loops.length; ++i) {
			// Loops are concatenated in order: loops of 4 and 3 points give offsets {0, 4} over 7
			// points.
			this.loopOffsets[i] = offsets;
			Point3d[] loop = loops[i];
			for (int j = 0; j < loop.length; ++j) {
				this.points[offsets + j] = loop[j];
			}
			offsets += loops[i].length;
		}
	}

	@Override
	public IPolygon toPoly(double res) {
		return this;
	}

	@Override
	public Plane3d getPlane() {
		// A zero-length point array can arrive through the Point3d[][] constructor, which has no
		// size assertion.
		if (this.points.length == 0) {
			// no points: fall back to the XY plane
			return new Plane3d(0, 0, 1, 0);
		}

		Vector3d n = getNormal();
		return new Plane3d(n, this.points[0]);
	}

	public static boolean checkLoopOffsets(Point3d[] points, int ... offsets) {
		for (int i : offsets) {
			if (i < 0 || i >= points.length) {
				return false;
			}
		}
		return true;
	}

	@Override
	public GeneralPoly optimize(IPointOptimizer opt) {
		if (opt instanceof NullOptimizer) {
			return this;
		}

		boolean xformed = false;
		Point3d[] ret = new Point3d[this.points.length];
		for (int i = 0; i < this.points.length; ++i) {
			ret[i] = opt.getExisting(this.points[i]);
			// Compared by identity, so only a replaced point object counts as a change.
			xformed |= ret[i] != this.points[i];
		}

		return xformed ? new GeneralPoly(ret, this.loopOffsets) : this;
	}

	@Override
	public AABox getBoundingBox(AABox box) {
		box.add(this.points);
		return box;
	}

	@Override
	public IDOF getDOF() {
		return IDOF.FREE;
	}

	@Override
	public GeneralPoly transform(Matrix4d mat) {
		return new GeneralPoly(GeomUtil.xformVerts(this.points, mat), this.loopOffsets);
	}

	@Override
	public int getNumLoops() {
		return this.loopOffsets.length;
	}

	@Override
	public int getNumPoints(int loop) {
		assert(loop >= 0 && loop < loopOffsets.length);
		if (loop == loopOffsets.length - 1) {
			// The last loop runs to the end of the array: with offsets {0, 4} and 7 points, loop 0
			// has 4 points and loop 1 has 3.
			return this.points.length - this.loopOffsets[loop];
		}
		return this.loopOffsets[loop + 1] - this.loopOffsets[loop];
	}

	@Override
	public Point3d getPoint(int loop, int vert) {
		assert(loop >= 0 && loop < loopOffsets.length);
		return this.points[this.loopOffsets[loop] + vert];
	}

	@Override
	public Vector3d getNormal() {
		List<Point3d> outerLoop = Arrays.asList(this.points);
		if (this.loopOffsets.length > 1) {
			// The first loop is taken as the points before the second offset; with only one loop,
			// every point is used.
			outerLoop = outerLoop.subList(0, this.loopOffsets[1]);
		}
		Vector3d ret = Util3D.simplePolygonNormal(outerLoop, 0);

		if (ret == null) {
			// A shared zero vector stands in when no normal can be found, for example when the
			// outer loop is degenerate.
			return GeomConstants.VEC3D_ZERO;
		}
		return ret;
	}

	@Override
	public void getBoundary(List<ICurve> ret) {
		PolyUtil.getBoundary(ret, this);
	}

	@Override
	public Mesh triangulate(double linTol) {
		Map<Point2d, Point3d> projMap = new HashMap<Point2d, Point3d>();

		// The plane is fitted over all points, not just the outer loop; a null plane gives an
		// empty mesh.
		Plane3d plane = Util3D.simplePolygonPlane(Arrays.asList(this.points), 0);

		if (plane == null) {
			return new Mesh(new Point3d[0], new int[0], Mesh.PT_TRIANGLES, 0);
		}

		Matrix4d toPlane = Util.getWorldToLocalXform(plane);
		Matrix4d fromPlane = Util.getLocalToWorldXform(plane);

		Point2d[] proj = new Point2d[this.points.length];

		MeshBuilder mb = new MeshBuilder(1e-06);

		for (int i = 0; i < this.points.length; ++i) {
			Point2d p = Util3D.xform2d(toPlane, this.points[i]);
			// Keyed by the projected 2D point so that vertices coming out of the triangulator can
			// be traced back to the exact original 3D points.
			projMap.put(p, this.points[i]);
			proj[i] = p;
		}

		for (int l = 0; l < this.loopOffsets.length; ++l) {
			int loopSize = getNumPoints(l);
			int loopOffset = this.loopOffsets[l];

			for (int i = 0; i < loopSize; ++i) {
				// The modulo adds the closing edge from each loop's last point back to its first.
				mb.addEdge(proj[loopOffset + i], proj[loopOffset + (i + 1) % loopSize]);
			}
		}

		melvotra.delaunay.Mesh m = mb.build();

		boolean status = m.triangulateEvenOdd(0, 0);

		if (!status) {
			return new Mesh(new Point3d[0], new int[0], Mesh.PT_TRIANGLES, 0);
		}

		Map<Point3d, Integer> threePoints = new LinkedHashMap<Point3d, Integer>();
		TriangulatorInfo tri = m.getOutput();

		int[] originalToUnique = new int[tri.points.length];

		// update triangles to point to unique set of 3d points, and keep track
		// of unique set of points
		for (int i = 0; i < tri.points.length; ++i) {
			Point2d p = tri.points[i];
			Point3d tp = projMap.get(p);
			if (tp == null) {
				// Points the triangulator created itself have no original, so they are lifted back
				// from the plane's local frame at height zero.
				tp = Util3D.xform(fromPlane, new Point3d(p.x, p.y, 0));
			}
			Integer pix = threePoints.get(tp);
			// The LinkedHashMap keeps insertion order, so each index handed out here matches that
			// point's position in the keySet array built below.
			if (pix == null) {
				pix = threePoints.size();
				threePoints.put(tp, pix);
			}
			originalToUnique[i] = pix;
		}

		for (int i = 0; i < tri.triangles.length; ++i) {
			// Triangle indices are rewritten in place, so triangles that shared a duplicated 2D
			// point now share one 3D vertex.
			tri.triangles[i] = originalToUnique[tri.triangles[i]];
		}

		return new Mesh(threePoints.keySet().toArray(new Point3d[threePoints.size()]), tri.triangles, Mesh.PT_TRIANGLES);
	}

	@Override
	public boolean intersectsBox(Object o, IIsectFilter f, ConvexHull box) {
		return PolyUtil.intersectsBox(o, this, f, box);
	}

	@Override
	public void pickPoints(IIsectCollector out, IIsectFilter f, Object generator, Point3d zero, Point3d one, Vector3d dir, ITest<AABox> filter) {
		PolyUtil.pickPoints(this, out, f, generator, zero, one, dir, filter);
	}

	@Override
	public Point3d project(Point3d p) {
		return getPlane().projectOntoPlane(p);
	}

	@Override
	public PointClassify classify(Point3d p, double tol) {
		return PolyUtil.classify(this, p, tol);
	}

	@Override
	public Collection<? extends IHandle> generateManipHandles() {
		return PolyUtil.generateManipHandles(this);
	}
}
