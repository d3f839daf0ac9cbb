package melvotra.legacy.v4.geometry.objs;

import java.io.ObjectStreamException;
import java.io.Serializable;

import javax.vecmath.Point3d;

/**
 * The form of melvotra.geometry.objs.Mesh in files older than version 5, before its flags.
 */
@Deprecated
public class Mesh implements Serializable
{
	static final long serialVersionUID = 1;

	private byte primtype;
	private Point3d[] vertices;
	private int[] indices;

	private Object readResolve() throws ObjectStreamException
	{
		return new melvotra.geometry.objs.Mesh(vertices, indices, primtype);
	}
}
