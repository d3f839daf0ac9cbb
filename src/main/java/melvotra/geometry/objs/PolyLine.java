/*
 * An open chain of 3D points treated as a curve, in which each pair of neighbouring vertices forms
 * one segment. The class supplies the curve's bounding box, a line-segment mesh, box selection,
 * ray picking and nearest-point projection. optimize and transform never edit verts; they return a
 * new PolyLine, or this one when nothing changed. Editing gives one handle per vertex: a handle
 * copies the vertex array in begin, so begin must run before modify. Each modify then writes the
 * moved point into that copy and wraps it in a new PolyLine.
 */
package melvotra.geometry.objs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.ConvexHull;
import melvotra.geometry.Inter3D;
import melvotra.geometry.Util3D;
import melvotra.geometry.manip.IHandle;
import melvotra.geometry.manip.IManipulatable;
import melvotra.geometry.search.ITest;
import melvotra.scene3d.navtools.SnapMode;
import melvotra.scene3d.picking.GeomType;
import melvotra.scene3d.picking.IIsectCollector;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.scene3d.picking.ISnapConstraint;
import melvotra.util.Pair;

public class PolyLine extends ACurve implements ILinearCurve, IManipulatable {
	private static final long serialVersionUID = 1L;

	/**
	 * Vertices in order; segment i joins verts[i] and verts[i+1]. The constructor stores the array
	 * it is given without copying it.
	 */
	public final Point3d[] verts;

	public PolyLine(Point3d ... verts) {
		this.verts = verts;
		// The check runs only when assertions are enabled; with fewer than two points the segment
		// loops below do nothing.
		assert verts.length > 1;
	}

	@Override
	public AABox getBoundingBox(AABox into) {
		into.add(verts);
		return into;
	}
	@Override
	public IDOF getDOF() { return IDOF.FREE; }

	@Override
	public boolean isAxisAlignedBlock(Matrix4d toObj) {
		return false;
	}

	@Override
	public boolean isShell() {
		return true;
	}

	@Override
	public ICurve optimize(IPointOptimizer optimizer) {
		if (optimizer instanceof NullOptimizer) return this;
		
		boolean changed=false;
		
		Point3d[] v=new Point3d[verts.length];
		for(int i=0; i<verts.length; ++i) {
			Point3d be=verts[i];
			Point3d af=optimizer.getExisting(be);
			// Compares object identity, not coordinates, so a vertex replaced by an equal but
			// distinct instance still counts as a change and produces a new PolyLine.
			changed |= be!=af;
			v[i]=af;
		}
		return changed ? new PolyLine(v) : this;
	}
	
	public IGeom transform(Matrix4d xform, boolean isolate) {
		return transform(xform);
	}

	@Override
	public ICurve transform(Matrix4d xform) {
		return new PolyLine(GeomUtil.xformVerts(verts, xform));
	}

	@Override
	public Mesh getSegments(double tolerance) {
		// Two indices per segment; for example 4 vertices give the pairs {0,1, 1,2, 2,3}, which is
		// 6 entries.
		int[] inds=new int[(verts.length-1)*2];
		for(int i=0, r=0; i<verts.length-1; ++i) {
			inds[r++]=i;
			inds[r++]=i+1;
		}
		return new Mesh(verts, inds, Mesh.PT_LINESEGS);
	}

	@Override
	public int getNumVerts() {
		return verts.length;
	}

	@Override
	public Point3d getVert(int i) {
		return verts[i];
	}

	@Override
	public boolean intersectsBox(Object key, IIsectFilter filter, ConvexHull convex) {
		// Edge and vertex tests are exclusive: vertices are tested only when the filter rejects
		// EDGE. Both tests use a tolerance of 1e-6.
		if (filter.acceptGeomType(key, GeomType.EDGE)) {
			for(int i=0; i<verts.length-1; ++i)
				if (convex.intersectsLineSeg(verts[i], verts[i+1], 1.0e-6)) return true;
		}
		else if (filter.acceptGeomType(key, GeomType.VERTEX)) {
			for (Point3d v: verts) {
				if (convex.contains(v, 1.0e-6)) return true;
			}
		}
		
		return false;
	}

	@Override
	public void pickPoints(IIsectCollector add, IIsectFilter filter, Object key, Point3d pt,
			Point3d end, Vector3d dir, ITest<AABox> subDive) {
		if (filter.acceptGeomType(key, GeomType.VERTEX)) {
			for (Point3d v: verts) {
				add.add(key, v, GeomType.VERTEX, this);
			}
		}
		
		if (filter.acceptGeomType(key, GeomType.EDGE)) {
			for(int i=0; i<verts.length-1; ++i) {
				Point3d s1 = verts[i], e1 = verts[i + 1];

				// Finds the closest approach between the pick segment pt..end and this segment;
				// r[1] is the parameter later passed to linesegPoint along s1..e1.
				double[] r = Inter3D.getNearestTLinesegLineSeg(pt, end, s1, e1, 1.0e-6);
				if (r == null) {
					// no nearest point found, skip this segment
					continue;
				}

				// check r[1] .. if it is 1.0, pick the point on e1..2
				if (r[1] == 1.0 && i < verts.length-2 ) continue; // let the next loop handle this point

				// pick r[1] point on s1..2
				add.add(key, Util3D.linesegPoint(s1, e1, r[1]), GeomType.EDGE, this);
			}
		}
	}

	@Override
	public Point3d project(Point3d pt, double tolerance) {
		Point3d nearest=null;
		double dist=Double.MAX_VALUE;
		// Keeps the segment whose nearest point has the smallest squared distance, which avoids a
		// square root. tolerance is not used, and the result is null only when there are no
		// segments.
		for(int i=0; i<verts.length-1; ++i) {
			Point3d test=Inter3D.nearestPointOnLineSeg(verts[i], verts[i+1], pt);
			double d=pt.distanceSquared(test);
			if (d<dist) {
				dist=d;
				nearest=test;
			}
		}
		return nearest;
	}

	@Override
	public Collection<? extends IHandle> generateManipHandles() {
		List<IHandle> handles=new ArrayList<IHandle>(verts.length);
		for(int i=0; i<verts.length; ++i) {
			handles.add(new Handle(this, i));
		}
		return handles;
	}
	
	/**
	 * Drags one vertex. d_geom starts as the source polyline and is replaced on every modify;
	 * t_verts exists only between begin and end.
	 */
	private static class Handle implements IHandle {
		private PolyLine d_geom;
		private final int d_ix;
		private Point3d[] t_verts;
		public Handle(PolyLine ls, int vert) {
			d_geom=ls;
			d_ix=vert;
		}
		@Override
		public boolean equals(Object o) {
			// Equality looks only at the vertex index, not at which polyline the handle belongs
			// to.
			return o==this || (o instanceof Handle && ((Handle) o).d_ix==d_ix);
		}
		@Override
		public IGeom getGeom() {
			return new Point(d_geom.verts[d_ix]);
		}
		@Override
		public Pair<SnapMode, IIsectFilter> getPickFilter() {
			return null; // DEFAULT
		}
		@Override
		public ISnapConstraint getConstraint(Point3d start) {
			return null; // NONE
		}
		@Override
		public void begin(Point3d grabPt, ISnapConstraint constraint) {
			// Snapshot taken here, so that modify can write into a copy and leave the original
			// verts alone.
			t_verts=Arrays.copyOf(d_geom.verts, d_geom.verts.length);
		}
		@Override
		public Object modify(Point3d newPt) throws Exception {
			t_verts[d_ix]=newPt;
			d_geom=new PolyLine(t_verts);
			return d_geom;
		}
		@Override
		public Object end() {
			t_verts=null;
			return d_geom;
		}
	}
}
