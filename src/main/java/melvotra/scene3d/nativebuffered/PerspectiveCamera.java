package melvotra.scene3d.nativebuffered;

import java.io.Serializable;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.io.nativexfer.INativeStream;
import melvotra.scene3d.nativebuffered.CameraRecord.IFrustumRecord;
import melvotra.util.theUtil;

public class PerspectiveCamera extends Camera
{
    private static final double s_maxFOVRad = 2.9845130209103035;
    private static final double s_minFarClip = 10000d;
    private static final double s_maxNearClip = 0.1;

    //The FOV value given to the constructor or to setFOV,
    //restored on every reset.
    private double d_resetFovRad;
    private double d_fovRad;

    private PerspectiveCamera() {}

    public PerspectiveCamera(Point3d position, Point3d reference
                            , Vector3d upVector, double zoom
                            , double zoomLoc, double fovDegrees)
    {
        super(position, reference, upVector, zoom, zoomLoc);

        d_resetFovRad = fovDegrees * Math.PI / 180d;
        d_fovRad = d_resetFovRad;

        nativeConstructed(PerspectiveCamera.class);
    }

    public void writeNativeData(INativeStream stream)
    {
        super.writeNativeData(stream);

        stream.writeDouble(d_fovRad);
    }

    @Override
    public Class resolveNativeClass()
    {
        return PerspectiveCamera.class;
    }

    @Override
    public Camera createCopyCam()
    {
        PerspectiveCamera tmp = new PerspectiveCamera();

        tmp.setCopyCam(this);

        return tmp;
    }

    /**
     * Sets the FOV in radians, both the current one and
     * the one restored on reset.
     * @param fovRad
     */
    public void setFOV(double fovRad)
    {
        d_resetFovRad = fovRad;
        d_fovRad = fovRad;

        markDirty();
    }

    /**
     * This returns the fov in radians.
     */
    public double getFOV()
    {
        return d_fovRad;
    }

    protected double getMinZoom()
    {
        return 0.25;
    }

    protected Point3d constrainPointToView(Point3d proposed, Point3d old)
    {
        //Put the old point and the proposed point into
        //viewspace.

        Point3d va = worldToView(proposed);
        Point3d vb = worldToView(old);

        //remove the view component from the old and
        //replace it with the view distance from the
        //proposed point.
        vb.z = va.z;

        //Convert "old" back into world space.

        return viewToWorld(vb);
    }

    @Override
    protected double calcScreenZValue(double z)
    {
        //Depth from the perspective projection, mapped into [0, 1].

        double shiftWorld = z - getNearClip();
        double divisor = 1 / (getFarClip() - getNearClip());

        double combValue = -2 * getNearClip() * getFarClip() * divisor;

        return (-(-(getFarClip() + getNearClip()) * divisor) - combValue / -(shiftWorld)) * 0.5 + 0.5;
    }

    public AABox ensureValidForReset(AABox originalBB, double screenRatio)
    {
        return originalBB.ensureValidSize(screenRatio, 1e-6);
    }

    public double getSubjectSize()
    {
        //TODO: this isn't really the subject size.
        return d_fovRad * getDistance();
    }

    protected void reset(Vector3d averageViewVector, Vector3d viewUpVector,
            AABox originalBB, int width, int height, boolean widthBased)
    {
        super.reset(averageViewVector, viewUpVector, originalBB, width, height, widthBased);

        assert Math.abs(averageViewVector.angle(viewUpVector) - (Math.PI / 2)) <= 0.0001;

        //Make sure we're using the FOV requested on the last reset.
        d_fovRad = d_resetFovRad;

        //Reframe the camera given the new center.
        double size = originalBB.getMin().distance(originalBB.getMax());

        size *= 0.5; //Half it.

        //YEAH!  Now ... find a good camera position.

        Point3d center = new Point3d();
        center.add(originalBB.getMin(), originalBB.getMax());
        center.scale(0.5d);

        double distance = size / Math.sin(getFOV() * 0.5);

        Vector3d camBA = new Vector3d(averageViewVector);
        camBA.normalize();
        camBA.scale(distance);

        Point3d newPos = new Point3d();
        newPos.sub(center, camBA);

        //Set the camera up.

        setPosition(newPos);
        setReference(center);
        setUpVector(viewUpVector);

        fitClipping(originalBB); //searches through all the features
        //and pushes the far/near plane to include every
        //feature.

        markDirty();
    }

    public Vector3d getViewVector(Point3d pnt)
    {
        Vector3d tmp = new Vector3d();

        tmp.sub(pnt, getPosition());

        return tmp;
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
            new FrustumRecord(getFOV())
        );
    }

    public void apply(CameraRecord record)
    {
        pauseUpdates();
        super.apply(record);

        if (record.frustum instanceof FrustumRecord)
            setFOV(((FrustumRecord) record.frustum).fov);

        resumeUpdates();
    }

    public static class FrustumRecord
            implements CameraRecord.IFrustumRecord, Serializable
    {
        private static final long serialVersionUID = 1L;

        public final double fov;

        public FrustumRecord(double fov)
        {
            this.fov = fov;
        }

        @Override
        public boolean equals(Object o)
        {
            return o == this
                    || (o instanceof FrustumRecord
                        && ((FrustumRecord) o).fov == this.fov);
        }

        @Override
        public boolean tolEquals(CameraRecord.IFrustumRecord record, double tol)
        {
            return record == this
                || (record instanceof FrustumRecord
                    && theUtil.eq(
                            this.fov,
                            ((FrustumRecord) record).fov,
                            tol
                    ));
        }

        @Override
        public IFrustumRecord slerp(IFrustumRecord record, double t)
        {
            if (record instanceof FrustumRecord)
            {
                FrustumRecord _record = (FrustumRecord) record;

                return new FrustumRecord(theUtil.lerp(fov, _record.fov, t));
            }
            else
            {
                return this;
            }
        }
    }
}
