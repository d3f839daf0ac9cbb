package melvotra.geometry.objs;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import melvotra.geometry.Util2D;

/**
 * Places a background image in the model's XY plane: the image point anchorImage goes to
 * anchorModel, and the image points aImage, bImage end up distABModel apart with A->B at
 * abAngle (radians from +X). NaN marks an unset distance or angle.
 */
public class BGImageXform implements ITransform
{
	static final long serialVersionUID = 1L;

	public final Point2d anchorImage;
	public final Point3d anchorModel;
	public final Point2d aImage, bImage;
	public final double distABModel;
	public final double abAngle;

	public BGImageXform(Point2d anchorImage, Point3d anchorModel, Point2d aImage, Point2d bImage,
			double distABModel, double abAngle)
	{
		this.anchorImage = anchorImage;
		this.anchorModel = anchorModel;
		this.aImage = aImage;
		this.bImage = bImage;
		this.distABModel = distABModel;
		this.abAngle = abAngle;
	}

	/** @return image to model transform */
	@Override
	public Matrix4d toMatrix()
	{
		double scale = 1, rot = 0;
		if (aImage != null && bImage != null && !aImage.equals(bImage)) {
			Vector2d ab = Util2D.vector(aImage, bImage);
			if (!Double.isNaN(distABModel))
				scale = distABModel / ab.length();
			if (!Double.isNaN(abAngle))
				rot = abAngle - Util2D.angle(new Vector2d(1, 0), ab);
		}
		Matrix4d m = new Matrix4d();
		m.rotZ(rot);
		m.mul(scale);
		m.m33 = 1;
		Point3d a = new Point3d(anchorImage.x, anchorImage.y, 0);
		m.transform(a);
		m.setTranslation(new Vector3d(anchorModel.x - a.x, anchorModel.y - a.y, anchorModel.z - a.z));
		return m;
	}

	@Override
	public ITransform transform(Matrix4d xform)
	{
		Matrix4d m = new Matrix4d(xform);
		m.mul(toMatrix());
		return new MatrixXform(m);
	}

	@Override
	public IDOF getDOF()
	{
		return IDOF.FREE;
	}
}
