/*
 * Holds texture coordinates, read by index or iterated from a start index.
 */
package melvotra.scene3d.geom;

public interface IUVObj {
	
	IUVPrim get(int i);
	
	IUVPrimIterator iterator(int start);

}
