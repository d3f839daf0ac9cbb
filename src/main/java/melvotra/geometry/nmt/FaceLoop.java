package melvotra.geometry.nmt;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import melvotra.geometry.IParametric3D;
import melvotra.util.LinkedIdentityHashSet;

/** a loop is a closed curve on the surface of a model */
public class FaceLoop implements Serializable {
	static final long serialVersionUID = 1L;
	
	/** edge uses that make up this loop. */
	public final ArrayList<EdgeUse> edges;
	
	/** vertex of face used in case of single vertex loop, null otherwise */
	public Vertex vert; 
	
	public FaceLoop() {
		edges = new ArrayList<EdgeUse>();
		vert = null;
	}

	/** reverses the order and orientation of the edge uses */
	public void flipOrient() {
		ArrayList<EdgeUse> r = new ArrayList<>(edges.size());
		for (int eu = edges.size() - 1; eu >= 0; eu--) {
			final EdgeUse use = edges.get(eu);
			r.add(new EdgeUse(use.edge, !use.orient));
		}
		
		this.edges.clear();
		this.edges.addAll(r);
	}

	public List<IParametric3D> getCurves() {
		List<IParametric3D> r = new ArrayList<IParametric3D>(edges.size());
		for (EdgeUse eu : edges)
			r.add(eu.curve());
		return r;
	}
	
	public Collection<Vertex> getVerts() {
		if (vert != null)
			return Arrays.asList(vert);
		Set<Vertex> verts = new LinkedIdentityHashSet<>();
		for (EdgeUse use : edges) {
			verts.add(use.edge.v1);
			verts.add(use.edge.v2);
		}
		return verts;
	}

	/** this is a placeholder. it does nothing */
	public boolean isValid() {
		return true;
	}

	public FaceLoop clone(CloneMap map) {
		FaceLoop c = new FaceLoop();
		if (vert != null) {
			c.vert = map.get(vert);
			assert c.vert != null;
		}
		for (EdgeUse eu : edges)
			c.edges.add(eu.clone(map));
		return c;
	}

	public void addFace(Face face) {
		if (this.vert != null)
			this.vert.face = face;
		else for (final EdgeUse use : this.edges)
			use.edge.addFace(face);
	}

	public void removeFace(Face face) {
		if (this.vert != null)
			this.vert.face = null;
		else for (final EdgeUse use : this.edges)
			use.edge.faces.remove(face);
	}

	/** test if a loop is open. only counts edges, not vertex loops. */
	public boolean isOpen() {
		if (vert != null)
			return false;
		Map<Edge, Integer> edgeCount = new IdentityHashMap<>();
		for (final EdgeUse use : edges) {
			Integer c = edgeCount.get(use.edge);
			if (c == null)
				edgeCount.put(use.edge, 1);
			else
				edgeCount.put(use.edge, c + 1);
		}
		for (Integer c : edgeCount.values())
			if (c < 2)
				return true;
		return false;
	}
}
