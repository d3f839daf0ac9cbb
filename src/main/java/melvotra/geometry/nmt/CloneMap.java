/*
 * Records the clone made for each original vertex, edge and face while a model is copied, so
 * copies can be relinked to copies through get. Vertices must be put before Edge.clone looks them
 * up, because a missing key gives null.
 */
package melvotra.geometry.nmt;

import java.util.IdentityHashMap;
import java.util.Map;

/** originals to their clones while a model is copied */
public class CloneMap {
	/**
	 * Identity maps compare by reference, so two distinct entities never share one entry.
	 */
	private final Map<Vertex, Vertex> d_verts = new IdentityHashMap<Vertex, Vertex>();
	private final Map<Edge, Edge> d_edges = new IdentityHashMap<Edge, Edge>();
	private final Map<Face, Face> d_faces = new IdentityHashMap<Face, Face>();

	public void put(Vertex orig, Vertex copy) {
		d_verts.put(orig, copy);
	}

	public void put(Edge orig, Edge copy) {
		d_edges.put(orig, copy);
	}

	public void put(Face orig, Face copy) {
		d_faces.put(orig, copy);
	}

	public Vertex get(Vertex orig) {
		return d_verts.get(orig);
	}

	public Edge get(Edge orig) {
		return d_edges.get(orig);
	}

	/**
	 * The live maps come back, not copies, so changes made through them affect lookups.
	 */
	public Map<Vertex, Vertex> getVertMap() {
		return d_verts;
	}

	public Map<Edge, Edge> getEdgeMap() {
		return d_edges;
	}

	public Map<Face, Face> getFaceMap() {
		return d_faces;
	}
}
