package melvotra.scene3d.nativebuffered;

import java.awt.Color;

import melvotra.geometry.AABox;
import melvotra.image.Image;
import melvotra.io.nativexfer.INativeStream;

/**
 * shows an image in the z = 0 plane, one world unit per pixel, its lower-left corner at the origin.
 */
public class RasterObj extends Object3D implements IRenderable
{
	private NativeImage d_image = null;
	private Color d_color = Color.WHITE;

	public RasterObj()
	{
		nativeConstructed(RasterObj.class);
	}

	@Override
	public Class resolveNativeClass()
	{
		return RasterObj.class;
	}

	public void setImage(NativeImage image)
	{
		d_image = image;
		markNativeDirty();
	}

	/**
	 * @param color - multiplies the image's colours; its alpha is the opacity.
	 */
	public void setColor(Color color)
	{
		d_color = color;
		markNativeDirty();
	}

	/**
	 * @return the area the image covers, or an empty box with no image.
	 */
	public AABox getBoundingBox()
	{
		if (d_image == null)
			return new AABox();
		Image img = d_image.getBaseImage();
		return new AABox(0, 0, 0, img.getWidth(), img.getHeight(), 0);
	}

	@Override
	public void writeNativeData(INativeStream s)
	{
		super.writeNativeData(s);
		s.write(d_image);
		nb3dUtil.writeFloats(s, d_color);
	}
}
