/*
 * Applies one texture generator to every primitive by acting as its own endless iterator. Each
 * lookup, iteration step or generate call, whatever its index, reaches the same wrapped generator,
 * and generate passes straight through to it.
 */
package melvotra.scene3d.geom;

import java.io.Serializable;
import java.util.List;

import javax.vecmath.Point2d;

import melvotra.geometry.objs.IFace;
import melvotra.geometry.objs.IPolygon;
import melvotra.geometry.objs.Mesh;

public class UVUniform implements IUVObj, IUVPrimIterator, Serializable {
	static final long serialVersionUID = 0x1L;
	
	private final IUVPrim d_texGen;

	public UVUniform(IUVPrim texGen) {
		d_texGen = texGen;	
	}

	/**
	 * The start index is ignored because every position yields the same generator, so one shared
	 * instance serves as the iterator.
	 */
	public IUVPrimIterator iterator(int start) {
		return this;
	}

	/**
	 * Skipping and removal have no effect, because the sequence never changes.
	 */
	public void skip(int num) {		
	}

	public boolean hasNext() {
		return true;
	}

	public IUVPrim next() {
		return d_texGen;
	}

	public void remove() {		
	}

	public IUVPrim get(int prim) {
		return d_texGen;
	}

	public void generate(int prim, IFace face, IPrimProps props, Mesh io_mesh, List<Point2d> io) {
		d_texGen.generate(face, props, io_mesh, io);
	}

	public void generate(int prim, IPolygon poly, IPrimProps props, List<Point2d> io) {
		d_texGen.generate(poly, props, io);
	}
}
