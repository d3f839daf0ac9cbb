package melvotra.scene3d.picking;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.util.Pair;

/** limits where a snapped point may go */
public interface ISnapConstraint
{
    /**
     * @return v1 the point on the ray nearest the constraint, v2 the point of the constraint nearest the ray;
     * null if the ray cannot reach the constraint
     */
    Pair<Point3d, Point3d> snapRay(Point3d rayStart, Vector3d rayDir);

    /** @return the constrained point nearest pt, or null */
    Point3d snapPoint(Point3d pt);

    ISnapConstraint transform(Matrix4d xform);
}
