/*
 * Offers snap lines through a fixed origin along each given axis to ray picking; the three
 * positive world axes are the default. For each axis the pick builds a line constraint and skips
 * it if the filter rejects the object or the edge kind. It then finds where the ray comes closest
 * to that line and reports that point as an infinite edge hit. Box and whole-scene searches add
 * nothing.
 */
package melvotra.scene3d.picking;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.ConvexHull;
import melvotra.geometry.GeomConstants;
import melvotra.geometry.Inter3D;
import melvotra.geometry.Util3D;
import melvotra.geometry.objs.LineSeg;
import melvotra.geometry.search.ITest;

/**
 * Axis-aligned right angle
 */
public class OrthoSnap implements IPickable {
    public final Point3d origin;
    public final Vector3d[] axes;

    public OrthoSnap(Point3d origin) {
        this(origin, GeomConstants.VEC3D_XPOS, GeomConstants.VEC3D_YPOS, GeomConstants.VEC3D_ZPOS);
    }

    /**
     * The axes array is stored as passed, not copied, and its order sets the order in which hits
     * are reported.
     */
    public OrthoSnap(Point3d origin, Vector3d ... axes) {
        this.origin = origin;
        this.axes = axes;
    }

    @Override
    public void pickPoints(IIsectCollector collector, IIsectFilter filter, Point3d rayOrigin, Point3d rayPt, Vector3d rayAxis, ITest<AABox> additionalFilter) {
        for (Vector3d axis : axes) {
            LineConstraint line = new LineConstraint(origin, axis);

            if (!filter.acceptPickObject(line) || !filter.acceptGeomType(line, GeomType.EDGE)) {
                continue;
            }

            // A null result gives no hit for this axis; otherwise the second entry is the
            // parameter along axis from origin.
            double[] isect = Inter3D.lineLineProximityT(rayOrigin, rayAxis, origin, axis, 1e-9);

            if (isect != null) {
                //add infinite; infinite line, so who cares what t1 is
                collector.addInfinite(line, Util3D.linePoint(origin, axis, isect[1]), GeomType.EDGE, new LineSeg(origin, Util3D.add(origin, axis)));
            }
        }
    }

    @Override
    public void pickBox(IBoxCollector collector, IIsectFilter filter, ConvexHull hull) {
        //FIXME this should be done via planar intersections
    }

    @Override
    public void getAll(IBoxCollector collector, IIsectFilter filter) {
        //nothing: this should not be an object search constraint
    }
}
