package melvotra.geometry.objs;

import javax.vecmath.Matrix4d;

/** a geometry that does not explode any further: a face, a curve or a point */
public interface IPrimitive extends IGeom {
	IPrimitive transform(Matrix4d xform);
}
