/*
 * Reads the camera fields of the older files and, once deserialized, replaces itself with the
 * current CameraRecord built from them.
 */
package melvotra.legacy.v11.scene3d.nativebuffered;

import java.io.ObjectStreamException;
import java.io.Serializable;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * The form of melvotra.scene3d.nativebuffered.CameraRecord in files older than version 12,
 * before its frustum record.
 */
@Deprecated
public class CameraRecord implements Serializable
{
	/**
	 * Must stay 1 so that the streams of the older files still match this class.
	 */
	static final long serialVersionUID = 1L;

	private Point3d loc;
	private Point3d ref;
	private Vector3d up;
	private double zoom;
	private Point2d zoomLoc;
	private double near;
	private double far;

	private Object readResolve() throws ObjectStreamException
	{
		// The frustum record, which the older form lacks, is passed as null.
		return new melvotra.scene3d.nativebuffered.CameraRecord(loc, ref, up, zoom, zoomLoc, near, far, null);
	}
}
