/*
 * Checks that UnitDouble compares, hashes and adds across compatible length units, and that it
 * refuses metres against radians.
 */
package melvotra.units;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.jscience.physics.units.ConversionException;
import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.junit.Test;

public class UnitDoubleTest {
  @Test
  public void valuesInCompatibleUnitsCompareAfterConversion() {
    UnitDouble foot = new UnitDouble(1, NonSI.FOOT);
    UnitDouble inches = new UnitDouble(12, NonSI.INCH);
    // 1 ft and 12 in are equal after conversion, so their hash codes must match too.
    assertEquals(foot, inches);
    assertEquals(foot.hashCode(), inches.hashCode());
    // 0.3 m is less than 1 ft, which is 0.3048 m.
    assertTrue(new UnitDouble(0.3, SI.METER).compareTo(foot) < 0);
    // 1 ft plus 12 in is 2 ft, or 0.6096 m, held in the left operand's unit, feet.
    assertEquals(0.6096, foot.add(inches).get(SI.METER), 1e-12);
    assertEquals(NonSI.FOOT, foot.add(inches).getUnit());
  }

  @Test
  public void incompatibleUnitsRefused() {
    UnitDouble metre = new UnitDouble(1, SI.METER);
    UnitDouble radian = new UnitDouble(1, SI.RADIAN);
    // equals answers false, while compareTo throws ConversionException.
    assertFalse(metre.equals(radian));
    try {
      metre.compareTo(radian);
      fail();
    }
    catch (ConversionException e) {
      assertEquals("Cannot convert from m to rad.", e.getMessage());
    }
  }
}
