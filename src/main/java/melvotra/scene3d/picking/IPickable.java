package melvotra.scene3d.picking;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.ConvexHull;
import melvotra.geometry.search.ITest;

public interface IPickable {

    /**
     * Perform an intersection test given a ray.
     *
     * @param collector
     * @param filter
     * @param rayOrigin
     * @param rayPt
     * @param rayAxis
     * @param additionalFilter
     */
    void pickPoints(IIsectCollector collector, IIsectFilter filter, Point3d rayOrigin, Point3d rayPt, Vector3d rayAxis, ITest<AABox> additionalFilter);

    /**
     * Performs a pick-box test given a box.
     * @param collector
     * @param filter
     * @param hull
     */
    void pickBox(IBoxCollector collector, IIsectFilter filter, ConvexHull hull);

    /**
     * Collects "all" objects rather than those hit by a ray or box.
     * @param collector
     * @param filter
     */
    void getAll(IBoxCollector collector, IIsectFilter filter);
}
