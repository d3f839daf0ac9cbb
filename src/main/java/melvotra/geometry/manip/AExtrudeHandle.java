/*
 * Drags geometry along a line to extrude it. getConstraint builds a line through the pick location
 * in the subclass's extrude direction, and begin records the starting geometry, snap point and
 * direction. Each modify then re-extrudes from that recorded original, so begin must come first
 * and must receive a LineConstraint.
 */
package melvotra.geometry.manip;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.Util3D;
import melvotra.scene3d.navtools.SnapMode;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.scene3d.picking.ISnapConstraint;
import melvotra.scene3d.picking.LineConstraint;
import melvotra.util.Pair;

/** handle that extrudes geometry, uses arbitrary Vector3d supplied from subclass for direction of extrusion */
public abstract class AExtrudeHandle<T> implements IHandle {
  
  private T d_geom;
  
  public AExtrudeHandle(T geom) {
    d_geom = geom;
  }
  
  @Override public boolean equals(Object o) {
    // Two handles are equal when the other's geometry is an instance of this one's geometry class,
    // even if they hold different objects.
    return o == this || (o instanceof AExtrudeHandle<?> && ((AExtrudeHandle<?>)o).d_geom.getClass().isInstance(d_geom));
  }
  
  protected T getManipGeom() {
    return d_geom;
  }

  @Override public Pair<SnapMode, IIsectFilter> getPickFilter() {
    return null;
  }
  
  protected abstract Vector3d getExtrudeDir(T geom);
  
  /** Throws exception if extrude is invalid */
  protected abstract T extrude(T geom, Vector3d extrudeDir, double t) throws Exception;
  
  @Override
  public ISnapConstraint getConstraint(Point3d loc) {
    Vector3d dir = getExtrudeDir(d_geom);
    return new LineConstraint(loc, dir);
  }
  
  private T d_origGeom;
  private Point3d d_snapLoc;
  private Vector3d d_extrudeDir;
  
  @Override
  public void begin(Point3d snapLoc, ISnapConstraint constraint) {
    // Throws ClassCastException unless the constraint is a LineConstraint, such as the one
    // getConstraint returns.
    LineConstraint line = (LineConstraint)constraint;
    
    d_origGeom = d_geom;
    d_snapLoc = snapLoc;
    d_extrudeDir = line.dir;
  }
  
  @Override
  public Object modify(Point3d loc) throws Exception {
    // Util3D.tOnLine gives the parameter that places loc on the line from d_snapLoc along
    // d_extrudeDir.
    double t = Util3D.tOnLine(d_snapLoc, d_extrudeDir, loc);
    // Extruding from d_origGeom keeps each step absolute rather than cumulative, and if extrude
    // throws, d_geom keeps its last valid value.
    d_geom = extrude(d_origGeom, d_extrudeDir, t);
    return d_geom;
  }
  
  @Override
  public Object end() {
    return d_geom;
  }
};
