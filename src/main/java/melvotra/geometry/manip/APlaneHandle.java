package melvotra.geometry.manip;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.Util3D;
import melvotra.scene3d.navtools.SnapMode;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.scene3d.picking.ISnapConstraint;
import melvotra.scene3d.picking.LineConstraint;
import melvotra.util.Pair;

/** base class for manipulator geometry that manipulates along a normal 
 * returns geometry undergoing manipulation */
public abstract class APlaneHandle<T> implements IHandle {
	
	private T d_geom;
	private Vector3d t_planeNormal;
	private Point3d t_pickLoc;
	private T t_origGeom;
	
	protected abstract Vector3d getPlaneNormal(T geom);
	
	/** @param geom geometry that this handle manipulates. */
	public APlaneHandle(T geom) {
		d_geom = geom;
	}
	
	/** any plane handle is equal to any other plane handle */
	@Override public boolean equals(Object o) {
		return o == this || o instanceof APlaneHandle<?>;
	}
	
	/** @return geometry that this handle manipulates. */
	public T getManipGeom() {
		return d_geom;
	}

	@Override public Pair<SnapMode, IIsectFilter> getPickFilter() {
		return null;
	}
	
	@Override
	public ISnapConstraint getConstraint(Point3d loc) {
		Vector3d normal = getPlaneNormal(d_geom);
		return new LineConstraint(loc, normal);
	}
	
	@Override
	public void begin(Point3d snapLoc, ISnapConstraint constraint) {
		assert constraint instanceof LineConstraint;
		t_planeNormal = ((LineConstraint)constraint).dir;
		
		t_pickLoc = snapLoc;
		t_origGeom = d_geom;
	}
	
	protected abstract T modify(T geom, double t);
	
	@Override
	public Object modify(Point3d loc) throws Exception {
		double t = Util3D.tOnLine(t_pickLoc, t_planeNormal, loc);
		if (Double.isNaN(t)) {
			throw new Exception();
		}
		d_geom = modify(t_origGeom, t);
		return d_geom;
	}
	
	@Override
	public Object end() {
		t_pickLoc = null;
		t_planeNormal = null;
		t_origGeom = null;
		return d_geom;
	}
};
