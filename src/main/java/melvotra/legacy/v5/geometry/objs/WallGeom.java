package melvotra.legacy.v5.geometry.objs;

import java.io.ObjectStreamException;
import java.io.Serializable;

import melvotra.geometry.objs.ICurve;

/**
 * The form of melvotra.geometry.objs.WallGeom in files older than version 6, before its
 * alignment: the wall is centred on its curve.
 */
@Deprecated
public class WallGeom implements Serializable
{
	static final long serialVersionUID = 1;

	private ICurve refCurve;
	private double thickness;
	private double height;

	private Object readResolve() throws ObjectStreamException
	{
		return new melvotra.geometry.objs.WallGeom(refCurve, melvotra.geometry.objs.WallGeom.Alignment.CENTER, thickness, height);
	}
}
