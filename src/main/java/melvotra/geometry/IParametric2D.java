package melvotra.geometry;

import java.awt.geom.Path2D;
import java.util.List;

import javax.vecmath.Point2d;
import javax.vecmath.Vector2d;

/** curve in the plane on the parameter range [0, 1] */
public interface IParametric2D {
	Point2d get(double t);

	/** @return new derivative vector at t */
	Vector2d getTangent(double t);

	/** @return parameter of the curve point nearest p */
	double getClosestT(Point2d p);

	/** @return false if the curve is shorter than tol */
	boolean isValid(double tol);

	/** @return the same curve running from end to start */
	IParametric2D reverse();

	/** @return new curve for the part from t0 to t1 */
	IParametric2D subsegment(double t0, double t1);

	void setBegin(Point2d p);

	void setEnd(Point2d p);

	/** adds this curve to the path, whose current point is the curve's start */
	void append(Path2D.Double path);

	/** @return crossings with the other curve, each {t on this, t on other} */
	List<double[]> getIsects(IParametric2D other, double tol);

	/** @return overlapping stretches, each {{this t start, end}, {other t start, end}} */
	List<double[][]> getAlignedSegs(IParametric2D other, double tol);

	/** @return crossings with the line linePt + u lineDir, each {t on this, u} */
	List<double[]> getLineIsects(Point2d linePt, Vector2d lineDir, double tol);
}
