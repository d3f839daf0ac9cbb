package melvotra.scene3d.nativebuffered;

import static org.junit.Assert.assertEquals;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A camera seen through a View of a 200x100 RenderWindow, with the renderer stand-in (libnb3d) answering:
 * the window shows the camera's world height vertically, the screen origin is bottom-left and screen depth
 * runs from 0 at the near plane to 1 at the far plane.
 */
public class CameraViewTest
{
	private static final double EPS = 1e-9;

	@BeforeClass
	public static void loadRenderer()
	{
		System.loadLibrary("nb3d");
	}

	/** lays a renderer of the scene over the whole window, as the program's views do. */
	private static View view(Camera camera)
	{
		RenderWindow surface = new RenderWindow();
		surface.setSize(200, 100);
		ModelScene scene = new ModelScene();
		scene.setCamera(camera);
		OverlayLayout overlay = new OverlayLayout();
		overlay.add(new BasicRenderer(scene));
		surface.getRootPanel().setLayoutManager(overlay);
		return new View(surface, scene);
	}

	private static void assertPoint(Point3d expected, Point3d actual)
	{
		assertEquals("x", expected.x, actual.x, EPS);
		assertEquals("y", expected.y, actual.y, EPS);
		assertEquals("z", expected.z, actual.z, EPS);
	}

	@Test
	public void orbitMovesOrthoScreenPoints()
	{
		// eye 10 in front of the origin, 10 world units high (20 wide), clip 1..100 (passed through the zoom arguments)
		OrthoCamera cam = new OrthoCamera(new Point3d(0, 0, 10), new Point3d(), new Vector3d(0, 1, 0), 1, 100, 10);
		View view = view(cam);
		Point3d p = new Point3d(1, 2, 0);
		double depth = (10 - 1) / 99.0;
		assertPoint(new Point3d(110, 70, depth), view.worldToScreen(p));

		// orbiting 90 degrees about the up axis puts the eye on +x: world -z is now screen right, world x depth
		cam.orbit(90, 0, 1, 0);
		assertPoint(new Point3d(10, 0, 0), cam.getPosition());
		assertPoint(new Point3d(100, 70, (9 - 1) / 99.0), view.worldToScreen(p));
		assertPoint(new Point3d(130, 50, depth), view.worldToScreen(new Point3d(0, 0, -3)));
	}
}
