package melvotra.units;

import org.jscience.physics.units.Unit;

import melvotra.util.DoubleVR;
import melvotra.util.ValueRange;

/**
 * A range of {@link UnitDouble}s; values in any unit compatible with the ends'
 * are compared after conversion, values in an incompatible unit are outside.
 */
public class UnitDoubleVR extends ValueRange<UnitDouble>
{
  static final long serialVersionUID = 1L;

  public static final UnitDoubleVR UNBOUNDED = new UnitDoubleVR(null, null, false, false);


  protected UnitDoubleVR(UnitDouble min, UnitDouble max, boolean minIncl, boolean maxIncl)
  {
    super(min, max, minIncl, maxIncl);
  }


  /**
   * The range of a {@link DoubleVR} whose ends are in the given unit.
   */
  public static UnitDoubleVR from(DoubleVR vr, Unit unit)
  {
    return new UnitDoubleVR(vr.getMin() == null ? null : new UnitDouble(vr.getMin(), unit),
                            vr.getMax() == null ? null : new UnitDouble(vr.getMax(), unit),
                            vr.isMinIncluded(), vr.isMaxIncluded());
  }


  @Override
  public boolean test(UnitDouble val)
  {
    if (val == null) return false;
    UnitDouble end = getMin() != null ? getMin() : getMax();
    if (end != null && !val.isCompatible(end.getUnit())) return false;
    return super.test(val);
  }


  @Override
  protected int compare(UnitDouble a, UnitDouble b)
  {
    return a.compareTo(b);
  }
}
