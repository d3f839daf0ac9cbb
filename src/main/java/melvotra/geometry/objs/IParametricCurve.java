package melvotra.geometry.objs;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/** curve evaluated on t in [0, 1] */
public interface IParametricCurve {
	Point3d get(double t);

	Vector3d getTangent(double t, ICurve.Orient orient, boolean normalized);
}
