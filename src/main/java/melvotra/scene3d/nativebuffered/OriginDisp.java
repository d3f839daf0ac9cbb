package melvotra.scene3d.nativebuffered;

import java.awt.Color;

import javax.vecmath.Matrix4d;

import melvotra.io.nativexfer.INativeStream;

/**
 * shows the axes of a coordinate frame at its origin.
 */
public class OriginDisp extends Object3D implements IRenderable
{
	private Color d_color = Color.BLACK;
	private Matrix4d d_xform = null;

	public OriginDisp()
	{
		nativeConstructed(OriginDisp.class);
	}

	@Override
	public Class resolveNativeClass()
	{
		return OriginDisp.class;
	}

	public void setColor(Color color)
	{
		d_color = color;
		markNativeDirty();
	}

	/**
	 * @param xform - places the frame in the world; null for the world frame.
	 */
	public void setTransform(Matrix4d xform)
	{
		d_xform = xform;
		markNativeDirty();
	}

	@Override
	public void writeNativeData(INativeStream s)
	{
		super.writeNativeData(s);
		nb3dUtil.writeFloats(s, d_color);
		s.writeBoolean(d_xform != null);
		if (d_xform != null)
			nb3dUtil.write(s, d_xform);
	}
}
