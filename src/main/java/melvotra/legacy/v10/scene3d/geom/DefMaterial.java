/*
 * Holds a fixed set of material values (a diffuse and a specular colour, texture and fade, plus a
 * normal texture) and serves them per channel through IMaterial and IMatAttrs, acting as its own
 * attribute view. toMatAttrs passes the same seven values, in that order, into a new MatAttrs.
 */
package melvotra.legacy.v10.scene3d.geom;

import java.awt.Color;
import java.io.Serializable;

import melvotra.scene3d.geom.IMatAttrs;
import melvotra.scene3d.geom.IMaterial;
import melvotra.scene3d.geom.MatAttrs;
import melvotra.scene3d.geom.MatChannel;
import melvotra.scene3d.geom.Texture;

@Deprecated
public class DefMaterial implements IMaterial, IMatAttrs, Serializable
{	
    static final long serialVersionUID = 1; 

	private Color d_diffuseColor;
	private Texture d_diffuseTex;
	private double d_diffuseFade;
	
	private Color d_specularColor;
	private Texture d_specularTex;
	private double d_specularFade;
	
	private Texture d_normal;

	@Override
	public IMatAttrs getAttributes() {
		return this;
	}

	public MatAttrs toMatAttrs()
	{
		return new MatAttrs(d_diffuseColor, d_diffuseTex, d_diffuseFade, d_specularColor, d_specularTex, d_specularFade, d_normal);
	}
	
	@Override
	public Color getColor(MatChannel channel) {
		// Only DIFFUSE and SPECULAR store a colour; NORMAL and any other channel fall to the
		// default and get null.
		switch(channel)
		{
		case DIFFUSE:	return d_diffuseColor;
		case SPECULAR:	return d_specularColor;
		default:
			return null;
		}
	}

	@Override
	public Texture getTexture(MatChannel channel) {
		// Unlike colour and fade, NORMAL has a stored texture here, so three channels return a
		// value.
		switch(channel)
		{
		case DIFFUSE:	return d_diffuseTex;
		case SPECULAR:	return d_specularTex;
		case NORMAL:	return d_normal;
		default:
			return null;
		}
	}

	@Override
	public double getFade(MatChannel channel) {
		switch(channel)
		{
		case DIFFUSE:	return d_diffuseFade;
		case SPECULAR:	return d_specularFade;
		default:
			return 1;
		}
	}
}
