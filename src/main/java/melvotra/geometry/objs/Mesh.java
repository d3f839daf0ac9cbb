package melvotra.geometry.objs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.ConvexHull;
import melvotra.geometry.Inter3D;
import melvotra.geometry.Plane3d;
import melvotra.geometry.Util3D;
import melvotra.geometry.manip.IHandle;
import melvotra.geometry.manip.IManipulatable;
import melvotra.geometry.search.Containment;
import melvotra.geometry.search.IResult;
import melvotra.geometry.search.ITest;
import melvotra.scene3d.navtools.SnapMode;
import melvotra.scene3d.picking.GeomType;
import melvotra.scene3d.picking.IIsectCollector;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.scene3d.picking.ISnapConstraint;
import melvotra.util.Pair;
import melvotra.util.theUtil;

/** a mesh is a collection of quads, triangles, linesegs, points; a general geometry.
 * 
 * @note currently immutable
 */
public class Mesh implements IGeom, IManipulatable
{
	/* TODO support uv coordinates, normals, other vertex metadata */
	/* TODO flag for closed meshes */
	static final long serialVersionUID = 1;
	
	public static final byte PT_POINTS = 0;
	public static final byte PT_LINESEGS = 1;
	public static final byte PT_TRIANGLES = 2;
	public static final byte PT_QUADS = 3;
	
	public static final int FLAG_SMOOTHNORMALS = 1<<1;
	public static final int FLAG_SOLID = 1<<2;
	
	/** type of primitives that are defined by the meshes indices. */
	public final byte primtype;
	
	public final Point3d[] vertices;
	
	public final int[] indices;
	
	public final int flags;
	
	public Mesh(Point3d[] reused_vertices, int[] indices, byte primtype)
	{
		this(reused_vertices, indices, primtype, 0);
	}
	
	public Mesh(Point3d[] reused_vertices, int[] indices, byte primtype, int flags)
	{
		// Index count must be a whole number of primitives; this is checked only when assertions
		// are on.
		assert indices.length % getNumVertsPerElement(primtype) == 0;
		// Arrays are stored as given, not copied; the caller must not change them afterwards.
		this.vertices = reused_vertices; 
		this.indices = indices; 	
		this.flags = flags;
		this.primtype = primtype;
	}
	
	@Override
	public IGeom optimize(IPointOptimizer opt)
	{
		// Mask 7 counts faces, edges and points; a mesh holding exactly one primitive is replaced
		// by that primitive.
		if (getNumPrims(7) == 1) {	/* faces, edges and points */
			return getPrimitive(0).optimize(opt);
		}
		if (opt instanceof NullOptimizer) {
    		return this; 	/* small shortcut */
    	}
		boolean changed = false;
    	Point3d[] v = new Point3d[vertices.length];
    	for (int i=0; i < vertices.length; i++) {
    		v[i] = opt.getExisting(this.vertices[i]);
    		// Change is detected by reference, so an optimizer returning an equal but distinct
    		// point still forces a new mesh.
    		changed |= (v[i] != vertices[i]);
    	}
    	if (changed) {
    		// Indices are shared with this mesh; only the vertex array is new.
    		return new Mesh(v, indices, primtype, flags); 	/* remake with new points */
    	}
    	return this;
	}
	
	public Mesh toSolid()
	{
		if (testFlag(FLAG_SOLID)) {
			return this;
		}
		return new Mesh(vertices, indices, primtype, flags | FLAG_SOLID);
	}
	
	public Mesh toShell()
	{
		if (!testFlag(FLAG_SOLID)) {
			return this;
		} 
		return new Mesh(vertices, indices, primtype, flags & (~FLAG_SOLID));
	}
	
	public boolean testFlag(int flag)
	{
		// True only when every bit of flag is set, so a combined mask needs all its bits.
		return ((flags & flag) == flag);
	}
	
	public int getNumVertsPerPrim()
    {
    	return getNumVertsPerElement(this.primtype);
    }
	
	/** compute axis aligned bounding box for the mesh. */
	@Override
	public AABox getBoundingBox(AABox out)
	{
		// Adds every vertex, including ones no index uses; out is not reset here, so it grows any
		// box already in it.
		out.add(vertices);
		return out; 
	}
	
	@Override
	public IDOF getDOF()
	{
		return IDOF.FREE;
	}

	@Override
	public IGeom transform(Matrix4d m, XformOp op)
	{
		// Indices and flags are shared; op is not consulted.
		return new Mesh(GeomUtil.xformVerts(vertices, m), indices, primtype, flags);	/* default op implicit */
	}

	/** always false unless the mesh is specifically marked axis-aligned (no such mark for now). */
	@Override
	public boolean isAxisAlignedBlock(Matrix4d m)
	{
		return false;
	}

	@Override
	public boolean isShell()
	{
		return (!testFlag(FLAG_SOLID));
	}
	
	public static int getNumVertsPerElement(byte primtype)
	{
		switch (primtype)
    	{
    	case Mesh.PT_POINTS: return 1;
    	case Mesh.PT_LINESEGS: return 2;
    	case Mesh.PT_TRIANGLES: return 3;
    	case Mesh.PT_QUADS: return 4;
    	default: return 0; 	/* fail but not crash */
    	}
	}

	
	/*##### IModelable methods */
	
	@Override
	public boolean canExplode() 
	{
		return true;
	}

	@Override
	public int getNumPrims(int mask) 
	{
		int num = 0;
		// Bits 1, 2 and 4 select faces, edges and points; only the bit matching primtype adds
		// anything.
		if (0 != (mask & 1) && (primtype == PT_TRIANGLES || primtype == PT_QUADS)) {	/* faces */
			num += indices.length / getNumVertsPerElement(primtype);
		}
		if ((mask & 2) != 0 && primtype == PT_LINESEGS) {	/* edges */
			num += indices.length / 2;
		}
		if ((mask & 4) != 0 && primtype == PT_POINTS) {	/* points */
			num += indices.length;
		}
		return num;
	}

	@Override
	public Collection<IGeom> explode(Collection<IGeom> out) 
	{
		Point3d[] pts = this.vertices;
		switch (primtype)
		{
		case PT_POINTS: {
			int i=0;
			while (i < indices.length) {
				Point3d a = pts[indices[i++]];
				out.add(new Point(a));
			}	
		} break;
		case PT_LINESEGS:{
			int iptix = 0;
			while (iptix < indices.length) {
				Point3d a = pts[indices[iptix++]];
				Point3d b = pts[indices[iptix++]];
				out.add(new LineSeg(a, b));
			}
		} break;
		case PT_TRIANGLES: {
			int iptix = 0;
			while (iptix < indices.length) {
				Point3d a = pts[indices[iptix++]];
				Point3d b = pts[indices[iptix++]];
				Point3d c = pts[indices[iptix++]];
				out.add(new Triangle(a, b, c));
			}
		} break;
		case PT_QUADS: {
			int iptix = 0;
			while (iptix < indices.length) {
				Point3d a = pts[indices[iptix++]];
				Point3d b = pts[indices[iptix++]];
				Point3d c = pts[indices[iptix++]];
				Point3d d = pts[indices[iptix++]];
				out.add(new Quad(a, b, c, d));
			}
		} break;
		
		}
		return out;
	}

	/**
	 * @return true if all indices reference valid vertices in this mesh.
	 */
	public boolean isValid()
	{
		for (int i : this.indices) {
			// An index is valid in the range 0 to vertices.length-1.
			if (i >= this.vertices.length || i < 0) {
				return false;
			}
		}
		return true;
	}

	/**
	 * true if the mesh is closed.
	 */
	public boolean isClosed()
	{
		return testClosed().v1 == ClosedTest.CLOSED;
	}
	
	public static enum ClosedTest 
	{
		/** closed. */
		CLOSED, 
		/** wrong primtype, mesh could never be closed. */
		WRONG_TYPE,
		/** one unclosed face, alias mesh simply could not be closed if it had any 2 faces adjacent. */ 
		ONE_FACE,
		/** at least one edge from the mesh isn't part of 2 faces. determined faster than finding a true leak, small faster due to early exit. */
		EDGE_OPEN;
	}
	
	/** @todo holes of faces along the normal are not disconnected regions */
	public Pair<ClosedTest, Object> testClosed()
	{
		if (primtype != PT_TRIANGLES && primtype != PT_QUADS) {
			return new Pair(ClosedTest.WRONG_TYPE, null); 	/* need faces to be closed */
		}
		final int nvpf = (primtype == PT_TRIANGLES ? 3 : 4);
		final int[] idx = this.indices;
		if (idx.length == nvpf) {
			return new Pair(ClosedTest.ONE_FACE, null);
		}
		
		// Counts how many faces use each undirected edge; insertion order is kept, so the open
		// edge reported is the first one met in face order.
		Map<EdgeHash, Integer> edges = new LinkedHashMap<EdgeHash, Integer>();
		for (int i=0; i < idx.length; i += nvpf) {
			for (int j = 0; j < nvpf; j++) {
				int a = idx[i+j];
				// The modulo closes each face: for a quad the last edge runs from vertex 3 back to
				// vertex 0.
				int b = idx[i + (j+1)%nvpf];
				EdgeHash key = new EdgeHash(a, b);
				Integer val = edges.get(key);
				if (val == null) {
					val = 1;
				} else {
					val++;
				}
				edges.put(key, val);
			}
		}
		for (Map.Entry<EdgeHash, Integer> e : edges.entrySet()) {
			// An edge used by only one face leaves the surface open; its two endpoints go back as
			// the Object half of the pair. Counts above 2 are not rejected here.
			if (e.getValue() <= 1) {
				Point3d a = this.vertices[e.getKey().e1];
				Point3d b = this.vertices[e.getKey().e2];
				return new Pair<ClosedTest, Object>(ClosedTest.EDGE_OPEN, new Point3d[] {a,b}); 
			}
		}
		return new Pair<ClosedTest, Object>(ClosedTest.CLOSED, null);
	}

	/** create a mesh from others - works properly, removing duplicate vertices and re-indexing for merged mesh.
	 */
	public static Mesh merge(Mesh... _meshes)
	{
		if (_meshes.length == 0) {
			return new Mesh(new Point3d[0], new int[0], PT_POINTS); /* special case empty mesh, can't fix the primtype because there is none :P */
		}
		// The result takes the first mesh's primtype and default flags; the mesh primtypes are
		// checked only when assertions are on.
		byte primtype = _meshes[0].primtype;
		Map<Point3d, Integer> ptmap = new LinkedHashMap<Point3d, Integer>();
		List<Integer> indices = new ArrayList<Integer>();
		
		for (Mesh m : _meshes) {
			assert m.primtype == primtype;
			// Maps this mesh's local vertex index to the merged index. Example: mesh A verts [p,q]
			// and mesh B verts [q,r] give p=0, q=1, r=2, so B's map is [1,2].
			int[] indexMap = new int[m.vertices.length];
			for (int i=0; i < m.vertices.length; i++) {
				Point3d point = m.vertices[i];
				// Duplicates are found by Point3d.equals, so only exactly equal coordinates merge.
				Integer index = ptmap.get(point);
				if (index == null) {
					// New index is taken before the put, so points are numbered 0,1,2... in
					// first-seen order, which matches the LinkedHashMap key order used to build
					// the vertex array below.
					index = ptmap.size();
					ptmap.put(point, index);
				}
				indexMap[i] = index;
			}
			for (int ix : m.indices) {
				indices.add(indexMap[ix]);
			}
			/* now m is added to the new mesh. */
		}
		return new Mesh(ptmap.keySet().toArray(new Point3d[ptmap.size()]), theUtil.toIntArray(indices), primtype);
	}

	@Override
    public boolean intersectsBox(Object id, IIsectFilter result_filter, ConvexHull aabox)
    {
		/* TODO gtfo sooner if polygon goes all on the same side of aabox, via hull .testDistance For all vertices of the poly? incl double buffer? */

		switch (primtype)
		{
		case PT_POINTS: {
			/* for all the points... */
			if (result_filter.acceptGeomType(id, GeomType.VERTEX)) {
				for (int i=0; i < indices.length; i++) {
					// Unlike the vertex fallbacks, points here are taken through the indices.
					if (aabox.contains(vertices[indices[i]])) {
						return true; 
					}
				}
			}
		} break;
		case PT_LINESEGS: {
			if (result_filter.acceptGeomType(id, GeomType.EDGE)) {
				int ix = 0;
				while (ix < indices.length) {
					Point3d lptA = vertices[indices[ix++]];
					Point3d lptB = vertices[indices[ix++]];
					if (aabox.intersectsLineSeg(lptA, lptB, 1e-06)) {
						return true;
					}
				}
			} else if (result_filter.acceptGeomType(id, GeomType.VERTEX)) {	/* also for isolated vertices */
				// Tested only when edges are not accepted; covers every vertex in the array, used
				// by an index or not.
				for (Point3d pt : vertices) {
					if (aabox.contains(pt, 1e-06)) {
						return true;	/* point inside */
					}
				}
			}
		} break;
		case PT_TRIANGLES:
		case PT_QUADS: {
			if (result_filter.acceptGeomType(id, GeomType.FACE)) {
				Point3d[] polypts = new Point3d[Mesh.getNumVertsPerElement(primtype)];
				/* for each poly */
				int iptix = 0;
				while (iptix < indices.length) {
					for (int i=0; i < polypts.length; i++) {
						polypts[i] = vertices[indices[iptix++]];
					}
					/* if the convex poly contacts the aabox, return true.. */
					if (aabox.intersectsConvexPoly(1e-06, polypts)) {
						return true;
					}
				}
			} else if (result_filter.acceptGeomType(id, GeomType.FACE_EDGE)) {
				int numvpe = getNumVertsPerElement(primtype);
				for (int i = 0; i < indices.length; i += numvpe) {
					for (int j = 0; j < numvpe; j++) {
						if (aabox.intersectsLineSeg(vertices[indices[i + j]], vertices[indices[i + ((j+1) % numvpe)]], 1e-06)) {
							return true;
						}
					}
				}
			} else if (result_filter.acceptGeomType(id, GeomType.FACE_VERTEX)) {	/* also for isolated vertices.. */
				for (Point3d pt : vertices) {
					if (aabox.contains(pt)) {
						return true;	/* point inside. */
					}
				}
				/* @todo or to test if any point in this mesh is contained, only bother testing any point 1x and likelier to 
				 * short-circuit since that's the type of thing it is checking! */
			}
		} break;
		}
		return false;
    }
	
	@Override
	public void pickPoints(IIsectCollector result_listener, IIsectFilter result_filter, Object id, 
			Point3d start, Point3d end, Vector3d rayvec, ITest<AABox> aabox)
	{
		/* @todo the numeral view could cache this... could store the IPrimitive instance(s) for lines, polys */
		GeomType opt_edge = null;
		GeomType opt_vert = null;
		GeomType opt_face = null;	/* @todo also opt_pointset. */
		
		switch (primtype)
		{
		case PT_POINTS: {
			opt_vert = GeomType.VERTEX;
		} break;
		case PT_LINESEGS: {
			opt_edge = GeomType.EDGE;
			opt_vert = GeomType.VERTEX;	/* vertex accepted for edge-being-vertex i guess. */
		} break;
		case PT_TRIANGLES:
		case PT_QUADS: {
			opt_edge = GeomType.FACE_EDGE;
			opt_vert = GeomType.FACE_VERTEX;
			opt_face = GeomType.FACE;
		} break;
		}
		
    	/* add measure choices. */
    	if (opt_vert != null && result_filter.acceptGeomType(id, opt_vert)) {
    		pickVerts(result_listener, id, opt_vert);
    	}
    	
    	if (opt_edge != null && result_filter.acceptGeomType(id, opt_edge)) {
    		pickEdges(result_listener, id, start, end, rayvec, aabox);
    	}
    	
    	if (opt_face != null && result_filter.acceptGeomType(id, opt_face)) {
    		pickFaces(result_listener, id, start, end, rayvec, aabox);
    	}
	}

	private void pickVerts(IIsectCollector result_listener, Object id, GeomType v)
	{
		/* TODO duplicate verts to profile & optimize for that */
		for (Point3d point : vertices) {
			// Every array entry is reported, so duplicate points give duplicate hits.
			result_listener.add(id, point, v, new Point(point));
		}
	}
	
	private void pickEdges(IIsectCollector result_listener, Object id, Point3d start, Point3d end, Vector3d rayvec, ITest<AABox> aabox)
	{
		/* @todo revered winding option */
		/* faster to create and reuse object and reset, than to instance each time?? */
		AABox seg_bbx = new AABox();
		if (primtype == PT_LINESEGS) {
			int ix = 0;
			while (ix < indices.length) {
				Point3d lptA = vertices[indices[ix++]];
				Point3d lptB = vertices[indices[ix++]];
				
				/* add a reject-o-meter (termate earlier for segs not in vicin. of projection */
				seg_bbx.reset();
				seg_bbx.add(lptA, lptB);
				if (!aabox.test(seg_bbx).positive) {
					continue;
				}
				
				double[] tt = Inter3D.getNearestTLinesegLineSeg(start, end, lptA, lptB, 1e-06);
				if (tt != null) {
					// tt[1] is the parameter along the mesh segment, so the reported point lies on
					// the mesh edge, not on the pick ray.
					result_listener.add(id, Util3D.linesegPoint(lptA, lptB, tt[1]), GeomType.EDGE, new LineSeg(lptA, lptB));
				} else {
					// Misses still report progress so a long pick can be checked or cancelled.
					result_listener.getProgress().check();
				}
			}
		} else {
			int numvpp = this.getNumVertsPerPrim();
			Point3d[] polyPts = new Point3d[numvpp];
			
			/* create face-edges. */
			int iptix = 0;
			while (iptix < indices.length) {
				IPolygon p = null;  	/* re-use poly across edges. */
				int iedx = 0;
				while (iedx < numvpp) {
					int ia = indices[iptix + iedx];
					int ib = indices[iptix + ((iedx+1) % numvpp)];
					Point3d lptA = vertices[ia];
					Point3d lptB = vertices[ib];
					/* add a reject-o-meter. */
					seg_bbx.reset();
					seg_bbx.add(lptA, lptB);
					// Edges whose bounding box fails the clip test are skipped before the costlier
					// nearest-point test; iedx must still advance here or the loop never ends.
					if (!aabox.test(seg_bbx).positive) {
						iedx++;
						continue;
					}
					/* test int. */
					double[] tt = Inter3D.getNearestTLinesegLineSeg(start, end, lptA, lptB, 1e-06);
					if (tt != null) 
					{	if (p == null) {
							for (int k = 0; k < numvpp; k++) {
								polyPts[k] = vertices[indices[iptix + k]];
							}
							p = PolyUtil.newPoly(polyPts);
						}
							/* target the specific edge, not the whole mesh! */
						result_listener.add(id, Util3D.linesegPoint(lptA, lptB, tt[1]), GeomType.FACE_EDGE, p);
					} else {
						result_listener.getProgress().check();
					}
					iedx++;
				}
				iptix += numvpp;
			}
		}
	}
		
	private void pickFaces(IIsectCollector result_listener, Object id, Point3d start, Point3d end, Vector3d rayvec, ITest<AABox> aabox)
	{
		Plane3d plane = new Plane3d();
		
		int numvpp = this.getNumVertsPerPrim();
		Point3d[] polyPts = new Point3d[numvpp];
		
		int iptix = 0;
		while (iptix < indices.length) {
			/* form a poly from the polygroups seq. */
			int iedx = 0;
			while (iedx < numvpp) {
				polyPts[iedx] = vertices[indices[iptix + iedx]];
				iedx++;
			}
				/* check if plane is proper. */
			plane.set(0d, polyPts);
			// Faces with no valid plane (e.g. collinear corners) are skipped without a progress
			// check.
			if (plane.isValid()) {
				Point3d i = Inter3D.lineSegPlaneIntersection(start, end, plane, 1e-06);
				/* check if it's within the poly. */
				if (i != null && Inter3D.pointInPoly(1e-06, i, polyPts))	/* @todo lower eps, to reflect display pixel coverage for poly. */
				{	IPolygon p = PolyUtil.newPoly(polyPts);
					result_listener.add(id, i, GeomType.FACE, p);
				} else {
					result_listener.getProgress().check();
				}
			}
			iptix += numvpp;
		}
	}

	@Override
	public void find(ITest<AABox> clip_tester, IResult<? super IPrimitive> result_listener) 
	{
		/* probably 'correct' to explode and use contained prims, but this is not very efficient.... */
		AABox bbx = new AABox();
		// Capacity is the total primitive count; each exploded piece is tested by its own box.
		for (IGeom prim : explode(new ArrayList<>(getNumPrims(7)))) {
			bbx.reset();	
			prim.getBoundingBox(bbx);
			Containment test_value = clip_tester.test(bbx);
			if (test_value.positive) {
				result_listener.mark((IPrimitive)prim, test_value);
			}
		}
	}
	
	@Override
	public void getAll(IResult<? super IPrimitive> result_listener) 
	{
		for (IGeom prim : explode(new ArrayList<>(getNumPrims(7)))) {
			result_listener.mark((IPrimitive)prim, Containment.INSIDE);
		}
	}

	/**
	 * @return a fixed version of this mesh, or this instance if no fix was needed to be made. 
	 * solves the main known problem that a quad can be made which is not planar
	 * by splitting the quad into a pair of triangles. */
	public Mesh fix() 
	{
		if (primtype != PT_QUADS) {
			// only quads can need a fix.
			return this;
		} else {
			boolean is_buggy_quad = false;
			int p=0;
			while (p < indices.length) {
				Point3d a = vertices[indices[p++]];
				Point3d b = vertices[indices[p++]];
				Point3d c = vertices[indices[p++]];
				Point3d d = vertices[indices[p++]];
				// Any bad quad sends the whole mesh to triangles, not just that quad.
				if (a.equals(b) || b.equals(c) || c.equals(d) || d.equals(a)) {
					is_buggy_quad = true;
					break;			// treat degenerate quads as a bug..
				}
				if (!Util3D.areCoplanar(1e-06, a, b, c, d)) {
					is_buggy_quad = true; // buggy quad, fix required!
					break;
				}
			}
			if (!is_buggy_quad) {
				// existing quads are all proper.
				return this;
			} else {
				// fix required (performance penalty, extra mem and loss of normals!)
				int[] triinds = new int[(indices.length/4)*2*3];
				
				// for each quad (now tri pair), write 2 triangles.
				int i=0, j=0;
				while (i < indices.length) {
					int inda = indices[i++];
					int indb = indices[i++];
					int indc = indices[i++];
					int indd = indices[i++];
					Point3d a = vertices[inda];
					Point3d b = vertices[indb];
					Point3d c = vertices[indc];
					Point3d d = vertices[indd];
					// A quad with two equal neighbouring corners collapses to a single triangle of
					// its three distinct corners, so fewer than 6 slots are written for it.
					if (a.equals(b)) {	// e.g. a = b
						j = addTri(triinds, j, inda, indc, indd); 
					} else if (b.equals(c)) {
						j = addTri(triinds, j, inda, indb, indd); 
					} else if (c.equals(d)) {
						j = addTri(triinds, j, inda, indb, indc); 
					} else if (d.equals(a)) {
						j = addTri(triinds, j, inda, indb, indc); 
					} else {
						// Non-degenerate quads are split along the a-c diagonal.
						j = addTri(triinds, j, inda, indb, indc);
						j = addTri(triinds, j, inda, indc, indd);
					}
				}
				// Example: 2 quads, one degenerate, leave j = 9 of 12 slots used.
				if (j < triinds.length) {
					// degenerate quads were removed, re-mesh.
					triinds = Arrays.copyOf(triinds, j);
				}
				
				// Vertices and flags are shared with this mesh; only the indices are new.
				return new Mesh(this.vertices, triinds, PT_TRIANGLES, this.flags);
			}
		}
	}
	private static int addTri(int[] tail, int n, int i, int j, int k) 
	{
		tail[n++] = i;
		tail[n++] = j;
		tail[n++] = k;
		return n;
	}

	public IPrimitive getPrimitive(int primIndex)
	{
		// Start of primitive primIndex in indices, e.g. triangle 2 starts at 3*2 = 6; no bounds
		// check is made.
		int i = Mesh.getNumVertsPerElement(this.primtype) * primIndex;
		switch (this.primtype)
		{
		case Mesh.PT_POINTS: {
			Point3d a = vertices[indices[i]];
			return new Point(a);
		}
		case Mesh.PT_LINESEGS: {
			Point3d a = vertices[indices[i++]];
			Point3d b = vertices[indices[i++]];
			return new LineSeg(a, b);
		}
		case Mesh.PT_TRIANGLES: {
			Point3d a = vertices[indices[i++]];
			Point3d b = vertices[indices[i++]];
			Point3d c = vertices[indices[i++]];
			return new Triangle(a, b, c);
		}
		case Mesh.PT_QUADS: {
			Point3d a = vertices[indices[i++]];
			Point3d b = vertices[indices[i++]];
			Point3d c = vertices[indices[i++]];
			Point3d d = vertices[indices[i++]];
			return new Quad(a,b,c,d);
		}
		}
		// Reached only for an unknown primtype.
		return null;
	}
	
	@Override
	public Collection<? extends IHandle> generateManipHandles() 
	{
		List<VertHandle> vertlist = new ArrayList<VertHandle>(vertices.length);
		for (int i=0; i < vertices.length; i++) {
			vertlist.add(new VertHandle(this, i));
		}
		return vertlist;
	}
	
	/** @todo this vert handle is so lightweight, cld use single instance to clean up api +- mutability!! */
	private static class VertHandle implements IHandle
	{
		private Mesh d_geom;
		private final int d_vertIx;
		
		/* editing */
		private Point3d[] t_verts;
		
		public VertHandle(Mesh geom, int vertIx)
		{
			d_geom = geom;
			d_vertIx = vertIx;
		}
		
		@Override
		public boolean equals(Object o) 
		{
			// Two handles are equal when they target the same vertex index, whatever their mesh.
			return o == this 
				|| o instanceof VertHandle && ((VertHandle)o).d_vertIx == this.d_vertIx;
		}
		
		@Override
		public IGeom getGeom() {
			return new Point(d_geom.vertices[d_vertIx]);
		}

		@Override
		public Pair<SnapMode, IIsectFilter> getPickFilter() {
			return null;
		}

		@Override
		public ISnapConstraint getConstraint(Point3d cursor) {
			return null;
		}

		@Override
		public void begin(Point3d initialPosition, ISnapConstraint constraint) {
			// Copies the array of references so edits never touch the starting mesh; modify needs
			// begin to have run first.
			t_verts = Arrays.copyOf(d_geom.vertices, d_geom.vertices.length);
		}

		@Override
		public Object modify(Point3d newPosition) throws Exception {
			t_verts[d_vertIx] = newPosition;

			// Mesh is immutable, so each move makes a new mesh and the handle follows it.
			d_geom = new Mesh(t_verts, d_geom.indices, d_geom.primtype, d_geom.flags);
			return d_geom; 	/* ok, this object was changed again. */
		}

		@Override
		public Object end() 
		{	t_verts = null;
			return d_geom; 
		}
		
	}

	/* for pairs... always unsorted. */
	private static class EdgeHash 
	{
		private int e1;
		private int e2;
		
		public EdgeHash() {
			
		}
		public EdgeHash(int a, int b) {
			this.e1 = a; this.e2 = b;
		}
		public void set(int a, int b)
		{
			this.e1 = a; this.e2 = b;
		}
		@Override
		public int hashCode() {
			// The sum is the same whichever way round the pair is stored, so (2,5) and (5,2) land
			// in one bucket (2+5 = 7) and equals can then match them as one undirected edge.
			return e1 + e2;
		}
		@Override
		public boolean equals(Object obj) 
		{
			// Equality ignores order: a face walking 2->5 and its neighbour walking 5->2 count the
			// same shared edge.
			if (!(obj instanceof EdgeHash)) { return false; }
			EdgeHash ehobj = (EdgeHash)obj;
			return (obj instanceof EdgeHash)
				&& (ehobj.e1 == this.e1 && ehobj.e2 == this.e2)
				|| (ehobj.e1 == this.e2 && ehobj.e2 == this.e1);
		}

	}

	
}
