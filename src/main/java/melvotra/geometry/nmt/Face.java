package melvotra.geometry.nmt;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import melvotra.delaunay.Mesh;
import melvotra.delaunay.MeshBuilder;
import melvotra.delaunay.TriangulatorInfo;
import melvotra.geometry.AABox;
import melvotra.geometry.Plane3d;
import melvotra.geometry.Util;
import melvotra.geometry.Util3D;
import melvotra.geometry.objs.IFace;
import melvotra.geometry.objs.PolyUtil;
import melvotra.util.IdentityHashSet;
import melvotra.util.LinkedIdentityHashSet;
import melvotra.util.theUtil;

/** a face is a closed 2D area in 3D space. its boundary is a collection of face loops. */
public class Face extends AModelObj {
	static final long serialVersionUID = 1L;
	
	/** orientation of face with standard right-handed orientation convention */
	public static final int ORIENT_NONE = 0, ORIENT_CCW = 1, ORIENT_CW = 2; 
	
	/** plane that face resides in. */
	public Plane3d plane;
	
	/** loops that make up boundary of face. loops[0] is assumed to be outer loop. */
	public List<FaceLoop> edgeLoops;
	
	/** cached bounds. may be null. */
	private transient AABox d_cachedBounds = null;
	
	/** cached set of internal edges. */
	private transient Set<Edge> d_internalEdges = null;
	
	public Face(Plane3d plane, List<FaceLoop> loops, boolean recalcInternal) {
		this.plane = plane;
		this.edgeLoops = new ArrayList<>(loops);
		if (recalcInternal)	recalcInternalEdges();
		else d_internalEdges = new LinkedIdentityHashSet<>();
	}
	
	private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException {
		s.defaultReadObject();
		recalcInternalEdges();
	}
	
	/** @return true if internal vertices are in proper location, not invalidated by an edge being added to a face */
	public boolean checkInternalVerts(Model m) {
		for (FaceLoop loop : edgeLoops)
			if (loop.vert != null) {
				Point3d calcLocation = plane.projectOntoPlane(loop.vert.loc);
				if (!Model.compare(calcLocation, loop.vert.loc))
					return false;
				
				// internal vertex must lie inside the face
				if (m.testPointOnFace(this, calcLocation) != Model.FaceClassify.INSIDE)
					return false;
			}
		return true;
	}

	/** @return if this edge occurs on two or more loops. */
	public boolean isInternalEdge(Edge e) {
		return getInternalEdges().contains(e);
	}
	
	private Set<Edge> calcInternalEdges() {
		Set<Edge> r = new LinkedIdentityHashSet<>();
		Set<Edge> s = new IdentityHashSet<>();
		for (FaceLoop loop : this.edgeLoops)
			for (EdgeUse use : loop.edges)
				if (!s.add(use.edge))
					r.add(use.edge);
		return r;
	}
	
	public boolean checkInternalEdgesCorrect() {
		return calcInternalEdges().equals(d_internalEdges);
	}
	
	public Set<Edge> getInternalEdges() {
		return d_internalEdges;
	}
	
	/** recalculates face plane from the outer loop */
	public void calcPlane() {
		Plane3d newPlane = NmtUtil.calcLoopPlane(edgeLoops.get(0).edges);
		if (newPlane == null) System.err.println("0x83229f Could not calculate plane");
		else plane = newPlane; 
	}
	
	/** flips face orientation, but does not remove internal vertices, also does not revalidate the face */
	public void flipOrient() {
		plane = plane.negate();
		for (final FaceLoop loop : edgeLoops)
			loop.flipOrient();
	}
	
	public double getArea() {
		double a = 0;
		for (final FaceLoop loop : edgeLoops)
			a += NmtUtil.loopArea(loop.edges, this.plane);
		return Math.abs(a);
	}

	/** test if the face is valid, placeholder does nothing */
	public boolean isValid(Model m) {
		return true;
	}
	
	public Face clone(CloneMap map) {
		Face c = (Face)this.clone();
		c.edgeLoops = new ArrayList<>(this.edgeLoops.size());
		for (FaceLoop loop : this.edgeLoops)
			c.edgeLoops.add(loop.clone(map));
	
		c.d_internalEdges = new LinkedIdentityHashSet<>();
		for (Edge edge : this.d_internalEdges)
			c.d_internalEdges.add(map.get(edge));
		return c;
	}

	@Override
	public AABox getBounds() {
		if (d_cachedBounds == null) {
			AABox bounds = new AABox();
			for (EdgeUse use : outerLoop().edges)
				bounds.add(use.edge.getBounds());
				
			d_cachedBounds = bounds;
		}
		return d_cachedBounds;
	}
	
	/** @return bounds in a coordinate system where the plane normal vector becomes the positive z axis */
	public AABox getLocalBounds() {
		Matrix4d worldToLocal = Util.getWorldToLocalXform(this.plane);
		AABox bb = getBounds();
		AABox ab = new AABox();
		ab.add(Util3D.xform(worldToLocal, bb.mmm()));
		ab.add(Util3D.xform(worldToLocal, bb.mmM()));
		ab.add(Util3D.xform(worldToLocal, bb.mMm()));
		ab.add(Util3D.xform(worldToLocal, bb.mMM()));
		ab.add(Util3D.xform(worldToLocal, bb.Mmm()));
		ab.add(Util3D.xform(worldToLocal, bb.MmM()));
		ab.add(Util3D.xform(worldToLocal, bb.MMm()));
		ab.add(Util3D.xform(worldToLocal, bb.MMM()));
		return ab;
	}
	
	public void invalidateBounds() {
		d_cachedBounds = null;
	}
	
	public void recalcInternalEdges() {
		d_internalEdges = calcInternalEdges();
	}

	public void addInternalEdge(Edge e) {
		getInternalEdges().add(e);
	}

	public void removeInternalEdge(Edge e) {
		getInternalEdges().remove(e);
	}
	
	/** removes face from adjacent edges and vertices
	 * @see #buildConnections */
	public void clearConnections() {
		for (FaceLoop loop : this.edgeLoops)
			loop.removeFace(this);
	}
	
	/** re-adds face to adjacent edges and vertices
	 * @see #clearConnections() */
	public void buildConnections() {
		for (FaceLoop loop : edgeLoops)
			loop.addFace(this);
	}
	
	public FaceLoop outerLoop() {
		assert !edgeLoops.isEmpty();
		return edgeLoops.get(0);
	}
	
	public List<EdgeUse> getEdges() {
		int numLoopEdges = 0; 
		for (int i=0; i < edgeLoops.size(); i++)
			numLoopEdges += edgeLoops.get(i).edges.size();
		List<EdgeUse> allEdges = new ArrayList<>(numLoopEdges);
		for (int i=0; i < edgeLoops.size(); i++)
			allEdges.addAll(edgeLoops.get(i).edges);
		return allEdges;
	}

	public Triangulation triangulate(double sizingPace) {
		Map<Point3d, Integer> verts = new LinkedHashMap<>();
		List<Integer> tris = new ArrayList<>();
		triangulate(sizingPace, verts, tris);
		return new Triangulation(verts.keySet().toArray(new Point3d[verts.size()]), theUtil.toIntArray(tris));
	}

	/** @param sizingPace if > 0, set maximum edge length across polygon triangulation. set <= 0 for no sizing.
	 * @param verts 3D vertex locations mapped to their indices, new locations are added to this map
	 * @param tris indices for polygons added to this list
	 * @return true if successful */
	public boolean triangulate(double sizingPace, Map<Point3d, Integer> verts, List<Integer> tris) {
		Map<Point2d, Vertex> pt2ToVert = new HashMap<>();
		
		Matrix4d toLocal = Util.getWorldToLocalXform(plane);
		Matrix4d toWorld = Util.getLocalToWorldXform(plane);
		
		MeshBuilder mb = new MeshBuilder(1e-6);
		
		for (FaceLoop loop : edgeLoops)
			for (EdgeUse eu : loop.edges) {
				Point2d p1 = Util3D.xform2d(toLocal, eu.v1().loc);
				Point2d p2 = Util3D.xform2d(toLocal, eu.v2().loc);
				pt2ToVert.put(p1, eu.v1());
				pt2ToVert.put(p2, eu.v2());
				mb.addEdge(p1, p2);
			}
		
		Mesh mesh = mb.build();
		if (sizingPace > 0) { // triangles no bigger than the equilateral one of that edge length
			mesh.setMaxArea(sizingPace * sizingPace * Math.sqrt(3) / 4);
			mesh.setRefinementOptions(Mesh.REFOPT_CONFORMING); // the loop edges are the model's, shared with other faces
		}
		if (!mesh.triangulateEvenOdd(sizingPace > 0 ? 1 : 0))
			return false;
		
		// map triangulated 2D points back to 3D locations
		final TriangulatorInfo output = mesh.getOutput();
		
		int[] ptIndex = new int[output.points.length];
		
		for (int i=0; i < output.points.length; i++) {
			Point2d p = output.points[i];
			Vertex v = pt2ToVert.get(p);
			Point3d vloc = null;
			if (v == null) {
				vloc = new Point3d(p.x, p.y, 0);
				toWorld.transform(vloc);
			} else
				vloc = v.loc;
			Integer index = verts.get(vloc);
			if (index == null) {
				index = verts.size();
				verts.put(vloc, index);
			}
			ptIndex[i] = index;
		}
		
		// remap triangle indices to new point list
		for (int i=0; i < output.triangles.length; i++) {
			output.triangles[i] = ptIndex[output.triangles[i]]; 
		}
		tris.addAll(Arrays.asList(theUtil.toIntArray(output.triangles)));
		
		return true;
	}

	public IFace toGeomFace() {
		List<Point3d> points = new ArrayList<>();
		List<Integer> loopStartIndices = new ArrayList<>(edgeLoops.size());
		for (int i = 0; i < edgeLoops.size(); i++) {
			FaceLoop loop = edgeLoops.get(i);
			if (loop.vert != null || loop.edges.size() < 3) continue;
			loopStartIndices.add(points.size());
			for (final EdgeUse use : loop.edges)
				points.add(use.v1().loc);
		}
		
		return PolyUtil.newPoly(points.toArray(new Point3d[points.size()]), theUtil.toIntArray(loopStartIndices));
	}
}
