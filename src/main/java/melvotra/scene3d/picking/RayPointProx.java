package melvotra.scene3d.picking;

public class RayPointProx implements Comparable<RayPointProx> {
	private final double d_zDist;
	private final double d_rDist;

	public RayPointProx(final double zDist, final double rDist) {
		assert !Double.isNaN(zDist);
		assert !Double.isNaN(rDist);
		d_zDist = zDist;
		d_rDist = rDist;
	}

	@Override
	public int compareTo(final RayPointProx that) {
		if(that == this)
			return 0;

		{
			// Sort closest distance from the ray first, compared on whole
			// units only.
			final int compare = Double.compare((int) d_rDist, (int) that.d_rDist); // ignore minor differences
			if(compare != 0)
				return compare;
		}

		{
			// Sort closest point at same distance from ray first.
			final int roundTo = 1000000;
			final int compare = Double.compare((int) (d_zDist*roundTo)/(double) roundTo, (int) (that.d_zDist*roundTo)/(double) roundTo);
			if(compare != 0)
				return compare;
		}

		return 0;
	}

	public double getZDist() {
		return d_zDist;
	}

	public double getRDist() {
		return d_rDist;
	}
}
