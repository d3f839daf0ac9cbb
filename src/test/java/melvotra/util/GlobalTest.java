/*
 * Parses, converts and formats UnitDouble text through Global under the US locale, and checks that
 * unknown and incompatible units are refused.
 */
package melvotra.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.text.ParseException;
import java.util.Locale;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import melvotra.units.UnitDouble;

public class GlobalTest {
  /**
   * The default locale is saved before each test and put back after it, so the US number format
   * does not leak into other tests.
   */
  private Locale d_locale;

  @Before
  public void setUp() {
    d_locale = Locale.getDefault();
    Locale.setDefault(Locale.US);
  }

  @After
  public void tearDown() {
    Locale.setDefault(d_locale);
  }

  @Test
  public void unitDoubleParsedConvertedAndFormatted() throws ParseException {
    UnitDouble feet = Global.parseUnitDouble("3.5 ft");
    assertEquals(NonSI.FOOT, feet.getUnit());

    UnitDouble metres = feet.convert(SI.METER);
    // 3.5 ft times 0.3048 m per foot is 1.0668 m.
    assertEquals(1.0668, metres.getValueNoUnit(), 1e-12);
    assertEquals("1.0668 m", Global.format(metres));

    UnitDouble back = Global.parseUnitDouble(Global.format(metres), NonSI.FOOT);
    assertEquals(3.5, back.get(NonSI.FOOT), 1e-12);
    assertEquals("3.5 ft", Global.format(back.convert(NonSI.FOOT)));
  }

  @Test
  public void unknownOrIncompatibleUnitRefused() {
    // "furlongs" is no known unit, and "rad" is not a length.
    for (String s : new String[] { "3.5 furlongs", "3.5 rad" }) {
      try {
        Global.parseUnitDouble(s, SI.METER);
        fail(s);
      }
      catch (ParseException e) {
        // substring(4) strips "3.5 ", so the message must name "furlongs" or "rad".
        assertTrue(e.getMessage(), e.getMessage().contains(s.substring(4)));
      }
    }
  }
}
