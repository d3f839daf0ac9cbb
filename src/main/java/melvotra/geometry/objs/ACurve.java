/*
 * Tags curves with primitive type 2 for APrimitive.
 */
package melvotra.geometry.objs;

public abstract class ACurve extends APrimitive implements ICurve {
	private static final long serialVersionUID = 1L;

	@Override
	protected int getPrimType() {
		return 2;
	}
}
