/*
 * The three material channels; MatUtil loops over them in this order.
 */
package melvotra.scene3d.geom;

public enum MatChannel {
	DIFFUSE( ),
	NORMAL(),
	SPECULAR(),
	
}
