/*
 * Maps the search package's Containment enum onto legacy int codes; any value other than INSIDE or
 * INTERSECTS becomes OUTSIDE.
 */
package melvotra.geometry;

/** legacy int containment codes */
public class Containment {
	public static final int OUTSIDE = 0, INSIDE = 1, INTERSECTS = 2;

	public static int convert(melvotra.geometry.search.Containment c) {
		switch (c) {
		case INSIDE:
			return INSIDE;
		case INTERSECTS:
			return INTERSECTS;
		default:
			return OUTSIDE;
		}
	}
}
