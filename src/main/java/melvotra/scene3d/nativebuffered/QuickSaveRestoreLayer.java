/*
 * Holds color and depth switches for a render panel. Each setter marks the mirror dirty, so the
 * next transfer carries the new value.
 */
package melvotra.scene3d.nativebuffered;

import melvotra.io.nativexfer.INativeStream;

public class QuickSaveRestoreLayer extends RenderPanel //TODO: rename to QuickSaver or something
{
    private boolean d_colorEnabled = false;
    private boolean d_depthEnabled = false;

    public Class resolveNativeClass()
    {
        return QuickSaveRestoreLayer.class;
    }

    public void writeNativeData(INativeStream stream)
    {
        // Depth is written before color, the reverse of the field order, and the reader must
        // expect that order.
        stream.writeBooleans(d_depthEnabled, d_colorEnabled);
    }

    public void setColorEnabled(boolean enable)
    {
        d_colorEnabled = enable;
        markNativeDirty();
    }

    public boolean isColorEnabled()
    {
        return d_colorEnabled;
    }

    /**
     * Enable writes to and from depth information.
     */
    public void setDepthEnabled(boolean enable)
    {
        d_depthEnabled = enable;

        markNativeDirty();
    }

    public boolean isDepthEnabled()
    {
        return d_depthEnabled;
    }
}
