/*
 * Holds one IPrimProps per primitive in an array and serves it as an IPropsSrc, with indexed
 * reads, runs of equal entries, slices and fixed-length copies.
 */
package melvotra.scene3d.geom;

import java.util.Arrays;

/**
 * main src
 *
 */
public class FlattenedProps implements IPropsSrc  {
	static final long serialVersionUID = 1L;
	
	private final IPrimProps[] d_props;
	public FlattenedProps(IPrimProps...p){
		d_props=p;
	}
	
	public IPrimProps get(int i) {
		return d_props[i];
	}
	
	public boolean isUniform(int l,int len){
		return len==1;
	}
	
	/**
	 * Counts the entries from l that equal d_props[l] before the first mismatch, capped at len;
	 * for [A,A,B] with l=0 and len=3 it gives 2.
	 */
	public int getUniformCount(int l,int len){
		int i=1;
		final IPrimProps val=d_props[l];
		int e=l+len;
		while(++l<e){
			if(!d_props[l].equals(val)){
				break;
			}
			i++;
		}
		return i;
	}
		
	public IPropsSrc subset(int off,int len) {
		return new FlattenedProps(Arrays.copyOfRange(d_props, off, off+len));
	}

	public IPrimProps[] getAll() {
		return d_props;
	}
	
	@Override
	public IPrimProps[] flatten(int mount) {
		// At the same length it returns the shared array; otherwise it returns a copy, cut short
		// or padded with nulls.
		if(mount==d_props.length){
			return d_props;
		}else{
			return Arrays.copyOf(d_props,mount);
		}
	}

	
}
