package melvotra.geometry;

import melvotra.geometry.search.Containment;
import melvotra.geometry.search.ITest;

/** containment of boxes in a box grown by a tolerance */
public class AABoxTest implements ITest<AABox> {
	private final AABox d_box;
	private final double d_tol;

	/**
	 * Keeps box by reference, so later changes to it change what this test reports.
	 */
	public AABoxTest(AABox box, double tol) {
		d_box = box;
		d_tol = tol;
	}

	@Override
	public Containment test(AABox vol) {
		return d_box.test(vol, d_tol);
	}
}
