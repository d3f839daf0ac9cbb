/*
 * A proxy that reports its base as a shell and passes all other queries to it.
 */
package melvotra.geometry.objs;

/** marks its base as a closed solid */
public class SolidGeom extends AProxyGeom {
	private static final long serialVersionUID = 1L;

	public SolidGeom(IGeom base) {
		super(base);
	}

	@Override
	public boolean isShell() {
		return true;
	}

	@Override
	public IProxyGeom collapse() {
		IGeom g = getBase();
		// Nested markers are unwrapped: SolidGeom(SolidGeom(g)) becomes SolidGeom(g), and this is
		// returned when nothing is nested.
		while (g instanceof SolidGeom)
			g = ((SolidGeom)g).getBase();
		return g == getBase() ? this : new SolidGeom(g);
	}

	@Override
	protected AProxyGeom replace(IGeom base) {
		// Keeps transformed or optimized bases marked as solid.
		return new SolidGeom(base);
	}
}
