/*
 * Read-only access to a material's texture, color and fade for each MatChannel.
 */
package melvotra.scene3d.geom;

import java.awt.Color;

public interface IMatAttrs {

	Texture getTexture(MatChannel t);
	
	Color getColor(MatChannel c);
	
	double getFade(MatChannel c);
	
	
	
}
