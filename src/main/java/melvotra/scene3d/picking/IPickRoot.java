package melvotra.scene3d.picking;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.ConvexHull;
import melvotra.geometry.search.IResult;
import melvotra.geometry.search.ITest;

/**
 * Implemented by the pickable object that hosts all "leaf" IPickables in a search configuration
 */
public interface IPickRoot {

	/**
	 * Fetch all the search configurations that can be used.
	 */
	IPickConfig[] getPickConfigs();

	/**
	 * Vet each "leaf" object against a ITest. All objects that pass the result should
	 * be passed to the result.
	 * @param config
	 * @param bt
	 * @param res
	 */
	void find(IPickConfig config, ITest<AABox> bt, IResult<IPickable> res);

	/**
	 * Perform an intersection test on all visible, wireframe, and occlusion source objects given a ray.
	 * Calls down to IPickable.pickPoints() for children.
	 *
	 * @param target
	 * @param collector
	 * @param filter
	 * @param rayOrigin
	 * @param rayPt
	 * @param rayAxis
	 * @param additionalFilter
	 */
	void pickPoints(IPickable target, IIsectCollector collector, IIsectFilter filter,
		Point3d rayOrigin, Point3d rayPt, Vector3d rayAxis, ITest<AABox> additionalFilter);

	/**
	 * Performs a pick-box test on all visible, wireframe, and occlusion source objects given a box.
	 * Calls down to IPickable.pickBox() for children.
	 * @param target
	 * @param collector
	 * @param filter
	 * @param hull
	 */
	void pickBox(IPickable target, IBoxCollector collector, IIsectFilter filter, ConvexHull hull);

	/**
	 * Returns true if we should be able to see (and pick) this object
	 */
	boolean isVisible(Object obj);

	/**
	 * Returns true if we should be able to see/pick the wireframe of this object
	 * (may or may not be visible, plus is pickable)
	 */
	boolean isWireframe(Object obj);

	/**
	 * Returns true if we should occlude this object
	 */
	boolean isOcclusionTarget(Object obj);

	/**
	 * Returns true if we should draw this object to the occlusion buffer.
	 */
	boolean isOcclusionSource(Object obj);

	/**
	 * Tells how two objects are sorted relative to each other, for object
	 * sorting purposes.
	 */
	int compare(Object a, Object b);
}
