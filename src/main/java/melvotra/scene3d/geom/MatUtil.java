/*
 * Static helpers that read an IMatAttrs only through its getters. There are two equality rules.
 * The field-wise rule (equals, hashCode) compares the fade, color and texture of each channel with
 * theUtil. The pseudo rule hands textures to Texture.pseudoEquals and pseudoHashCode instead.
 * HashableAttrs and PseudoHashableAttrs wrap a material so that either rule can key a hash map or
 * set.
 */
package melvotra.scene3d.geom;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import melvotra.util.Pair;
import melvotra.util.theUtil;

public class MatUtil {
	
	/**
	 * Fade is ignored; a channel counts when it has a color or a texture, so a default MatAttrs
	 * supports only DIFFUSE and SPECULAR.
	 */
	public static boolean isSupported(final IMatAttrs mat,final MatChannel env){
		return mat.getColor(env)!=null || mat.getTexture(env)!=null;
	}
	
	/**
	 * The result keeps enum order and may be empty.
	 */
	public static MatChannel[] getSupportedChannels(final IMatAttrs mat){
		final List<MatChannel> l=new ArrayList<MatChannel>(MatChannel.values().length);
		for(final MatChannel c:MatChannel.values()){
			if(isSupported(mat,c)){
				l.add(c);
			}
		}
		return l.toArray(new MatChannel[l.size()]);
	}
	
	public static Pair<Color,Texture> getChannel(final IMatAttrs mat, final MatChannel c){
		return new Pair<Color,Texture>(
				mat.getColor(c),mat.getTexture(c));
	}
	
	
	
 	/** field wise compare, not identity*/
	public static boolean compareChannels(final IMatAttrs a,final IMatAttrs b){
		for(final MatChannel m:MatChannel.values()){
			if(!compareChannels(a,b,m))return false;
		}
		return true;
	}
	/** field wise compare*/
	public static boolean compareChannels(final IMatAttrs a,final IMatAttrs b,
			final MatChannel m){
		// Fades compare with ==, so a NaN fade never matches, even against itself.
		return 
				a.getFade(m)==b.getFade(m) && 
				theUtil.equal(a.getColor(m),b.getColor(m)) &&
				theUtil.equal(a.getTexture(m),b.getTexture(m));
	}
	
	
	/**
	 * Consistent with hashCode
	 */
	public static boolean equals(final IMatAttrs t,final IMatAttrs r){
		// Checks identity first, then the fade, color and texture of every channel.
		return t==r || compareChannels(t, r);
	}
	
	/** field wise hash*/
	public static int hashCode(final IMatAttrs v){
		final int c= 0x927348a;
		return c^hashChannels(v);
	}
	
	/**
	 * Adds the per-channel hashes, so the sum does not depend on channel order, and int overflow
	 * simply wraps.
	 */
	public static int hashChannels(final IMatAttrs v){
		int hash=0;
		final MatChannel[] channels=MatChannel.values();
		for(final MatChannel m:channels ){
			hash+=hashChannel(v,m);
		}
		return hash;
	}
	
	/** field wise hash*/
	public static int hashChannel(final IMatAttrs v,final MatChannel e){
		return theUtil.hashCode(v.getFade(e))
				+theUtil.hashCode(v.getColor(e))
				+theUtil.hashCode(v.getTexture(e));
	}
		
	
	/**
	 *  returns a pseudo identity hashCode: the sum of the channel color hashes
	 *   and texture pseudo hashes.
	 */
	public static int pseudoHashCode(final IMatAttrs mat){
		// Fade is left out, so materials that differ only in fade share a hash while pseudoEquals
		// still tells them apart; null colors and textures add 0.
		int hc=0;
		for(final MatChannel e:MatChannel.values()){
			final Color c=mat.getColor(e);
			if(c!=null){
				hc+=c.hashCode();
			}
			final Texture t=mat.getTexture(e);
			if(t!=null){
				hc+=t.pseudoHashCode();
			}
		}
		return hc;
	}
	

	/**
	 * Sequentially compares colors, then fades and textures 
	 */
	public static boolean pseudoEquals(final IMatAttrs mat, final IMatAttrs b){
		// The colors of all channels are checked before any fade or texture, so a color mismatch
		// returns before any call to Texture.pseudoEquals.
		for(final MatChannel e:MatChannel.values()){
			if(!theUtil.equal(mat.getColor(e),b.getColor(e))){
				return false;
			}
		}
		for(final MatChannel e:MatChannel.values()){
			if(!(mat.getFade(e)==b.getFade(e))){
				return false;
			}
			if(!pseudoEquals(mat.getTexture(e),b.getTexture(e))){
				return false;
			}
		}
		return true;
	}
	
	public static boolean pseudoEquals(final Texture a, final Texture b){
		// A null texture matches only null; otherwise the first texture decides.
		return (a==null)?(b==null):a.pseudoEquals(b);
	}
	
	public static class PseudoHashableAttrs{
		public final IMatAttrs mat;
		
		public PseudoHashableAttrs(final IMatAttrs mat){
			this.mat=mat;
		}
		
		@Override
		public boolean equals(Object o){
			// Matches a bare IMatAttrs as well as another wrapper, passing the other material
			// first and this one second.
			return (o==this) || 
					(o instanceof IMatAttrs) && MatUtil.pseudoEquals((IMatAttrs)o,this.mat) ||
					(o instanceof PseudoHashableAttrs) && MatUtil.pseudoEquals(((PseudoHashableAttrs)o).mat,this.mat);
		}
		
		@Override
		public int hashCode(){
			return MatUtil.pseudoHashCode(mat);
		}
		
	}
	
	/**
	 * Same wrapper shape as PseudoHashableAttrs, but equality and the hash use the field-wise
	 * rule.
	 */
	public static class HashableAttrs{
		public final IMatAttrs mat;
		
		public HashableAttrs(final IMatAttrs mat){
			this.mat=mat;
		}
		
		@Override
		public boolean equals(Object o){
			return (o==this) || 
					(o instanceof IMatAttrs) && MatUtil.equals((IMatAttrs)o,this.mat) ||
					(o instanceof HashableAttrs) && MatUtil.equals(((HashableAttrs)o).mat,this.mat);
		}
		
		@Override
		public int hashCode(){
			return MatUtil.hashCode(mat);
		}
		
	}
	
}
