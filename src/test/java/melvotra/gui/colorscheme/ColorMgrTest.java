/*
 * Round-trips a colour scheme through a Properties object, then checks loading and editing. A
 * ColorMgr stores its current scheme as one entry per colour plus the name of the default scheme.
 * A fresh ColorMgr loads those entries, drops any value that does not parse, and fires its
 * colour-changed listeners once for the load and again on the later setColor.
 */
package melvotra.gui.colorscheme;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.awt.Color;
import java.util.Properties;

import org.junit.Test;

public class ColorMgrTest {
	@Test
	public void storesASchemeToPropertiesAndLoadsItBackFiringItsListeners() {
		ColorMgr mgr = new ColorMgr();
		ColorScheme dark = new ColorScheme("Dark");
		dark.setColor("Background", new Color(10, 20, 30));
		dark.setColor("Text", new Color(200, 210, 220, 128));
		mgr.setCurrentColorScheme(dark);
		Properties props = new Properties();
		mgr.store(props);
		// A colour built without alpha is stored with alpha 255, as red,green,blue,alpha.
		assertEquals("10,20,30,255", props.getProperty("Colors.Dark.Background"));
		assertEquals("Dark", props.getProperty("Colors.DefaultScheme"));

		// This entry can't be read as a colour, so it must be dropped on load, which the
		// two-colour count below checks.
		props.setProperty("Colors.Dark.Broken", "not a color");
		ColorMgr loaded = new ColorMgr();
		int[] fired = {0};
		loaded.addColorChangedListener(e -> fired[0]++);
		loaded.load(props);
		assertEquals(1, fired[0]);
		assertEquals("Dark", loaded.getCurrentColorScheme().getName());
		assertEquals(new Color(200, 210, 220, 128), loaded.getColor("Text"));
		assertArrayEquals(new String[] {"Dark"}, loaded.getAvailableSchemes());
		assertEquals(2, loaded.getCurrentColorScheme().getColorNames().length);

		loaded.setColor("Text", Color.RED);
		assertEquals(2, fired[0]);
		assertEquals(Color.RED, loaded.getColor("Text"));
	}
}
