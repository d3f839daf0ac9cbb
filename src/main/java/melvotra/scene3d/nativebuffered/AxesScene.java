/*
 * Java handle for a native axes scene whose settings are not serialized but sent to the native
 * peer at once as indexed method calls. Each setter passes Native.manager this class, this
 * instance, an ordinal from the private Methods enum and its arguments. Colors go across as arrays
 * of four floats.
 */
package melvotra.scene3d.nativebuffered;

import java.awt.Color;

import melvotra.io.nativexfer.INativeStream;
import melvotra.io.nativexfer.Native;

public class AxesScene extends ARenderComponent
{
    public static final String DEFAULT_FACE = TextRenderer.getDefaultFont();


    public AxesScene()
    {
        setFontFace(DEFAULT_FACE);
    }

    @Override
    public Class resolveNativeClass()
    {
        return AxesScene.class;
    }

    @Override
    public void writeNativeData(INativeStream stream)
    {
    }

    public void setAxisColor(Color color)
    {
    	// getComponents returns the color's components in its own color space plus alpha, so an
    	// sRGB color arrives as four values from 0 to 1. A null color throws NullPointerException.
    	Native.manager.execMethod(AxesScene.class, this, Methods.setAxesAxisColor.ordinal(), new Object[] {color.getComponents(new float[4])});
    }

    public void setBoxColor(Color color)
    {
    	Native.manager.execMethod(AxesScene.class, this, Methods.setAxesBoxColor.ordinal(), new Object[] {color.getComponents(new float[4])});
    }

    public void setTextColor(Color color)
    {
    	Native.manager.execMethod(AxesScene.class, this, Methods.setAxesTextColor.ordinal(), new Object[] {color.getComponents(new float[4])});
    }

	public void setBackgroundColor(Color color)
    {
    	Native.manager.execMethod(AxesScene.class, this, Methods.setAxesBackgroundColor.ordinal(), new Object[] {color.getComponents(new float[4])});
    }

	public void setFontFace(String face)
    {
    	Native.manager.execMethod(AxesScene.class, this, Methods.setFontFace.ordinal(), face);
    }

	public void setBaseCamera(Camera camera)
    {
    	Native.manager.execMethod(AxesScene.class, this, Methods.setBaseCamera.ordinal(), camera);
    }

    @Override
    public void setVisible(boolean isVisible)
    {
    	// The local flag is stored as well, so isVisible reflects the last call without asking
    	// native code.
    	super.setVisible(isVisible);
    	Native.manager.execMethod(AxesScene.class, this, Methods.setVisible.ordinal(), isVisible);
    }

    // ordinals identify the native-side methods
    private enum Methods
    {
        /**
         * Reordering or inserting constants shifts the indices that are sent, so the order must
         * match the native side.
         */
        setVisible,
        setAxesAxisColor,
        setAxesBoxColor,
        setAxesTextColor,
        setAxesBackgroundColor,
        setFontFace,
        setBaseCamera;
    }

}
