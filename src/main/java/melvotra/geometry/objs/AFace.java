/*
 * Tags faces with primitive type 1 for APrimitive.
 */
package melvotra.geometry.objs;

public abstract class AFace extends APrimitive implements IFace {
	private static final long serialVersionUID = 1L;

	@Override
	protected int getPrimType() {
		return 1;
	}
}
