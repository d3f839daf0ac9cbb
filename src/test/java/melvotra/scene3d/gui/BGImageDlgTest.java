/*
 * Exercises the background-image dialog in two ways. The first opens the editor on an already
 * placed image, presses OK, and checks the matrix it returns against points worked out from the
 * anchor and the A-B scale. The second goes through the model view's background-image command with
 * a file that holds text. That command must raise the Image Error dialog and then return. Both
 * tests run the dialog code as a task and drive its windows from the test thread. The class setup
 * loads the native renderer and creates an Application whose folder is a fresh temporary
 * directory.
 */
package melvotra.scene3d.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import org.jscience.physics.units.SI;
import org.junit.BeforeClass;
import org.junit.Test;

import melvotra.ModelView;
import melvotra.TeciDoc;
import melvotra.geometry.objs.BGImageXform;
import melvotra.gui.Application;
import melvotra.gui.GuiTestSupport;
import melvotra.gui.colorscheme.ColorMgr;
import melvotra.gui.colorscheme.ColorScheme;
import melvotra.gui.guiDialog;
import melvotra.gui.guiStatusMessage;
import melvotra.image.Image;
import melvotra.io.FileSystem;
import melvotra.scene3d.IntermediateGraphicsXfer;
import melvotra.scene3d.SceneColors;
import melvotra.scene3d.nativebuffered.RenderComponent;
import melvotra.util.Pair;

/** The background-image dialog placing an image by its anchor, two image points A, B and their model distance. */
public class BGImageDlgTest {
	@BeforeClass
	public static void start() throws Exception {
		// The native renderer library is loaded here, so the Application below skips its own
		// loading.
		System.loadLibrary("nb3d");
		// A temporary file name is turned into an empty directory, which serves as the
		// application's folder.
		File dir = File.createTempFile("teci", "");
		dir.delete();
		dir.mkdirs();
		// the dialog's text renderers look for their font in the program's install folder
		new Application("Teci", dir.getPath(), new JFrame()) {
			@Override
			protected void loadLibraries() {
			}

			@Override
			public boolean isInstallFolder(File folder) {
				// No folder counts as the install folder for this application.
				return false;
			}
		};
	}

	@Test
	public void imagePointsAndModelDistanceGiveTheImageToModelMatrix() throws Exception {
		File png = File.createTempFile("bgimage", ".png");
		png.deleteOnExit();
		// The image is 200 by 100 pixels, so every image point used below lies inside it.
		ImageIO.write(new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB), "png", png);
		final Image image = Image.load(png.getPath(), FileSystem.INSTANCE.getStreamSrc(png.getPath(), 0));

		final ColorMgr colors = new ColorMgr();
		colors.setCurrentColorScheme(new ColorScheme("test"));
		// Colors the scene tools use are set in the scheme, so the dialog's view finds a value for
		// each of them.
		for (String tool : new String[] { SceneColors.TOOL_COLOR, SceneColors.TOOL_GUIDES_COLOR, SceneColors.SNAP_POINT_COLOR })
			colors.setColor(tool, Color.YELLOW);
		final Map<BGImageDlg.Colors, String> colorMap = new EnumMap<BGImageDlg.Colors, String>(BGImageDlg.Colors.class);
		// Each of the dialog's color roles maps to its own name, and that name is given a color in
		// the scheme, so every lookup the dialog makes resolves.
		for (BGImageDlg.Colors c : BGImageDlg.Colors.values()) {
			colorMap.put(c, c.name());
			colors.setColor(c.name(), Color.GRAY);
		}
		// The dialog starts from an ImageInfo, so this test never chooses or loads a file, and
		// both methods return null.
		final BGImageDlg.IImageLoader loader = new BGImageDlg.IImageLoader() {
			public File choose(Component parent, File defaultFile) {
				return null;
			}

			public Pair<Image, BGImageXform> load(File f) {
				return null;
			}
		};
		// anchor pixel (20,10) at model (1,2,0); A=(20,10) and B=(120,10) are 5 m apart; angle left to follow A->B
		final BGImageXform placed = new BGImageXform(new Point2d(20, 10), new Point3d(1, 2, 0), new Point2d(20, 10),
			new Point2d(120, 10), 5.0, Double.NaN);
		final RenderComponent view = new RenderComponent();
		final IntermediateGraphicsXfer igx = new IntermediateGraphicsXfer();

		FutureTask<BGImageDlg.ImageInfo> edit = GuiTestSupport.start(() -> BGImageDlg.editImage(null, view, colors,
			colorMap, loader, SI.METER, igx, new BGImageDlg.ImageInfo(image, placed, 1.0f)));
		BGImageDlg dlg = (BGImageDlg) GuiTestSupport.waitForWindow(w -> w instanceof BGImageDlg);
		// The placement given is complete, so OK can be pressed at once.
		assertTrue(dlg.getButton(guiDialog.OK).isEnabled());
		GuiTestSupport.click(dlg.getButton(guiDialog.OK));
		BGImageDlg.ImageInfo info = edit.get(10, TimeUnit.SECONDS);

		assertSame(image, info.image);
		assertEquals(1.0f, info.opacity, 0);
		// Worked scale: A and B lie 100 px apart and 5 m apart in the model, which gives 0.05 m
		// per pixel. B at (120,10) maps to (1+5, 2, 0), and the point 50 px below the anchor maps
		// to y = 2 + 2.5.
		Matrix4d m = info.xform.toMatrix();
		assertPoint(new Point3d(1, 2, 0), m, new Point3d(20, 10, 0));
		assertPoint(new Point3d(6, 2, 0), m, new Point3d(120, 10, 0));
		assertPoint(new Point3d(1, 4.5, 0), m, new Point3d(20, 60, 0)); // 0.05 m a pixel either way
		// the image now shows in the program's view through the graphics handed over
		assertTrue(igx.getGraphics(png.getPath()) != null);
	}

	@Test
	public void aFileHoldingNoImageGetsTheImageError() throws Exception {
		// The name ends in .png but the bytes are plain text, so no image decoder can read it.
		File text = File.createTempFile("plan", ".png");
		text.deleteOnExit();
		Files.write(text.toPath(), "not an image".getBytes(StandardCharsets.US_ASCII));
		ModelView view = new ModelView(new TeciDoc(), new guiStatusMessage());
		// editBackgroundImage does not return while its dialogs are open, so it runs as a task
		// while the test thread answers them.
		FutureTask<Object> edit = GuiTestSupport.start(() -> { view.editBackgroundImage(); return null; });
		Window choose = GuiTestSupport.waitForWindow(w -> GuiTestSupport.find(w, JFileChooser.class, c -> true) != null);
		JFileChooser chooser = GuiTestSupport.find(choose, JFileChooser.class, c -> true);
		// The file is selected and approved on the event thread, as Swing components require.
		GuiTestSupport.onEdt(() -> { chooser.setSelectedFile(text); chooser.approveSelection(); });
		Window error = GuiTestSupport.waitForWindow(w -> w instanceof JDialog && "Image Error".equals(((JDialog) w).getTitle()));
		GuiTestSupport.click(GuiTestSupport.button(error, "OK"));
		// The command has to return once the error is dismissed. The timeout fails the test if it
		// stays open.
		edit.get(10, TimeUnit.SECONDS);
	}

	/**
	 * transform changes imagePt in place, so the failure message shows the point the matrix
	 * produced.
	 */
	static void assertPoint(Point3d expected, Matrix4d m, Point3d imagePt) {
		m.transform(imagePt);
		assertTrue(expected + " != " + imagePt, expected.epsilonEquals(imagePt, 1e-9));
	}
}
