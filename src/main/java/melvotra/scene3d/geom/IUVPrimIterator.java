/*
 * An Iterator of IUVPrim values that adds skip(int).
 */
package melvotra.scene3d.geom;

import java.util.Iterator;

public interface IUVPrimIterator extends Iterator<IUVPrim> {
	
	void skip(int x);
}
