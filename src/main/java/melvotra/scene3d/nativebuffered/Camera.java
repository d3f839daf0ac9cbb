/*
 * Keeps a camera's eye position, reference point, up vector and optional custom transform in Java,
 * and mirrors them to a native camera object through writeNativeData. Projection, zoom, clipping
 * and coordinate conversions run on the native side: each is started with
 * Native.manager.execMethod and an integer method id. Queries that return values lock the write
 * buffer, execute, flush, read the results in a fixed order, then unlock. Every setter of
 * position, reference or up goes through markDirty, which flags native state and notifies
 * observers. Subclasses supply the projection-specific parts and override reset to place the
 * camera.
 */
package melvotra.scene3d.nativebuffered;

import java.util.Observer;

import javax.vecmath.AxisAngle4d;
import javax.vecmath.Matrix3d;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Point4d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.Plane3d;
import melvotra.geometry.Util3D;
import melvotra.io.nativexfer.ANativelyMirrored;
import melvotra.io.nativexfer.INativeStream;
import melvotra.io.nativexfer.Native;
import melvotra.util.ObservableMediator;
import melvotra.util.Pair;
import melvotra.util.theUtil;

public abstract class Camera extends ANativelyMirrored
{
	/**
	 * Observers added through addObserver are notified by markDirty whenever position, reference
	 * or up changes.
	 */
	private final ObservableMediator d_observable = new ObservableMediator();

	/**
	 * Position, reference and up are copied in by the constructor and setters, and handed out as
	 * copies by the getters, so callers never share these objects. The up vector is stored as
	 * given and is not normalized.
	 */
	private Point3d d_pos;
	private Point3d d_ref;
	private Vector3d d_up;
	/**
	 * Null means no custom transform. setCustomTransform stores the caller's matrix itself, so
	 * later edits to that matrix are not copied and do not mark anything dirty.
	 */
	private Matrix4d d_customXform;
	
	/**
	 * Method selectors passed to Native.manager.execMethod to choose the native camera operation.
	 */
	private static final int method_worldToView = 0;
	private static final int method_viewToWorld = 1;
	private static final int method_worldToScreen = 2;
	private static final int method_screenToWorld = 3;
	private static final int method_viewToScreen = 4;
	private static final int method_screenToView = 5;
	private static final int method_worldToCamera = 6;
	private static final int method_screenToCamera = 7;
	private static final int method_reset = 8;
	private static final int method_getMatrix = 9;
	private static final int method_setCopyCam = 10;
	private static final int method_setClip = 11;
	private static final int method_getClip = 12;
	private static final int method_zoom = 13;
	private static final int method_zoomAboutPoint = 14;
	private static final int method_setZoom = 15;
	private static final int method_getZoom = 16;
	private static final int method_fitClipping = 17;

	/**
	 * Axis selectors accepted by vecToPointAlongLocalAxis.
	 */
	public static final int LOCALAXIS_FORWARD = 0;
	public static final int LOCALAXIS_RIGHT = 1;
	public static final int LOCALAXIS_UP = 2;
	
	/**
	 * Matrix selectors accepted by getMatrix.
	 */
	public static final int MAT_TRANSFORM = 0;
	public static final int MAT_INV_TRANSFORM = 1;
	public static final int MAT_VIEW = 2;
	public static final int MAT_INV_VIEW = 3;
	public static final int MAT_PROJECTION = 4;
	public static final int MAT_INV_PROJECTION = 5;
	public static final int MAT_WORLD_TO_SCREEN = 6;
	public static final int MAT_SCREEN_TO_WORLD = 7;

	/**
	 * setClip issues a native call on this object, so it must come after nativeConstructed has
	 * registered the object.
	 */
	public Camera(Point3d pos, Point3d ref, Vector3d up, double near, double far)
	{
		d_pos = new Point3d(pos);
		d_ref = new Point3d(ref);
		d_up = new Vector3d(up);
		
		nativeConstructed(Camera.class);
		
		setClip(near, far);
	}
	
	/**
	 * Leaves position, reference and up null; a subclass using this constructor must set them
	 * before any method reads them.
	 */
	protected Camera()
	{		
	
	}
	
	@Override
	public Class resolveNativeClass() { return Camera.class; }
	
	/**
	 * Calls markNativeDirty rather than markDirty, so observers are not notified of this change.
	 */
	public void setCustomTransform(Matrix4d t)
	{
		d_customXform = t;
		markNativeDirty();
	}
	
	public Matrix4d getCustomTransform()
	{
		return d_customXform;
	}
	
	/**
	 * Returns a freshly inverted copy, or null when there is no custom transform; Matrix4d.invert
	 * throws SingularMatrixException for a singular matrix.
	 */
	public Matrix4d getInverseCustomTransform()
	{
		if (d_customXform == null)
			return null;
		else
		{
			Matrix4d m = new Matrix4d(d_customXform);
			m.invert();
			return m;
		}
	}
	
	/**
	 * With no custom transform, the same box object is returned rather than a copy, so callers
	 * must not modify the result.
	 */
	protected AABox toView(AABox b)
	{
		if (d_customXform == null)
			return b;
		else
		{
			final AABox out = new AABox(b);
			
			out.transformEq(d_customXform);
			
			return out;
		}
	}
	
	/**
	 * Returns the argument itself when there is no custom transform.
	 */
	protected Vector3d toView(Vector3d v)
	{
		Matrix4d m = getCustomTransform();
		return m != null ? Util3D.xform(m, v) : v;
	}
	
	protected Point3d toView(Point3d v)
	{
		Matrix4d m = getCustomTransform();
		return m != null ? Util3D.xform(m, v) : v;
	}
	
	/**
	 * Layout: 9 doubles for position, reference and up, then a flag, then, only when the flag is
	 * true, 16 doubles for the transform and 16 for its inverse. The native reader depends on this
	 * order.
	 */
	@Override
	public void writeNativeData(INativeStream out)
	{
		out.writeDoubles(d_pos.x, d_pos.y, d_pos.z);
		out.writeDoubles(d_ref.x, d_ref.y, d_ref.z);
		out.writeDoubles(d_up.x, d_up.y, d_up.z);
		
		out.writeBoolean(d_customXform != null);
		if (d_customXform != null)
		{
			Matrix4d inv = new Matrix4d(d_customXform);
			inv.invert();
			
			write(out, d_customXform);
			write(out, inv);
		}
	}
	
	/**
	 * Row-major order, m00 through m33.
	 */
	private static void write(INativeStream out, Matrix4d m)
	{
		out.writeDoubles(m.m00, m.m01, m.m02, m.m03, 
						m.m10, m.m11, m.m12, m.m13, 
						m.m20, m.m21, m.m22, m.m23, 
						m.m30, m.m31, m.m32, m.m33);
	}
	
	public void setCopyCam(Camera copyFrom)
    {
		Native.manager.execMethod(Camera.class, this, method_setCopyCam, copyFrom);
    }

	public abstract Camera createCopyCam();
    
	public void addObserver(Observer obs)
	{
		d_observable.addObserver(obs);
	}
	
	public void removeObserver(Observer obs)
	{
		d_observable.deleteObserver(obs);
	}
	
	/**
	 * Keeps the eye where it is and sets up to +Z, with the reference one unit along +Y from the
	 * eye. Example: an eye at (5,2,3) gives reference (5,3,3) and up (0,0,1).
	 */
	public void resetRotation()
	{
		Vector3d offset = new Vector3d(d_pos);
		
		d_up.set(0, 0, 1);
		d_ref.set(0, 1, 0);
		d_pos.set(0, 0, 0);
		
		d_ref.add(offset);
		d_pos.add(offset);
		
		markDirty();
	}
	
	public AABox ensureValidForReset(AABox b, double tUnit)
	{
		return b.ensureValidSize(tUnit, tUnit);
	}
	
	/**
	 * Default framing looks down -Z with +Y up.
	 */
	public void reset(AABox b, int canvasWidth, int canvasHeight)
	{
		Vector3d view = new Vector3d(0,0,-1);
		Vector3d up = new Vector3d(0,1,0);
		
		reset(view, up, b, canvasWidth, canvasHeight);
	}
	
	public void reset(Vector3d vViewVector, Vector3d vUpVector, AABox bounds, int canvasWidth, int canvasHeight)
	{
		reset(vViewVector, vUpVector, bounds, canvasWidth, canvasHeight, false);
	}
	
	/**
	 * No canvas size is given, so zeros are passed and useMinimumDistance is true.
	 */
	public void reset(Vector3d vViewVector, Vector3d vUpVector, AABox bounds)
	{
		reset(vViewVector, vUpVector, bounds, 0, 0, true);
	}
	
	/**
	 * This base version ignores every argument except to reset zoom to 1 about screen origin.
	 */
	protected void reset(Vector3d vViewVector, Vector3d vUpVector, AABox bounds, int canvasWidth, int canvasHeight, boolean useMinimumDistance)
	{
		setZoom(new Point2d(0, 0), 1.0);
	}
	
	public void fillView(AABox bounds)
	{
		fillView(bounds, 0, 0, true);
	}
	
	public void fillView(AABox bounds, int canvasWidth, int canvasHeight)
	{
		fillView(bounds, canvasWidth, canvasHeight, false);
	}
	
	/**
	 * Keeps the current view direction and up, normalizes both, and reframes the bounds through
	 * reset.
	 */
	protected void fillView(AABox bounds, int canvasWidth, int canvasHeight, boolean useMinimumDistance)
	{
		Vector3d normalizedView = getViewVector();
		Vector3d normalizedUp = this.getUpVector();

		normalizedView = Util3D.normalize(normalizedView);
		normalizedUp = Util3D.normalize(normalizedUp);
		
		reset(normalizedView, normalizedUp, bounds, canvasWidth, canvasHeight, useMinimumDistance);
	}
	
	/**
	 * Rotates the eye about the reference point by angle degrees; the reference stays fixed. The
	 * axis mixes camera-local right, up and backward axes weighted by the three arguments.
	 * Example: (0,1,0) turns about the up vector, giving a horizontal orbit. Position and
	 * reference must differ and up must not be parallel to the view, or the normalizations divide
	 * by zero.
	 */
	public void orbit(double angle, double modVecX, double modVecY, double modVecZ)
	{
		Vector3d rightVec = new Vector3d(), upVec = new Vector3d(), viewVec = new Vector3d();
		
		viewVec.sub(d_pos, d_ref);
		upVec.set(d_up);
		// The backward vector runs from the reference to the eye, so right = up × (eye − ref).
		// Example: looking along +Y with up +Z gives right = +X.
		rightVec.cross(upVec, viewVec);
		
		rightVec.normalize();
		upVec.normalize();
		viewVec.normalize();
		
		rightVec.scale(modVecX);
		upVec.scale(modVecY);
		viewVec.scale(modVecZ);
		
		Vector3d axis = new Vector3d(rightVec);
		axis.add(upVec);
		axis.add(viewVec);
		
		AxisAngle4d aa4 = new AxisAngle4d(axis, angle * Math.PI / 180.0);
		
		Matrix3d rotMat3 = new Matrix3d();
		rotMat3.set(aa4);
		
		Vector3d tempViewVec = new Vector3d();
		// Rotating only the offset from the reference and adding it back keeps the eye's distance
		// to the reference unchanged.
		tempViewVec.sub(d_pos, d_ref);
		
		rotMat3.transform(tempViewVec);
		
		d_pos.add(d_ref, tempViewVec);

		// The up vector is turned by the same matrix so it stays consistent with the new view
		// direction.
		rotMat3.transform(d_up);
		
		markDirty();
	}

	public void orbit(double angle, Vector3d localRotationAnchor)
	{
		orbit(angle, localRotationAnchor.x, localRotationAnchor.y, localRotationAnchor.z);
	}
	
	/**
	 * Turns the reference about the eye, which stays fixed; the opposite of orbit. The axis is
	 * used as given, in world coordinates, and the angle is in degrees.
	 */
	public void rotate(double angle, Vector3d localRotationAnchor)
	{
		AxisAngle4d aa4 = new AxisAngle4d(localRotationAnchor, angle * Math.PI / 180.0);
		
		Matrix3d rotMat3 = new Matrix3d();
		rotMat3.set(aa4);
		
		Vector3d tempViewVec = new Vector3d();
		tempViewVec.sub(d_ref, d_pos);
		
		rotMat3.transform(tempViewVec);
		
		d_ref.add(d_pos, tempViewVec);

		rotMat3.transform(d_up);
		
		markDirty();
	}
	
	public void rotate(double angle, double modVecX, double modVecY, double modVecZ)
	{
		Vector3d modVec = new Vector3d(modVecX, modVecY, modVecZ);
		rotate(angle, modVec);
	}
	
	/**
	 * translates eye position and optionally ref position, modelling a pan of the camera view.
	 * @param modVec - movement vector; all components are in world space.
	 * @param moveRef - also move the reference.
	 */
	public void translateWorld(Vector3d modVec, boolean moveRef)
	{
		// When moveRef is false only the eye moves, so both the view direction and the distance
		// change.
		d_pos.add(modVec);
		if (moveRef)
			d_ref.add(modVec);
		markDirty();
	}
	
	/**
	 * translates eye position and optionally ref position, modelling a pan of the camera view.
	 * @param moveRef - also move the reference.
	 */
	public void translateWorld(double modVecX, double modVecY, double modVecZ, boolean moveRef)
	{
		translateWorld(new Vector3d(modVecX, modVecY, modVecZ), moveRef);
	}
	
	/**
	 * offsets the given point by a movement vector expressed in terms of the local viewer's axes instead of world coords.
	 * @param modVec - point to offset, modified in place.
	 * @param localMovVec - movement vector; components are along the right/up/view axes of the local frame.
	 */
	public void translateEye(Point3d modVec, Vector3d localMovVec)
	{
		// Moves only the given point, not the camera, and does not call markDirty. The axes match
		// orbit, so a positive z moves away from the reference rather than toward it.
		Vector3d rightVec = new Vector3d(), upVec = new Vector3d(), viewVec = new Vector3d();
		
		viewVec.sub(d_pos, d_ref);
		upVec.set(d_up);
		rightVec.cross(upVec, viewVec);
		
		rightVec.normalize();
		upVec.normalize();
		viewVec.normalize();
		
		rightVec.scale(localMovVec.x);
		upVec.scale(localMovVec.y);
		viewVec.scale(localMovVec.z);
		
		Vector3d axis = new Vector3d(0, 0, 0);
		axis.add(rightVec);
		axis.add(upVec);
		axis.add(viewVec);
		
		modVec.add(axis);
	}
	
	/**
	 * translates eye position and optionally ref position by a movement vector expressed in terms of the local viewer's axes.
	 * @param localMovVec - movement vector; components are along the right/up/view axes of the local frame.
	 * @param moveRef - also move the reference.
	 */
	public void translateEye(Vector3d localMovVec, boolean moveRef)
	{
		// Moves the eye along the camera-local right, up and backward axes; a positive z moves
		// away from the reference.
		Vector3d rightVec = new Vector3d(), upVec = new Vector3d(), viewVec = new Vector3d();
		
		viewVec.sub(d_pos, d_ref);
		upVec.set(d_up);
		rightVec.cross(upVec, viewVec);
		
		rightVec.normalize();
		upVec.normalize();
		viewVec.normalize();
		
		rightVec.scale(localMovVec.x);
		upVec.scale(localMovVec.y);
		viewVec.scale(localMovVec.z);
		
		Vector3d axis = new Vector3d(0, 0, 0);
		axis.add(rightVec);
		axis.add(upVec);
		axis.add(viewVec);
		
		d_pos.add(axis);
		if (moveRef)
			d_ref.add(axis);
		markDirty();
	}
	
	public void translateEye(double modVecX, double modVecY, double modVecZ, boolean moveRef)
	{
		translateEye(new Vector3d(modVecX, modVecY, modVecZ), moveRef);
	}
	
	public void zoomAboutPoint(double dx, Point2d aboutScreenLoc)
	{
		Native.manager.execMethod(Camera.class, this, method_zoomAboutPoint, dx, aboutScreenLoc.x, aboutScreenLoc.y);
	}
	
	public void zoom(double zoom, Point2d screenLoc)
	{
		Native.manager.execMethod(Camera.class, this, method_zoom, zoom, screenLoc.x, screenLoc.y);
	}
	
	/**
	 * The native call takes zoom before the location, which is the reverse of this parameter
	 * order.
	 */
	public void setZoom(Point2d originScreenLoc, double zoom)
	{
		Native.manager.execMethod(Camera.class, this, method_setZoom, zoom, originScreenLoc.x, originScreenLoc.y);
	}
	
	/**
	 * Reads the magnitude first, then the x and y of the screen location. Each call makes its own
	 * native round-trip, so getZoom and getZoomLoc each query separately.
	 */
	protected Pair<Double, Point2d> getFullZoom()
	{
		Native.manager.lockWriteBuffer();
		Native.manager.execMethod(Camera.class, this, method_getZoom);
		Native.manager.flush();
		
		double mag = Native.manager.readDouble();
		Point2d loc = new Point2d(Native.manager.readDouble(), Native.manager.readDouble());
		
		Native.manager.unlockWriteBuffer();
		
		return new Pair<Double, Point2d>(mag, loc);
	}
	
	public double getZoom()
	{
		return getFullZoom().v1;
	}
	
	public Point2d getZoomLoc()
	{
		return getFullZoom().v2;
	}
	
	public void setPosition(Point3d p)
	{
		d_pos.set(p);
		markDirty();
	}
	
	public void setPosition(double x, double y, double z)
	{
		d_pos.set(x, y, z);
		markDirty();
	}
	
	public Point3d getPosition()
	{
		return new Point3d(d_pos);
	}
	
	public void setReference(Point3d p)
	{
		d_ref.set(p);
		markDirty();
	}
	
	public void setReference(double x, double y, double z)
	{
		d_ref.set(x, y, z);
		markDirty();
	}
	
	public Point3d getReference()
	{
		return new Point3d(d_ref);
	}
	
	public void setUpVector(Vector3d v)
	{
		d_up.set(v);
		markDirty();
	}
	
	public void setUpVector(double x, double y, double z)
	{
		d_up.set(x, y, z);
		markDirty();
	}
	
	public Vector3d getUpVector()
	{
		return new Vector3d(d_up);
	}
	
	public void setClip(double near, double far)
 	{
		Native.manager.execMethod(Camera.class, this, method_setClip, near, far);
 	}
	
	/**
	 * Returns {near, far}. getNearClip and getFarClip each make a full native round-trip.
	 */
	public double[] getClip()
	{
		Native.manager.lockWriteBuffer();
		Native.manager.execMethod(Camera.class, this, method_getClip);
		Native.manager.flush();
		double[] ret = new double[] { Native.manager.readDouble(), Native.manager.readDouble() };
		Native.manager.unlockWriteBuffer();
		return ret;
	}
	
	public double getNearClip()
	{
		return getClip()[0];
	}
	
	public double getFarClip()
	{
		return getClip()[1];
	}
	
	public void fitClipping(AABox aabox)
	{
		fitClipping(aabox, 5E-3);
	}

    /**
     * Sends min x, y, z, then max x, y, z, then postRatio, in that order.
     */
    public void fitClipping(AABox aabox, double postRatio)
    {
		Native.manager.execMethod(Camera.class, this, method_fitClipping, aabox.getMinX(), aabox.getMinY(), aabox.getMinZ(),
                                                                        aabox.getMaxX(), aabox.getMaxY(), aabox.getMaxZ(), postRatio);
    }

	/**
	 * Not normalized; its length equals the eye-to-reference distance returned by getDistance.
	 */
	public Vector3d getViewVector()
	{
		Vector3d v = new Vector3d();
		v.sub(d_ref, d_pos);
		return v;
	}
	
	public abstract Vector3d getViewVector(Point3d pnt);
	
	/**
	 * view × up, not normalized, so its length is |view|·|up|·sin of the angle between them.
	 */
	public Vector3d getRightVector()
	{
		Vector3d upVec = getUpVector();
		Vector3d viewVec = getViewVector();
		
		Vector3d rVec = new Vector3d();
		rVec.cross(viewVec, upVec);
		
		return rVec;
	}
	
	public double getDistance()
	{
		return getViewVector().length();
	}
	
	/**
	 * The plane passes through the eye with its normal along the unit view direction, with d =
	 * −n·eye. Example: an eye at (0,0,5) looking at the origin gives n = (0,0,−1) and d = 5, and
	 * the eye gives −5 + 5 = 0.
	 */
	public Plane3d getViewPlane()
	{
		Vector3d viewVec = getViewVector();
		viewVec.normalize();
		
		Point3d p = getPosition();
		
		double d = -(p.x * viewVec.x + p.y * viewVec.y + p.z * viewVec.z); 
		
		return new Plane3d(viewVec.x, viewVec.y, viewVec.z, d);
	}
	
	/**
	 * The same normal as getViewPlane, but the plane passes through the reference point.
	 */
	public Plane3d getRefPlane()
	{
		Vector3d viewVec = getViewVector();
		viewVec.normalize();
		
		return new Plane3d(viewVec, getReference());
	}
	
	/**
	 * Projects the offset from the eye to p onto the chosen unit axis and returns that component
	 * as a vector. Example: with the eye at the origin looking along +Y, the forward axis and p =
	 * (3,4,0) give (0,4,0). With an unknown axis and assertions disabled, n stays zero and so does
	 * the result.
	 */
	public Vector3d vecToPointAlongLocalAxis(Point3d p, int nLocalAxis)
	{
		Vector3d n = new Vector3d();
		
		switch(nLocalAxis)
		{
			case LOCALAXIS_FORWARD:
				n.normalize(getViewVector());
				break;
			case LOCALAXIS_RIGHT:
				n.normalize(getRightVector());
				break;
			case LOCALAXIS_UP:
				n.normalize(getUpVector());
				break;
			default:
				assert(false);
		}
		
		Vector3d vecToCursor = new Vector3d();
		vecToCursor.sub(p, this.getPosition());
		
		double d = vecToCursor.dot(n);
		
		n.scale(d);
		
		return n;
	}
    
    /**
     * The rows are unit right, up and forward, so multiplying a vector by this matrix gives its
     * components along those axes.
     */
    public Matrix3d getLocalTransformLHR()
    {
        Vector3d up = getUpVector(); up.normalize();
        Vector3d right = getRightVector(); right.normalize();
        Vector3d forward = getViewVector(); forward.normalize();
        
		return new Matrix3d(right.x, right.y, right.z, up.x, up.y, up.z, forward.x, forward.y, forward.z);
    }
    
    /**
     * Negating the forward row measures the third component along the backward direction, which
     * makes a right-handed frame.
     */
    public Matrix3d getLocalTransformRHR()
    {
		Matrix3d m = getLocalTransformLHR();
		
		m.m20 = -m.m20; m.m21 = -m.m21; m.m22 = -m.m22;
		
		return m;
    }

	/**
	 * Used by the pose setters; unlike markNativeDirty alone, it also notifies observers.
	 */
	protected void markDirty()
	{
		markNativeDirty();
		
		d_observable.setChanged();
        d_observable.notifyObservers();
	}
	
	/**
	 * Flushes, then reads three doubles. The caller must already hold the write-buffer lock and
	 * have issued the native call.
	 */
	private static Point3d readP3d()
	{
		Native.manager.flush();
		double[] d = new double[3];
		Native.manager.readDoubles(d);

		return new Point3d(d);
	}
	
	private static Point4d readP4d()
	{
		Native.manager.flush();
		double[] d = new double[4];
		Native.manager.readDoubles(d);

		return new Point4d(d);
	}
	
	/**
	 * Matrix4d(double[]) reads the 16 values in row-major order.
	 */
	private static Matrix4d readMatrix4d()
	{
		Native.manager.flush();
		double[] d = new double[16];
		Native.manager.readDoubles(d);

		return new Matrix4d(d);
	}
    
    /**
     * Applies only the rotation; the eye position is not subtracted first.
     */
    protected Point3d worldToLocal(Point3d worldPt)
    {
		Matrix3d m = getLocalTransformRHR();
        
        Point3d local = new Point3d(worldPt);
        m.transform(local);
        
        return local;
    }
	
	/**
	 * Lifts the point with w = 1, then converts the result back with theUtil.p4dTo3d.
	 */
	protected Point3d worldToView(Point3d worldPt)
	{
		Point4d clipPt = worldToView(new Point4d(worldPt.x, worldPt.y, worldPt.z, 1.0));
		
		return theUtil.p4dTo3d(clipPt);
	}
	
	/**
	 * Lock, execute, read, unlock: this shared pattern keeps other native calls from interleaving
	 * with the read of the reply.
	 */
	protected Point4d worldToView(Point4d worldPt)
    {	
		Native.manager.lockWriteBuffer();
		Native.manager.execMethod(Camera.class, this, method_worldToView, worldPt.x, worldPt.y, worldPt.z, worldPt.w);
		Point4d ret = readP4d();
		Native.manager.unlockWriteBuffer();
		return ret;
    }
    
	protected Point3d viewToWorld(Point3d clipPt)
	{
		Point4d worldPt = viewToWorld(new Point4d(clipPt.x, clipPt.y, clipPt.z, 1.0));
		
		return theUtil.p4dTo3d(worldPt);
	}
	
	protected Point4d viewToWorld(Point4d clipPt)
	{
		Native.manager.lockWriteBuffer();
		Native.manager.execMethod(Camera.class, this, method_viewToWorld, clipPt.x, clipPt.y, clipPt.z, clipPt.w);
		Point4d worldPt = readP4d();
		Native.manager.unlockWriteBuffer();
		return worldPt;
	}
	
    protected Point3d worldToScreen(Point3d worldPt)
    {	
		return worldToScreen(new Point4d(worldPt.x, worldPt.y, worldPt.z, 1.0));
    }
    
    protected Point3d worldToScreen(Point4d worldPt)
    {	
		Native.manager.lockWriteBuffer();
		Native.manager.execMethod(Camera.class, this, method_worldToScreen, worldPt.x, worldPt.y, worldPt.z, worldPt.w);
		Point3d ret = readP3d();
		Native.manager.unlockWriteBuffer();
		return ret;
    }
	
	protected Point3d screenToWorld(Point3d screenPt)
	{
		Native.manager.lockWriteBuffer();
		Native.manager.execMethod(Camera.class, this, method_screenToWorld, screenPt.x, screenPt.y, screenPt.z);
		Point3d ret = readP3d();
		Native.manager.unlockWriteBuffer();
		return ret;
	}
	
	/**
	 * Uses the screen depth of worldCenter, so the measured size matches what appears at that
	 * object's depth.
	 */
	protected double screenToWorld(double screenRadius, Point3d worldCenter)
	{
		Point3d sLocal = worldToScreen(worldCenter);
		return screenToWorld(screenRadius, sLocal.z);
	}
	
	/**
	 * Unprojects two screen points screenRadius apart at the same depth and returns their
	 * world-space distance.
	 */
	protected double screenToWorld(double screenRadius, double screenZ)
	{
		Point3d p1 = new Point3d(screenRadius, 0, screenZ);
		Point3d p2 = new Point3d(0, 0, screenZ);
		
		p1 = screenToWorld(p1);
		p2 = screenToWorld(p2);
		
		return p1.distance(p2);
	}
	
	protected Point3d viewToScreen(Point4d clipPt)
	{
		Native.manager.lockWriteBuffer();
		Native.manager.execMethod(Camera.class, this, method_viewToScreen, clipPt.x, clipPt.y, clipPt.z, clipPt.w);
		Point3d ret = readP3d();
		Native.manager.unlockWriteBuffer();
		return ret;
	}
	
	protected Point3d viewToScreen(Point3d clipPt)
	{
		return viewToScreen(new Point4d(clipPt.x, clipPt.y, clipPt.z, 1.0));
	}
	
	protected Point3d screenToView(Point3d screenPt)
	{
		Native.manager.lockWriteBuffer();
		Native.manager.execMethod(Camera.class, this, method_screenToView, screenPt.x, screenPt.y, screenPt.z);
		Point3d ret = readP3d();
		Native.manager.unlockWriteBuffer();
		return ret;
	}
	
	/**
	 * Same measurement as the world version, but at screen depth 0 and in view space.
	 */
	protected double screenToView(double screenRadius)
	{
		Point3d p1 = new Point3d(screenRadius, 0, 0.0);
		Point3d p2 = new Point3d(0, 0, 0.0);
		
		p1 = screenToView(p1);
		p2 = screenToView(p2);
		
		return p1.distance(p2);
	}
    
    protected Point3d worldToCamera(Point3d worldPt)
	{
		Point4d cameraPt = worldToCamera(new Point4d(worldPt.x, worldPt.y, worldPt.z, 1.0));
		
		return theUtil.p4dTo3d(cameraPt);
	}
    
    protected Point4d worldToCamera(Point4d worldPt)
	{
		Native.manager.lockWriteBuffer();
		Native.manager.execMethod(Camera.class, this, method_worldToCamera, worldPt.x, worldPt.y, worldPt.z, worldPt.w);
		Point4d ret = readP4d();
		Native.manager.unlockWriteBuffer();
		return ret;
	}

    protected Point3d screenToCamera(Point3d screenPt)
	{
		Native.manager.lockWriteBuffer();
		Native.manager.execMethod(Camera.class, this, method_screenToCamera, screenPt.x, screenPt.y, screenPt.z);
		Point3d ret = readP3d();
		Native.manager.unlockWriteBuffer();
		return ret;
	}
	
	protected abstract Point3d constrainPointToView(Point3d inPt, Point3d refPt);
	
	protected abstract double calcScreenZValue(double viewDistToEye);
	
	/**
	 * @param matrixIndex - one of the MAT_ constants
	 * @return - the requested matrix as held by the native camera
	 */
	public Matrix4d getMatrix(int matrixIndex)
	{
		Native.manager.lockWriteBuffer();
		Native.manager.execMethod(Camera.class, this, method_getMatrix, matrixIndex);
		Matrix4d ret = readMatrix4d();
		Native.manager.unlockWriteBuffer();
		return ret;
	}
	
	public abstract CameraRecord capture();

    public abstract double getSubjectSize();
    
    /**
     * Order: position, reference, up, zoom, then clip, between pauseUpdates and resumeUpdates.
     * Each pose setter still calls markDirty.
     */
    public void apply(CameraRecord c)
    {
        pauseUpdates();
        setPosition(c.loc);
        setReference(c.ref);
        setUpVector(c.up);
        setZoom(c.zoomLoc, c.zoom);
        setClip(c.near, c.far);
        resumeUpdates();
    }
}
