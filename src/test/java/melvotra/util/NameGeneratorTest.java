/*
 * NameGenerator numbers its prefix with two digits and gives out the lowest numbers not
 * registered; a generated name is not registered by being generated.
 */
package melvotra.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class NameGeneratorTest {
  @Test
  public void namesUniqueAgainstRegistered() {
    NameGenerator gen = new NameGenerator("wall");
    assertEquals("wall01", gen.generateName());
    gen.registerNames(Arrays.asList("wall01", "wall03"));

    assertEquals("wall02", gen.generateName());
    // Only wall03 is taken, so the three names are 02, 04 and 05.
    assertEquals(Arrays.asList("wall02", "wall04", "wall05"), gen.generateNames(3));
    assertEquals("door", gen.generateValidName("door"));
    // A free name is kept as it is; a registered one is replaced by the lowest free name.
    assertEquals("wall02", gen.generateValidName("wall03"));

    gen.unregisterName("wall03");
    assertEquals(Arrays.asList("wall02", "wall03"), gen.generateNames(2));
  }

  @Test
  public void renamingFromAnUnregisteredNameRegistersTheNewOne() {
    NameGenerator gen = new NameGenerator("wall");
    gen.updateRegisteredName("imported", "wall01");
    assertTrue(gen.isRegistered("wall01"));
    assertEquals("wall02", gen.generateName());
  }
}
