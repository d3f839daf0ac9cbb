/*
 * Starts TeciApp twice in child JVMs, each using a temporary folder as APPDATA. The first run
 * resizes and moves the window, sets a working directory and quits through the File menu; the test
 * then reads the saved Teci.props. The second run prints the restored bounds and working
 * directory, showing that saved values come back and that a -D argument overrides one of them.
 */
package melvotra.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.EventQueue;
import java.awt.Rectangle;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.swing.JFrame;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import melvotra.TeciApp;

public class ApplicationTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The child: starts TeciApp with args[1..]; "quit" moves its window and
	 * chooses File/Exit, "show" prints the window's bounds and a preference.
	 */
	public static void main(String[] args) throws Exception {
		// args[0] chooses the mode, and the remaining arguments go to TeciApp unchanged.
		TeciApp.main(Arrays.copyOfRange(args, 1, args.length));
		EventQueue.invokeAndWait(() -> {
			Application app = Application.getApp();
			JFrame frame = app.getMainFrame();
			if (args[0].equals("quit")) {
				frame.setSize(640, 480);
				frame.setLocation(120, 90);
				app.setWorkingDir("projects/teci");
				// Quitting through the menu item runs the normal exit path, which is where the
				// test expects the properties file to be written.
				GuiTestSupport.button(frame.getJMenuBar().getMenu(0).getPopupMenu(), Application.APP_QUIT_CMD.name()).doClick();
			} else {
				Rectangle r = frame.getBounds();
				System.out.println("bounds " + r.x + "," + r.y + "," + r.width + "," + r.height);
				System.out.println("WorkingDir " + app.getWorkingDir());
				// Exiting ends the child so that the parent's wait in ChildJvm.run returns.
				System.exit(0);
			}
		});
	}

	@Test
	public void preferencesWrittenByQuitAreReadAtTheNextStartAndDArgumentsOverrideThem() throws Exception {
		File appData = tmp.getRoot();
		// The -DTest.note=x argument must end up among the stored preferences.
		ChildJvm.run(appData, ApplicationTest.class, "quit", "-DTest.note=x");
		File props = new File(appData, "Teci" + File.separator + "Teci.props");
		Properties saved = new Properties();
		try (FileInputStream in = new FileInputStream(props)) {
			saved.load(in);
		}
		// Offset x 120 and height 480 come from the setLocation and setSize calls in the quit run.
		assertEquals("120", saved.getProperty("Application.offset.x"));
		assertEquals("480", saved.getProperty("Application.size.height"));
		assertEquals("projects/teci", saved.getProperty("WorkingDir"));
		assertEquals("x", saved.getProperty("Test.note"));
		// stored with the keys in order
		List<String> keys = new ArrayList<>();
		for (String line : Files.readAllLines(props.toPath()))
			if (!line.startsWith("#"))
				keys.add(line.substring(0, line.indexOf('=')));
		List<String> sorted = new ArrayList<>(keys);
		sorted.sort(null);
		assertEquals(sorted, keys);

		String out = ChildJvm.run(appData, ApplicationTest.class, "show", "-DApplication.size.width=500");
		// x 120, y 90 and height 480 come from the file, while width 500 comes from the -D
		// argument instead of the stored 640.
		assertTrue(out, out.contains("bounds 120,90,500,480"));
		assertTrue(out, out.contains("WorkingDir projects/teci"));
	}
}
