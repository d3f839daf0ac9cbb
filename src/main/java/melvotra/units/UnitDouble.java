package melvotra.units;

import java.io.Serializable;
import java.text.NumberFormat;

import org.jscience.physics.units.ConversionException;
import org.jscience.physics.units.Unit;

import melvotra.Intl;
import melvotra.util.theUtil;

/**
 * <b>Immutable.</b>
 *
 * A new value, converted by the {@link #getValue(Unit)} or
 * {@link #get(Unit)} method, will be a double, however, a
 * conversion occurs on each call.
 *
 */
public class UnitDouble implements Serializable, Comparable
{
  static final long serialVersionUID = 1L;
  private final double d_value;
  private final Unit d_unit;


  public UnitDouble(double value, Unit unit) throws ConversionException
  {
    d_value = value;
    d_unit = unit;
  }


  public UnitDouble reinterpret(Unit source)
  {
    return isCompatible(source)
           ? this
           : new UnitDouble(d_value, source);
  }


  public UnitDouble convert(Unit dest) throws ConversionException
  {
    return from(d_value, d_unit, dest);
  }


  public static UnitDouble from(double value, Unit source, Unit dest)
  {
    return new UnitDouble(convert(value, source, dest), dest);
  }


  public static UnitDouble maxValue(Unit unit)
  {
    return new UnitDouble(Double.MAX_VALUE, unit);
  }


  public static UnitDouble maxNegValue(Unit unit)
  {
    return new UnitDouble(-Double.MAX_VALUE, unit);
  }


  public boolean isInfinite()
  {
    return Double.isInfinite(d_value);
  }


  /**
   * Tests to see if the input units are compatible with this unit type.
   *
   * \param cmpUnit is the unit to compare with.
   * \return true if the specified unit is acceptable/convertible.
   */
  public boolean isCompatible(Unit cmpUnit)
  {
    return areCompatible(d_unit, cmpUnit);
  }


  public double getValue(Unit convTo) throws ConversionException
  {
    return get(convTo);
  }


  /**
   * Gets the value converted to the units defined by
   * conv_to.
   *
   *
   * @throws ConversionException.
   */
  public double get(Unit convTo) throws ConversionException
  {
    double r;
    if (d_unit == convTo) {  // easy case, a quicker check before the others
      r = d_value;
    } else if (areCompatible(d_unit, convTo)) {
      r = d_unit.getConverterTo(convTo).convert(d_value);
    } else {
      throw formatError(d_unit, convTo);
    }
    return r;
  }


  public double getValueNoUnit()
  {
    return d_value;
  }


  public double getRawValue()
  {
    return d_value;
  }


  public Unit getUnit()
  {
    return d_unit;
  }


  public static double convert(double value, Unit from, Unit to) throws ConversionException
  {
    if (from.equals(to)) {
      return value;
    }
    if (areCompatible(from, to)) {
      return from.getConverterTo(to).convert(value);
    }
    throw formatError(from, to);
  }


  public UnitDouble diff(UnitDouble obj)
  {
    if (d_unit == obj.d_unit) {
      double c = Math.abs(d_value - obj.d_value);
      return new UnitDouble(c, d_unit);
    }
    if ((d_unit == null) && (obj.d_unit != null)) {
      double c = Math.abs(d_value - obj.d_value);
      return new UnitDouble(c, obj.d_unit);
    }
    if ((d_unit != null) && (obj.d_unit == null)) {
      double c = Math.abs(d_value - obj.d_value);
      return new UnitDouble(c, d_unit);
    }
    if ((d_unit == null) && (obj.d_unit == null)) {
      double c = Math.abs(d_value - obj.d_value);
      return new UnitDouble(c, null);
    }
    double c = obj.getUnit().getConverterTo(d_unit).convert(obj.d_value);
    c = Math.abs(d_value - c);
    return new UnitDouble(c, d_unit);
  }


  public UnitDouble add(UnitDouble val) throws ConversionException
  {
    return add(val.d_value, val.d_unit);
  }


  protected UnitDouble add(double val, Unit valUnit)
    throws ConversionException
  {
    double r;
    if (d_unit == valUnit) {
      r = d_value + val;
    } else if (areCompatible(d_unit, valUnit)) {
      r = d_value + valUnit.getConverterTo(d_unit).convert(val);
    } else {
      throw formatError(d_unit, valUnit);
    }
    return new UnitDouble(r, d_unit);
  }


  public UnitDouble sub(UnitDouble val) throws ConversionException
  {
    return add(-val.d_value, val.d_unit);
  }


  public UnitDouble multiply(UnitDouble val)
  {
    return new UnitDouble(d_value * val.d_value, d_unit.multiply(val.d_unit));
  }


  public UnitDouble divide(UnitDouble val)
  {
    return new UnitDouble(d_value / val.d_value, d_unit.divide(val.d_unit));
  }


  public UnitDouble scale(double scalar)
  {
    return new UnitDouble(d_value * scalar, d_unit);
  }


  public UnitDouble abs()
  {
    return new UnitDouble(Math.abs(d_value), d_unit);
  }


  public UnitDouble negate()
  {
    return new UnitDouble(-d_value, d_unit);
  }


  public static UnitDouble min(UnitDouble a, UnitDouble b)
    throws ConversionException
  {
    UnitDouble r;
    Unit unit_a = a.getUnit();
    Unit unit_b = b.getUnit();
    if (unit_a == unit_b) {
      r = (a.getValue(unit_a) < b.getValue(unit_b)) ? a : b;
    } else if (areCompatible(unit_a, unit_b)) {
      r = (a.getValue(unit_a) < unit_b.getConverterTo(unit_a).convert(b.getValue(unit_b)))
          ? a
          : b;
    } else {
      throw formatError(unit_a, unit_b);
    }
    return r;
  }


  public static UnitDouble max(UnitDouble a, UnitDouble b)
    throws ConversionException
  {
    UnitDouble r;
    Unit unit_a = a.getUnit();
    Unit unit_b = b.getUnit();
    if (unit_a == unit_b) {
      r = (a.getValue(unit_a) > b.getValue(unit_b)) ? a : b;
    } else if (areCompatible(unit_a, unit_b)) {
      r = (a.getValue(unit_a) > unit_b.getConverterTo(unit_a).convert(b.getValue(unit_b)))
          ? a
          : b;
    } else {
      throw formatError(unit_a, unit_b);
    }
    return r;
  }


  /**
   *  Compares the value of this UnitDouble object with the supplied UnitDouble
   * object, after converting the supplied value to this object's unit.
   *
   *
   * @param obj - the object to compare this instance with.
   * @return the value 0 if this UnitDouble is equal to the argument;
   *         a value less than 0 if this UnitDouble is numerically less than the argument;
   *         and a value greater than 0 if this UnitDouble is numerically greater than
   *         the argument (signed comparison)
   * \throws ConversionException if the units are not compatible
   */
  @Override
  public int compareTo(Object obj) throws ConversionException
  {
    int r;
    UnitDouble in = (UnitDouble) obj;
    Unit unit_in = in.getUnit();
    Unit unit_d_value = d_unit;
    if (unit_d_value == unit_in) {
      r = Double.compare(d_value, in.d_value);
    } else if (areCompatible(unit_d_value, unit_in)) {
      r = Double.compare(d_value, unit_in.getConverterTo(unit_d_value).convert(
          in.d_value));
    } else {
      throw formatError(unit_d_value, unit_in);
    }
    return r;
  }


  public int compareTo(UnitDouble in, double tol) throws ConversionException
  {
    int r;
    Unit unit_in = in.getUnit();
    Unit unit_d_value = d_unit;
    if (unit_d_value == unit_in) {
      r = theUtil.compare(d_value, in.d_value, tol);
    } else if (areCompatible(unit_d_value, unit_in)) {
      r = theUtil.compare(
          d_value,
          unit_in.getConverterTo(unit_d_value).convert(in.d_value),
          tol);
    } else {
      throw formatError(unit_d_value, unit_in);
    }
    return r;
  }


  /**
   * \brief Checks if this object is less than the object passed in.
   *
   * <em>Note: this is less than, not less than or equal to</em>
   * \return true if this object is less than the incoming.
   * @throws ConversionException - if the units are not compatible
   */
  public boolean lt(UnitDouble in, double tolerance) throws ConversionException
  {
    return compareTo(in, tolerance) < 0;
  }


  /**
   * \brief Checks if this object is less than or equal to the object passed in.
   * \return true if this object is less than or nearly equal to the incoming.
   * @throws ConversionException - if the units are not compatible
   */
  public boolean le(UnitDouble in, double tolerance) throws ConversionException
  {
    return compareTo(in, tolerance) <= 0;
  }


  /**
   * \brief Checks if this object is greater than the object passed in.
   *
   * <em>Note: this is greater than, not greater than or equal to</em>
   * \return true if this object is greater than the incoming.
   * @throws ConversionException - if the units are not compatible
   */
  public boolean gt(UnitDouble in, double tolerance) throws ConversionException
  {
    return compareTo(in, tolerance) > 0;
  }


  /**
   * \brief Checks if this object is greater than or equal to the object passed in.
   * \return true if this object is greater than or nearly equal to the incoming.
   * @throws ConversionException - if the units are not compatible
   */
  public boolean ge(UnitDouble in, double tolerance) throws ConversionException
  {
    return compareTo(in, tolerance) >= 0;
  }


  /**
   * \brief Checks if this object is LE and GE relative to the input
   * \return true if this object is less than or nearly equal to AND
   * greater than or nearly equal to the incoming.
   * @throws ConversionException - if the units are not compatible
   */
  public boolean eq(UnitDouble in, double tolerance) throws ConversionException
  {
    return epsilonEquals(in, tolerance);
  }


  private static ConversionException formatError(Unit source, Unit dest)
  {
    String fmt = Intl.intl("Cannot convert from %1$s to %2$s.");
    String msg = String.format(fmt, source, dest);
    return new ConversionException(msg);
  }


  @Override
  public boolean equals(Object obj)
  {
    if (!(obj instanceof UnitDouble)) return false;
    UnitDouble other = (UnitDouble) obj;
    if (!areCompatible(d_unit, other.d_unit)) return false;
    return compareTo(obj) == 0;
  }


  /**
   * The value is converted to the system unit before hashing, so equal
   * values expressed in different compatible units hash alike.
   */
  @Override
  public int hashCode()
  {
    return hashCode(d_value, d_unit);
  }


  public static int hashCode(double value, Unit unit)
  {
    return theUtil.hashCode(unit.getConverterTo(unit.getSystemUnit())
                                        .convert(value));
  }


  /**
   * Tests equality using a relative tolerance of one part in a million.
   *
   * @param in  the value to compare with
   * @return    true if both values are equal within the relative tolerance
   */
  public boolean tolEquals(UnitDouble in)
  {
    if (in == null) return false;  // no nulls for this guy!
    double val_a = d_value;
    double val_b = convert(
        in.getValue(in.getUnit()),
        in.getUnit(),
        getUnit());
    double diff = Math.abs(val_a - val_b);
    if (diff == 0.0) {
      return true;
    }
    return diff <= Math.abs(Math.min(val_a, val_b) / 1.0e6);
  }


  /**
   * \brief Tests equality assuming an <em>absolute</em> tolerance.
   */
  public boolean epsilonEquals(UnitDouble in, double tol)
  {
    if (in == null) return false;  // no nulls for this guy!
    double val_a = d_value;
    double val_b = convert(in.getValue(in.getUnit()), in.getUnit(), getUnit());

    return Math.abs(val_a - val_b) <= tol;
  }


  public String format(NumberFormat fmt)
  {
    return fmt.format(d_value) + " " + d_unit;
  }


  @Override
  public String toString()
  {
    return "" + d_value + " " + d_unit;
  }


  public static boolean areCompatible(Unit a, Unit b)
  {
    if (!a.isCompatible(b)) return false;
    try {
      a.getConverterTo(b);
    } catch (ConversionException e) {
      return false;
    }
    return true;
  }

}
