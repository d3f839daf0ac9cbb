/*
 * Constrains snapping to one fixed point: every point snaps onto it, and a ray pairs its point
 * nearest p with p itself.
 */
package melvotra.scene3d.picking;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.Inter3D;
import melvotra.geometry.Util3D;
import melvotra.util.Pair;

/** snaps to one point */
public class PointConstraint implements ISnapConstraint
{
    public final Point3d p;

    public PointConstraint(Point3d p)
    {
        this.p = p;
    }

    @Override
    public Pair<Point3d, Point3d> snapRay(Point3d rayStart, Vector3d rayDir)
    {
        // This method builds a pair on every call and so never returns null itself. The copy of p
        // keeps callers from moving the constraint's point.
        return new Pair<Point3d, Point3d>(Inter3D.nearestPointOnLine(rayStart, rayDir, p), new Point3d(p));
    }

    @Override
    public Point3d snapPoint(Point3d pt)
    {
        // Returns a copy whatever pt is, so the caller may modify the result without moving p.
        return new Point3d(p);
    }

    @Override
    public ISnapConstraint transform(Matrix4d xform)
    {
        return new PointConstraint(Util3D.xform(xform, p));
    }
}
