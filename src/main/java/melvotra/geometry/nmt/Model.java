/*
 * Holds a boundary model of planar faces, edges carrying parametric curves, and vertices, and
 * keeps it consistent while geometry is added, merged, split and deleted. Every entity lives in
 * the main group's collections and also, by its bounding box, in one of three spatial searchers,
 * so each change must update both. New geometry is built in a scratch model and then merged:
 * forceMerge pairs up entities of the two models in passes from vertices to edges to faces, splits
 * edges and faces wherever they touch or cross, and copies over whatever is left unmatched. Points
 * are classified against faces and solids by counting ray crossings, and triangulation works on a
 * subdivided clone. Serialization writes entity topology after the default fields and rebuilds the
 * transient searchers on read.
 */
package melvotra.geometry.nmt;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Random;
import java.util.Set;
import java.util.Stack;
import java.util.TreeMap;
import java.util.function.Predicate;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.AABoxTest;
import melvotra.geometry.IParametric3D;
import melvotra.geometry.Inter3D;
import melvotra.geometry.LineSeg3D;
import melvotra.geometry.LineSegRTreeTest;
import melvotra.geometry.Plane3d;
import melvotra.geometry.RTree;
import melvotra.geometry.TrimmedCurve3D;
import melvotra.geometry.Util;
import melvotra.geometry.Util3D;
import melvotra.geometry.search.CollResult;
import melvotra.geometry.search.ITest;
import melvotra.util.Filters;
import melvotra.util.IdentityHashSet;
import melvotra.util.LinkedIdentityHashMap;
import melvotra.util.LinkedIdentityHashSet;
import melvotra.util.Pair;
import melvotra.util.theUtil;

public class Model implements Serializable, Cloneable {
	static final long serialVersionUID = 1L;
	
	/**
	 * Action codes understood by updateSearch. Any other value is ignored there, so a wrong code
	 * leaves the index unchanged without any error.
	 */
	public static final int SEARCHACTION_ADD = 0;
	public static final int SEARCHACTION_UPDATE = 1;
	public static final int SEARCHACTION_REMOVE = 2;
	/**
	 * POINT_TOL is the distance below which compare treats two points as the same. POINT_TOL_SQ is
	 * its square, for tests on squared distances. CURVE_TOL is twice as large and is used when
	 * dropping duplicate polygon points and when skipping nearly coincident vertex pairs.
	 */
	public static final double POINT_TOL = 1e-6;
	public static final double POINT_TOL_SQ = 1e-12;
	public static final double CURVE_TOL = 2e-6;
	
	static final boolean DEBUG = false;

	/**
	 * The three searchers index faces, edges and vertices by bounding box and are transient:
	 * readObject rebuilds them from the entities, and clone copies them through old-to-new entity
	 * maps. A searcher keeps the bounds it was given, so any code that moves an entity must call
	 * the matching update method.
	 */
	private transient GeomSearcher<Face> d_faceSearch = newSearcher();
	private transient GeomSearcher<Edge> d_edgeSearch = newSearcher();
	private transient GeomSearcher<Vertex> d_vertSearch = newSearcher();

	/**
	 * Owns every entity of the model. Linked identity sets give identity membership and insertion
	 * order, so serialization, cloning and merging walk the entities in a repeatable order.
	 */
	private Group d_mainGroup = new Group(-1, LinkedIdentityHashSet.class);
	
	/**
	 * All three indexes are created here, so changing the returned implementation changes the
	 * index for every entity type at once.
	 */
	private static <T extends AModelObj> GeomSearcher<T> newSearcher() {
		return new TreeSearcher<T>();
	}
	
	/**
	 * Default serialization writes the main group's collections. The topology of each entity
	 * follows in the fixed order faces, edges, vertices, and readObject must read it back in
	 * exactly that order.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
		
		for (Face f : d_mainGroup.faces) {
			f.writeTopology(out);
		}
		for (Edge e : d_mainGroup.edges) {
			e.writeTopology(out);
		}
		for (Vertex v : d_mainGroup.verts) {
			v.writeTopology(out);
		}
	}
	
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    	in.defaultReadObject();
    	
    	// Faces whose loop list is still empty after their topology has been read are collected
    	// here and removed from the model before indexing.
    	List<Face> keep = new ArrayList<Face>();
    	for (Face f : d_mainGroup.faces) {
    		f.readTopology(in);
    		if (f.edgeLoops.isEmpty())
    			keep.add(f);
    	}
    	d_mainGroup.faces.removeAll(keep);

    	for (Edge e : d_mainGroup.edges) {
    		e.readTopology(in);
    	}
    	for (Vertex v : d_mainGroup.verts) {
    		v.readTopology(in);
    	}
    	
		// Field initializers do not run when this class is deserialized, so the transient
		// searchers are null until they are recreated here. Every remaining entity is then
		// re-added with its current bounds.
		d_faceSearch = newSearcher();
		d_edgeSearch = newSearcher();
		d_vertSearch = newSearcher();
		
		for (Face f : d_mainGroup.faces) {
			updateFaceSearch(f, SEARCHACTION_ADD);
		}
		for (Edge e : d_mainGroup.edges) {
			updateEdgeSearch(e, SEARCHACTION_ADD);
		}
		for (Vertex v : d_mainGroup.verts) {
			updateVertexSearch(v, SEARCHACTION_ADD);
		}
    }
	
	/**
	 * Tags every vertex, edge and face with one more group id; removeGroupIds below removes any
	 * number of ids the same way.
	 */
	public void addGroupId(int gid) {
    	for (Vertex v : d_mainGroup.verts) {
    		v.addGroup(gid);
    	}
    	for (Edge e : d_mainGroup.edges) {
    		e.addGroup(gid);
    	}
    	for (Face f : d_mainGroup.faces) {
    		f.addGroup(gid);
    	}
	}
	
	public void removeGroupIds(int... gids) {
    	for (Vertex v : d_mainGroup.verts) {
    		v.removeGroups(gids);
    	}
    	for (Edge e : d_mainGroup.edges) {
    		e.removeGroups(gids);
    	}
    	for (Face f : d_mainGroup.faces) {
    		f.removeGroups(gids);
    	}
	}
	
	/**
	 * Deep copy. super.clone shares the group and the searchers with this model, so both are
	 * replaced. Vertices are copied first so each edge copy can find its cloned endpoints in the
	 * map, and edges are copied before faces so face loops can point at cloned edges.
	 * buildConnections links each copy to its cloned neighbours. The searchers are cloned through
	 * the same maps, so they index the copies and not the originals. A face that fails the
	 * validity check is reported on stderr but still copied.
	 */
	@Override
	public Object clone() {
		Model rtn;
		
		try {
			rtn = (Model)super.clone();
		} catch (CloneNotSupportedException e) {
			return null;
		}
		rtn.d_mainGroup = new Group(d_mainGroup.id, LinkedIdentityHashSet.class);
		
		CloneMap cmap = new CloneMap();
    	for (Vertex vs : d_mainGroup.verts) {
    		Vertex vt = (Vertex)vs.clone();
    		cmap.put(vs, vt);
    		rtn.d_mainGroup.verts.add(vt);
    	}
    	for (Edge es : d_mainGroup.edges) {
    		Edge et = es.clone(cmap);
    		cmap.put(es, et);
    		et.buildConnections();
    		rtn.d_mainGroup.edges.add(et);
    	}
    	for (Face fs : d_mainGroup.faces) {
    		Face ft = fs.clone(cmap);
    		if (!ft.isValid(this)) {
    			System.err.println("0x73849e Invalid face orient");
    		}
    		cmap.put(fs, ft);
    		ft.buildConnections();
    		rtn.d_mainGroup.faces.add(ft);
    	}
    	
   		rtn.d_vertSearch = d_vertSearch.clone(cmap.getVertMap());
   		rtn.d_edgeSearch = d_edgeSearch.clone(cmap.getEdgeMap());
   		rtn.d_faceSearch = d_faceSearch.clone(cmap.getFaceMap());
   		
    	return rtn;
    }
    
	public void clear() {
		d_faceSearch.clear();
		d_edgeSearch.clear();
		d_vertSearch.clear();
		d_mainGroup.clear();
	}
	
	/**
	 * Returns the live collection. Adding or removing through it bypasses the searchers and leaves
	 * them out of step.
	 */
	public Collection<Face> getFaces() {
		return d_mainGroup.faces;
	}
	
	public Collection<Edge> getEdges() {
		return d_mainGroup.edges;
	}
	
	public Collection<Vertex> getVerts() {
		return d_mainGroup.verts;
	}

	/**
	 * The union of the three index bounds, so it covers every indexed entity, including isolated
	 * vertices.
	 */
	public AABox getBoundingBox() {
		AABox rtn = new AABox();
		
		rtn.add(d_vertSearch.getBounds());
		rtn.add(d_edgeSearch.getBounds());
		rtn.add(d_faceSearch.getBounds());
		return rtn;
	}
	
	/**
	 * Lengths that are non-positive, infinite or Double.MAX_VALUE mean no subdivision. The edges
	 * are copied to an array first because each split adds new edges to the collection being
	 * walked; the new pieces are not visited.
	 */
	public void divideEdges(double maxSegmentLength) {
		if (maxSegmentLength == Double.MAX_VALUE || Double.isInfinite(maxSegmentLength) || maxSegmentLength <= 0)
			return;
		
		Edge[] edges = d_mainGroup.edges.toArray(new Edge[d_mainGroup.edges.size()]);
		for (Edge e : edges)
			divideEdge(e, maxSegmentLength);
	}

	/**
	 * Splits the edge into nf pieces at equal parameter steps, where nf is the length divided by
	 * the limit, rounded up. A fraction that gt0 rejects at the 1e-6 tolerance is dropped instead
	 * of adding a piece. Example: length 10 with limit 3 gives n = 3.33 and nf = 4, so the split
	 * parameters are 0.25, 0.5 and 0.75 with three new vertices; length 9 gives nf = 3 and
	 * parameters 1/3 and 2/3. New vertices take the edge's groups.
	 */
	private void divideEdge(Edge e, double maxSegmentLength) {
		double edgeLength = e.curve.length();
		if (edgeLength > maxSegmentLength) {
			double n = edgeLength / maxSegmentLength;
			double nf = Math.floor(n);
			if (theUtil.gt0(n - nf, 1e-6))
				nf++;
			
			IParametric3D curve = e.curve;
			int[] groups = e.groups;
			
			double[] params = new double[(int)nf - 1];
			Vertex[] verts = new Vertex[params.length];
			
			for (int i = 1; i < nf; ++i) {
				double param = (double)i / nf;
				params[i - 1] = param;
				verts[i - 1] = addVertexToRegion(curve.get(param), groups);
			}
			
			addVerticesToEdge(e, params, verts);
		}
	}

	/**
	 * Works on a clone so the caller's model is not changed. The point array is built from tmap's
	 * keys in insertion order, which a LinkedHashMap preserves, and Point3d keys compare by value.
	 */
	public Triangulation triangulate(double maxSegmentLength) {
		Map<Point3d, Integer> tmap = new LinkedHashMap<Point3d, Integer>();
		List<Integer> tris = new ArrayList<Integer>();
		Model divided = (Model)clone(); // faces sharing an edge get the same points along it
		divided.divideEdges(maxSegmentLength);

		for (Face f : divided.d_mainGroup.faces)
			f.triangulate(maxSegmentLength, tmap, tris);
		
		return new Triangulation(tmap.keySet().toArray(new Point3d[tmap.size()]), theUtil.toIntArray(tris));
	}
	
	/**
	 * One scratch model is shared by all the curves. addEdge clears it before each use, so each
	 * curve is merged on its own.
	 */
	public void addEdges(int groupId, Collection<? extends IParametric3D> curves) {
		Model toolModel = new Model();
		for (IParametric3D c : curves)
			addEdge(groupId, c, toolModel);
	}
	
	public void addEdge(int groupId, IParametric3D c) {
		addEdge(groupId, c, new Model());
	}
	
	/**
	 * Curves shorter than POINT_TOL are rejected with false. Otherwise the curve becomes one edge
	 * between two new endpoint vertices in the scratch model. Merging then splits it and the
	 * existing geometry at every crossing and pairs its ends with existing vertices within
	 * POINT_TOL.
	 */
	private boolean addEdge(int groupId, IParametric3D c, Model toolModel) {
		if (c.length() < POINT_TOL)
			return false;
		
		Point3d p0 = c.get(0);
		Point3d p1 = c.get(1);
		
		toolModel.clear();
		
		Vertex v0 = toolModel.addVertexToRegion(p0, groupId);
		Vertex v1 = toolModel.addVertexToRegion(p1, groupId);
		toolModel.addEdgeToRegion(c, v0, v1, groupId);
		merge(toolModel);
		return true;
	}
	
	/**
	 * Copies f into a fresh model and merges it. The identity maps give a vertex or edge shared by
	 * several loops exactly one copy. Edge uses keep their orientation, and single-vertex loops
	 * are carried over. With no gids each copied entity keeps its own groups; otherwise they all
	 * take the given ids.
	 */
	public void addFace(Face f, int... gids) {
		Model rtn = new Model();
		Map<Vertex, Vertex> vmap = new IdentityHashMap<Vertex, Vertex>();
		Map<Edge, Edge> emap = new IdentityHashMap<Edge, Edge>();
		
		for (FaceLoop l : f.edgeLoops) {
			for (Vertex v : l.getVerts()) {
				if (!vmap.containsKey(v)) {
					int[] groups = gids.length == 0 ? v.groups : gids;
					vmap.put(v, rtn.addVertexToRegion(v.loc, groups));
				}
			}
		}
		
		for (FaceLoop l : f.edgeLoops) {
			for (EdgeUse eu : l.edges) {
				if (!emap.containsKey(eu.edge)) {
					int[] groups = gids.length == 0 ? eu.edge.groups : gids;
					Edge e = rtn.addEdgeToRegion(eu.edge.curve, vmap.get(eu.edge.v1), vmap.get(eu.edge.v2), groups);
					emap.put(eu.edge, e);
				}
			}
		}
		
		List<Vertex> verts = new ArrayList<Vertex>();
		List<EdgeUse> edgeUses = new ArrayList<EdgeUse>();
		
		for (FaceLoop l : f.edgeLoops) {
			if (l.vert != null) {
				assert (vmap.get(l.vert) != null);
				verts.add(vmap.get(l.vert));
			}
			
			for (EdgeUse eu : l.edges) {
				Edge e = emap.get(eu.edge);
				edgeUses.add(new EdgeUse(e, eu.orient));
			}
		}
		

		int[] groups = gids.length == 0 ? f.groups : gids;
		rtn.addFaceToRegion(f.plane, edgeUses, verts, groups);
		merge(rtn);
	}
	
	/**
	 * Delete a face, removing it from the search structures and
	 * disconnecting it.  Edges and vertices left dangling can
	 * optionally be deleted as well.
	 * 
	 * @param f
	 * @param deleteDanglingEdges
	 * @param deleteDangingVerts
	 */
	public void deleteFace(Face f, boolean deleteDanglingEdges, boolean deleteDangingVerts) {
		updateFaceSearch(f, SEARCHACTION_REMOVE);
		// Disconnecting the face before the cleanup below lets isConnected report the edges and
		// vertices that only this face used.
		f.clearConnections();
		d_mainGroup.faces.remove(f);

		if (deleteDanglingEdges || deleteDangingVerts) {
			// The loops are still read from the removed face. A vertex loop's vertex is deleted
			// only when vertex deletion is requested. Otherwise, and for edge loops, every loop
			// edge no longer attached to anything is deleted; its endpoints go too when they
			// dangle and vertex deletion is on.
			for (FaceLoop l : f.edgeLoops) {
				if (l.vert != null && deleteDangingVerts && !l.vert.isConnected()) {
					deleteVertex(l.vert);
				}
				else {
					for (EdgeUse eu : l.edges) {
						if (!eu.edge.isConnected()) {
							deleteEdge(eu.edge, deleteDangingVerts);
						}
					}
				}
			}
		}
	}

	/**
	 * Precondition: no face uses e. The edge leaves the index and the model, and clearConnections
	 * drops its links. With deleteDanglingVerts, an endpoint left with nothing attached is also
	 * deleted.
	 */
	public void deleteEdge(Edge e, boolean deleteDanglingVerts) {
		assert (e.faces.isEmpty());
		
		updateEdgeSearch(e, SEARCHACTION_REMOVE);
		e.clearConnections();
		d_mainGroup.edges.remove(e);
		
		if (deleteDanglingVerts) {
			if (!e.v1.isConnected())
				deleteVertex(e.v1);
			if (!e.v2.isConnected())
				deleteVertex(e.v2);
		}
	}

	/**
	 * Precondition: v has no edges and belongs to no face. Only the index and the entity set are
	 * updated.
	 */
	public void deleteVertex(Vertex v) {
		assert (v.edges.isEmpty() && v.face == null);
		updateVertexSearch(v, SEARCHACTION_REMOVE);
		d_mainGroup.verts.remove(v);
	}

	/**
	 * Duplicate points within CURVE_TOL are dropped first, and fewer than three remaining points
	 * returns false. A triangle whose third point lies within POINT_TOL of the line through the
	 * first two is rejected. Triangles and convex polygons are built directly as one face in a
	 * scratch model, with edges joining consecutive points, and then merged. Any other polygon
	 * goes through addFace, which finds the region from its boundary curves.
	 */
	public boolean addPolygonFace(int gid, Plane3d plane, Point3d...verts) {
		verts = Util3D.deleteDupPoints(CURVE_TOL, true, verts);
		if (verts.length < 3)
			return false;
		if (verts.length == 3) {
			Vector3d dir = Util3D.vector(verts[0], verts[1]);
			if (Inter3D.distSqToNearestPtOnLine(verts[0], dir, verts[2]) < POINT_TOL_SQ)
				return false;
			
			Model toolModel = new Model();
			Vertex v0 = toolModel.addVertexToRegion(verts[0], gid);
			Vertex v1 = toolModel.addVertexToRegion(verts[1], gid);
			Vertex v2 = toolModel.addVertexToRegion(verts[2], gid);

			Edge e0 = toolModel.addEdgeToRegion(new LineSeg3D(verts[0], verts[1]), v0, v1, gid);
			Edge e1 = toolModel.addEdgeToRegion(new LineSeg3D(verts[1], verts[2]), v1, v2, gid);
			Edge e2 = toolModel.addEdgeToRegion(new LineSeg3D(verts[2], verts[0]), v2, v0, gid);
			
			EdgeUse u0 = new EdgeUse(e0, true);
			EdgeUse u1 = new EdgeUse(e1, true);
			EdgeUse u2 = new EdgeUse(e2, true);
			
			toolModel.addFaceToRegion(plane, Arrays.asList(u0, u1, u2), Collections.<Vertex>emptyList(), false, gid);
			merge(toolModel);
		}
		else if (Util3D.isConvex(POINT_TOL, verts)) {
			Model toolModel = new Model();
			Vertex[] cfVerts = new Vertex[verts.length];
			for (int i = 0; i < verts.length; ++i)
				cfVerts[i] = toolModel.addVertexToRegion(verts[i], gid);
			
			List<EdgeUse> edgeUses = new ArrayList<EdgeUse>(verts.length);
			// add edges for each pair of verts in the loop
			for (int i = 0; i < verts.length; ++i) {
				// The modulo closes the loop: with four points the last edge runs from index 3
				// back to 0.
				int ni = (i + 1) % verts.length;
				Point3d p1 = verts[i];
				Point3d p2 = verts[ni];
				Vertex v1 = cfVerts[i];
				Vertex v2 = cfVerts[ni];
				Edge e = toolModel.addEdgeToRegion(new LineSeg3D(p1, p2), v1, v2, gid);
				edgeUses.add(new EdgeUse(e, true));
			}

			toolModel.addFaceToRegion(plane, edgeUses, Collections.<Vertex>emptyList(), false, gid);
			merge(toolModel);
		}
		else {
			return addFace(gid, plane, NmtUtil.toCurves(verts));
		}
		return true;
	}

	/**
	 * Builds faces from unordered boundary curves by region parity. The curve endpoints, taken in
	 * the plane's local frame, give a box; a box with no width or height returns false. The box is
	 * widened by half its size on each side, so x from 0..4 becomes -2..6, and made into a
	 * rectangle face in a scratch model whose group differs from gid. Merging the curves into it
	 * cuts the rectangle into regions. classifyFaces numbers them by edge crossings from the outer
	 * region, and every region with an odd count is added to this model with gid.
	 */
	public boolean addFace(int gid, Plane3d plane, Collection<? extends IParametric3D> curves) {
		Matrix4d wToL = Util.getWorldToLocalXform(plane);
		AABox planeBox = new AABox(); 
		for (IParametric3D c : curves) {
			planeBox.add(Util3D.xform(wToL, c.get(0)));
			planeBox.add(Util3D.xform(wToL, c.get(1)));
		}
		if (planeBox.getMinX() >= planeBox.getMaxX() || planeBox.getMinY() >= planeBox.getMaxY())
			return false;

		double deltaX = planeBox.getMaxX() - planeBox.getMinX();
		double deltaY = planeBox.getMaxY() - planeBox.getMinY();
		planeBox.set(
			new Point3d(planeBox.getMinX() - deltaX * 0.5, planeBox.getMinY() - deltaY * 0.5, 0),
			new Point3d(planeBox.getMaxX() + deltaX * 0.5, planeBox.getMaxY() + deltaY * 0.5, 0));
		
		Matrix4d lToW = Util.getLocalToWorldXform(plane);
		Point3d bp0 = Util3D.xformEq(lToW, new Point3d(planeBox.getMinX(), planeBox.getMinY(), 0));
		Point3d bp1 = Util3D.xformEq(lToW, new Point3d(planeBox.getMaxX(), planeBox.getMinY(), 0));
		Point3d bp2 = Util3D.xformEq(lToW, new Point3d(planeBox.getMaxX(), planeBox.getMaxY(), 0));
		Point3d bp3 = Util3D.xformEq(lToW, new Point3d(planeBox.getMinX(), planeBox.getMaxY(), 0));

		// The rectangle's group must differ from gid so its border edges can be told apart from
		// the curve edges: it is 0 normally and Integer.MAX_VALUE when gid itself is 0.
		int toolGroup = gid == 0 ? Integer.MAX_VALUE : 0;
		
		Model toolModel = new Model();
		Vertex v0 = toolModel.addVertexToRegion(bp0, toolGroup);
		Vertex v1 = toolModel.addVertexToRegion(bp1, toolGroup);
		Vertex v2 = toolModel.addVertexToRegion(bp2, toolGroup);
		Vertex v3 = toolModel.addVertexToRegion(bp3, toolGroup);

		Edge e0 = toolModel.addEdgeToRegion(new LineSeg3D(v0.loc, v1.loc), v0, v1, toolGroup);
		Edge e1 = toolModel.addEdgeToRegion(new LineSeg3D(v1.loc, v2.loc), v1, v2, toolGroup);
		Edge e2 = toolModel.addEdgeToRegion(new LineSeg3D(v2.loc, v3.loc), v2, v3, toolGroup);
		Edge e3 = toolModel.addEdgeToRegion(new LineSeg3D(v3.loc, v0.loc), v3, v0, toolGroup);
	
		EdgeUse eu0 = new EdgeUse(e0, true);
		EdgeUse eu1 = new EdgeUse(e1, true);
		EdgeUse eu2 = new EdgeUse(e2, true);
		EdgeUse eu3 = new EdgeUse(e3, true);
		
		toolModel.addFaceToRegion(plane, Arrays.asList(eu0, eu1, eu2, eu3), Collections.<Vertex>emptyList(), toolGroup);
		
		toolModel.addEdges(gid, curves);
		
		// The seed is the face on an edge whose only group is the rectangle's. Such an edge lies
		// on the border, which the margin keeps away from the curve endpoints, so its face is the
		// outermost region and gets level 0.
		Face seed = null;
		for (Edge e : toolModel.getEdges()) {
			int[] edgeGroups = e.groups;
			if (edgeGroups.length != 1 || edgeGroups[0] != toolGroup || e.faces.isEmpty())
				continue;
			assert(e.faces.size() == 1);
			seed = e.faces.get(0);
			break;
		}

		Map<Face, Integer> classifications = classifyFaces(toolModel, seed);
		
		boolean modelChanged = false;
		// Levels alternate across boundaries. For a ring, the outer region is 0, the ring itself 1
		// and the hole 2, so only the ring is added. Each added face is copied through addFace,
		// with gid replacing its groups.
		for (Map.Entry<Face, Integer> entry : classifications.entrySet()) {
			int level = entry.getValue();
			if ((level % 2) != 0) {
				addFace(entry.getKey(), gid);
				modelChanged = true;
			}
		}
		return modelChanged;
	}

	/**
	 * Breadth-first walk over faces that share an edge, starting at the seed. current holds the
	 * faces of the present level, and next collects their unvisited neighbours; when current runs
	 * out the two stacks swap and the level goes up. A face may be pushed more than once, but only
	 * its first pop records a level, which is its fewest edge crossings from the seed. Faces that
	 * cannot be reached from the seed get no entry.
	 */
	private static Map<Face, Integer> classifyFaces(Model m, Face seed) {
		Map<Face, Integer> rtn = new LinkedIdentityHashMap<Face, Integer>();
		
		Stack<Face> current = new Stack<Face>();
		Stack<Face> next = new Stack<Face>();
		
		current.push(seed);
		int level = 0;
		
		while (!current.isEmpty()) {
			Face f = current.pop();
			if (!rtn.containsKey(f)) {
				rtn.put(f, level);
				
				for (FaceLoop l : f.edgeLoops) {
					for (EdgeUse eu : l.edges) {
						for (Face f2 : eu.edge.faces) {
							if (f2 != f && !rtn.containsKey(f2)) {
								next.push(f2);
							}
						}
					}
				}	
			}
			
			// are we done with this level?
			if (current.isEmpty()) {
				level++;
				Stack<Face> tmp = current;
				current = next;
				next = tmp;
			}
		}
		
		return rtn;
	}
	
	/**
	 * Tries the midpoint between each curve's start and each curve's midpoint, including a curve
	 * paired with itself. Returns the first point the ray-parity test calls INSIDE, or null.
	 */
	private static Point3d findPointInLoop(Plane3d p, List<IParametric3D> loop) {
		for (IParametric3D c1 : loop) {
			Point3d p1 = c1.get(0);
			
			for (IParametric3D c2 : loop) {
				Point3d p2 = c2.get(0.5);
				Point3d midPoint = Util3D.getMidPoint(p1, p2);
				if (testPointInLoop(loop, p, midPoint) == FaceClassify.INSIDE)
					return midPoint;
			}
		}
		return null;
	}
	
	/**
	 * Candidates are midpoints between one edge's start and another edge's midpoint. A candidate
	 * is skipped if it lands on either source point or lies farther than POINT_TOL from the face
	 * plane. The first candidate that testPointOnFace calls INSIDE is returned; the result is null
	 * when none qualifies, so callers must handle null.
	 */
	public Point3d findPointInFace(Face f) {
		List<EdgeUse> edgeUses = f.getEdges();
		for (int i = 0; i < edgeUses.size(); ++i) {
			Point3d p1 = edgeUses.get(i).edge.curve.get(0);
			
			for (int j = 0; j < edgeUses.size(); ++j) {
				if (i == j)
					continue;
				Point3d p2 = edgeUses.get(j).edge.curve.get(0.5);
				Point3d pCheck = Util3D.getMidPoint(p1, p2);
				if (compare(pCheck, p1) || compare(pCheck, p2))
					continue;
				
				Point3d pProj = f.plane.projectOntoPlane(pCheck);
				if (compare(pProj, pCheck)) {
					if (testPointOnFace(f, pProj) == FaceClassify.INSIDE) {
						return pProj;
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * Returns the list stored for p, first creating and storing an empty one when there is none.
	 */
	private static List<IParametric3D> getSegs(Map<Point3d, List<IParametric3D>> map, Point3d p) {
		List<IParametric3D> list = map.get(p);
		if (list == null) {
			list = new ArrayList<IParametric3D>();
			map.put(p, list);
		}
		return list;
	}

	/**
	 * Only records the group ids and the membership; the caller must still add the object to its
	 * searcher.
	 */
	private void addToGroups(AModelObj obj, int... gids) {
		obj.addGroups(gids);
		d_mainGroup.add(obj);
	}
	
	public Group getGroup(int gid) {
		return getGroup(gid, true, true, true);
	}

	
	/**
	 * Builds a snapshot Group backed by ArrayLists that holds the entities tagged with gid. Later
	 * changes to the model do not show in it, and changing its lists does not change the model.
	 */
	public Group getGroup(int gid, boolean includeFaces, boolean includeEdges, boolean includeVerts) {
		Group rtn = new Group(gid, ArrayList.class);
		if (includeFaces) {
			for (Face f : d_mainGroup.faces) {
				if (f.partOfGroup(gid)) {
					rtn.faces.add(f);
				}
			}
		}
		if (includeEdges) {
			for (Edge e : d_mainGroup.edges) {
				if (e.partOfGroup(gid)) {
					rtn.edges.add(e);
				}
			}
		}
		if (includeVerts) {
			for (Vertex v : d_mainGroup.verts) {
				if (v.partOfGroup(gid)) {
					rtn.verts.add(v);
				}
			}
		}
		return rtn;
	}
	
	public Collection<Face> getFaces(int gid) {
		return getComponents(d_mainGroup.faces, gid);
	}

	public Collection<Face> getFaces(Predicate<Face> test) {
		return getComponents(d_mainGroup.faces, test);
	}

	public Collection<Edge> getEdges(int gid) {
		return getComponents(d_mainGroup.edges, gid);
	}

	public Collection<Edge> getEdges(Predicate<Edge> test) {
		return getComponents(d_mainGroup.edges, test);
	}

	public Collection<Vertex> getVerts(int gid) {
		return getComponents(d_mainGroup.verts, gid);
	}

	public Collection<Vertex> getVerts(Predicate<Vertex> test) {
		return getComponents(d_mainGroup.verts, test);
	}
	/**
	 * Filtering by group is the predicate form using partOfGroup; theUtil.filter produces the
	 * result.
	 */
	private static <T extends AModelObj> Collection<T> getComponents(Collection<T> components, int gid) {
		return getComponents(components, c -> c.partOfGroup(gid));
	}
	
	private static <T> Collection<T> getComponents(Collection<T> components, Predicate<T> test) {
		return theUtil.filter(components, test);
	}
	
	/**
	 * params must be ascending within (0, 1) and measured on the original edge. Each split leaves
	 * e, or the latest piece, as the front part and returns the back part, so later params are
	 * rescaled to that back part. Example: 0.25, 0.5, 0.75 become 0.25, then (0.5-0.25)/(1-0.25) =
	 * 1/3, then (0.75-0.5)/(1-0.5) = 0.5. The returned array holds the new back pieces in order.
	 */
	private Edge[] addVerticesToEdge(Edge e, double[] params, Vertex[] verts) {
		assert (params.length == verts.length);
		
		Edge[] rtn = new Edge[verts.length];
		Edge tmpE = e;
		double lastParam = 0;

		for (int i = 0; i < params.length; ++i) {
			double param = params[i];
			// adjust the param to the remaining part of the edge
			double adjParam = (param - lastParam) / (1 - lastParam);
			rtn[i] = addVertexToEdge(tmpE, adjParam, verts[i]); 
			tmpE = rtn[i];
			lastParam = param;
		}
		
		return rtn;
	}
	
	/**
	 * Splits e at param. e keeps the front part, now ending at v2, and a new edge carries the back
	 * part from v2 to the old end, with e's groups and faces. e's bounds have shrunk, so its index
	 * entry is refreshed. If e was internal to a face, the new edge becomes internal to it too.
	 * Each face is then checked and reported on stderr if invalid.
	 */
	private Edge addVertexToEdge(Edge e, double param, Vertex v2) {
		Vertex origV2 = e.v2;
		IParametric3D origCurve = e.curve;
		IParametric3D c1 = new TrimmedCurve3D(origCurve, 0, param);
		IParametric3D c2 = new TrimmedCurve3D(origCurve, param, 1);
	
		e.curve = c1;
		e.v2 = v2;
		origV2.edges.remove(e);
		v2.addEdge(e);
		
		updateEdgeSearch(e, SEARCHACTION_UPDATE);
		
		Edge newEdge = addEdgeToRegion(c2, v2, origV2, e.groups);
		newEdge.faces.addAll(e.faces);
		v2.addEdge(newEdge);

		for (Face f : e.faces) {
			boolean interior = f.isInternalEdge(e);
			
			// update all of the face's loops
			for (FaceLoop fl : f.edgeLoops) {
				// find all the references to this edge
				ListIterator<EdgeUse> li = fl.edges.listIterator();
				while (li.hasNext()) {
					EdgeUse eu = li.next();
					
					if (eu.edge == e) {
						EdgeUse eun = new EdgeUse(newEdge, eu.orient);
	
						// have to add the new edge in the correct spot 
						// relative to the edge linkage
						if (eu.orient) {
							li.add(eun);
						}
						else {
							li.set(eun);
							li.add(eu);
						}
					}
				}
			}
			
			if (interior) {
				f.addInternalEdge(newEdge);
			}
			if (!f.isValid(this))
				System.err.println("0a Invalid face orient");
			
		}
		
		return newEdge;
	}

	/**
	 * Remove a vertex from two edges, the two edges adjacent to the
	 * vertex will be erased and replaced with a single edge.  The
	 * new edge replaces the other two edges in all faces.
	 * 
	 * @param ev vertex to remove from its edges
	 * @return true if the vertex could be safely removed, false if the
	 * vertex was not used in exactly 2 edges.
	 */
	public boolean removeVertexFromEdges(Vertex ev) {
		// the vertex can only be the connection between 2 edges
		if (ev.edges.size() != 2)
			return false;
		
		// e0 and e1 are the two edges meeting at ev. They are replaced by a straight LineSeg3D
		// from the far end of e0 to the far end of e1, whatever their curves were, carrying the
		// union of their groups.
		Edge e0 = ev.edges.get(0);
		Edge e1 = ev.edges.get(1);
		
		// the far vertex of each edge
		Vertex v0 = ev == e0.v1 ? e0.v2 : e0.v1;
		Vertex v1 = ev == e1.v1 ? e1.v2 : e1.v1;

		// add the new edge
		Edge combineEdge = addEdgeToRegion(new LineSeg3D(v0.loc, v1.loc), v0, v1, 
			NmtUtil.mergeGroupIds(e0.groups, e1.groups));
		
		// replace the edge pair in every face that uses it
		if (!e0.faces.isEmpty()) {
			assert(!e1.faces.isEmpty());
			
			for (Face f : e0.faces) {
				// both edges share the same faces, so the edges are
				// either both interior or neither is
				boolean interior = f.isInternalEdge(e0);
				assert(interior == f.isInternalEdge(e1));
				
				if (interior) {
					f.removeInternalEdge(e0);
					f.removeInternalEdge(e1);
				}
				
				for (FaceLoop fl : f.edgeLoops) {
					// Each position is paired with the next one, wrapping from the last use to the
					// first, so a pair split across the loop's end is still found.
					for (int i = 0; i < fl.edges.size(); ++i) {
						int j = i;
						int k = (j + 1) % fl.edges.size();
						EdgeUse eu0 = fl.edges.get(j);
						EdgeUse eu1 = fl.edges.get(k);
						
						// get the ordered edge pair
						if ((eu0.edge == e0 && eu1.edge == e1) ||
							(eu0.edge == e1 && eu1.edge == e0)) {
							
							// The new use is forward when the pair's first use starts at v0, the
							// far end of e0; otherwise it runs from v1 to v0.
							boolean orient = eu0.v1() == v0;
							EdgeUse eun = new EdgeUse(combineEdge, orient);

							// remove the two existing items and add one
							if (k > j) {
								fl.edges.remove(k);
								fl.edges.remove(j);
								fl.edges.add(j, eun);							
							}
							else {
								fl.edges.remove(j);
								fl.edges.remove(k);
								fl.edges.add(j - 1, eun);							
							}
						}
					}
				}

				combineEdge.faces.add(f);
				if (interior) {
					f.addInternalEdge(combineEdge);
				}
				if (!f.isValid(this))
					System.err.println("0x29384f Invalid face");
			}
		}
		
		// using delete edge in case the edges have no faces on them
		e0.faces.clear();
		e1.faces.clear();
		
		deleteEdge(e0, false);
		deleteEdge(e1, false);
		deleteVertex(ev);
		return true;
	}
	
	/**
	 * Records v as an isolated point inside f: it adds a loop holding only the vertex and sets the
	 * vertex's back-reference to the face.
	 */
	private void addVertexToFace(Face f, Vertex v) {
		assert(v != null);
		
		FaceLoop fl = new FaceLoop();
		fl.vert = v;
		v.face = f;
		
		f.edgeLoops.add(fl);
		if (!f.isValid(this))
			System.err.println("0x3ff3a invalid face");
	}

	/**
	 * Inverse of addVertexToFace: drops the first vertex loop holding v, clears the vertex's face
	 * link and deletes the vertex. Precondition: v has no edges and belongs to a face.
	 */
	public void removeVertexFromFace(Vertex v) {
		assert(v.edges.isEmpty() && v.face != null);
		
		for (int i = 0; i < v.face.edgeLoops.size(); ++i) {
			if (v.face.edgeLoops.get(i).vert == v) {
				v.face.edgeLoops.remove(i);
				break;
			}
		}

		if (!v.face.isValid(this))
			System.err.println("0x3ff3a invalid face");
		
		v.face = null;
		deleteVertex(v);
	}

	private Vertex addVertexToRegion(Point3d loc, int... gids) {
		Vertex v = new Vertex(loc);
		addToGroups(v, gids);
		updateVertexSearch(v, SEARCHACTION_ADD);
		return v;
	}

	/**
	 * Inserts edge e into face f between two corners found by findInsertPos; the result depends on
	 * the loops at the two ends. Two single-vertex loops become one loop that walks e out and
	 * back. One vertex loop is folded into the other loop as an out-and-back spur. Two different
	 * edge loops are joined through e into one loop. Both ends on the same loop cut f in two. Only
	 * the last case returns a new face; every other case returns null.
	 */
	private Face addEdgeToFace(Face f, Edge e, FaceEdgeInsert feIns1, FaceEdgeInsert feIns2) {
		e.addFace(f);
		
		FaceLoop l1 = feIns1.loop;
		int e1_i = feIns1.edgeIx;
		FaceLoop l2 = feIns2.loop; 
		int e2_i = feIns2.edgeIx;
		
		Face rtn = null;
		if (l1.vert != null && l2.vert != null) {
			// creates an internal edge
			l1.removeFace(f);
			l2.removeFace(f);
			f.edgeLoops.remove(l1);
			f.edgeLoops.remove(l2);
			
			// The new loop walks e forward and then backward, so both sides of e belong to f.
			FaceLoop newLoop = new FaceLoop();
			newLoop.edges.add(new EdgeUse(e, true));
			newLoop.edges.add(new EdgeUse(e, false));
			f.edgeLoops.add(newLoop);
			f.addInternalEdge(e);
			if (!f.isValid(this))
				System.err.println("0 Invalid face orient");
		}
		else if (l1.vert != null) {
			// move to l2 edge  another internal edge
			l1.removeFace(f);
			f.edgeLoops.remove(l1);
			
			// listIterator at the insert index followed by add puts the uses right after the use
			// arriving at v2. Here the loop goes out from v2 to v1 along e reversed and comes back
			// forward; the next branch does the mirror case at v1.
			ListIterator<EdgeUse> li = l2.edges.listIterator(e2_i);
			li.add(new EdgeUse(e, false));
			li.add(new EdgeUse(e, true));
			f.addInternalEdge(e);
			if (!f.isValid(this))
				System.err.println("4 Invalid face orient");
		}
		else if (l2.vert != null) {
			// move to l1 edge another internal edge
			l2.removeFace(f);
			f.edgeLoops.remove(l2);

			ListIterator<EdgeUse> li = l1.edges.listIterator(e1_i);
			li.add(new EdgeUse(e, true));
			li.add(new EdgeUse(e, false));
			f.addInternalEdge(e);
			if (!f.isValid(this))
				System.err.println("5 Invalid face orient");
		}
		else if (l1 != l2) {
			// merge the two existing loops into one
			ListIterator<EdgeUse> li = l1.edges.listIterator(e1_i);
			// An index equal to the loop size means the insert point is after the last use, which
			// for the walk below is the loop's first use.
			ListIterator<EdgeUse> lj = e2_i == l2.edges.size() ? l2.edges.listIterator() : l2.edges.listIterator(e2_i);
			
			// splice l2 into l1 across the new edge
			li.add(new EdgeUse(e, true));
			// Copies all of l2 once, starting at its insert point and wrapping, between the two
			// uses of e. The joined loop therefore runs along l1 to v1, across e, round l2 from v2
			// back to v2, and back across e. Example: l2 = [a, b, c] with insert point 1 gives the
			// order b, c, a.
			for (int i = 0; i < l2.edges.size(); ++i) {
				li.add(lj.next());
				if (!lj.hasNext()) {
					lj = l2.edges.listIterator();
				}
			}
			li.add(new EdgeUse(e, false));

			// When l2 was the outer loop, the joined loop takes its place at index 0 so the outer
			// loop stays first; otherwise l2 is simply dropped.
			if (l2 == f.outerLoop()) {
				f.edgeLoops.remove(l1);
				f.edgeLoops.set(0, l1);
			}
			else {
				f.edgeLoops.remove(l2);
			}
			f.addInternalEdge(e);
			if (!f.isValid(this))
				System.err.println("1 Invalid face orient");
		}
		else {
			// edges on the loop, creates two faces
			f.clearConnections();
			
			FaceLoop l = l1;
			boolean isOuter = l == f.outerLoop();
			
			// An index equal to the size is wrapped to 0 so the walks below can stop on it.
			if (e2_i == l.edges.size())
				e2_i = 0;
			if (e1_i == l.edges.size())
				e1_i = 0;

			ListIterator<EdgeUse> li = l.edges.listIterator(e2_i);

			// edges1 is e forward, then the uses from the v2 corner round to the v1 corner. edges2
			// is e backward, then the uses from the v1 corner round to the v2 corner. Together
			// they cover the old loop once, each half closed by one side of e. Example: loop [a,
			// b, c, d] with e1_i 1 and e2_i 3 gives edges1 = e, d, a and edges2 = e reversed, b,
			// c.
			List<EdgeUse> edges1 = new ArrayList<>();

			edges1.add(new EdgeUse(e, true));
			while (li.nextIndex() != e1_i) {
				edges1.add(li.next());
				if (!li.hasNext()) {
					li = l.edges.listIterator();
				}
			}
			
			li = l.edges.listIterator(e1_i);
			List<EdgeUse> edges2 = new ArrayList<>();
			
			edges2.add(new EdgeUse(e, false));
			while (li.nextIndex() != e2_i) {
				edges2.add(li.next());
				if (!li.hasNext()) {
					li = l.edges.listIterator();
				}
			}
			
			// For a hole loop, which half stays in f depends on NmtUtil.getFaceOrient: edges1
			// stays only when it reports 2; otherwise the halves are swapped.
			if (!isOuter) {
				int orient = NmtUtil.getFaceOrient(edges1, f.plane);
				
				if (orient != 2) {
					List<EdgeUse> swapTemp = edges2;
					edges2 = edges1;
					edges1 = swapTemp;
				}
			}

			// f keeps edges1 as a loop, at index 0 if the cut loop was the outer one. edges2
			// becomes a new face on the same plane with f's groups.
			FaceLoop newLoop = new FaceLoop();
			newLoop.edges.addAll(edges1);
			
			f.edgeLoops.remove(l);
			if (isOuter) {
				f.edgeLoops.add(0, newLoop);
			}
			else {
				f.edgeLoops.add(newLoop);
			}

			rtn = addFaceToRegion(f.plane, edges2, Collections.<Vertex>emptyList(), true, f.groups);
			
			// vert loops can be ambiguous, must make sure they aren't contained within
			// the new split face (the verts are listed as automatically internal, so
			// we need to look at the boundary hit points to determine intersection)
			FaceLoop[] loops = f.edgeLoops.toArray(new FaceLoop[f.edgeLoops.size()]);
			List<FaceLoop> change = new ArrayList<FaceLoop>(loops.length);
			for (FaceLoop cl : loops) {
				if (cl == newLoop)
					continue;
				// Each other loop is tested by one representative vertex: a vertex loop's own
				// point, or the start vertex of an edge loop's first use.
				Vertex v = findVertex(cl);
				if (v != null) {
					if (testPointOnFace(rtn, v.loc).inside) {
						change.add(cl);
					}
				}
			}
			// move any interior loops to the new face
			if (!change.isEmpty()) {
				for (FaceLoop cl : change) {
					f.edgeLoops.remove(cl);
					rtn.edgeLoops.add(cl);
					cl.addFace(rtn);
				}
			}
			
			// Once the loops have moved, rebuilding f's links lets each internal edge's face list
			// show which faces it now touches. An edge touching both faces is now a boundary
			// between them and stops being internal to f; an edge touching only the new face moves
			// to it.
			f.buildConnections();
			
			for (Edge ce : new ArrayList<Edge>(f.getInternalEdges())) {
				boolean cf1 = ce.faces.contains(f);
				boolean cf2 = ce.faces.contains(rtn);

				if (cf1 && cf2) {
					f.removeInternalEdge(ce);
				}
				else if (cf2) {
					f.removeInternalEdge(ce);
					rtn.addInternalEdge(ce);
				}
			}
			
			// Only an outer cut shrinks f's extent, so only then are its bounds invalidated and
			// its index entry refreshed; the new face was indexed when it was created.
			if (isOuter) {
				f.invalidateBounds();
				updateFaceSearch(f, SEARCHACTION_UPDATE);
			}
			
			if (!f.isValid(this))
				System.err.println("2 Invalid face orient");
			if (!rtn.isValid(this))
				System.err.println("3 Invalid face orient");
		}
		
		return rtn;		
	}
	
	/**
	 * Picks one vertex to stand for the loop: its single vertex, or the start of its first edge
	 * use. An empty edge loop is reported and gives null.
	 */
	private static Vertex findVertex(FaceLoop l) {
		if (l.vert != null)
			return l.vert;
		
		assert(!l.edges.isEmpty());
		
		if (l.edges.isEmpty()) {
			System.err.println("[Model.findVertex] Found empty loop.");
			return null;
		}
		
		return l.edges.get(0).v1();
	}

	/**
	 * Merges the two faces on either side of e into one. Returns false unless e has exactly two
	 * faces and appears in a loop of each. The faces are swapped if needed so that e lies on f2's
	 * outer loop. f1's loop holding e, outer or hole, is replaced by f2's outer boundary without e
	 * followed by f1's boundary without e. f1 then takes f2's holes and groups, f2 and e are
	 * deleted, and f1's internal edges, links, bounds and index entry are rebuilt.
	 */
	public boolean removeEdgeFromFaces(Edge e) {
		if (e.faces.size() != 2)
			return false;
		
		Face f1 = e.faces.get(0);
		Face f2 = e.faces.get(1);

		FaceEdgeInsert fe1 = findFaceEdgeDeletion(f1, e);
		if (fe1 == null)
			return false;
		FaceEdgeInsert fe2 = findFaceEdgeDeletion(f2, e);
		if (fe2 == null)
			return false;

		assert !f1.isInternalEdge(e) && !f2.isInternalEdge(e);
		
		f1.clearConnections();
		f2.clearConnections();
		
		if (f2.outerLoop() != fe2.loop) {
			assert f1.outerLoop() == fe1.loop;
			Face swapF = f1;
			f1 = f2;
			f2 = swapF;
			FaceEdgeInsert swapFe = fe1;
			fe1 = fe2;
			fe2 = swapFe;
		}
		
		boolean e1Outer = f1.outerLoop() == fe1.loop;
		boolean e2Outer = f2.outerLoop() == fe2.loop;
		assert(e2Outer);
		
		// li1 starts just after e in f1's loop, wrapping to the front when e is last. It is walked
		// last, round to just before e.
		ListIterator<EdgeUse> li1 = fe1.loop.edges.listIterator(fe1.edgeIx);
		EdgeUse eu1 = li1.next();
		if (!li1.hasNext())
			li1 = fe1.loop.edges.listIterator();
		
		ListIterator<EdgeUse> li2 = fe2.loop.edges.listIterator(fe2.edgeIx);
		EdgeUse eu2 = li2.next();
		
		List<EdgeUse> newWind = new ArrayList<EdgeUse>(fe1.loop.edges.size() + fe2.loop.edges.size() - 2);
		
		// When the orientations differ, the two loops cross e in opposite directions, so f2's loop
		// is walked forward from after e. With equal orientations it would run against f1's loop,
		// so it is walked backward from before e with each use reversed. Either walk stops on
		// reaching e again.
		if (eu1.orient == eu2.orient) {
			li2.previous();
			if (!li2.hasPrevious())
				li2 = fe2.loop.edges.listIterator(fe2.loop.edges.size());
			
			while (li2.previousIndex() != fe2.edgeIx) {
				newWind.add(li2.previous().reverse());
				if (!li2.hasPrevious())
					li2 = fe2.loop.edges.listIterator(fe2.loop.edges.size());
			}
		}
		else {
			if (!li2.hasNext())
				li2 = fe2.loop.edges.listIterator();
			
			while (li2.nextIndex() != fe2.edgeIx) {
				newWind.add(li2.next());
				if (!li2.hasNext())
					li2 = fe2.loop.edges.listIterator();
			}
		}
		

		// f1's own boundary comes last, from after e round to just before it.
		while (li1.nextIndex() != fe1.edgeIx) {
			newWind.add(li1.next());
			if (!li1.hasNext())
				li1 = fe1.loop.edges.listIterator();
		}
		
		FaceLoop fl = new FaceLoop();
		fl.edges.addAll(newWind);
		if (e1Outer) {
			f1.edgeLoops.set(0, fl);
		}
		else {
			f1.edgeLoops.remove(fe1.loop);
			f1.edgeLoops.add(fl);
		}
		
		// Index 0 is f2's outer loop, which is already spliced in, so only its holes are moved.
		for (int i = 1; i < f2.edgeLoops.size(); ++i)
			f1.edgeLoops.add(f2.edgeLoops.get(i));

		f1.addGroups(f2.groups);
		// Deleting f2 without cleanup keeps the shared vertices and edges, which f1 now uses. e's
		// face list is emptied so that deleteEdge's precondition holds.
		deleteFace(f2, false, false);
		e.faces.clear();
		deleteEdge(e, false);
		
		f1.recalcInternalEdges();
		f1.buildConnections();
		f1.invalidateBounds();
		
		updateFaceSearch(f1, SEARCHACTION_UPDATE);
		if (!f1.isValid(this))
			System.err.println("0x1193f invalid face");
		
		return true;
	}

	/**
	 * Removes an internal edge, one used twice in a single loop of its only face, and splits that
	 * loop at it. Returns false when no loop uses e twice. Precondition: e has exactly one face.
	 */
	public boolean removeEdgeFromFace(Edge e) {
		assert(e.faces.size() == 1);
		
		Face f = e.faces.get(0);
		FaceLoop fl = null;
		int e1Ix = -1;
		int e2Ix = -1;
		
		for (FaceLoop fls : f.edgeLoops) {
			for (int i = 0; i < fls.edges.size(); ++i) {
				if (fls.edges.get(i).edge == e) {
					fl = fls;
					if (e1Ix == -1) {
						e1Ix = i;
					}
					else {
						e2Ix = i;
						break;
					}
				}
			}
			// Stops at the first loop containing e; the inner break has already stopped after its
			// second use.
			if (fl == null)
				continue;
			break;
		}
		
		if (fl == null || e1Ix == -1 || e2Ix == -1)
			return false;

		assert(f.isInternalEdge(e));
		// clear the face as structure is being modified
		f.clearConnections();
		
		EdgeUse eu = fl.edges.get(e1Ix);
		

		// loopBegin means the second use directly precedes the first, wrapping; loopEnd means the
		// first directly precedes the second. For a loop [e, e] both hold; for [a, e, e, b], with
		// the uses at 1 and 2, only loopEnd holds.
		boolean loopBegin = ((e2Ix + 1) % fl.edges.size() == e1Ix);
		boolean loopEnd = ((e1Ix + 1) % fl.edges.size() == e2Ix);
		
		FaceLoop l1 = new FaceLoop();
		FaceLoop l2 = new FaceLoop();

		// fully interior loop
		if (loopBegin && loopEnd) {
			// The loop is only e out and back, a free stick, so it becomes two single-vertex loops
			// at its ends.
			l1.vert = eu.v1();
			l2.vert = eu.v2();
			
			assert(fl != f.outerLoop());
			f.edgeLoops.remove(fl);
			f.edgeLoops.add(l1);
			f.edgeLoops.add(l2);
		}
		else if (!loopBegin && !loopEnd) {
			// add in edges up to e1, then edges up to e2 into separate loops
			
			for (int i = (e1Ix + 1) % fl.edges.size(); i != e2Ix; i = (i + 1) % fl.edges.size())
				l1.edges.add(fl.edges.get(i));
			for (int i = (e2Ix + 1) % fl.edges.size(); i != e1Ix; i = (i + 1) % fl.edges.size())
				l2.edges.add(fl.edges.get(i));
			
			// If the bridged loop was the outer one, one half becomes the outer loop and the other
			// a hole. l1 is chosen only when isOpen is true and getFaceOrient returns 1; otherwise
			// l2 is chosen.
			if (fl == f.outerLoop()) {
				boolean useL1 = l1.isOpen() && NmtUtil.getFaceOrient(l1.edges, f.plane) == 1;
			
				if (useL1) {
					f.edgeLoops.set(0, l1);
					f.edgeLoops.add(l2);
				}
				else {
					f.edgeLoops.set(0, l2);
					f.edgeLoops.add(l1);
				}
			}
			else {
				f.edgeLoops.remove(fl);
				f.edgeLoops.add(l1);
				f.edgeLoops.add(l2);
			}
		}
		else {
			// coincident to a vert, add non-segment as vert, other boundary as loop
			int eAdd = 0;
			int eTest = 0;
			// Only one pair is adjacent, so e is a spur. The vertex where its two uses meet
			// becomes a single-vertex loop, and the rest of the loop, without either use, stays an
			// edge loop in the old loop's place.
			if (loopBegin) {
				l1.vert = eu.v1();
				eAdd = e1Ix;
				eTest = e2Ix;
			}
			else {
				l1.vert = eu.v2();
				eAdd = e2Ix;
				eTest = e1Ix;
			}

			for (int i = (eAdd + 1) % fl.edges.size(); i != eTest; i = (i + 1) % fl.edges.size())
				l2.edges.add(fl.edges.get(i));
			
			if (fl == f.outerLoop()) {
				f.edgeLoops.set(0, l2);
			}
			else {
				f.edgeLoops.remove(fl);
				f.edgeLoops.add(l2);
			}
			f.edgeLoops.add(l1);
		}
	
		// The face links are rebuilt from scratch. If no loop of f still uses e, e is deleted and
		// removed from f's internal list.
		e.faces.clear();
		f.buildConnections();
		
		if (e.faces.isEmpty()) {
			deleteEdge(e, false);
			f.removeInternalEdge(e);
		}

		if (!f.isValid(this))
			System.err.println("0x923984 invalid face");
		return true;
	}
	
	/**
	 * Finds the first use of e in f as a loop and an index; null when f does not use e.
	 */
	private static FaceEdgeInsert findFaceEdgeDeletion(Face f, Edge e) {
		for (FaceLoop fl : f.edgeLoops) {
			for (int i = 0; i < fl.edges.size(); ++i) {
				if (fl.edges.get(i).edge == e)
					return new FaceEdgeInsert(fl, i);
			}
		}
		return null;
	}
	
	/**
	 * The start direction is the curve's tangent at 0, leaving v1. The end direction is the
	 * tangent at 1 negated, leaving v2 back along the curve. Null when a corner cannot be found at
	 * either end.
	 */
	private static FaceEdgeInsert[] findInsertPos(Face f, Vertex v1, Vertex v2, IParametric3D c) {
		FaceEdgeInsert fei1 = findInsertPos(f, v1, c, true);
		if (fei1 == null)
			return null;
		FaceEdgeInsert fei2 = findInsertPos(f, v2, c, false);
		if (fei2 == null)
			return null;
		
		return new FaceEdgeInsert[] { fei1, fei2 };
	}
	
	/**
	 * A single-vertex loop at v wins at once, with index 0. Otherwise every use arriving at v in
	 * an edge loop is a candidate. The angle, from 0 to 2π about the face normal, is measured from
	 * the new direction to the reversed arrival tangent, and the smallest angle picks the corner.
	 * The index is the position right after that arrival, where the new use would go.
	 */
	private static FaceEdgeInsert findInsertPos(Face f, Vertex v, IParametric3D c, boolean start) {
		FaceEdgeInsert rtn = new FaceEdgeInsert();

		// see if any loops are coincident to this face
		for (FaceLoop l : f.edgeLoops) {
			if (l.vert == v) {
				rtn.loop = l;
				rtn.edgeIx = 0;
				return rtn;
			}
		}
		
		Vector3d norm = f.plane.getNormal();
		double minAng = Double.MAX_VALUE;
		
		Vector3d dir;
		if (start) {
			dir = c.getTangent(0);
		}
		else {
			dir = c.getTangent(1);
			dir.negate();
		}

		for (FaceLoop l : f.edgeLoops) {
			// only insert to edge loops (vert loops are coincident)
			if (l.vert != null)
				continue;

			ListIterator<EdgeUse> li = l.edges.listIterator();
			
			while (li.hasNext()) {
				EdgeUse eu = li.next();
				if (eu.v2() == v) {
					Vector3d dir2 = eu.curve().getTangent(1);
					dir2.negate();
					double ang = Util3D.angle0To2PI(dir, dir2, norm);
					if (ang < minAng) {
						minAng = ang;
						rtn.loop = l;
						rtn.edgeIx = li.nextIndex();
					}
				}
			}
		}
		
		// No use arrives at v, so v is not on this face.
		if (rtn.loop == null)
			return null;

		// The use leaving v at that corner is the first use when the index equals the size. It
		// must not be reached at a smaller angle than the arrival; if it is, the new direction
		// does not lie between the arriving and leaving uses, and null is returned.
		EdgeUse eu = rtn.edgeIx == rtn.loop.edges.size() ? rtn.loop.edges.get(0) : rtn.loop.edges.get(rtn.edgeIx);
		double ang = Util3D.angle0To2PI(dir, eu.getTangent(0), norm);
		if (ang < minAng)
			return null;
		return rtn;
	}

	/**
	 * Creates an edge, registers its groups, links it through buildConnections and indexes it.
	 */
	private Edge addEdgeToRegion(IParametric3D c, Vertex v1, Vertex v2, int... gids) {
		Edge rtn = new Edge(v1, v2, c);
		addToGroups(rtn, gids);
		rtn.buildConnections();

		updateEdgeSearch(rtn, SEARCHACTION_ADD);
		return rtn;
	}

	private Face addFaceToRegion(Plane3d plane, List<EdgeUse> edgeUses, List<Vertex> vertLoops, int... gids) {
		return addFaceToRegion(plane, edgeUses, vertLoops, true, gids);
	}
	/**
	 * Splits edgeUses into loops wherever a use does not start at the previous use's end. Callers
	 * must therefore pass each loop's uses together and in walking order, and the first run
	 * becomes the first loop. Single-vertex loops follow the edge loops. edgeUses must not be
	 * empty. An invalid face is only reported; it is still grouped, linked and indexed.
	 */
	private Face addFaceToRegion(Plane3d plane, List<EdgeUse> edgeUses, List<Vertex> vertLoops, boolean normalOrient, int... gids) {
		// sort into edge loops
		List<FaceLoop> loops = new ArrayList<FaceLoop>();

		assert(!edgeUses.isEmpty());
		FaceLoop next = new FaceLoop();
		EdgeUse lastEu = edgeUses.get(0);
		next.edges.add(lastEu);

		for (int i = 1; i < edgeUses.size(); ++i) {
			EdgeUse newEu = edgeUses.get(i);
			if (newEu.v1() != lastEu.v2()) {
				// new loop start
				loops.add(next);
				next = new FaceLoop();
			}
			next.edges.add(newEu);
			lastEu = newEu;
		}
		
		// add the final loop
		loops.add(next);
		
		for (Vertex v : vertLoops) {
			FaceLoop l = new FaceLoop();
			assert (v != null);
			l.vert = v;
			loops.add(l);
		}
		
		Face rtn = new Face(plane, loops, normalOrient);
		if (!rtn.isValid(this))
			System.err.println("0x234f invalid face");
		addToGroups(rtn, gids);
		rtn.buildConnections();
		updateFaceSearch(rtn, SEARCHACTION_ADD);
		return rtn;
	}
	
	public void updateVertexSearch(Vertex v, int action) {
		updateSearch(d_vertSearch, v, action);
	}

	public void updateEdgeSearch(Edge e, int action) {
		updateSearch(d_edgeSearch, e, action);
	}

	public void updateFaceSearch(Face f, int action) {
		updateSearch(d_faceSearch, f, action);
	}
	
	/**
	 * Unknown actions do nothing. UPDATE reads the entity's current bounds, so it must come after
	 * a geometry change, not before it.
	 */
	private <T extends AModelObj> void updateSearch(GeomSearcher<T> searcher, T t, int action) {
		switch (action) {
		case SEARCHACTION_ADD:
			searcher.add(t);
			break;
		case SEARCHACTION_UPDATE:
			searcher.update(t);
			break;
		case SEARCHACTION_REMOVE:
			searcher.remove(t);
			break;
		}
	}

	public List<Vertex> findVerts(AABox b) {
		return find(d_vertSearch, b);
	}

	public List<Vertex> findVerts(ITest<AABox> test) {
		return find(d_vertSearch, test);
	}

	public List<Edge> findEdges(AABox b) {
		return find(d_edgeSearch, b);
	}

	public List<Edge> findEdge(ITest<AABox> test) {
		return find(d_edgeSearch, test);
	}

	public List<Face> findFaces(AABox b) {
		return find(d_faceSearch, b);
	}

	public List<Face> findFaces(ITest<AABox> test) {
		return find(d_faceSearch, test);
	}

	/**
	 * Box queries pass POINT_TOL to AABoxTest as its tolerance.
	 */
	private static <T extends AModelObj> List<T> find(GeomSearcher<T> searcher, AABox b) {
		return searcher.find(new AABoxTest(b, POINT_TOL));
	}

	private static <T extends AModelObj> List<T> find(GeomSearcher<T> searcher, ITest<AABox> test) {
		return searcher.find(test);
	}
	
	/**
	 * Null when p lies on no face; NmtUtil.acceptPointsOnFace decides which classifications count.
	 */
	public Face findFace(Point3d p) {
		Pair<Face, FaceClassify> result = findFace(p, NmtUtil.acceptPointsOnFace());
		return result == null ? null : result.v1;
	}
	
	/**
	 * Candidates are the faces whose boxes contain p. p is projected onto each plane, and a face
	 * counts only if p lies within POINT_TOL of its plane and its classification passes the
	 * filter. The nearest such face wins and is returned with its classification; null when none
	 * passes.
	 */
	public Pair<Face, FaceClassify> findFace(Point3d p, Predicate<FaceClassify> filter) {
		Face rtn = null;
		FaceClassify classify = null;
		double closeD = Double.MAX_VALUE;
		
		for (Face f : findFaces(new AABox(p, p))) {
			Point3d pFace = f.plane.projectOntoPlane(p);
			if (compare(pFace, p)) {
				double dist = pFace.distanceSquared(p);
				if (dist < closeD) {
					FaceClassify fc = testPointOnFace(f, pFace);
					if (filter.test(fc)) {
						closeD = dist;
						rtn = f;
						classify = fc;
					}
				}
			}
		}
		
		return rtn == null ? null : new Pair<Face, FaceClassify>(rtn, classify);
	}
	
	/**
	 * Merges the model with fewer entities into the one with more. When toMerge is larger, it
	 * absorbs this model and then all contents are swapped, so this model ends up holding the
	 * result and toMerge holds this model's former group and searchers. Both models can change,
	 * because intersection vertices are inserted into each. Example: 5 entities here and 20 in
	 * toMerge takes the swap path.
	 */
	public void merge(Model toMerge) {
		int thisSize = d_mainGroup.verts.size() + d_mainGroup.edges.size() + d_mainGroup.faces.size();
		int mergeSize = toMerge.d_mainGroup.verts.size() + toMerge.d_mainGroup.edges.size() + toMerge.d_mainGroup.faces.size();
		
		if (mergeSize > thisSize) {
			toMerge.forceMerge(this);
			
			// swap out rtrees etc..
			GeomSearcher<Edge> edgeS = d_edgeSearch;
			d_edgeSearch = toMerge.d_edgeSearch;
			toMerge.d_edgeSearch = edgeS;

			GeomSearcher<Face> faceS = d_faceSearch;
			d_faceSearch = toMerge.d_faceSearch;
			toMerge.d_faceSearch = faceS;

			GeomSearcher<Vertex> vertS = d_vertSearch;
			d_vertSearch = toMerge.d_vertSearch;
			toMerge.d_vertSearch = vertS;

			Group mainGroup = this.d_mainGroup;
			this.d_mainGroup = toMerge.d_mainGroup;
			toMerge.d_mainGroup = mainGroup;
		}
		else {
			forceMerge(toMerge);
		}
	}
	
	/**
	 * Merge the other model into this one.  Matching entities of the two
	 * models are mated, intersections between them are inserted into both
	 * models, and the remaining unmatched entities are added to this model.
	 * 
	 * @param other model to merge into this one
	 * 
	 */
	public void forceMerge(Model other) {
		// vvmap maps this model's vertices to their mates in other. voVMmap maps other's vertices
		// to mates here, with null meaning none yet. eemap and eoEMmap do the same for edges, and
		// ffmap maps other's faces to faces here. Every entity of other starts with a null mate,
		// and pieces split off during the passes are also added with null.
		Map<Vertex, Vertex> vvmap = new LinkedIdentityHashMap<Vertex, Vertex>();
		Map<Vertex, Vertex> voVMmap = new LinkedIdentityHashMap<Vertex, Vertex>();
		Map<Edge, Edge> eemap = new LinkedIdentityHashMap<Edge, Edge>();
		Map<Edge, Edge> eoEMmap = new LinkedIdentityHashMap<Edge, Edge>();
		Map<Face, Face> ffmap = new LinkedIdentityHashMap<Face, Face>();
		
		for (Vertex v : other.d_mainGroup.verts)
			setMate(voVMmap, v, null);
		for (Edge e : other.d_mainGroup.edges)
			setMate(eoEMmap, e, null);
		for (Face f : other.d_mainGroup.faces)
			setMate(ffmap, f, null);
		
		// this stack will hold the list of items to process... it
		// will get filled with any edges that need to be tested
		// after an edge is added to the map
		Stack<Edge> ees = new Stack<Edge>();
		Stack<Face> ffs = new Stack<Face>();
		
		// the following functions handle adding geometry for the different combinations
		// of element (#vert - vertex, #edge - edge, #face - face, #region -
		// basically an empty element
		vv(this, other, vvmap, voVMmap);
		ve(this, other, vvmap, voVMmap, eemap, eoEMmap);
		vf(this, other, vvmap, voVMmap, ffmap);
		vr(this, other, vvmap, voVMmap);

		// Vertex passes run first because the edge passes read endpoint mates; after vr every
		// vertex of other has a mate, which ee asserts. Edges are settled before faces, because
		// the face passes read edge mates.
		ee(this, other, ees, vvmap, voVMmap, eemap, eoEMmap);
		ef(this, other, ees, ffs, vvmap, voVMmap, eemap, eoEMmap, ffmap);
		er(this, other, voVMmap, eoEMmap);
		
		ff(this, other, ffs, vvmap, voVMmap, eemap, eoEMmap, ffmap);
		fr(this, other, voVMmap, eoEMmap, ffmap);
	}
	
	private static <T> void setMate(Map<T, T> map, T t, T mate) {
		map.put(t, mate);
	}
	
	/**
	 * Records a pair in both directions; the argument order must follow the direction of each map.
	 */
	private static <T> void setMates(Map<T, T> map1, Map<T, T> map2, T t, T mate) {
		map1.put(t, mate);
		map2.put(mate, t);
	}
	
	private static <T> T getMate(Map<T, T> map, T t) {
		return map.get(t);
	} 
	
	private void debugFindVert(Point3d p, int color) {
	}

	

	/*
	 * the following are a collection of static functions that handle
	 * adding the intersection elements for each combination of element
	 * types of the two models
	 */
	private static void vv(final Model m1, final Model m2, Map<Vertex, Vertex> vvmap, Map<Vertex, Vertex> voVMmap) {
		for (Vertex vo : voVMmap.keySet()) {
			Vertex vm = m1.findVertex(vo.loc);
			if (vm != null) {
				setMates(vvmap, voVMmap, vm, vo);
				vm.addGroups(vo.groups);
				vo.addGroups(vm.groups);
			}
		}
	}

	/**
	 * Handles vertices that lie on the other model's edges. First, each unmated m1 vertex inside
	 * some m2 edge's box is snapped to the closest point on the nearest m2 edge within POINT_TOL.
	 * That edge is split there with a new vertex, and its new back piece enters eoEMmap unmated.
	 * Then each still-unmated m2 vertex is treated the same way against m1's edges, with the new
	 * piece going into eemap with a null mate.
	 */
	private static void ve(final Model m1, final Model m2, Map<Vertex, Vertex> vvmap, Map<Vertex, Vertex> voVMmap, 
							Map<Edge, Edge> eemap, Map<Edge, Edge> eoEMmap) {
		Set<Vertex> pending = new LinkedIdentityHashSet<>();

		for (Edge eo : eoEMmap.keySet()) {
			for (Vertex vm : m1.findVerts(eo.getBounds())) {
				// The set holds each unmated m1 vertex once, even when several m2 edge boxes
				// contain it.
				if (vvmap.get(vm) == null)
					pending.add(vm);
			}
		}

		for (Vertex vm : pending) {
			double best_v0 = 0;
			Point3d best_p = null;
			Edge best_eo = null;
			double best_dist = POINT_TOL;
			
			for (Edge eo : m2.findEdges(vm.getBounds())) {
				double v0 = eo.curve.getClosestT(vm.loc);
				Point3d ptEo = eo.curve.get(v0);
				double dist = ptEo.distance(vm.loc);
				// The test is <=, so a vertex exactly POINT_TOL away still snaps, and a later edge
				// wins a tie.
				if (dist <= best_dist) {
					best_v0 = v0;
					best_dist = dist;
					best_p = ptEo;
					best_eo = eo;
				}
			}
			if (best_eo != null) {
				m2.debugFindVert(best_p, 0x92834);				
				int[] groups = NmtUtil.mergeGroupIds(vm.groups, best_eo.groups);
				// The vertex takes the union of its own groups and the edge's, and the new vertex
				// in m2 gets the same array.
				vm.groups = groups;

				Vertex vo = m2.addVertexToRegion(best_p, groups);
				Edge eoNew = m2.addVertexToEdge(best_eo, best_v0, vo);
				
				setMates(vvmap, voVMmap, vm, vo);
				setMate(eoEMmap, eoNew, null);
			}
		}
		
		for (Map.Entry<Vertex, Vertex> entry : voVMmap.entrySet()) {
			if (entry.getValue() != null)
				continue;
			Vertex vo = entry.getKey();
			
			double best_v0 = 0;
			Point3d best_p = null;
			Edge best_em = null;
			double best_dist = POINT_TOL;
			
			for (Edge em : m1.findEdges(vo.getBounds())) {
				double v0 = em.curve.getClosestT(vo.loc);
				Point3d ptEo = em.curve.get(v0);
				double dist = ptEo.distance(vo.loc);
				if (dist <= best_dist) {
					best_v0 = v0;
					best_dist = dist;
					best_p = ptEo;
					best_em = em;
				}
			}
			if (best_em != null) {
				m1.debugFindVert(best_p, 0x236483fd);
				
				int[] groups = NmtUtil.mergeGroupIds(vo.groups, best_em.groups);
				vo.groups = groups;

				Vertex vm = m1.addVertexToRegion(best_p, groups);
				Edge emNew = m1.addVertexToEdge(best_em, best_v0, vm);
				
				setMates(vvmap, voVMmap, vm, vo);
				setMate(eemap, emNew, null);
			}
		}
	}

	
	
	
	/**
	 * Handles vertices that lie strictly inside the other model's faces. An unmated m1 vertex
	 * within a face box of m2 is projected onto each candidate face. If it lies within POINT_TOL
	 * of the plane and the nearest such face classifies it INSIDE, m2 gets a matching vertex as a
	 * single-vertex loop in that face. Unmated m2 vertices are then placed in m1's faces the same
	 * way. ON_EDGE results are not used here.
	 */
	private static void vf(final Model m1, final Model m2, Map<Vertex, Vertex> vvmap, Map<Vertex, Vertex> voVMmap, 
								Map<Face, Face> ffmap) {
		Map<Vertex, List<Face>> pending = new LinkedIdentityHashMap<Vertex, List<Face>>();
		
		for (Face fo : ffmap.keySet()) {			
			for (Vertex vm : m1.findVerts(fo.getBounds())) {
				if (vvmap.get(vm) != null)
					continue;
				
				List<Face> list = pending.get(vm);
				if (list == null) {
					list = new ArrayList<Face>(2);
					pending.put(vm, list);
				}
				list.add(fo);
			}
		}
		
		for (Map.Entry<Vertex, List<Face>> entry : pending.entrySet()) {
			// choose the hit pt if it exists
			Vertex vm = entry.getKey();
			List<Face> options = entry.getValue();
			
			double best_dist = Double.MAX_VALUE;
			Point3d best_pt = null;
			Face best_fo = null;
			
			for (Face fo : options) {
				Point3d ptFo = fo.plane.projectOntoPlane(vm.loc);
				if (compare(ptFo, vm.loc)) {
					double dist = ptFo.distanceSquared(vm.loc);
					if (dist < best_dist) {
						FaceClassify fc = m2.testPointOnFace(fo, ptFo);
						if (fc == FaceClassify.INSIDE) {
							best_dist = dist;
							best_pt = ptFo;
							best_fo = fo;							
						}
					}
				}
			}
			
			if (best_fo != null) {
				m2.debugFindVert(best_pt, 0x923fa3f);				
				int[] groups = NmtUtil.mergeGroupIds(vm.groups, best_fo.groups);
				vm.groups = groups;

				Vertex vo = m2.addVertexToRegion(best_pt, groups);
				m2.addVertexToFace(best_fo, vo);
				
				setMates(vvmap, voVMmap, vm, vo);
			}
		}
		
		for (Map.Entry<Vertex, Vertex> entry : voVMmap.entrySet()) {
			if (entry.getValue() != null)
				continue;
			
			Vertex vo = entry.getKey();
			
			double best_dist = Double.MAX_VALUE;
			Point3d best_pt = null;
			Face best_fm = null;

			for (Face fm : m1.findFaces(vo.getBounds())) {
				Point3d ptFo = fm.plane.projectOntoPlane(vo.loc);
				if (compare(ptFo, vo.loc)) {
					double dist = ptFo.distanceSquared(vo.loc);
					if (dist < best_dist) {
						FaceClassify fc = m1.testPointOnFace(fm, ptFo);
						if (fc == FaceClassify.INSIDE) {
							best_dist = dist;
							best_pt = ptFo;
							best_fm = fm;							
						}
					}
				}
			}
			
			if (best_fm != null) {
				m1.debugFindVert(best_pt, 0x22384fa);				
				int[] groups = NmtUtil.mergeGroupIds(vo.groups, best_fm.groups);
				Vertex vm = m1.addVertexToRegion(best_pt, groups);
				vo.groups = groups;
				m1.addVertexToFace(best_fm, vm);
				
				setMates(vvmap, voVMmap, vm, vo);
			}
		}
	}
	
	/**
	 * Every m2 vertex that is still unmated is copied into m1 at the same location with its
	 * groups, so after this pass every m2 vertex has a mate.
	 */
	private static void vr(final Model m1, final Model m2, Map<Vertex, Vertex> vvmap, Map<Vertex, Vertex> voVMmap) {
		for (Map.Entry<Vertex, Vertex> entry : voVMmap.entrySet()) {
			if (entry.getValue() != null)
				continue;
			
			Vertex vo = entry.getKey();
			m1.debugFindVert(vo.loc, 0x348fa);				
			Vertex vm = m1.addVertexToRegion(vo.loc, vo.groups);

			setMates(vvmap, voVMmap, vm, vo);			
		}
	}
	
	/**
	 * Works through a stack of m2's unmated edges. An m1 edge whose endpoints are the mates of
	 * eo's endpoints, in either order, becomes its mate, and the groups are shared both ways.
	 * Otherwise, the first m1 edge that shares no endpoint and crosses eo away from both edges'
	 * ends splits both edges at the crossing, with a pair of mated new vertices. eo and its new
	 * back piece are pushed again, since either may still find a mate or hold more crossings.
	 */
	private static void ee(final Model m1, final Model m2, Stack<Edge> ees, Map<Vertex, Vertex> vvmap, 
							Map<Vertex, Vertex> voVMmap,	Map<Edge, Edge> eemap, Map<Edge, Edge> eoEMmap) {
		for (Map.Entry<Edge, Edge> entry : eoEMmap.entrySet()) {
			if (entry.getValue() != null)
				continue;
			ees.push(entry.getKey());
		}
		
		while (!ees.isEmpty()) {
			Edge eo = ees.pop();

			List<Edge> matches = m1.findEdges(eo.getBounds());
			boolean foundEdge = false;
			
			for (Edge em : matches) {
				if (compare(em, eo, vvmap)) {
					em.addGroups(eo.groups);
					eo.addGroups(em.groups);
					setMates(eemap, eoEMmap, em, eo);
					foundEdge = true;
					break;
				}
			}
			
			if (!foundEdge) {
				for (Edge em : matches) {
					// if they share a vertex then they can't intersect (but might be coincident)
					Vertex vm1 = getMate(voVMmap, eo.v1);
					Vertex vm2 = getMate(voVMmap, eo.v2);

					assert(vm1 != null);
					assert(vm2 != null);
					
					if (vm1 == em.v1 || vm1 == em.v2 || vm2 == em.v1 || vm2 == em.v2) {
						continue;
					}
					
					// isect treats both curves as straight segments between their ends and returns
					// the parameter on em first and on eo second.
					double[] params = isect(em.curve, eo.curve);
					if (params != null && params.length > 0) {
						// add an intersection
						Point3d pm = em.curve.get(params[0]);
						Point3d po = eo.curve.get(params[1]);
						
						// just make sure this isn't rounding error
						if (compare(pm, em.curve.get(0)) ||
							compare(pm, em.curve.get(1)) ||
							compare(po, eo.curve.get(0)) ||
							compare(po, eo.curve.get(1))) {
							continue;
						}
						int[] groups = NmtUtil.mergeGroupIds(em.groups, eo.groups);
						m1.debugFindVert(pm, 0xfe8f);				
						Vertex vmNew = m1.addVertexToRegion(pm, groups);
						Edge emNew = m1.addVertexToEdge(em, params[0], vmNew);

						m2.debugFindVert(po, 0xf7fd);				
						Vertex voNew = m2.addVertexToRegion(po, groups);
						Edge eoNew = m2.addVertexToEdge(eo, params[1], voNew);
						
						setMates(vvmap, voVMmap, vmNew, voNew);
						setMate(eemap, emNew, null);
						setMate(eoEMmap, eoNew, null);
						
						ees.push(eo);
						ees.push(eoNew);
						break;
					}
				}
			}
		}
	}
	

	/**
	 * True when either vertex already sits in f as a single-vertex loop; such an edge is not
	 * tested for a crossing with f.
	 */
	private static boolean isConnected(Vertex v1, Vertex v2, Face f) {
		return (v1 != null && v1.face == f) || (v2 != null && v2.face == f);
	}
	
	/**
	 * The first pass tests unmated m1 edges against each m2 face, and faces created by splits are
	 * pushed back for more. An edge lying in the face plane is copied into m2 between the mates of
	 * its ends and inserted into the face, which may split it. An edge crossing the face interior
	 * is split at the crossing, and the face gets a single-vertex loop there. The second pass does
	 * the same for unmated m2 edges against m1 faces; it stops at the first face that takes a
	 * coplanar edge and pushes again any piece split off by a crossing.
	 */
	private static void ef(final Model m1,
							final Model m2,
							Stack<Edge> ees, 
							Stack<Face> ffs, 
							Map<Vertex, Vertex> vvmap,
							Map<Vertex, Vertex> voVMmap,
							Map<Edge, Edge> eemap,
							Map<Edge, Edge> eoEMmap,
							Map<Face, Face> ffmap) {
		for (Map.Entry<Face, Face> entry : ffmap.entrySet()) {
			ffs.push(entry.getKey());
		}
		
		while (!ffs.isEmpty()) {
			Face fo = ffs.pop();
			
			for (Edge em : m1.findEdges(fo.getBounds())) {
				if (eemap.get(em) != null)
					continue;
				
				// see if the face rides the curve (if so, we'll add it separately)
				Vertex v1 = getMate(vvmap, em.v1);
				Vertex v2 = getMate(vvmap, em.v2);

				if (curveOnSurface(em.curve, fo)) {
					// are either vertices a part of the plane?  Or do they create a bisection for a face?
					if (v1 == null || v2 == null)
						continue;
					
					FaceEdgeInsert[] insert = findInsertPos(fo, v1, v2, em.curve);
					if (insert == null)
						continue;
					
					// merge the group IDs with the current face for now
					int[] groups = NmtUtil.mergeGroupIds(em.groups, fo.groups);
					em.groups = groups;
					
					Edge eo = m2.addEdgeToRegion(em.curve, v1, v2, groups);
					Face fNew = m2.addEdgeToFace(fo, eo, insert[0], insert[1]);
					
					setMates(eemap, eoEMmap, em, eo);
					
					if (fNew != null) {
						setMate(ffmap, fNew, null);
						ffs.push(fNew);
					}
				}
				else if (!isConnected(v1, v2, fo)) {
					// Only INSIDE hits count, with no extra tolerance. A hit within POINT_TOL of
					// either end of the edge is skipped, so touching at a vertex never splits the
					// edge.
					Pair<Double, FaceClassify>[] results = m2.isect(em.curve, fo, Filters.accept(FaceClassify.INSIDE), 0);

					if (results.length > 0) {
						// add an intersection
						Point3d p0 = em.curve.get(0);
						Point3d p1 = em.curve.get(1);
						
						assert results.length == 1;
						
						for (Pair<Double, FaceClassify> result : results) {
							Point3d pInt = em.curve.get(result.v1);

							// skip any vertex intersections, or nearly coincident intersections
							if (compare(pInt, p0) || compare(pInt, p1))
								continue;
							
							// merge the group IDs with the current face for now
							int[] groups = NmtUtil.mergeGroupIds(em.groups, fo.groups);
							m1.debugFindVert(pInt, 0xabf);
							Vertex vNew = m1.addVertexToRegion(pInt, groups);
							Edge emNew = m1.addVertexToEdge(em, (double)result.v1, vNew);
							m2.debugFindVert(pInt, 0x6274f);
							Vertex voNew = m2.addVertexToRegion(pInt, groups);
							m2.addVertexToFace(fo, voNew);
							
							setMates(vvmap, voVMmap, vNew, voNew);
							setMate(eemap, emNew, null);
						}
					}
				}
			}
		}
		
		for (Map.Entry<Edge, Edge> entry : eoEMmap.entrySet()) {
			if (entry.getValue() != null)
				continue;
			
			ees.push(entry.getKey());
		}
		

		while (!ees.isEmpty()) {
			Edge eo = ees.pop();
			
			for (Face fm : m1.findFaces(eo.getBounds())) {
				Vertex v1 = getMate(voVMmap, eo.v1);
				Vertex v2 = getMate(voVMmap, eo.v2);

				if (curveOnSurface(eo.curve, fm)) {
					// are either vertices a part of the plane?  Or do they create a bisection for a face?
					if (v1 == null || v2 == null) {
						System.err.println("2 Missing a vertex mate for " + eo);
						continue;
					}
					
					FaceEdgeInsert[] insert = findInsertPos(fm, v1, v2, eo.curve);
					if (insert == null) {
						continue;
					}
					
					// merge the group IDs with the current face for now
					int[] groups = NmtUtil.mergeGroupIds(eo.groups, fm.groups);
					eo.groups = groups;

					Edge em = m1.addEdgeToRegion(eo.curve, v1, v2, groups);
					m1.addEdgeToFace(fm, em, insert[0], insert[1]);

					setMates(eemap, eoEMmap, em, eo);

					// goto next edge as this one is done
					break;
				} else if (!isConnected(v1, v2, fm)) {

					Pair<Double, FaceClassify>[] results = m2.isect(eo.curve, fm, Filters.accept(FaceClassify.INSIDE), 0);

					if (results.length > 0) {

						Point3d p0 = eo.curve.get(0);
						Point3d p1 = eo.curve.get(1);

						assert results.length == 1;

						for (Pair<Double, FaceClassify> result : results) {
							Point3d pInt = eo.curve.get(result.v1);

							// skip any vertex intersections, or nearly coincident intersections

							if (compare(pInt, p0) || compare(pInt, p1))
								continue;

							// merge the group IDs with the current face for now
							int[] groups = NmtUtil.mergeGroupIds(fm.groups, eo.groups);

							m2.debugFindVert(pInt, 0x1239f);
							Vertex voNew = m2.addVertexToRegion(pInt, groups);
							Edge eoNew = m2.addVertexToEdge(eo, (double) result.v1, voNew);
							
							m1.debugFindVert(pInt, 0x2648f);
							Vertex vNew = m1.addVertexToRegion(pInt, groups);
							m1.addVertexToFace(fm, vNew);

							setMates(vvmap, voVMmap, vNew, voNew);
							setMate(eoEMmap, eoNew, null);

							ees.push(eoNew);
						}
					}
				}
			}
		}
	}
	
	/**
	 * The vertex map received here is the other-to-this map, since forceMerge passes voVMmap, so
	 * the lookups give this model's endpoints. Each still-unmated m2 edge is copied into m1
	 * between those endpoints with its own groups and then mated. A missing endpoint is reported
	 * and the edge is skipped.
	 */
	private static void er(final Model m1, final Model m2, Map<Vertex, Vertex> vvmap, Map<Edge, Edge> eoEMmap) {
		for (Map.Entry<Edge, Edge> entry : eoEMmap.entrySet()) {
			if (entry.getValue() != null)
				continue;
			
			Edge eo = entry.getKey();
			
			Vertex v1 = getMate(vvmap, eo.v1);
			Vertex v2 = getMate(vvmap, eo.v2);

			if (v1 == null || v2 == null) {
				System.err.println("3 Missing a vertex mate for " + eo);
				continue;
			}
			
			Edge em = m1.addEdgeToRegion(eo.curve, v1, v2, eo.groups);
			setMate(eoEMmap, eo, em);			
		}
	}

	/**
	 * Works through m2's unmated faces. An m1 face whose loops match through the mate maps becomes
	 * the mate, with groups merged both ways. Otherwise, for each m1 face in the box, the planes'
	 * intersection line is found, and the vertices shared by both faces (m1 vertices whose mate is
	 * in fo) are sorted by their parameter along it. Consecutive shared vertices are joined by a
	 * new straight edge in both models, which may split the faces. After the first successful
	 * join, fo is pushed again, along with any new m2 face. Faces of m2 with no candidate are left
	 * to fr.
	 */
	private static void ff(final Model m1, final Model m2, Stack<Face> ffs, 
					Map<Vertex, Vertex> vvmap, Map<Vertex, Vertex> voVMmap,
					Map<Edge, Edge> eemap, Map<Edge, Edge> eoEMmap,
					Map<Face, Face> ffmap) {
		for (Map.Entry<Face, Face> entry : ffmap.entrySet()) {
			if (entry.getValue() != null)
				continue;
			
			ffs.push(entry.getKey());
		}
		
		while (!ffs.isEmpty()) {
			Face fo = ffs.pop();
			boolean foundCoincident = false;
			
			List<Face> ffm = m1.findFaces(fo.getBounds());
			if (ffm.isEmpty())
				continue;
			
			for (Face fm : ffm) {
				if (compare(fm, fo, vvmap, eemap)) {
					fm.addGroups(fo.groups);
					fo.addGroups(fm.groups);
					setMate(ffmap, fo, fm);
					
					foundCoincident = true;
					break;
				}
			}
			
			if (!foundCoincident) {
				// now, is there a bisector somewhere intersecting?
				
				// first collect all the verts 
				Set<Vertex> faceVerts = new IdentityHashSet<Vertex>();
				for (FaceLoop l : fo.edgeLoops) {
					for (Vertex v : Vertices.get(l)) {
						faceVerts.add(v);
					}
				}
				// intersect the plane with each candidate face
				for (Face fm : ffm) {
					LineSeg3D iSect = isect(fm.plane, fo.plane);
					if (iSect == null)
						continue;
					
					// sort all intersections vs distance in the same direction along the line
					NavigableMap<Double, Pair<Vertex, Vertex>> sortedVerts = new TreeMap<Double, Pair<Vertex, Vertex>>();
					for (int j = 0; j < fm.edgeLoops.size(); ++j) {
						FaceLoop l = fm.edgeLoops.get(j);
						for (Vertex vm : Vertices.get(l)) {
							Vertex vo = vvmap.get(vm);
							if (vo != null && faceVerts.contains(vo)) {
								double d = Util3D.tOnLineSeg(iSect.p1, iSect.p2, vm.loc);
								sortedVerts.put(d, new Pair<Vertex, Vertex>(vm, vo));
							}
						}
					}
					
					// Fewer than two shared vertices give no segment to add.
					if (sortedVerts.size() <= 1)
						continue;
					
					// connect each consecutive pair of shared verts along the line
					
					Map.Entry<Double, Pair<Vertex, Vertex>> firstVerts = null;
					boolean foundCurve = false;
					
					for (Map.Entry<Double, Pair<Vertex, Vertex>> entry : sortedVerts.entrySet()) {
						if (firstVerts == null) {
							firstVerts = entry;
							continue;
						}

						Point3d p1m = iSect.get((double)firstVerts.getKey());
						Point3d p2m = iSect.get((double)entry.getKey());

						Vertex vm1 = entry.getValue().v1;
						Vertex vm2 = firstVerts.getValue().v1;
						Vertex vo1 = entry.getValue().v2;
						Vertex vo2 = firstVerts.getValue().v2;
						firstVerts = entry;

						// skip nearly coincident vertices
						if (p1m.distance(p2m) < CURVE_TOL)
							continue;

						IParametric3D cm = new LineSeg3D(vm1.loc, vm2.loc);
						IParametric3D co = new LineSeg3D(vo1.loc, vo2.loc);
						
						// make sure we haven't already added one of these curves
						if (m1.findEdge(cm, vm1, vm2) || m2.findEdge(co, vo1, vo2))
							continue;

						FaceEdgeInsert[] insert1 = findInsertPos(fo, vo1, vo2, co);
						if (insert1 == null)
							continue;
						FaceEdgeInsert[] insert2 = findInsertPos(fm, vm1, vm2, cm);
						if (insert2 == null)
							continue;

						// merge the group IDs with the current face for now
						int[] groups = NmtUtil.mergeGroupIds(fm.groups, fo.groups);

						Edge emNew = m1.addEdgeToRegion(cm, vm1, vm2, groups);
						Edge eoNew = m2.addEdgeToRegion(co, vo1, vo2, groups);

						setMates(eemap, eoEMmap, emNew, eoNew);
						
						Face fNew1 = m1.addEdgeToFace(fm, emNew, insert2[0], insert2[1]);
						Face fNew2 = m2.addEdgeToFace(fo, eoNew, insert1[0], insert1[1]);

						if (fNew2 != null) {
							setMate(ffmap, fNew2, null);
							ffs.push(fNew2);
						}

						// Pushing fo again and breaking out makes it be compared again against the
						// split faces. fNew1 belongs to m1 and needs no stack entry.
						if (fNew1 != null || fNew2 != null) {
							foundCurve = true;
							ffs.push(fo);
							break;
						}
					}
					
					// break parent loop if a new curve was added
					if (foundCurve)
						break;
				}
			}
		}
	}
	/**
	 * Here too the vertex map received is the other-to-this one. Each m2 face that is still
	 * unmated is rebuilt in m1 from the mates of its vertex loops and edge uses. A use is forward
	 * when its mate edge starts at the mate of the use's start. Uses or vertex loops with no mate
	 * are reported and skipped, and the face takes fo's plane and groups.
	 */
	private static void fr(final Model m1, final Model m2, Map<Vertex, Vertex> vvmap, Map<Edge, Edge> eoEMmap, Map<Face, Face> ffmap) {
		for (Map.Entry<Face, Face> entry : ffmap.entrySet()) {
			if (entry.getValue() != null)
				continue;
			
			Face fo = entry.getKey();
			
			
			List<Vertex> vertLoops = new ArrayList<Vertex>();
			List<EdgeUse> edgeUses = new ArrayList<EdgeUse>();
			
			for (FaceLoop l : fo.edgeLoops) {
				if (l.vert != null) {
					Vertex vm = getMate(vvmap, l.vert);
					if (vm == null) {
						System.err.println("5 Missing a vertex mate for " + l.vert);
						continue;
					}
					vertLoops.add(vm);
				}
				
				for (EdgeUse eu : l.edges) {
					Edge em = getMate(eoEMmap, eu.edge);
					Vertex vm = getMate(vvmap, eu.v1());
					
					if (em == null || vm == null) {
						System.err.println("6 Missing a vertex or edge mate for " + eu.edge + " " + eu.v1());
						continue;
					}

					assert(em != null);
					assert(vm != null);
					
					// now build the new edge use
					boolean orient = em.v1 == vm;
					EdgeUse emeu = new EdgeUse(em, orient);
					edgeUses.add(emeu);
				}
			}
			
			Face fm = m1.addFaceToRegion(fo.plane, edgeUses, vertLoops, fo.groups);
			setMate(ffmap, fo, fm);
		}
	}
	
	/**
	 * Searches a point box around p, keeps the nearest vertex, and returns it only when it is
	 * strictly closer than POINT_TOL; otherwise returns null.
	 */
	private Vertex findVertex(Point3d p) {
		double best_dist = Double.MAX_VALUE;
		Vertex v = null;
		
		for (Vertex tv : findVerts(new AABox(p))) {
			double dist = p.distanceSquared(tv.loc);
			if (dist < best_dist) {
				best_dist = dist;
				v = tv;
			}
		}
		
		return v == null || Math.sqrt(best_dist) >= POINT_TOL ? null : v; 
	}
	
	/**
	 * Scans the edge list of whichever vertex has fewer edges, looking for an edge that ends at
	 * the other vertex; the curve argument is not examined.
	 */
	private boolean findEdge(IParametric3D curve, Vertex v1, Vertex v2) {
		if (v1.edges.size() > v2.edges.size()) {
			Vertex tmp = v1;
			v1 = v2;
			v2 = tmp;
		}
			
		for (int i = 0; i < v1.edges.size(); ++i) {
			Edge te = v1.edges.get(i);
			Vertex tv2 = te.v1 == v1 ? te.v2 : te.v1;
			if (tv2 == v2) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Ray-parity classification in world space. A point within POINT_TOL of any curve is ON_EDGE.
	 * Each curve is treated as the straight segment between its ends. copLineLineSeg fills dist:
	 * hits count only when dist[0] > 0, and dist[1] is compared with 0 and 1. A hit within
	 * distFactor of a segment end grazes a vertex, where the count is ambiguous, so null is
	 * returned and the caller retries with another direction. Otherwise an odd count means INSIDE.
	 */
	private static FaceClassify testPointInLoop(List<IParametric3D> loop, Point3d p, Vector3d dir) {
		int hitCount = 0;
		boolean hitVert = false;

		double[] dist = new double[2];
		
		for (IParametric3D c : loop) {
			double t = c.getClosestT(p);
			Point3d pCom = c.get(t);
			if (compare(pCom, p))
				return FaceClassify.ON_EDGE;
			
			Point3d v1 = c.get(0);
			Point3d v2 = c.get(1);
			// point tolerance expressed as a fraction of the segment length
			double distFactor = POINT_TOL / v1.distance(v2);

			if (Inter3D.copLineLineSeg(p, dir, v1, v2, dist, POINT_TOL, distFactor)) {
				if (dist[0] > 0) {
					// if the distFactor is close to either 0 or 1 then the vert is also hit and should be skipped
					if (theUtil.eq0(dist[1], distFactor) || theUtil.eq(dist[1], 1, distFactor)) {
						hitVert = true;
					}
					else {
						hitCount++;
					}
				}
			}
		}
		// skip this if it hits any curves exactly
		if (hitVert)
			return null;
		
		// if it intersects an odd number of times it must be an interior point
		return (hitCount % 2) != 0 ? FaceClassify.INSIDE : FaceClassify.OUTSIDE;
	}
	
	/**
	 * Uniform in [-1, 1).
	 */
	private static double randomVecComp(Random r) {
		return r.nextDouble() * 2 - 1;
	}

	private static Vector3d newRandomVec2D(Random r) {
		return new Vector3d(randomVecComp(r), randomVecComp(r), 0);
	}

	private static Vector3d newRandomVec3D(Random r) {
		return new Vector3d(randomVecComp(r), randomVecComp(r), randomVecComp(r));
	}
	
	/**
	 * The fixed seed makes the three random directions the same on every call, so classification
	 * is repeatable. Directions are drawn in the plane's local xy and turned into world space;
	 * vecmath transforms a Vector3d without translation. If all three graze a vertex, the
	 * directions toward each curve midpoint are tried, skipping midpoints closer than CURVE_TOL.
	 * If nothing decides, OUTSIDE is returned after a message.
	 */
	private static FaceClassify testPointInLoop(List<IParametric3D> loop, Plane3d p, Point3d pToTest) {
		Random r = new Random(1);
		int maxIter = 3;
		Matrix4d lToW = Util.getLocalToWorldXform(p);
		Vector3d dirToTest;
		
		for (int i = 0; i < maxIter; ++i) {
			dirToTest = newRandomVec2D(r);
			lToW.transform(dirToTest);
			
			FaceClassify result = testPointInLoop(loop, pToTest, dirToTest);
			if (result != null)
				return result;
		}

		for (IParametric3D curve : loop) {
			dirToTest = Util3D.vector(pToTest, curve.get(0.5));
			if (dirToTest.length() < CURVE_TOL)
				continue;
			FaceClassify result = testPointInLoop(loop, pToTest, dirToTest);
			if (result != null)
				return result;			
		}
		
		System.err.printf("No result found for pointInLoop %s%n", pToTest.toString());		
		return FaceClassify.OUTSIDE;
	}

	/**
	 * Clips the ray to the face's box and asks the edge index only for edges along the clipped
	 * part. Internal edges are left out, since both of their sides belong to f. A ray that misses
	 * the box gives OUTSIDE.
	 */
	private FaceClassify testPointInEdgeLoop(Face f, Point3d p, Vector3d dir, AABox fBounds) {
		double[] params = Inter3D.rayAABoxIsect(p, dir, fBounds.getMin(), fBounds.getMax(), POINT_TOL);
		if (params != null) {
			Point3d p2 = Util3D.linePoint(p, dir, params[1]);
			List<Edge> edges = find(d_edgeSearch, new LineSegRTreeTest(p, p2));
			List<IParametric3D> faceEdges = new ArrayList<IParametric3D>(edges.size());
			
			for (int i = 0; i < edges.size(); ++i) {
				Edge e = edges.get(i);
				if (e.faces.contains(f)) {
					if (!f.isInternalEdge(e)) {
						faceEdges.add(e.curve);
					}
				}
			}
			return testPointInLoop(faceEdges, p, dir);
		}
		return FaceClassify.OUTSIDE;
	}
	
	/**
	 * Uses the same retry scheme as the loop-based version: three seeded random in-plane
	 * directions, then directions toward each edge midpoint, then OUTSIDE with a message.
	 */
	private FaceClassify testPointInEdgeLoop(Face f, Plane3d p, Point3d pToTest, AABox fBounds) {
		Random r = new Random(1);
		int maxIter = 3;
		Matrix4d lToW = Util.getLocalToWorldXform(p);
		Vector3d dirToTest;
		
		for (int i = 0; i < maxIter; ++i) {
			dirToTest = newRandomVec2D(r);
			lToW.transform(dirToTest);
			
			FaceClassify result = testPointInEdgeLoop(f, pToTest, dirToTest, fBounds);
			if (result != null)
				return result;
		}

		for (int j = 0; j < f.edgeLoops.size(); ++j) {
			FaceLoop l = f.edgeLoops.get(j);
			
			for (int i = 0; i < l.edges.size(); ++i) {
				
				Edge e = l.edges.get(i).edge;
				dirToTest = Util3D.vector(pToTest, e.curve.get(0.5));
				if (dirToTest.length() < CURVE_TOL)
					continue;
				FaceClassify result = testPointInEdgeLoop(f, pToTest, dirToTest, fBounds);
				if (result != null)
					return result;			
			}
		}
		
		System.err.printf("No result found for pointInLoop %s%n", pToTest.toString());		
		return FaceClassify.OUTSIDE;
	}
	
	/**
	 * Points outside the face box, widened by POINT_TOL, are OUTSIDE at once. With more than 30
	 * edge uses the index-assisted test is used. Otherwise every curve of every loop goes into one
	 * list; an internal edge is used twice, so it is counted twice and does not change the parity.
	 */
	public FaceClassify testPointOnFace(Face f, Point3d p) {
		if (!f.getBounds().contains(p, POINT_TOL)) {
			return FaceClassify.OUTSIDE;
		}

		int count = 0;
		for (FaceLoop l : f.edgeLoops) {
			count += l.edges.size();
		}

		FaceClassify rtn;

		if (count > 30) {
			rtn = testPointInEdgeLoop(f, f.plane, p, f.getBounds());
		}
		else {
			List<IParametric3D> loop = new ArrayList<IParametric3D>(count);
			
			for (int j = 0; j < f.edgeLoops.size(); ++j) {
				FaceLoop l = f.edgeLoops.get(j);
				
				for (int i = 0; i < l.edges.size(); ++i) {
					loop.add(l.edges.get(i).edge.curve);
				}
			}
			rtn = testPointInLoop(loop, f.plane, p);
		}
		
		return rtn;
	}
	
	/**
	 * Counts crossings of signLine with the given faces, and an odd total means inside. If a
	 * face's first hit is at the line's start, the point lies on the surface and true is returned
	 * at once.
	 */
	private boolean pointInSolid(Collection<Face> faces, LineSeg3D signLine) {
		int count = 0;
		
		for (Face f : faces) {
			Pair<Double, FaceClassify>[] isects = isect(signLine, f, Filters.acceptAll(FaceClassify.class), POINT_TOL);
			if (isects.length > 0) {
				// if the intersection is the 'p' then the face is on the surface, so return true
				if (compare(signLine.get(isects[0].v1), signLine.get(0))) {
					return true;
				}
				// keep track of the number of times the ray intersects (if it's odd then the
				// point is 'inside', if even it is outside
				count += isects.length;
			}			
		}

		return count % 2 != 0;
	}
	
	/**
	 * Points outside the model's box are never contained. The ray is clipped to the box. When the
	 * exit point coincides with p1, only faces at p1 are searched; otherwise the faces along the
	 * clipped part are used. The test line reaches twice the exit parameter, and at least 1, so it
	 * runs past the box: an exit at 0.3 gives a line to parameter 1.
	 */
	private boolean contains(Point3d p1, Vector3d dir) {
		AABox bb = getBoundingBox();

		// if we aren't in the bounding box, then we can't contain the point
		if (!bb.contains(p1, POINT_TOL)) {
			return false;
		}

		double[] params = Inter3D.rayAABoxIsect(p1, dir, bb.getMin(), bb.getMax(), POINT_TOL);
		if (params != null) {
			Point3d p2 = Util3D.linePoint(p1, dir, params[1]);

			List<Face> faces;

			// make sure we search for coincident faces
			if (compare(p1, p2)) {
				faces = findFaces(new AABox(p1));
			}
			else {
				faces = find(d_faceSearch, new LineSegRTreeTest(p1, p2));
			}

			double dist = Math.max(1, params[1] * 2);
			return pointInSolid(faces, new LineSeg3D(p1, Util3D.linePoint(p1, dir, dist)));
		}
		
		return false;
	}
	
	/**
	 * The seeded generator gives the same 3D direction on every call.
	 */
	public boolean contains(Point3d p1) {
		Random r = new Random(1);
		return contains(p1, newRandomVec3D(r));
	}

	/**
	 * True when some curve passes within POINT_TOL of p.
	 */
	private static boolean pointOnLoop(Point3d p, List<IParametric3D> loop) {
		for (IParametric3D c : loop) {
			double t = c.getClosestT(p);
			Point3d pCom = c.get(t);
			if (compare(pCom, p))
				return true;
		}
		return false;
	}

	/**
	 * With fewer than 10 edge uses, all loop curves are scanned. Otherwise the edge index supplies
	 * the edges near p, filtered to those on f. Internal edges count as boundary on both paths.
	 */
	public boolean pointOnBoundary(Point3d p, Face f) {
		int count = 0;
		for (FaceLoop l : f.edgeLoops) {
			count += l.edges.size();
		}

		if (count < 10) {
			for (FaceLoop l : f.edgeLoops) {
				if (pointOnLoop(p, l.getCurves()))
					return true;
			}
		}
		else {
			List<Edge> edges = findEdges(new AABox(p));

			for (Edge e : edges) {
				if (!e.faces.contains(f))
					continue;

				double t = e.curve.getClosestT(p);
				Point3d pCom = e.curve.get(t);
				if (compare(pCom, p))
					return true;
			}
		}

		return false;
	}

	/**
	 * Both curves are treated as straight segments between their ends. The result holds the
	 * parameter on c1 and then on c2; callers check for null and for an empty result.
	 */
	public static double[] isect(IParametric3D c1, IParametric3D c2) {
		return Inter3D.getLineSegLineSegIntersection(c1.get(0), c1.get(1), c2.get(0), c2.get(1), 0, POINT_TOL_SQ);
	}

	/**
	 * Edges match when e1's endpoint mates equal e2's endpoints in either order; the curves
	 * themselves are not compared.
	 */
	private static boolean compare(Edge e1, Edge e2, Map<Vertex, Vertex> vvmap) {
		Vertex e1v1 = vvmap.get(e1.v1);
		Vertex e1v2 = vvmap.get(e1.v2);
		
		return (e1v1 == e2.v1 && e1v2 == e2.v2) || (e1v1 == e2.v2 && e1v2 == e2.v1);
	}
	
	/**
	 * Intersects c with f's plane, then keeps the parameters whose point is on the face (INSIDE or
	 * ON_EDGE) and passes accept. An empty array is returned when the plane gives no parameters.
	 */
	public Pair<Double, FaceClassify>[] isect(IParametric3D c, Face f, Predicate<FaceClassify> accept, double extraTol) {
		double[] params = c.getIsects(f.plane, extraTol);

		if (params != null && params.length > 0) {
			List<Pair<Double, FaceClassify>> rtn = new ArrayList<Pair<Double,FaceClassify>>(params.length);
			for (double p : params) {
				Point3d cp = c.get(p);
				FaceClassify fc = testPointOnFace(f, cp);
				if (fc.on && accept.test(fc)) {
					rtn.add(new Pair<Double, FaceClassify>(p, fc));
				}
			}
			return theUtil.toArray(rtn, Pair.class);
		}
		return new Pair[0];
	}
	
	/**
	 * The loop counts must be equal, and each loop of f1 must match some loop of f2. Loops are
	 * matched independently, so one f2 loop may serve several f1 loops.
	 */
	private static boolean compare(Face f1, Face f2, Map<Vertex, Vertex> vvmap, Map<Edge, Edge> eemap) {
		// edge loops must be 1:1	
		if (f1.edgeLoops.size() != f2.edgeLoops.size())
			return false;
		
		for (FaceLoop l1 : f1.edgeLoops) {
			boolean foundL2 = false;
			for (FaceLoop l2: f2.edgeLoops) {
				if (compare(l1, l2, vvmap, eemap)) {
					foundL2 = true;
					break;
				}
			}
			if (!foundL2) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * A vertex loop matches when its vertex's mate is l2's vertex. Edge loops need equal sizes,
	 * and every edge of l1 must have a mate somewhere in l2; order and orientation are not
	 * checked.
	 */
	private static boolean compare(FaceLoop l1, FaceLoop l2, Map<Vertex, Vertex> vvmap, Map<Edge, Edge> eemap) {
		// vertex loops must match 1:1
		if (l1.vert != null) {
			Vertex v1 = vvmap.get(l1.vert);
			return v1 != null && v1 == l2.vert;
		}
		
		if (l1.edges.size() != l2.edges.size())
			return false;
		
		for (EdgeUse eu1 : l1.edges) {
			Edge e1 = eemap.get(eu1.edge);
			if (e1 == null)
				return false;
			
			boolean foundEdge = false;
			for (EdgeUse eu2 : l2.edges) {
				if (eu2.edge == e1) {
					foundEdge = true;
					break;
				}
			}
			
			if (!foundEdge)
				return false;
		}
		
		return true;
	}

	/**
	 * Two points are considered equal if they are closer than POINT_TOL.
	 */
	public static boolean compare(Point3d p1, Point3d p2) {
		return p1.distance(p2) < POINT_TOL;
	}
	
	/**
	 * Only the two ends and the midpoint are checked against the plane, each within POINT_TOL.
	 */
	private static boolean curveOnSurface(IParametric3D c, Face f) {
		double tol = POINT_TOL;
		return f.plane.distance(c.get(0.5)) <= tol && 
				f.plane.distance(c.get(0)) <= tol && 
				f.plane.distance(c.get(1)) <= tol;
	}
	

	/**
	 * Intersect two planes, returning a segment along the intersection line
	 * or null if there is no single intersection line.
	 */
	private static LineSeg3D isect(Plane3d p1, Plane3d p2) {
		// result[0] is a point on the line and result[1] is its direction, so parameters along the
		// segment count multiples of that direction vector.
		Tuple3d[] result = Inter3D.planePlaneIsect(p1, p2, 0);
		
		if (result == null)
			return null;
		
		return new LineSeg3D((Point3d)result[0], Util3D.add((Point3d)result[0], result[1]));
	}
	
	/**
	 * Moves every vertex and curve by xForm, then recomputes each face's plane and bounds. Every
	 * entity's index entry is refreshed, which is needed because the searchers keep the old
	 * bounds.
	 */
	public void transform(Matrix4d xForm) {
		for (Vertex v : d_mainGroup.verts) {
			v.loc = Util3D.xform(xForm, v.loc);
			updateVertexSearch(v, SEARCHACTION_UPDATE);
		}
		for (Edge e : d_mainGroup.edges) {
			e.curve = e.curve.transform(xForm);
			updateEdgeSearch(e, SEARCHACTION_UPDATE);
		}
		for (Face f : d_mainGroup.faces) {
			f.calcPlane();
			f.invalidateBounds();
			updateFaceSearch(f, SEARCHACTION_UPDATE);
		}
	}
	
	/**
	 * Interns group id arrays: objects with equal id lists end up sharing one int[] instance,
	 * found through IntArrHash. After this, an in-place write to one object's groups would show in
	 * every object sharing that array. One map is shared across vertices, edges and faces.
	 */
	public void optimize() {
		Map<IntArrHash, int[]> gidMap = new HashMap<>();
		optimize(d_mainGroup.verts, gidMap);
		optimize(d_mainGroup.edges, gidMap);
		optimize(d_mainGroup.faces, gidMap);
	}
	
	/**
	 * The first array seen for each id list is kept, and later equal arrays are replaced by it.
	 */
	private static void optimize(Collection<? extends AModelObj> objs, Map<IntArrHash, int[]> gidMap) {
		for (AModelObj obj : objs) {
			IntArrHash gidHash = new IntArrHash(obj.groups);
			int[] gids = gidMap.get(gidHash);
			if (gids == null) {
				gidMap.put(gidHash, obj.groups);
			}
			else {
				obj.groups = gids;
			}
		}
	}
	
	/**
	 * A bundle of face, edge and vertex collections of one chosen collection class. The model's
	 * main group owns its entities, while getGroup returns ArrayList snapshots.
	 */
	public static class Group implements Serializable, Cloneable {
		static final long serialVersionUID = 1L;

		public final int id;
		public final Collection<Face> faces;
		public final Collection<Edge> edges;
		public final Collection<Vertex> verts;

		public Group(int id, Class<? extends Collection> type) {
			this.id = id;
			faces = newCollection(type);
			edges = newCollection(type);
			verts = newCollection(type);
		}
		
		/**
		 * The class is instantiated through its no-argument constructor; if that fails, an
		 * ArrayList is used instead.
		 */
		private static <T> Collection<T> newCollection(Class<? extends Collection> type) {
			try {
				return type.newInstance();
			}
			catch (Exception e) {
				return new ArrayList<T>();
			}
		}
		
		/**
		 * Objects of any other type are ignored.
		 */
		public void add(AModelObj obj) {
			if (obj instanceof Vertex) {
				verts.add((Vertex)obj);
			}
			else if (obj instanceof Edge) {
				edges.add((Edge)obj);
			}
			else if (obj instanceof Face) {
				faces.add((Face)obj);
			}
		}
		
		public void clear() {
			faces.clear();
			edges.clear();
			verts.clear();
		}
	}
		
	/**
	 * The place where a new edge use goes: the loop, and the index it is inserted before. A vertex
	 * loop uses index 0, and an index equal to the loop's size means after the last use.
	 */
	private static class FaceEdgeInsert {
		public FaceLoop loop;
		public int edgeIx;
		
		public FaceEdgeInsert() {}
		
		public FaceEdgeInsert(FaceLoop loop, int edgeIx) {
			this.loop = loop;
			this.edgeIx = edgeIx;
		}
	}

	/**
	 * Bounding-box index over one entity type. clone takes a map from old to new entities so that
	 * the copy indexes the new ones.
	 */
	private interface GeomSearcher<T extends AModelObj> extends Cloneable {
		void add(T t);
		void remove(T t);
		void update(T t);
		void clear();
		List<T> find(ITest<AABox> test);
		GeomSearcher<T> clone(Map<T, T> tmap);
		AABox getBounds();
	}
	
	/**
	 * Serves all three model indexes through newSearcher. update removes the entity and re-inserts
	 * it with its current bounds.
	 */
	private static class TreeSearcher<T extends AModelObj> implements GeomSearcher<T> {
		private RTree<T> d_searchTree = new RTree<T>();
		
		@Override
		public void add(T t) {
			d_searchTree.insert(t.getBounds(), t);
		}

		@Override
		public void remove(T t) {
			d_searchTree.remove(t);
		}

		@Override
		public void update(T t) {
			d_searchTree.remove(t);
			d_searchTree.insert(t.getBounds(), t);
		}

		@Override
		public void clear() {
			d_searchTree.clear();
		}

		@Override
		public List<T> find(ITest<AABox> test) {
			ArrayList<T> rtn = new ArrayList<T>();
			
			d_searchTree.find(test, new CollResult(rtn));
			return rtn;
		}
		
		@Override
		public GeomSearcher<T> clone(Map<T, T> tmap) {
			TreeSearcher<T> rtn;
			try {
				rtn = (TreeSearcher<T>)super.clone();
			} catch (CloneNotSupportedException e) {
				return null;
			}
			rtn.d_searchTree = d_searchTree.clone(tmap);
			return rtn;
		}
		
		@Override
		public AABox getBounds() {
			return d_searchTree.getBoundingBox();
		}
	}
	
	/**
	 * Keeps each entity's box as of its last add or update and scans them all on every query. The
	 * union of the boxes is cached and dropped on every change.
	 */
	private static class ListSearcher<T extends AModelObj> implements GeomSearcher<T> {
		private Map<T, AABox> d_boxCache = new LinkedIdentityHashMap<T, AABox>();
		private AABox d_cachedBounds;
		
		@Override
		public void add(T t) {
			d_boxCache.put(t, t.getBounds());
			d_cachedBounds = null;
		}

		@Override
		public void remove(T t) {
			d_boxCache.remove(t);
			d_cachedBounds = null;
		}

		@Override
		public void update(T t) {
			d_boxCache.remove(t);
			d_boxCache.put(t, t.getBounds());
			d_cachedBounds = null;
		}

		@Override
		public void clear() {
			d_boxCache = new LinkedIdentityHashMap<T, AABox>();
			d_cachedBounds = null;
		}

		@Override
		public List<T> find(ITest<AABox> test) {
			List<T> list = new ArrayList<T>();
			for (Map.Entry<T, AABox> entry : d_boxCache.entrySet()) {
				if (test.test(entry.getValue()).positive) {
					list.add(entry.getKey());
				}
			}
			return list;
		}
		
		@Override
		public GeomSearcher<T> clone(Map<T, T> tmap) {
			ListSearcher<T> rtn;
			try {
				rtn = (ListSearcher<T>)super.clone();
			} catch (CloneNotSupportedException e) {
				return null;
			}
			// Entries are re-keyed through tmap to the cloned entities; the box objects themselves
			// are shared with this searcher.
			rtn.d_boxCache = new LinkedIdentityHashMap<T, AABox>(d_boxCache.size());
			
			for (Map.Entry<T, AABox> entry : d_boxCache.entrySet()) {
				rtn.d_boxCache.put(tmap.get(entry.getKey()), entry.getValue());
			}
			
			if (d_cachedBounds != null) {
				rtn.d_cachedBounds = d_cachedBounds.clone();
			}
			return rtn;
		}
		
		@Override
		public AABox getBounds() {
			if (d_cachedBounds == null) {
				d_cachedBounds = new AABox();
				for (AABox abox : d_boxCache.values()) {
					d_cachedBounds.add(abox);
				}
			}
			return d_cachedBounds;
		}
	}

	/**
	 * Uses a box map while small and an R-tree once it holds CROSSOVER entities; exactly one of
	 * d_boxCache and d_searchTree is non-null at any time. Adding the 30th entity moves all boxes
	 * into a new tree. A removal that leaves the tree with 29 entities turns it back into a map
	 * built from the tree's cached bounds. clear always returns to map mode.
	 */
	private static class CrossoverSearcher<T extends AModelObj> implements GeomSearcher<T> {
		private static final int CROSSOVER = 30;
		
		private RTree<T> d_searchTree;
		private AABox d_cachedBounds;
		private Map<T, AABox> d_boxCache = new LinkedIdentityHashMap<T, AABox>();
		
		@Override
		public void add(T t) {
			if (d_boxCache != null) {
				d_boxCache.put(t, t.getBounds());
				if (d_boxCache.size() == CROSSOVER) {
					d_searchTree = new RTree<T>();
					for (Map.Entry<T, AABox> entry : d_boxCache.entrySet()) {
						d_searchTree.insert(entry.getValue(), entry.getKey());
					}
					d_boxCache = null;
				}
			}
			else {
				d_searchTree.insert(t.getBounds(), t);
			}
			
			d_cachedBounds = null;
		}

		@Override
		public void remove(T t) {
			if (d_searchTree != null) {
				d_searchTree.remove(t);
				
				if (d_searchTree.count() == CROSSOVER - 1) {
					d_boxCache = d_searchTree.getCachedBounds();
					d_boxCache.remove(t);
					d_searchTree = null;
				}
			}
			else {
				d_boxCache.remove(t);
			}
			
			d_cachedBounds = null;
		}

		@Override
		public void update(T t) {
			if (d_searchTree != null) {
				d_searchTree.remove(t);
				d_searchTree.insert(t.getBounds(), t);
			}
			else {
				d_boxCache.remove(t);
				d_boxCache.put(t, t.getBounds());
			}
			
			d_cachedBounds = null;
		}

		@Override
		public void clear() {
			d_boxCache = new LinkedIdentityHashMap<T, AABox>();
			d_searchTree = null;
			d_cachedBounds = null;
		}

		@Override
		public List<T> find(ITest<AABox> test) {
			List<T> rtn = new ArrayList<T>();
			if (d_searchTree != null) {
				d_searchTree.find(test, new CollResult(rtn));
			}
			else {
				for (Map.Entry<T, AABox> entry : d_boxCache.entrySet()) {
					if (test.test(entry.getValue()).positive) {
						rtn.add(entry.getKey());
					}
				}
			}
			return rtn;
		}
		
		@Override
		public GeomSearcher<T> clone(Map<T, T> tmap) {
			CrossoverSearcher<T> rtn;
			try {
				rtn = (CrossoverSearcher<T>)super.clone();
			} catch (CloneNotSupportedException e) {
				return null;
			}
			
			if (d_boxCache != null) {
				rtn.d_boxCache = new LinkedIdentityHashMap<T, AABox>(d_boxCache.size());
				for (Map.Entry<T, AABox> entry : d_boxCache.entrySet()) {
					rtn.d_boxCache.put(tmap.get(entry.getKey()), entry.getValue());
				}
			}
			else {
				rtn.d_searchTree = d_searchTree.clone(tmap);
			}

			if (d_cachedBounds != null) {
				rtn.d_cachedBounds = d_cachedBounds.clone();
			}
			return rtn;
		}
		
		@Override
		public AABox getBounds() {
			// In tree mode the tree supplies the bounds; d_cachedBounds is used only in map mode.
			if (d_searchTree != null) {
				return d_searchTree.getBoundingBox();
			}
			if (d_cachedBounds == null) {
				d_cachedBounds = new AABox();
				for (AABox abox : d_boxCache.values()) {
					d_cachedBounds.add(abox);
				}
			}
			return d_cachedBounds;
		}
	}

	/**
	 * on is true for INSIDE and ON_EDGE; outside is true only for OUTSIDE.
	 */
	public enum FaceClassify {
		OUTSIDE(false, false),
		INSIDE(true, false),
		ON_EDGE(false, true);
		
		public final boolean on;
		public final boolean outside;
		public final boolean inside;
		public final boolean onEdge;
		
		private FaceClassify(boolean in, boolean onEdge) {
			this.on = in || onEdge;
			this.outside = !this.on;
			this.inside = in;
			this.onEdge = onEdge;
		}
	}
	
	/**
	 * Wraps a group id array so it can be used as a map key. The hash is the sum of the ids, so
	 * {1, 4} and {2, 3} collide and are told apart by NmtUtil.equal.
	 */
	private static class IntArrHash {
		public final int[] vals;

		public IntArrHash(int[] vals) {
			this.vals = vals;
		}
		
		@Override
		public int hashCode() {
			int rtn = 0;
			for (int i : vals) {
				rtn += i;
			}
			return rtn;
		}
		
		@Override
		public boolean equals(Object o) {
			return o == this || ((o instanceof IntArrHash) && NmtUtil.equal(((IntArrHash)o).vals, vals));
		}
	}
	
	/**
	 * Iterates a loop's vertices lazily through LoopVertexIterator.
	 */
	public static class Vertices {
		public static Iterable<Vertex> get(final FaceLoop loop) {
			return new Iterable<Vertex>() {
				@Override
				public Iterator<Vertex> iterator() {
					return new LoopVertexIterator(loop);
				}
			};
		}
	}
	
	/**
	 * A vertex loop yields its single vertex once. An edge loop yields the start vertex of each
	 * use, in loop order.
	 */
	public static class LoopVertexIterator implements Iterator<Vertex> {
		private final FaceLoop d_loop;
		private int d_index;
		
		public LoopVertexIterator(FaceLoop loop) {
			d_loop = loop;
			d_index = 0;
		}
		
		@Override
		public boolean hasNext() {
			return d_loop.vert != null ? d_index == 0 : d_index < d_loop.edges.size();
		}

		@Override
		public Vertex next() {
			Vertex rtn = d_loop.vert != null ? d_loop.vert : d_loop.edges.get(d_index).v1();
			d_index++;
			return rtn;
		}
		
		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}
	}
}
