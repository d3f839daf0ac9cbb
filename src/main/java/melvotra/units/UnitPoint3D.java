/*
 * Holds an immutable 3D point whose three coordinates share one unit, converting on demand.
 * Constructors take raw doubles, a vecmath tuple, or three UnitDoubles brought into the first
 * one's unit. getPoint3dValue and convert pass each coordinate through UnitDouble.convert, and xu,
 * yu and zu wrap single coordinates back into UnitDoubles.
 */
package melvotra.units;

import java.io.Serializable;

import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;

import org.jscience.physics.units.ConversionException;
import org.jscience.physics.units.Unit;

/**
 * <b>Immutable.</b>
 *
 * A point whose three coordinates share one unit.
 */
public class UnitPoint3D implements Serializable
{
  static final long serialVersionUID = 1L;
  private final double d_x;
  private final double d_y;
  private final double d_z;
  private final Unit d_unit;


  public UnitPoint3D(double x, double y, double z, Unit unit)
  {
    d_x = x;
    d_y = y;
    d_z = z;
    d_unit = unit;
  }


  public UnitPoint3D(Tuple3d p, Unit unit)
  {
    // The tuple's coordinates are copied as doubles, so later changes to p do not affect this
    // point.
    this(p.x, p.y, p.z, unit);
  }


  /**
   * The coordinates are taken in the unit of x.
   *
   * @throws ConversionException if their units are not compatible
   */
  public UnitPoint3D(UnitDouble x, UnitDouble y, UnitDouble z) throws ConversionException
  {
    // x sets the unit: its value is read without conversion and y and z are converted into it;
    // e.g. x = 1 m and y = 50 cm store y as 0.5 in metres.
    this(x.getValueNoUnit(), y.get(x.getUnit()), z.get(x.getUnit()), x.getUnit());
  }


  /**
   * @param xyz the x, y and z coordinates
   */
  public UnitPoint3D(UnitDouble[] xyz) throws ConversionException
  {
    // The array must hold at least three elements; any beyond the third are ignored.
    this(xyz[0], xyz[1], xyz[2]);
  }


  public UnitPoint3D convert(Unit dest) throws ConversionException
  {
    // Builds a new point in dest; this point stays unchanged.
    return new UnitPoint3D(getPoint3dValue(dest), dest);
  }


  public Point3d getPoint3dValue(Unit dest) throws ConversionException
  {
    // Each coordinate is converted from d_unit to dest on its own; an incompatible dest throws
    // ConversionException.
    return new Point3d(UnitDouble.convert(d_x, d_unit, dest),
                       UnitDouble.convert(d_y, d_unit, dest),
                       UnitDouble.convert(d_z, d_unit, dest));
  }


  public Unit getUnit()
  {
    return d_unit;
  }


  public double x()
  {
    return d_x;
  }


  public double y()
  {
    return d_y;
  }


  public double z()
  {
    return d_z;
  }


  public UnitDouble xu()
  {
    // A new UnitDouble is made on each call from the raw value and the shared unit.
    return new UnitDouble(d_x, d_unit);
  }


  public UnitDouble yu()
  {
    return new UnitDouble(d_y, d_unit);
  }


  public UnitDouble zu()
  {
    return new UnitDouble(d_z, d_unit);
  }
}
