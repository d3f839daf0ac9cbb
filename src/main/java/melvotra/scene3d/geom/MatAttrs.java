/*
 * Mutable per-channel material data: diffuse and specular each hold a color, a texture and a fade,
 * while the normal channel holds only a texture. Every accessor switches on MatChannel, so NORMAL
 * reads back a null color and a fade of 1, and setColor or setFade with NORMAL changes nothing.
 */
package melvotra.scene3d.geom;

import java.awt.Color;
import java.io.Serializable;

/**<pre>
 *  Stores diffuse, specular, and normal texture/color information
 *  
 *  
 *  Clonable, @see {@link MatChannel}
 *  
 *  default = white, no texture
 *  
 * NOT immutable
 * 
 * </pre>
 *
 */
public class MatAttrs implements IMatAttrs,Cloneable,Serializable {
	static final long serialVersionUID = 1L;
	
	private Color d_diffuseColor;
	private Texture d_diffuseTex;
	private double d_diffuseFade;
	
	private Color d_specularColor;
	private Texture d_specularTex;
	private double d_specularFade;
	
	private Texture d_normal;
	
	
	/**
	 * The defaults also set a white specular color with fade 1, no specular texture and no normal
	 * texture.
	 */
	public MatAttrs(){
		this(Color.WHITE,null,1d);
	}
	
	/**
	 * diffuse channel only
	 * 
	 * @param diffuse color
	 * @param diffusei texture
	 * @param diffusea fade
	 */
	public MatAttrs(Color diffuse,Texture diffusei, double diffusea){
		this(diffuse,diffusei,diffusea,null);
	}
	
	public MatAttrs(Color diffuse,Texture diffusei, double diffusea,Texture normal){
		this(diffuse,diffusei,diffusea, Color.WHITE,null,1,normal);
	}
	
	public MatAttrs(Color diffuse,Texture diffusei, double diffusea,
			Color specular, Texture speculari,double speculara,Texture normal){
		d_diffuseColor=diffuse;
		d_diffuseTex=diffusei;
		d_diffuseFade=diffusea;
		d_specularColor=specular;
		d_specularTex=speculari;
		d_specularFade=speculara;
		d_normal=normal;
	}
	
	/**
	 * A shallow copy through Object.clone, so the copy shares the same Color and Texture objects;
	 * the set methods replace references in one copy only.
	 */
	@Override
	public MatAttrs clone(){
		try {
      return (MatAttrs)super.clone();
    } catch (CloneNotSupportedException e) {
      assert(false); return null;
    }
	}
	

	/**
	 * A null t fails in the switch with a NullPointerException, and none of the three current
	 * channels reaches the default branch.
	 */
	@Override
	public Texture getTexture(MatChannel t) {
		Texture i;
		switch(t){
		case DIFFUSE:
			i=d_diffuseTex;break;
		case SPECULAR:
			i=d_specularTex;break;
		case NORMAL:
			i=d_normal;break;
		default:
			i=null;break;	
		}
		return i;
	}
	
	public void setTexture(MatChannel t,Texture x) {
		switch(t){
		case DIFFUSE:
			
			d_diffuseTex=x; break;
		case SPECULAR:
			d_specularTex=x; break;
		case NORMAL:
			d_normal=x; break;
		default:
	
		}
	} 

	@Override
	public Color getColor(MatChannel t) {
		switch(t){
		case DIFFUSE:
			return d_diffuseColor;
		case SPECULAR:
			return d_specularColor;
		default:
			return null;
		}
	}
	
	public void setColor(MatChannel t,Color x) {
		switch(t){
		case DIFFUSE:
			d_diffuseColor=x; break;
		case SPECULAR:
			d_specularColor=x; break;
		default:
		}
	}
	
	@Override
	public double getFade(MatChannel c){
		switch(c){
		case DIFFUSE:
			return d_diffuseFade;
		case SPECULAR:
			return d_specularFade;
		default:
			return 1;
				
		}
	}

	public void setFade(MatChannel c,double x){
		switch(c){
		case DIFFUSE:
			d_diffuseFade=x; break;
		case SPECULAR:
			d_specularFade=x; break;
		default:
		}
	}
}
