/*
 * Constrains snapping to a plane: a ray snaps to where it meets the plane, and a point snaps to
 * its projection onto it. Both the projection and transform work on the normalized plane.
 */
package melvotra.scene3d.picking;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.Inter3D;
import melvotra.geometry.Plane3d;
import melvotra.util.Pair;

/** snaps to a plane */
public class PlanarConstraint implements ISnapConstraint
{
    public final Plane3d plane;

    public PlanarConstraint(Plane3d plane)
    {
        this.plane = plane;
    }

    @Override
    public Pair<Point3d, Point3d> snapRay(Point3d rayStart, Vector3d rayDir)
    {
        // 1e-9 is passed to linePlaneIntersection as its tolerance; a null result means the ray
        // misses the plane, and null is passed on.
        Point3d isect = Inter3D.linePlaneIntersection(rayStart, rayDir, plane, 1e-9);
        if (isect == null)
            return null;
        // On a plane the nearest points of ray and constraint coincide, so both halves hold that
        // point, as separate copies so changing one leaves the other alone.
        return new Pair<Point3d, Point3d>(isect, new Point3d(isect));
    }

    @Override
    public Point3d snapPoint(Point3d pt)
    {
        return plane.normalize().projectOntoPlane(pt);
    }

    @Override
    public ISnapConstraint transform(Matrix4d xform)
    {
        return new PlanarConstraint(plane.normalize().transformBy(xform));
    }
}
