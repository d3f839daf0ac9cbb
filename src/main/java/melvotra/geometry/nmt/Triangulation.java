package melvotra.geometry.nmt;

import javax.vecmath.Point3d;

/** triangles as indices (3 per triangle) into a vertex list */
public class Triangulation {
	public final Point3d[] verts;
	public final int[] triIndices;

	public Triangulation(Point3d[] verts, int[] triIndices) {
		this.verts = verts;
		this.triIndices = triIndices;
	}
}
