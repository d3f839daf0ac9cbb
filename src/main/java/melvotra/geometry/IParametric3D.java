package melvotra.geometry;

import java.io.Serializable;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/** curve in space on the parameter range [0, 1] */
public interface IParametric3D extends Serializable {
	Point3d get(double t);

	/** @return new derivative vector at t */
	Vector3d getTangent(double t);

	/** @return parameter of the curve point nearest p */
	double getClosestT(Point3d p);

	double length();

	boolean isLinear();

	/** @return the same curve running from end to start */
	IParametric3D reverse();

	/** @return parameters where the curve meets the plane; tol extends the ends of the curve */
	double[] getIsects(Plane3d plane, double tol);

	IParametric3D transform(Matrix4d m);
}
