/*
 * Supplies a fixed, caller-given set of texture coordinates for one polygon, appending them
 * unchanged when the polygon overload of generate is called.
 */
package melvotra.scene3d.geom;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

import javax.vecmath.Point2d;

import melvotra.geometry.objs.IFace;
import melvotra.geometry.objs.IPolygon;
import melvotra.geometry.objs.Mesh;
import melvotra.geometry.objs.PolyUtil;

/**
 * Texture generator for solitary polygons.
 */
public class UVPoly implements IUVPrim, Serializable {
	static final long serialVersionUID = 0x1L;

	public final Point2d[] texuv;

	public UVPoly(Point2d[] texuv) {
		this.texuv = texuv;
	}

	public void generate(IFace face, IPrimProps props, Mesh io_mesh, List<Point2d> io) {
		// Face generation is not handled here: with assertions enabled this call fails, otherwise
		// it leaves the output list untouched.
		assert (false) : "PolyUV should only be used for polygon faces.";
	}

	public void generate(IPolygon poly, IPrimProps props, List<Point2d> io) {
		// The stored coordinates map to the polygon's vertices one to one, so the array length
		// must equal the vertex count.
		assert (texuv.length == PolyUtil.getNumVerts(poly));
		io.addAll(Arrays.asList(texuv));
	}

	public Src getSource() {
		return null;
	}
}
