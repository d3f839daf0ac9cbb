/*
 * Holds one pick hit: the hit object, the geometry kind searched, the hit point, the primitive and
 * the ray proximity; toString shows only the object and the point.
 */
package melvotra.scene3d.picking;

import javax.vecmath.Point3d;

import melvotra.geometry.objs.IPrimitive;

public class IsectInfo {
	public final Object obj;
	public final GeomType searchType;
	public final Point3d isectPoint;
	public final IPrimitive prim;
	public final RayPointProx prox;

	public IsectInfo(GeomType searchType, Object obj, Point3d isectPoint, IPrimitive prim, RayPointProx prox) {
		this.prim = prim;
		this.searchType = searchType;
		this.obj = obj;
		// Copying the point means that later changes to the caller's Point3d do not move the
		// recorded hit.
		this.isectPoint = new Point3d(isectPoint);
		this.prox = prox;
	}

	@Override
	public String toString() {
		return "Intersection: " + obj + " @ " + isectPoint;
	}
}
