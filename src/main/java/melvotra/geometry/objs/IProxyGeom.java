package melvotra.geometry.objs;

/** a geometry standing for another one, its base */
public interface IProxyGeom extends IGeom {
	IGeom getBase();

	/** @return equivalent proxy with nested proxies of the same kind merged */
	IProxyGeom collapse();
}
