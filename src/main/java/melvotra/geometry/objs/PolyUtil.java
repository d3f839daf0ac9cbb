/*
 * Static helpers shared by the polygon types. They work on any IPolygon through its loop and point
 * accessors, and the factories choose Triangle, Quad, NGon or GeneralPoly from the number of loops
 * and points. The helpers cover comparison, boundary extraction as closed polylines, flattening
 * loops to arrays, convexity, box and ray picking, reversal, point classification and edit
 * handles. Getters that take ensureCopy=false may return the internal arrays of an NGon or
 * GeneralPoly, so callers must not change those arrays. Vertex handles copy all loops in begin and
 * rebuild the polygon through newPoly on each modify.
 */
package melvotra.geometry.objs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.ConvexHull;
import melvotra.geometry.Inter3D;
import melvotra.geometry.Plane3d;
import melvotra.geometry.Util;
import melvotra.geometry.Util3D;
import melvotra.geometry.manip.APlaneHandle;
import melvotra.geometry.manip.IHandle;
import melvotra.geometry.search.ITest;
import melvotra.scene3d.navtools.SnapMode;
import melvotra.scene3d.picking.GeomType;
import melvotra.scene3d.picking.IIsectCollector;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.scene3d.picking.ISnapConstraint;
import melvotra.scene3d.picking.PlanarConstraint;
import melvotra.util.Pair;

public class PolyUtil {

	/** convenience method for creating new polygon with the correct implementation
	 * @param points the polygon's vertices
	 * @return a triangle, a convex quad or an n-gon
	 */
	public static IPolygon newPoly(Point3d ... points) {
		if (points.length==3) return new Triangle(points[0], points[1], points[2]);
		// Four points become a Quad only if they are convex within 1e-9; a concave quadrilateral
		// falls through to NGon.
		if (points.length==4 && Util3D.isConvex(1.0e-9, points)) return new Quad(points[0], points[1], points[2], points[3]);
		return new NGon(points);
	}
	public static IPolygon newPoly(boolean isConvex, Point3d ... points) {
		if (points.length==3) return new Triangle(points[0], points[1], points[2]);
		if (points.length==4 && isConvex) return new Quad(points[0], points[1], points[2], points[3]);
		return new NGon(points);
	}
	public static IPolygon newPoly(Point3d[] points, int[] loops) {
		// With one loop offset or none, the flat point array is treated as a single loop.
		if (loops.length<=1) return newPoly(points);
		return new GeneralPoly(points, loops);
	}
	public static IPolygon newPoly(Point3d[][] loops) {
		// No loops gives an empty NGon.
		if (loops.length==0) return new NGon();
		if (loops.length==1) return newPoly(loops[0]);
		return new GeneralPoly(loops);
	}

	/**
	 * Loops are matched by index, and each loop is compared up to rotation using exact
	 * Point3d.equals. For example, p1 = A,B,C and p2 = C,A,B gives off=1, then B matches p2[2] and
	 * C matches p2[0], so the result is true. The reversed order A,C,B does not match.
	 */
	public static boolean polysEqual(IPolygon p1, IPolygon p2) {
		int loops = p1.getNumLoops();
		if (loops!=p2.getNumLoops()) return false;

		for( int i=0; i<loops; ++i) {
			int off = -1;
			int n=p1.getNumPoints(i);
			if (n!=p2.getNumPoints(i)) return false;
			if (n==0) return true; // equal!
			
			// look for starting point
			Point3d pt=p1.getPoint(i, 0);
			for(int k=0; k<n; ++k) {
				if (pt.equals(p2.getPoint(i, k))) {
					off=k;
					break;
				}
			}
			if (off==-1) return false;
			
			// make sure they are the same from here
			for(int k=1, cnt=(off+1)%n; k<n; ++k, cnt=(cnt+1)%n) {
				if (!p1.getPoint(i, k).equals(p2.getPoint(i, cnt))) return false;
			}
		}
		
		return true;
	}
	
	public static void getBoundary(List<ICurve> addTo, IPolygon origin) {
		
		for (int i = 0; i < origin.getNumLoops(); i++) {
			// One extra slot repeats the first point, so a triangle becomes a 4-point PolyLine
			// that returns to its start.
			Point3d[] pts = new Point3d[origin.getNumPoints(i) + 1];
			for (int k = 0; k < pts.length - 1; k++) {
				pts[k] = origin.getPoint(i, k);
			}
			pts[pts.length - 1] = pts[0]; // closed polyline

			addTo.add(new PolyLine(pts));
		}
	}

	public static Point3d[] getAllVerts(IPolygon p, boolean ensureCopy) {
		// With ensureCopy false, NGon and GeneralPoly hand back their own arrays. Otherwise all
		// loops are concatenated, in loop order, into a new array.
		if (!ensureCopy && p instanceof NGon) return ((NGon) p).points;
		if (!ensureCopy && p instanceof GeneralPoly) return ((GeneralPoly) p).points;
		int len = getNumVerts(p);
		int o = 0;
		Point3d[] result=new Point3d[len];
		for (int i = 0, cnt=p.getNumLoops(); i < cnt; i++) {
			int pLen = p.getNumPoints(i);

			for (int k = 0; k < pLen; k++) {
				result[o++] = p.getPoint(i, k);
			}
		}
		return result;
	}

	public static int getNumVerts(IPolygon p) {
		int result = 0;
		int loops=p.getNumLoops();
		for (int i = 0; i < loops; i++) {
			result += p.getNumPoints(i);
		}
		return result;
	}

	public static Point3d[][] getLoops(IPolygon p, boolean ensureCopy) {
		if (!ensureCopy && p instanceof NGon) return new Point3d[][] {((NGon) p).points };
		Point3d[][] result = new Point3d[p.getNumLoops()][];
		for (int i = 0; i < result.length; i++) {
			result[i]=getLoop(p, i, ensureCopy);
		}
		return result;
	}
	
	public static int[] getLoopOffsets(IPolygon p, boolean ensureCopy) {
		if (!ensureCopy && p instanceof GeneralPoly) return ((GeneralPoly) p).loopOffsets;
		int[] result = new int[p.getNumLoops()];
		int off = 0;
		// Start index of each loop within the flat array; for example, loops of 4 and 3 points
		// give {0, 4}.
		for (int i = 0; i < result.length; i++) {
			result[i] = off;
			off += p.getNumPoints(i);
		}
		return result;
	}

	public static Point3d[] getLoop(IPolygon p, int l, boolean ensureCopy) {
		if (!ensureCopy && p instanceof NGon) {
			assert l == 0;
			return ((NGon) p).points;
		}
		
		Point3d[] result = new Point3d[p.getNumPoints(l)];
		for (int i = 0; i < result.length; i++) {
			result[i] = p.getPoint(l, i);
		}

		return result;
	}
	
	public static boolean isConvex(IPolygon p) {
		if (p.getNumLoops()!=1) return false;
		
		// Any single loop of three points is convex, so no geometric test is needed.
		if (p instanceof Triangle || p.getNumPoints(0)==3) {
			return true;
		}
		
		Point3d[] pts=getLoop(p, 0, false);
		return Util3D.isConvex(1.0e-6, pts);
	}
	
	public static boolean intersectsBox(Object key, IPolygon p, IIsectFilter filter, ConvexHull convex) {
		// FACE, FACE_EDGE and FACE_VERTEX are exclusive here: only the first type the filter
		// accepts is tested.
		if (filter.acceptGeomType(key, GeomType.FACE)) {
			if (isConvex(p)) {
				assert p.getNumLoops() == 1;
				
				Point3d[] pts = new Point3d[p.getNumPoints(0)];
				for(int i=0; i<pts.length; ++i) {
					pts[i]=p.getPoint(0, i);
				}

				if (convex.intersectsConvexPoly(1.0e-6, pts)) return true;
			} else {
				// A non-convex or multi-loop polygon is triangulated, and each triangle is tested
				// as a convex polygon; indices are read three at a time.
				Mesh m = p.triangulate(1.0e-6);
				Point3d[] pts = new Point3d[3];
				for (int i = 0; i < m.indices.length;) {
					pts[0] = m.vertices[m.indices[i++]];
					pts[1] = m.vertices[m.indices[i++]];
					pts[2] = m.vertices[m.indices[i++]];
					if (convex.intersectsConvexPoly(1.0e-6, pts)) return true;
				}
			}
		}
		else if (filter.acceptGeomType(key, GeomType.FACE_EDGE)) {
			for (int loop=0, lc=p.getNumLoops(); loop<lc; ++loop) {
				int pc = p.getNumPoints(loop);
				for(int i=0; i<pc; ++i) {
					// (i+1)%pc closes the loop, so the last point also joins back to the first.
					if (convex.intersectsLineSeg(p.getPoint(loop, i), p.getPoint(loop, (i+1)%pc), 1.0e-6))
						return true;
				}
			}
		}
		else if (filter.acceptGeomType(key, GeomType.FACE_VERTEX)) {
			for (int loop=0, lc=p.getNumLoops(); loop<lc; ++loop) {
				int pc = p.getNumPoints(loop);
				for(int i=0; i<pc; ++i) {
					if (convex.contains(p.getPoint(loop, i), 1.0e-6)) return true;
				}
			}
		}
		
		return false;
	}
	
	public static void pickPoints(IPolygon poly, IIsectCollector add, IIsectFilter filter, Object key, Point3d rayPt,
			Point3d pt2, Vector3d rayDir, ITest<AABox> subDive) {

		// Unlike intersectsBox, each accepted type is checked on its own, so a face hit, the
		// vertices and edge points can all be collected in one call.
		if (filter.acceptGeomType(key, GeomType.FACE)) {
			Point3d pt = getFaceIsect(poly, key, rayPt, pt2, rayDir);
			if (pt != null) add.add(key, pt, GeomType.FACE, poly);
		}

		if (filter.acceptGeomType(key, GeomType.FACE_VERTEX)) {
			getFaceVertices(poly, key, add);
		}

		if (filter.acceptGeomType(key, GeomType.FACE_EDGE)) {
			getClosestToEdges(poly, key, add, rayPt, pt2, rayDir);
		}
	}

	//
	// Face vertices
	//

	private static void getFaceVertices(IPolygon poly, Object key, IIsectCollector add) {
		for (int loop = 0, lc = poly.getNumLoops(); loop < lc; ++loop) {
			for (int i = 0, pc = poly.getNumPoints(loop); i < pc; ++i) {
				add.add(key, poly.getPoint(loop, i), GeomType.FACE_VERTEX, poly);
			}
		}
	}

	//
	// snap to closest point on polygon perimeter based on click line
	//
	private static void getClosestToEdges(IPolygon poly, Object key, IIsectCollector add, Point3d pt,
			Point3d pt2, Vector3d rayDir) {
		Point3d closest = new Point3d();
		for (int loop = 0, lc = poly.getNumLoops(); loop < lc; ++loop) {
			int pc = poly.getNumPoints(loop);
			if (pc == 0) continue;

			// e2 starts at point 0 and i runs up to pc, so the final edge is pc-1 to 0; for
			// example pc=3 gives the edges 0-1, 1-2 and 2-0.
			Point3d e2 = poly.getPoint(loop, 0);
			for (int i = 1; i <= pc; ++i) {
				final Point3d e1 = e2;
				e2 = poly.getPoint(loop, i % pc);
				// Proximity is measured against the ray from pt along rayDir; pt2 is not used in
				// this method.
				if (Inter3D.lineLineSegProximity(null, closest, pt, rayDir, e1,	e2)) {
					// closest is one buffer reused for every edge, so each hit must be copied
					// before it is stored.
					add.add(key, new Point3d(closest), GeomType.FACE_EDGE, poly);
				}
			}
		}
	}

	//
	// snap to face intersection point
	//
	private static Point3d getFaceIsect(IPolygon poly, Object key, Point3d pt, Point3d pt2, Vector3d rayDir) {
		Plane3d faceP = poly.getPlane();
		// A polygon whose plane is not valid cannot be hit by the ray.
		if (!faceP.isValid()) return null;
		
		Point3d iSect = Inter3D.lineSegPlaneIntersection(pt, pt2, faceP, 1.0e-6);
		if (iSect == null) return null;
				
		// keep the hit only if the polygon classifies it as positive
		return (poly.classify(iSect, 1.0e-6).positive) ? iSect : null;
	}

	public static IPolygon reverse(IPolygon p) {
		Point3d[][] loops=new Point3d[p.getNumLoops()][];
		
		for(int i=0; i<loops.length; ++i) {
			Point3d[] pts=new Point3d[p.getNumPoints(i)];
			for(int k=0; k<pts.length; ++k) {
				// Writes each loop back to front and keeps the order of the loops. The result goes
				// through newPoly, so its concrete type is chosen again.
				pts[pts.length-1-k]=p.getPoint(i, k);
			}
			loops[i]=pts;
		}
		
		return newPoly(loops);
	}
	
	protected static IFace.PointClassify classify(IPolygon p, Point3d pt, double tolerance) {
		// A polygon with no loops, or an empty first loop, contains nothing.
		if (p.getNumLoops()==0 || p.getNumPoints(0)==0) return IFace.PointClassify.OUTSIDE;
		
		// A single triangle uses the caller's tolerance. Every other shape uses a fixed 1e-6
		// against the plane built from the normal and the first point, with all loops taken into
		// account.
		if (p.getNumLoops()==1 && p.getNumPoints(0)==3) {
			return convert(Inter3D.classifyConvexPolyPoint(tolerance, pt, p.getPoint(0, 0), p.getPoint(0, 1), p.getPoint(0, 2)));
		}
		
		// default, n-gon
		return convert(Inter3D.classifySimplePolyPoint(1.0e-6, pt, new Plane3d(p.getNormal(), p.getPoint(0, 0)), getLoops(p, false)));
	}

	private static IFace.PointClassify convert(Inter3D.PointClassify classify) {
		switch(classify) {
		case INSIDE: return IFace.PointClassify.INSIDE;
		case ON_BOUNDARY:
			return IFace.PointClassify.ON_BOUNDARY;
		// Any other Inter3D result is reported as OUTSIDE.
		default:
			return IFace.PointClassify.OUTSIDE;
		}
	}
	public static Collection<? extends IHandle> generateManipHandles(IPolygon geom) {
		List<IHandle> result=new ArrayList<IHandle>();
		for(int loop=0, lc=geom.getNumLoops(); loop<lc; ++loop) {
			for(int v=0, vc=geom.getNumPoints(loop); v<vc; ++v) {
				result.add(new VertHandle(geom, loop, v));
			}
		}
		// A single offset handle comes after all the vertex handles and moves the whole polygon
		// along its normal.
		result.add(new OffsetHandle(geom));
		return result;
	}

	private static class OffsetHandle extends APlaneHandle<IPolygon> {
			
		public OffsetHandle(IPolygon poly) {
			super(poly);
		}

		@Override
		public boolean equals(Object o) {
			return super.equals(o) && o instanceof OffsetHandle;
		}
		
		@Override
		public IGeom getGeom() {
			return getManipGeom();
		}

		@Override
		protected Vector3d getPlaneNormal(IPolygon geom) {
			return geom.getNormal();
		}

		@Override
		protected IPolygon modify(IPolygon geom, double offset) {
			Vector3d vec = geom.getNormal();
			// Translates by the normal vector scaled by offset, exactly as getNormal returns it.
			return geom.transform(Util.translateMat(offset*vec.x, offset*vec.y, offset*vec.z));
		}
	}

	private static class VertHandle implements IHandle {
		private final int loop, vert;
		private IPolygon geom;
		private Point3d[][] d_loops;
		public VertHandle(IPolygon poly, int loop, int vert) {
			this.geom=poly;
			this.loop=loop;
			this.vert=vert;
		}
		@Override
		public boolean equals(Object o) {
			if (o==this) return true;
			if (!(o instanceof VertHandle)) return false;
			VertHandle vh=(VertHandle) o;
			// Equality uses only the loop and vertex indices.
			return vh.loop==loop && vh.vert==vert;
		}
		@Override
		public Pair<SnapMode, IIsectFilter> getPickFilter() {
			return null; // default
		}
		@Override
		public IGeom getGeom() {
			return new Point(getLocation());
		}
		
		protected Point3d getLocation() {
			return geom.getPoint(loop, vert);
		}
		
		@Override
		public ISnapConstraint getConstraint(Point3d start) {
			// Keeps the dragged vertex in the plane the polygon has when the drag starts.
			Plane3d p=geom.getPlane();
			return new PlanarConstraint(p);
		}
		@Override
		public void begin(Point3d grabPt, ISnapConstraint constraint) {
			// ensureCopy=true builds new arrays for every loop, so edits never write into the
			// source polygon's storage.
			d_loops=getLoops(geom, true);
		}
		@Override
		public IPolygon modify(Point3d newPt) throws Exception {
			d_loops[loop][vert]=newPt;
			// newPoly may choose a different type as the vertex moves; for example, a quad dragged
			// into a concave shape becomes an NGon.
			geom=newPoly(d_loops);
			return geom;
		}
		@Override
		public Object end() {
			d_loops=null;
			return geom;
		}
	} 
}
