package melvotra.scene3d.geom;

/**
 * A material of displayed geometry; its look is given by its attributes.
 */
public interface IMaterial
{
	IMatAttrs getAttributes();
}
