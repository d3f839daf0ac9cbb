/*
 * A model point with transient adjacency: the edges that end here and, when it forms a
 * single-vertex loop, its face. Default serialization skips that adjacency; writeTopology and
 * readTopology carry it in a fixed order. Clone drops it so the copy can be relinked later.
 */
package melvotra.geometry.nmt;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;

import melvotra.geometry.AABox;

/** a point of the model */
public class Vertex extends AModelObj {
	static final long serialVersionUID = 1L;

	public Point3d loc;

	/** edges ending here */
	public transient List<Edge> edges = new ArrayList<Edge>();

	/** face this vertex sits in as a single vertex loop, or null */
	public transient Face face;

	public Vertex(Point3d loc) {
		this.loc = loc;
	}

	public void addEdge(Edge e) {
		// The reference check keeps the list free of duplicates, at a cost linear in the edge
		// count.
		for (Edge x : edges)
			if (x == e)
				return;
		edges.add(e);
	}

	public boolean isConnected() {
		return !edges.isEmpty() || face != null;
	}

	@Override
	public AABox getBounds() {
		return new AABox(loc);
	}

	/** copy without connections */
	@Override
	public Object clone() {
		Vertex c = (Vertex)super.clone();
		// The group array is copied by AModelObj.clone, while loc stays shared with the original.
		c.edges = new ArrayList<Edge>();
		c.face = null;
		return c;
	}

	@Override
	public void writeTopology(ObjectOutputStream out) throws IOException {
		// The count comes first so that readTopology knows how many edges to read; face is written
		// last, even when it is null.
		out.writeInt(edges.size());
		for (Edge e : edges)
			out.writeObject(e);
		out.writeObject(face);
	}

	@Override
	public void readTopology(ObjectInputStream in) throws IOException, ClassNotFoundException {
		int n = in.readInt();
		// Reads must follow exactly the order used by writeTopology.
		edges = new ArrayList<Edge>(n);
		for (int i = 0; i < n; i++)
			edges.add((Edge)in.readObject());
		face = (Face)in.readObject();
	}
}
