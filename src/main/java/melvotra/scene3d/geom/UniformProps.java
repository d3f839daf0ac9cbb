/*
 * Gives the same primitive properties for every primitive index, so subsets and counts need no
 * per-index data.
 */
package melvotra.scene3d.geom;

import java.util.Arrays;

public class UniformProps implements IPropsSrc {
	static final long serialVersionUID = 0x1L;
	
	private final IPrimProps d_props;

	public UniformProps(IPrimProps props) {
		d_props = props;
	}

	public IPrimProps get(int prim) {
		return d_props;
	}

	/**
	 * Every primitive in the range shares one value, so the whole range counts as uniform, for
	 * example 5 for a range of 5.
	 */
	public int getUniformCount(int start, int range) {
		return range;
	}

	public IPropsSrc subset(int start, int range) {
		return this;
	}

	public IPrimProps[] flatten(int range) {
		IPrimProps[] array = new IPrimProps[range];
		Arrays.fill(array, d_props);
		return array;
	}
}
