/*
 * Constrains snapping to the infinite line through p along dir, leaving the geometry to Inter3D.
 * snapRay finds the closest pair of points between the pick ray and the line, snapPoint projects a
 * point onto the line, and transform maps both point and direction into a new constraint.
 */
package melvotra.scene3d.picking;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.Inter3D;
import melvotra.geometry.Util3D;
import melvotra.util.Pair;

/** snaps to the infinite line through p along dir */
public class LineConstraint implements ISnapConstraint
{
    public final Point3d  p;
    public final Vector3d dir;

    public LineConstraint(Point3d p, Vector3d dir)
    {
        this.p = p;
        this.dir = dir;
    }

    @Override
    public Pair<Point3d, Point3d> snapRay(Point3d rayStart, Vector3d rayDir)
    {
        Point3d onRay = new Point3d(), onLine = new Point3d();
        // lineLineProximity fills the two out-points; when it reports failure no pair is returned,
        // which tells the caller the ray cannot reach the line.
        if (!Inter3D.lineLineProximity(onRay, onLine, rayStart, rayDir, p, dir))
            return null;
        return new Pair<Point3d, Point3d>(onRay, onLine);
    }

    @Override
    public Point3d snapPoint(Point3d pt)
    {
        return Inter3D.nearestPointOnLine(p, dir, pt);
    }

    @Override
    public ISnapConstraint transform(Matrix4d xform)
    {
        // Returns a new constraint rather than changing this one, whose fields are final.
        return new LineConstraint(Util3D.xform(xform, p), Util3D.xform(xform, dir));
    }
}
