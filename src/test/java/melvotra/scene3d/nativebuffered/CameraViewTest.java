package melvotra.scene3d.nativebuffered;

import static org.junit.Assert.assertEquals;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.junit.BeforeClass;
import org.junit.Test;

/** The project's own camera code: orbiting moves the eye about the target. */
public class CameraViewTest
{
	/**
	 * Loaded once for the class, before any camera is made in this test.
	 */
	@BeforeClass
	public static void loadRenderer()
	{
		System.loadLibrary("nb3d");
	}

	@Test
	public void orbitMovesTheEye()
	{
		// The eye is at z=10 looking at the origin with +y up. A 90 degree turn about y carries
		// (0,0,10) to (10,0,0).
		OrthoCamera cam = new OrthoCamera(new Point3d(0, 0, 10), new Point3d(), new Vector3d(0, 1, 0), 1, 100, 10);
		// orbiting 90 degrees about the up axis puts the eye on +x
		cam.orbit(90, 0, 1, 0);
		Point3d eye = cam.getPosition();
		assertEquals("x", 10, eye.x, 1e-9);
		assertEquals("y", 0, eye.y, 1e-9);
		assertEquals("z", 0, eye.z, 1e-9);
	}
}
