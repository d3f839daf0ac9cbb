package melvotra.scene3d.geom;

import java.io.Serializable;
import java.util.List;

import javax.vecmath.Point2d;

import melvotra.geometry.objs.IFace;
import melvotra.geometry.objs.IPolygon;
import melvotra.geometry.objs.Mesh;
import melvotra.geometry.objs.PolyUtil;

/**
 * Texture generation for {@link Mesh} objects
 */
public class UVMesh implements IUVObj, Serializable {
	static final long serialVersionUID = 0x1L;

	/**
	 * Type of primitives comprising this mesh.  See {@link Mesh}
	 */
	public final byte primType;
	/**
	 * List of texture coordinates
	 */
	public final Point2d[] texuv;
	/**
	 * Index array for texture coordinates.
	 * There's one entry here for each {@link Mesh#getNumVertsPerElement vertex}
	 * in each {@link Mesh#getNumElements element} of the mesh.
	 */
	public final int[] indices;

	/**
	 * Create mesh-centered texture generator
	 * @param texuv list of texture coordinates
	 * @param indices vertex index array for mesh
	 * @param primType type of primitives comprising this mesh
	 */
	public UVMesh(Point2d[] texuv, int[] indices, byte primType) {
		this.primType = primType;
		this.texuv = texuv;
		this.indices = indices;
	}

	/**
	 * Only polygon faces are handled here; with assertions disabled this call adds nothing to io.
	 */
	public void generate(int prim, IFace face, IPrimProps props, Mesh mesh, List<Point2d> io) {
		assert (false) : "PolyUV should only be used for polygon faces.";
	}

	public void generate(int prim, IPolygon poly, IPrimProps props, List<Point2d> io) {
		int vpe = Mesh.getNumVertsPerElement(primType);
		assert (prim >= 0 && prim < indices.length / vpe);
		assert (PolyUtil.getNumVerts(poly) == vpe);
		// Appends the vpe coordinates of primitive prim in vertex order, e.g. vpe=3, prim=2 reads
		// indices[6], [7] and [8].
		for (int ix = prim * vpe, stop = ix + vpe; ix < stop; )
			io.add(texuv[indices[ix++]]);
	}

	/**
	 * See {@link IUVObj#get(int)}.
	 */
	public IUVPrim get(int prim) {
		return new Prim(this, prim);
	}

	public IUVPrimIterator iterator(int prim) {
		It it = new It(this);
		it.skip(prim);
		return it;
	}

	/**
	 * Return the number of primitives contained in this object.  See {@link Mesh}.
	 */
	public int getNumPrims() {
		// Integer division, so trailing indices that do not fill a whole element are not counted
		// as a primitive.
		return indices.length / Mesh.getNumVertsPerElement(primType);
	}

	public static class Prim implements IUVPrim, Serializable {
		static final long serialVersionUID = 0x1L;

		public final UVMesh mesh;
		public final int prim;

		public Prim(UVMesh mesh, int prim) {
			this.mesh = mesh;
			this.prim = prim;
		}

		public void generate(IFace face, IPrimProps props, Mesh io_mesh, List<Point2d> io) {
			mesh.generate(prim, face, props, io_mesh, io);
		}

		public void generate(IPolygon poly, IPrimProps props, List<Point2d> io) {
			mesh.generate(prim, poly, props, io);
		}

		public IUVPrim.Src getSource() {
			return new IUVPrim.Src(mesh, prim);
		}
	}

	private static class It implements IUVPrimIterator {
		private final UVMesh d_mesh;
		private final int d_numPrims;
		private int d_ix;
		
		public It(UVMesh mesh) {
			d_mesh = mesh;
			d_numPrims = d_mesh.getNumPrims();
			// Starts one before the first primitive so that next() returns primitive 0; after
			// skip(n), next() returns primitive n.
			d_ix = -1;
		}

		public void skip(int num) {
			// Keeps d_ix + num below d_numPrims, so the following next() still names an existing
			// primitive.
			assert (num < d_numPrims - d_ix);
			d_ix += num;			
		}

		public boolean hasNext() {
			return d_ix < d_numPrims - 1;
		}

		public IUVPrim next() {
			d_ix++;
			return new Prim(d_mesh, d_ix);
		}

		public void remove() {
		}
	}
}
