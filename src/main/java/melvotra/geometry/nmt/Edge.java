package melvotra.geometry.nmt;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import melvotra.geometry.AABox;
import melvotra.geometry.IParametric3D;

/** a curve of the model from v1 (t = 0) to v2 (t = 1) */
public class Edge extends AModelObj {
	static final long serialVersionUID = 1L;

	private static final int CURVE_SAMPLES = 32;

	public Vertex v1, v2;
	public IParametric3D curve;

	/** faces bounded by this edge */
	public transient List<Face> faces = new ArrayList<Face>();

	public Edge(Vertex v1, Vertex v2, IParametric3D curve) {
		this.v1 = v1;
		this.v2 = v2;
		this.curve = curve;
	}

	public void addFace(Face f) {
		for (Face x : faces)
			if (x == f)
				return;
		faces.add(f);
	}

	/** registers this edge with its vertices */
	public void buildConnections() {
		v1.addEdge(this);
		v2.addEdge(this);
	}

	/** unregisters this edge from its vertices */
	public void clearConnections() {
		v1.edges.remove(this);
		v2.edges.remove(this);
	}

	public boolean isConnected() {
		return !faces.isEmpty();
	}

	@Override
	public AABox getBounds() {
		AABox b = new AABox();
		if (curve.isLinear()) {
			b.add(curve.get(0));
			b.add(curve.get(1));
		} else
			for (int i = 0; i <= CURVE_SAMPLES; i++)
				b.add(curve.get(i / (double)CURVE_SAMPLES));
		return b;
	}

	/** @return copy joined to the mapped vertices, with no faces and no connections yet */
	public Edge clone(CloneMap map) {
		Edge c = (Edge)clone();
		c.v1 = map.get(v1);
		c.v2 = map.get(v2);
		c.faces = new ArrayList<Face>();
		return c;
	}

	@Override
	public void writeTopology(ObjectOutputStream out) throws IOException {
		out.writeInt(faces.size());
		for (Face f : faces)
			out.writeObject(f);
	}

	@Override
	public void readTopology(ObjectInputStream in) throws IOException, ClassNotFoundException {
		int n = in.readInt();
		faces = new ArrayList<Face>(n);
		for (int i = 0; i < n; i++)
			faces.add((Face)in.readObject());
	}
}
