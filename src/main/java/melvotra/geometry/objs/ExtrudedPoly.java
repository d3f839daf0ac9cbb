/*
 * Models a solid made by sweeping a polygon along an extrusion vector: the polygon is the bottom
 * cap and the same polygon moved by the vector is the top cap. Box intersection, picking, find and
 * getAll build the bottom cap, the top cap and a quad mesh for the sides through explode() on
 * every call and hand the query to each part. Instances are never changed in place: transform,
 * optimize and the handles each return a new ExtrudedPoly. Editing uses one vertex handle per
 * polygon point on each cap, plus two handles that move the top or the bottom along the extrusion.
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
import melvotra.geometry.Plane3d;
import melvotra.geometry.Util;
import melvotra.geometry.Util3D;
import melvotra.geometry.manip.AExtrudeHandle;
import melvotra.geometry.manip.IHandle;
import melvotra.geometry.manip.IManipulatable;
import melvotra.geometry.search.IResult;
import melvotra.geometry.search.ITest;
import melvotra.scene3d.navtools.SnapMode;
import melvotra.scene3d.picking.IIsectCollector;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.scene3d.picking.ISnapConstraint;
import melvotra.scene3d.picking.PlanarConstraint;
import melvotra.util.Pair;
import melvotra.util.theUtil;

public class ExtrudedPoly implements IGeom, IManipulatable {
	private static final long serialVersionUID = 1L;

	public final IPolygon poly;
	public final Vector3d extrusion;

	public ExtrudedPoly(IPolygon poly, Vector3d extrusion) {
		this.poly = poly;
		this.extrusion = extrusion;
	}

	@Override
	public ExtrudedPoly optimize(IPointOptimizer opt) {
		IPolygon oPoly = poly.optimize(opt);
		// Returns the same instance when the optimizer left the polygon unchanged, so callers can
		// detect "nothing changed" by identity.
		return oPoly == poly ? this : new ExtrudedPoly(oPoly, extrusion);
	}

	@Override
	public AABox getBoundingBox(AABox box) {
		// bottom polygon plus the top, which is the polygon translated by the extrusion
		poly.getBoundingBox(box);
		new TransformedGeom(Util.translateMat(extrusion.x, extrusion.y, extrusion.z), poly).getBoundingBox(box);
		return box;
	}

	@Override
	public IDOF getDOF() {
		// extruded shapes can be transformed in all sorts of ways
		return IDOF.FREE;
	}

	@Override
	public IGeom transform(Matrix4d mat, XformOp op) {
		IPolygon newPoly = poly.transform(mat);
		Vector3d newExtrude = Util3D.xform(mat, extrusion);
		return new ExtrudedPoly(newPoly, newExtrude);
	}

	@Override
	public boolean canExplode() {
		return true; // sides are quads and top/bottom are the same as the polygon
	}

	@Override
	public int getNumPrims(int types) {
		// Each cap counts the polygon's primitives once, hence the doubling.
		int ret = poly.getNumPrims(types) * 2;
		if ((types & 1) != 0) {
			// sides are quads
			for (int i = 0; i < poly.getNumLoops(); ++i) {
				// One side quad per polygon edge, which is one per vertex because each loop is
				// closed; for loops of 4 and 3 points this adds 7.
				ret += poly.getNumPoints(i);
			}
		}
		return ret;
	}

	@Override
	public Collection<IGeom> explode(Collection<IGeom> ret) {
		IPolygon poly = this.poly;
		ret.add(poly);

		// Treated below as the start index of each loop in the flattened point arrays, matching
		// the loop-by-loop fill order used for the bottom points.
		int[] loopOffsets = PolyUtil.getLoopOffsets(poly, false);
		int numPoints = 0;

		for (int i = 0; i < poly.getNumLoops(); ++i) {
			numPoints += poly.getNumPoints(i);
		}

		int i = 0;
		// Layout: indices 0..numPoints-1 hold the bottom points, and the top copy of bottom point
		// k sits at k + numPoints.
		Point3d[] allPoints = new Point3d[numPoints * 2]; // for the top and bottom

		// points on bottom
		for (int loop_ix = 0; loop_ix < poly.getNumLoops(); ++loop_ix) {
			for (int pt_ix = 0; pt_ix < poly.getNumPoints(loop_ix); ++pt_ix) {
				allPoints[i++] = poly.getPoint(loop_ix, pt_ix);
			}
		}

		// create top
		Vector3d vec = this.extrusion;
		Point3d[] topVerts = new Point3d[numPoints];
		{
			while (i < allPoints.length) {
				Point3d topPt = new Point3d();
				// After the bottom pass, i equals numPoints, so i - numPoints walks the bottom
				// points in the same order.
				topPt.add(allPoints[i - numPoints], vec);
				allPoints[i] = topPt;
				topVerts[i - numPoints] = topPt;
				++i;
			}
		}

		// top
		ret.add(PolyUtil.newPoly(topVerts, loopOffsets));

		// sides
		int[] sideIndices = new int[numPoints * 4];
		i = 0;

		for (int loop_ix = 0; loop_ix < loopOffsets.length; ++loop_ix) {
			int loopStart = loopOffsets[loop_ix];
			int loopEnd = poly.getNumPoints(loop_ix);

			for (int pt_ix = 0; pt_ix < loopEnd; ++pt_ix) {
				final int botCurP = loopStart + pt_ix;
				// The modulo closes the loop: for a 4-point loop at offset 0, the last quad is
				// bottom 3, bottom 0, top 4, top 7.
				final int botNextP = loopStart + (pt_ix + 1) % loopEnd;
				final int topCurP = botCurP + numPoints;
				final int topNextP =  botNextP + numPoints;

				// Each quad is wound bottom-current, bottom-next, top-next, top-current.
				sideIndices[i++] = botCurP;
				sideIndices[i++] = botNextP;
				sideIndices[i++] = topNextP;
				sideIndices[i++] = topCurP;
			}
		}

		ret.add(new Mesh(allPoints, sideIndices, Mesh.PT_QUADS));

		return ret;
	}

	private List<IGeom> explode() {
		// Holds the bottom cap, the top cap and the side mesh, rebuilt on every call.
		List<IGeom> ret = new ArrayList<IGeom>(3);
		explode(ret);
		return ret;
	}

	@Override
	public boolean isAxisAlignedBlock(Matrix4d localToWorld) {
		return false;
	}

	@Override
	public boolean isShell() {
		return false;
	}

	@Override
	public boolean intersectsBox(Object o, IIsectFilter f, ConvexHull box) {
		for (IGeom p : explode()) {
			if (p.intersectsBox(o, f, box)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void pickPoints(IIsectCollector out, IIsectFilter f, Object generator, Point3d zero, Point3d one, Vector3d dir, ITest<AABox> filter) {
		for (IGeom p : explode()) {
			p.pickPoints(out, f, generator, zero, one, dir, filter);
		}
	}

	@Override
	public void find(ITest<AABox> filter, IResult<? super IPrimitive> out) {
		for (IGeom p : explode()) {
			p.find(filter, out);
		}
	}

	@Override
	public void getAll(IResult<? super IPrimitive> out) {
		for (IGeom p : explode()) {
			p.getAll(out);
		}
	}

	@Override
	public Collection<? extends IHandle> generateManipHandles() {
		List<IHandle> ret = new ArrayList<IHandle>();
		final int[] dirs = { 0, 1 };
		for (int top : dirs) {
			// The flag is passed as the handle's bottom argument, so it is true for the first
			// value of dirs and false for the second.
			boolean topBool = top == 0;
			for (int i = 0, ie = poly.getNumLoops(); i < ie; ++i) {
				for (int j = 0, je = poly.getNumPoints(i); j < je; ++j) {
					ret.add(new VertHandle(this, i, j, topBool));
				}
			}
		}

		ret.add(new ExtrusionHandle(this, true));
		ret.add(new ExtrusionHandle(this, false));

		return ret;
	}

	private static class VertHandle implements IHandle {
		private ExtrudedPoly geom;
		private final int loop, vert;
		private final boolean bottom;

		public VertHandle(ExtrudedPoly geom, int loop, int vert, boolean bottom) {
			this.geom = geom;
			this.loop = loop;
			this.vert = vert;
			this.bottom = bottom;
		}

		@Override
		public boolean equals(Object object) {
			// Equality uses loop, vertex and cap only; the geometry reference is not compared.
			if (object == this) {
				return true;
			}
			if (!(object instanceof VertHandle)) {
				return false;
			}
			VertHandle handle = (VertHandle) object;
			return handle.loop == this.loop && handle.vert == this.vert && handle.bottom == this.bottom;
		}

		@Override
		public Pair<SnapMode, IIsectFilter> getPickFilter() {
			return null;
		}

		@Override
		public IGeom getGeom() {
			return new Point(getLocation());
		}

		protected Point3d getLocation() {
			// Bottom handles report the polygon vertex itself; top handles add the extrusion to
			// it.
			Point3d ret = geom.poly.getPoint(loop, vert);
			if (!this.bottom) {
				ret = Util3D.add(ret, geom.extrusion);
			}
			return ret;
		}

		@Override
		public ISnapConstraint getConstraint(Point3d initial) {
			Plane3d plane;
			if (bottom) {
				// A bottom vertex stays in the polygon's own plane; a top vertex stays in the
				// parallel plane through its lifted position.
				plane = geom.poly.getPlane();
			} else {
				Vector3d n = geom.poly.getNormal();
				Point3d p = Util3D.add(geom.poly.getPoint(loop, vert), geom.extrusion);
				plane = new Plane3d(n, p);
			}

			return new PlanarConstraint(plane);
		}

		@Override
		public void begin(Point3d initial, ISnapConstraint constraint) { }

		@Override
		public ExtrudedPoly modify(Point3d world) throws Exception {
			if (!bottom) {
				// A top vertex is moved back by the extrusion so the edit lands on the base
				// polygon, which keeps the extrusion vector unchanged.
				world = Util3D.sub(world, geom.extrusion);
			}
			Point3d[][] loops = PolyUtil.getLoops(geom.poly, true);
			loops[loop][vert] = world;
			// The new shape replaces geom, so later modify calls build on the latest edit, and end
			// returns the final one.
			geom = new ExtrudedPoly(PolyUtil.newPoly(loops), geom.extrusion);
			return geom;
		}

		@Override
		public Object end() {
			return geom;
		}
	}

	private static class ExtrusionHandle extends AExtrudeHandle<ExtrudedPoly> {
		private final boolean d_top;

		public ExtrusionHandle(ExtrudedPoly geom, boolean top) {
			super(geom);
			d_top = top;
		}

		@Override
		public IGeom getGeom() {
			ExtrudedPoly geom = getManipGeom();
			return d_top ? geom.poly.transform(Util.translateMat(geom.extrusion.x, geom.extrusion.y, geom.extrusion.z)) : geom.poly;
		}

		@Override
		protected Vector3d getExtrudeDir(ExtrudedPoly t_edge) {
			// If the extrusion is zero within 1e-06 it has no direction, so the polygon normal is
			// used instead of normalizing the vector.
			return theUtil.eq0(t_edge.extrusion.length(), 1e-06) ? t_edge.poly.getNormal() : Util3D.normalize(t_edge.extrusion);
		}

		@Override
		protected ExtrudedPoly extrude(ExtrudedPoly t_edge, Vector3d n_ratio, double amt) {
			Vector3d xlate = Util3D.scale(n_ratio, amt);

			if (d_top) {
				// Moving the top only lengthens or shortens the extrusion vector; the polygon
				// stays where it is.
				return new ExtrudedPoly(t_edge.poly, Util3D.add(t_edge.extrusion, xlate));
			} else {
				Matrix4d tmat = Util.translateMat(xlate.x, xlate.y, xlate.z);
				// Moving the bottom shifts the polygon by xlate and takes xlate off the extrusion,
				// so the top stays fixed: with extrusion (0,0,5) and xlate (0,0,1), the base rises
				// by 1, the extrusion becomes (0,0,4) and the top stays at height 5.
				return new ExtrudedPoly(t_edge.poly.transform(tmat), Util3D.sub(t_edge.extrusion, xlate));
			}
		}
	}
}
