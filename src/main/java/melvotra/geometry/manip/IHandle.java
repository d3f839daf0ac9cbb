package melvotra.geometry.manip;

import javax.vecmath.Point3d;

import melvotra.geometry.objs.IGeom;
import melvotra.scene3d.navtools.SnapMode;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.scene3d.picking.ISnapConstraint;
import melvotra.util.Pair;

/** manipulator handle geometry, undergoes manipulation */
public interface IHandle {
  /** @return geometry underlying this handle */
  IGeom getGeom();
  
  /** @return filter to use for picking */
  public Pair<SnapMode, IIsectFilter> getPickFilter();
  
  /** @return constraint to use in picking during manipulation */
  public ISnapConstraint getConstraint(Point3d loc);
  
  /** begin manipulation */
  void begin(Point3d snapLoc, ISnapConstraint constraint);
  
  /** modify geometry, or throws exception in case of invalid result */
  public Object modify(Point3d loc) throws Exception;
  
  /** @return newly modified geometry */
  Object end();
}
