/*
 * An orthographic camera whose view size is set by a height in world units rather than by a field
 * of view. The constructor registers it on the native side, and writeNativeData appends the height
 * after the base camera's fields. reset frames a bounding box in three steps: it picks a height
 * for the screen's aspect, places the camera back along the view direction, and then fits the clip
 * planes. capture and apply carry the height in a FrustumRecord alongside the base camera record.
 */
package melvotra.scene3d.nativebuffered;

import java.io.Serializable;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.Plane3d;
import melvotra.geometry.Util;
import melvotra.geometry.Util3D;
import melvotra.io.nativexfer.INativeStream;
import melvotra.scene3d.nativebuffered.CameraRecord.IFrustumRecord;
import melvotra.util.theUtil;

public class OrthoCamera extends Camera
{
    private double d_height;

    /**
     * Used only by createCopyCam, where setCopyCam then fills the new instance from an existing
     * camera.
     */
    private OrthoCamera() {};

    public OrthoCamera(Point3d position, Point3d reference, Vector3d upVector, double zoom, double zoomLoc, double height)
    {
        super(position, reference, upVector, zoom, zoomLoc);

        d_height = height;

        nativeConstructed(OrthoCamera.class);
    }

    public void writeNativeData(INativeStream stream)
    {
        super.writeNativeData(stream);

        // The height follows the base class data, so the native reader has to take it last.
        stream.writeDouble(d_height);
    }

    @Override
    public Class resolveNativeClass()
    {
        return OrthoCamera.class;
    }

    @Override
    public Camera createCopyCam()
    {
        OrthoCamera tmp = new OrthoCamera();
        tmp.setCopyCam(this);

        return tmp;
    }

    /**
     * Called to set the height in world units.  The
     * height tells how big the "scene" should appear
     * when project into the view plane.
     */
    public void setWorldHeight(double height)
    {
        d_height = height;

        markDirty();
    }

    /**
     * @see #setWorldHeight(double)
     */
    public double getWorldHeight()
    {
        return d_height;
    }

    /**
     * Slides old along the normalized view vector by the difference in depth between the two
     * points. The result keeps old's sideways placement but takes proposed's depth; for example,
     * depths of 5 and 3 move old 2 units forward.
     */
    protected Point3d constrainPointToView(Point3d proposed, Point3d old)
    {
        Point3d position = getPosition();
        Vector3d viewVector = getViewVector();
        viewVector.normalize();

        Vector3d tmp1 = new Vector3d();
        tmp1.sub(proposed, position);
        double propDist = viewVector.dot(tmp1);

        Vector3d tmp2 = new Vector3d();
        tmp2.sub(old, position);
        double oldDist = viewVector.dot(tmp2);

        double diff = propDist - oldDist;

        Point3d tmp3 = new Point3d(viewVector);
        tmp3.scale(diff);
        tmp3.add(old);

        return tmp3;
    }

    protected double calcScreenZValue(double z)
    {
        // Orthographic depth mapped into [0, 1]: z = -near gives 0 and z = -far gives 1. With near
        // 1 and far 11, z = -6 gives 0.5.
        double div = 1d / (getFarClip() - getNearClip());

        return
            ((-2 * div * z + (-(getFarClip() + getNearClip()) * div)) * 0.5) + 0.5;
    }

    public double getSubjectSize()
    {
        return d_height;
    }

    protected void reset(Vector3d averageViewVector, Vector3d viewUpVector,
            AABox originalBB, int width, int height, boolean widthBased)
    {
        super.reset(averageViewVector, viewUpVector, originalBB, width, height, widthBased);

        //Build a new bounding box that fits the image area.
        double editHeight;

        Point3d min = originalBB.getMin();
        Point3d max = originalBB.getMax();

        Point3d mid = Util3D.getMidPoint(min, max);
        Vector3d norm = Util3D.normalize(averageViewVector);

        Vector3d orgVec = Util3D.vector(min, max);

        // With a zero screen size or a width-based reset, the height is the box diagonal plus 5%,
        // which covers the box whatever the aspect.
        if ((width == 0) || (height == 0) || widthBased)
        {
            editHeight = orgVec.length();
            editHeight *= 1.05;

        }
        else
        {
            // Otherwise the box corners go into the frame of a plane through the box middle that
            // faces the view direction, and the local x and y extents are compared with the screen
            // aspect.
            Matrix4d matrix = Util.getWorldToLocalXform(new Plane3d(norm, mid));

            Point3d[] pts = originalBB.getVerts(false);

            for (Point3d pt : pts) matrix.transform(pt);

            AABox box = new AABox(pts);

            Vector3d boxVec = Util3D.vector(box.getMin(), box.getMax());

            double ratio = boxVec.y / boxVec.x;
            double dispRatio = (double) height / width;

            // Example: extents 4 by 2 (ratio 0.5) on an 800x600 screen (dispRatio 0.75) take the
            // else branch, giving 0.75 * 4 = 3, then 3.3 after the margin, so the full width fits.
            if (ratio >= dispRatio)
            {
                //we want the height to match the bounding box.
                editHeight = boxVec.y;
            }
            else
            {
                //we want the width to match the bounding box.

                //squash!
                editHeight = (dispRatio * boxVec.x);
            }

            editHeight *= 1.1;

        }

        //YEAH!  Now ... find a good camera position.
        double dist = orgVec.length();
        // Half the diagonal plus 10% keeps the camera just outside a sphere around the box; in
        // orthographic view the distance does not change the apparent size.
        dist *= 0.5;

        dist *= 1.1;

        Point3d newPos = new Point3d();
        // newPos = mid - dist * norm, so the camera looks along averageViewVector toward mid.
        newPos.scale(dist, norm);
        newPos.sub(mid, newPos);

        //Set the camera up.

        setWorldHeight(editHeight);
        setPosition(newPos);
        setUpVector(viewUpVector);
        setReference(mid);

        fitClipping(originalBB); //searches through all the features
        //and pushes the far/near plane to include every
        //feature.

        markDirty();
    }

    /**
     * Orthographic view rays are parallel, so every point shares the same view vector and pnt is
     * ignored.
     */
    public Vector3d getViewVector(Point3d pnt)
    {
        return getViewVector();
    }

    public CameraRecord capture()
    {
        return new CameraRecord(
            getPosition(),
            getReference(),
            getUpVector(),
            getZoom(),
            getZoomLoc(),
            getNearClip(),
            getFarClip(),
            new FrustumRecord(getWorldHeight())
        );
    }

    public void apply(CameraRecord record)
    {
        pauseUpdates();
        super.apply(record);

        // A frustum record from another camera type leaves the current height unchanged.
        if (record.frustum instanceof FrustumRecord)
            setWorldHeight(((FrustumRecord) record.frustum).worldHeight);

        resumeUpdates();
    }

    public static class FrustumRecord
            implements CameraRecord.IFrustumRecord, Serializable
    {
        private static final long serialVersionUID = 1L;

        public final double worldHeight;

        public FrustumRecord(double worldHeight)
        {
            this.worldHeight = worldHeight;
        }

        @Override
        public boolean equals(Object o)
        {
            // Exact double comparison; use tolEquals when small differences should count as equal.
            return o == this
                    || (o instanceof FrustumRecord
                        && (((FrustumRecord) o).worldHeight == this.worldHeight));
        }

        @Override
        public boolean tolEquals(CameraRecord.IFrustumRecord record, double tol)
        {
            return record == this
                || (record instanceof FrustumRecord
                    && theUtil.eq(
                            this.worldHeight,
                            ((FrustumRecord) record).worldHeight,
                            tol
                    ));
        }

        @Override
        public IFrustumRecord slerp(IFrustumRecord record, double t)
        {
            // With a frustum record of another type, this record is returned as is for any t.
            if (record instanceof FrustumRecord)
            {
                FrustumRecord _record = (FrustumRecord) record;

                return new FrustumRecord(theUtil.lerp(worldHeight, _record.worldHeight, t));
            }
            else
            {
                return this;
            }
        }
    }
}
