/*
 * Stand-in for the native C++ renderer behind melvotra.scene3d.nativebuffered (a library that cannot be had).
 * The peer of an OrthoCamera or PerspectiveCamera: it keeps the camera's position, target, up vector, custom
 * transform, world height or field of view (from the camera's data), clip planes and zoom (from its calls) and
 * the viewport its renderer was laid out in, and computes the camera transforms from them with OpenGL's
 * conventions: the eye looks down -z, clip space is [-1,1]^3, screen depth is 0 at the near plane and 1 at the
 * far plane, and the screen origin is the bottom-left corner of the surface.
 */
package standin.renderer;

import java.nio.ByteBuffer;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Point4d;
import javax.vecmath.Vector3d;

class CameraPeer extends Peer
{
	private static final String CAMERA = "melvotra.scene3d.nativebuffered.Camera";

	// the camera's method ids (Camera.method_*)
	private static final int WORLD_TO_VIEW = 0, VIEW_TO_WORLD = 1, WORLD_TO_SCREEN = 2, SCREEN_TO_WORLD = 3,
			VIEW_TO_SCREEN = 4, SCREEN_TO_VIEW = 5, WORLD_TO_CAMERA = 6, SCREEN_TO_CAMERA = 7,
			GET_MATRIX = 9, SET_COPY_CAM = 10, SET_CLIP = 11, GET_CLIP = 12, ZOOM = 13, ZOOM_ABOUT_POINT = 14,
			SET_ZOOM = 15, GET_ZOOM = 16, FIT_CLIPPING = 17;

	private final boolean d_ortho;

	private Point3d d_pos = new Point3d(0, 0, 1);
	private Point3d d_ref = new Point3d(0, 0, 0);
	private Vector3d d_up = new Vector3d(0, 1, 0);
	private Matrix4d d_xform = identity();
	private Matrix4d d_invXform = identity();
	/** OrthoCamera: the world height shown; PerspectiveCamera: the vertical field of view in radians. */
	private double d_frustum;

	private double d_near = 0.1, d_far = 1000;
	/** zoom: the magnification, and the centre of the window in half-heights of the unzoomed window. */
	private double d_mag = 1, d_cx = 0, d_cy = 0;
	private int d_copyOf = 0;
	private int d_vpX = 0, d_vpY = 0, d_vpW = 1, d_vpH = 1;

	CameraPeer(boolean ortho)
	{
		d_ortho = ortho;
		d_frustum = ortho ? 1 : Math.PI / 4;
	}

	@Override
	void setData(In in)
	{
		d_pos = in.point();
		d_ref = in.point();
		d_up = new Vector3d(in.point());
		if (in.bool())
		{
			d_xform = in.matrix();
			d_invXform = in.matrix();
		}
		else
		{
			d_xform = identity();
			d_invXform = identity();
		}
		d_frustum = in.dbl();
	}

	/** the viewport of the renderer drawing through this camera, set by the layout. */
	void setViewport(int x, int y, int w, int h)
	{
		d_vpX = x;
		d_vpY = y;
		d_vpW = w;
		d_vpH = h;
	}

	/** a copy camera answers with the state of the camera it copies. */
	private CameraPeer src()
	{
		CameraPeer cam = this;
		for (int i = 0; i < 16 && cam.d_copyOf != 0; i++)
		{
			Peer p = Renderer.peer(cam.d_copyOf);
			if (!(p instanceof CameraPeer))
				break;
			cam = (CameraPeer) p;
		}
		return cam;
	}

	@Override
	void exec(String cls, int method, In in, ByteBuffer out)
	{
		if (!CAMERA.equals(cls))
			return;
		CameraPeer c = src();
		switch (method)
		{
			case WORLD_TO_VIEW:
				put(out, c.transform(c.worldToClip(), in.point4()));
				return;
			case VIEW_TO_WORLD:
				put(out, c.transform(inverse(c.worldToClip()), in.point4()));
				return;
			case WORLD_TO_SCREEN:
				put(out, divide(c.transform(c.worldToScreen(), in.point4())));
				return;
			case SCREEN_TO_WORLD:
				put(out, divide(c.transform(inverse(c.worldToScreen()), new Point4d(in.point()))));
				return;
			case VIEW_TO_SCREEN:
				put(out, divide(c.transform(c.viewportMatrix(), divide4(in.point4()))));
				return;
			case SCREEN_TO_VIEW:
				put(out, divide(c.transform(inverse(c.viewportMatrix()), new Point4d(in.point()))));
				return;
			case WORLD_TO_CAMERA:
				put(out, c.transform(mul(c.viewMatrix(), c.d_xform), in.point4()));
				return;
			case SCREEN_TO_CAMERA:
				put(out, divide(c.transform(inverse(mul(c.viewportMatrix(), c.projection())), new Point4d(in.point()))));
				return;
			case GET_MATRIX:
				put(out, c.matrix(in.integer()));
				return;
			case SET_COPY_CAM:
				d_copyOf = in.integer();
				return;
			case SET_CLIP:
				c.d_near = in.dbl();
				c.d_far = in.dbl();
				return;
			case GET_CLIP:
				out.putDouble(c.d_near).putDouble(c.d_far);
				return;
			case ZOOM:
			{
				double mult = in.dbl(), x = in.dbl() / c.halfHeight(), y = in.dbl() / c.halfHeight();
				c.d_mag *= mult;
				c.d_cx = x;
				c.d_cy = y;
				return;
			}
			case ZOOM_ABOUT_POINT:
			{
				double mult = in.dbl(), x = in.dbl() / c.halfHeight(), y = in.dbl() / c.halfHeight();
				c.d_mag *= mult;
				c.d_cx = x - (x - c.d_cx) / mult;
				c.d_cy = y - (y - c.d_cy) / mult;
				return;
			}
			case SET_ZOOM:
				c.d_mag = in.dbl();
				c.d_cx = in.dbl() / c.halfHeight();
				c.d_cy = in.dbl() / c.halfHeight();
				return;
			case GET_ZOOM:
				out.putDouble(c.d_mag).putDouble(c.d_cx * c.halfHeight()).putDouble(c.d_cy * c.halfHeight());
				return;
			case FIT_CLIPPING:
				c.fitClipping(in.point(), in.point(), in.dbl());
		}
	}

	/** puts the near and far planes around the box, widened by ratio of its depth. */
	private void fitClipping(Point3d min, Point3d max, double ratio)
	{
		if (min.x > max.x || min.y > max.y || min.z > max.z)
			return; // an empty box holds nothing to fit
		Matrix4d toEye = mul(viewMatrix(), d_xform);
		double dmin = Double.POSITIVE_INFINITY, dmax = Double.NEGATIVE_INFINITY;
		for (int i = 0; i < 8; i++)
		{
			Point4d p = new Point4d((i & 1) == 0 ? min.x : max.x, (i & 2) == 0 ? min.y : max.y, (i & 4) == 0 ? min.z : max.z, 1);
			toEye.transform(p);
			dmin = Math.min(dmin, -p.z);
			dmax = Math.max(dmax, -p.z);
		}
		double pad = Math.max((dmax - dmin) * ratio, 1e-3 * Math.max(Math.max(Math.abs(dmin), Math.abs(dmax)), min.distance(max)));
		if (pad == 0)
			pad = 1e-6;
		d_near = dmin - pad;
		d_far = dmax + pad;
		if (!d_ortho && d_near <= 0)
			d_near = Math.max(d_far * 1e-4, 1e-6);
	}

	// ---- the camera math ----

	/** half the height of the unzoomed window: in world units (ortho) or on the near plane (perspective). */
	private double halfHeight()
	{
		return d_ortho ? d_frustum * 0.5 : d_near * Math.tan(d_frustum * 0.5);
	}

	/** the look-at transform from (custom-transformed) world to eye space. */
	Matrix4d viewMatrix()
	{
		Vector3d f = new Vector3d();
		f.sub(d_ref, d_pos);
		f.normalize();
		Vector3d s = new Vector3d();
		s.cross(f, d_up);
		s.normalize();
		Vector3d u = new Vector3d();
		u.cross(s, f);
		Vector3d p = new Vector3d(d_pos);
		return new Matrix4d(s.x, s.y, s.z, -s.dot(p),
				u.x, u.y, u.z, -u.dot(p),
				-f.x, -f.y, -f.z, f.dot(p),
				0, 0, 0, 1);
	}

	/** glOrtho or glFrustum over the zoomed window, the aspect ratio taken from the viewport. */
	Matrix4d projection()
	{
		double h0 = halfHeight();
		double w0 = h0 * d_vpW / d_vpH;
		double cx = d_cx * h0, cy = d_cy * h0;
		double l = cx - w0 / d_mag, r = cx + w0 / d_mag, b = cy - h0 / d_mag, t = cy + h0 / d_mag;
		double n = d_near, f = d_far;
		if (d_ortho)
			return new Matrix4d(2 / (r - l), 0, 0, -(r + l) / (r - l),
					0, 2 / (t - b), 0, -(t + b) / (t - b),
					0, 0, -2 / (f - n), -(f + n) / (f - n),
					0, 0, 0, 1);
		return new Matrix4d(2 * n / (r - l), 0, (r + l) / (r - l), 0,
				0, 2 * n / (t - b), (t + b) / (t - b), 0,
				0, 0, -(f + n) / (f - n), -2 * f * n / (f - n),
				0, 0, -1, 0);
	}

	/** clip space to screen pixels and depth [0,1]. */
	Matrix4d viewportMatrix()
	{
		return new Matrix4d(d_vpW * 0.5, 0, 0, d_vpX + d_vpW * 0.5,
				0, d_vpH * 0.5, 0, d_vpY + d_vpH * 0.5,
				0, 0, 0.5, 0.5,
				0, 0, 0, 1);
	}

	private Matrix4d worldToClip()
	{
		return mul(projection(), mul(viewMatrix(), d_xform));
	}

	private Matrix4d worldToScreen()
	{
		return mul(viewportMatrix(), worldToClip());
	}

	/** the Camera.MAT_* matrices. */
	private Matrix4d matrix(int idx)
	{
		switch (idx)
		{
			case 0: return new Matrix4d(d_xform);
			case 1: return new Matrix4d(d_invXform);
			case 2: return viewMatrix();
			case 3: return inverse(viewMatrix());
			case 4: return projection();
			case 5: return inverse(projection());
			case 6: return worldToScreen();
			case 7: return inverse(worldToScreen());
			default: throw new IllegalArgumentException("no camera matrix " + idx);
		}
	}

	private static Matrix4d identity()
	{
		Matrix4d m = new Matrix4d();
		m.setIdentity();
		return m;
	}

	private static Matrix4d mul(Matrix4d a, Matrix4d b)
	{
		Matrix4d m = new Matrix4d();
		m.mul(a, b);
		return m;
	}

	private static Matrix4d inverse(Matrix4d a)
	{
		Matrix4d m = new Matrix4d(a);
		m.invert();
		return m;
	}

	private Point4d transform(Matrix4d m, Point4d p)
	{
		Point4d q = new Point4d(p);
		m.transform(q);
		return q;
	}

	private static Point4d divide4(Point4d p)
	{
		return new Point4d(p.x / p.w, p.y / p.w, p.z / p.w, 1);
	}

	private static Point3d divide(Point4d p)
	{
		return new Point3d(p.x / p.w, p.y / p.w, p.z / p.w);
	}

	private static void put(ByteBuffer out, Point4d p)
	{
		out.putDouble(p.x).putDouble(p.y).putDouble(p.z).putDouble(p.w);
	}

	private static void put(ByteBuffer out, Point3d p)
	{
		out.putDouble(p.x).putDouble(p.y).putDouble(p.z);
	}

	private static void put(ByteBuffer out, Matrix4d m)
	{
		for (int r = 0; r < 4; r++)
			for (int c = 0; c < 4; c++)
				out.putDouble(m.getElement(r, c));
	}
}
