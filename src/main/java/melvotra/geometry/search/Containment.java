package melvotra.geometry.search;

/**
 * Result of testing a volume against a search region.
 * positive means the volume is at least partly in the region.
 */
public enum Containment {
	INSIDE(true),
	INTERSECTS(true),
	OUTSIDE(false);

	public final boolean positive;

	private Containment(final boolean positive) {
		this.positive = positive;
	}
}
