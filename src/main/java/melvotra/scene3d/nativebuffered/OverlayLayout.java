/*
 * Provides a layout manager whose state is kept on the native side. Each of add, remove and clear
 * forwards to Native.manager.execMethod with its Methods ordinal as the method id, followed by its
 * arguments. writeNativeData therefore sends nothing.
 */
package melvotra.scene3d.nativebuffered;

import melvotra.io.nativexfer.ANativelyMirrored;
import melvotra.io.nativexfer.INativeStream;
import melvotra.io.nativexfer.Native;

/**
 * Layout manager whose operations are carried out on the native side.
 */
public class OverlayLayout
        extends ANativelyMirrored
        implements ILayoutManager
{
    /**
     * The flags are distinct bits meant to be ORed together, for example FLAG_ANCHOR_TOP |
     * FLAG_ANCHOR_LEFT is 0xA.
     */
    public static final int FLAG_FIXED_RATIO = 0x1;
    public static final int FLAG_ANCHOR_TOP = 0x2;
    public static final int FLAG_ANCHOR_BOTTOM = 0x4;
    public static final int FLAG_ANCHOR_LEFT = 0x8;
    public static final int FLAG_ANCHOR_RIGHT = 0x10;

    /**
     * The ordinals are the method ids passed to execMethod, so reordering these constants changes
     * which id each call sends.
     */
    private enum Methods
    {
        add,
        remove,
        clear
    }

    public Class resolveNativeClass()
    {
        return OverlayLayout.class;
    }

    public void writeNativeData(INativeStream strm)
    {
        // no data to write; I use API calls for everything
    }

    public void add(IRenderComponent helper)
    {
        // With no flags given, the default is 0, meaning no anchoring and no fixed ratio.
        add(helper, 0);
    }

    public void add(IRenderComponent helper, int flags)
    {
        // The size defaults to 1f by 1f when none is given.
        add(helper, flags, 1f, 1f);
    }

    public void add(IRenderComponent helper, int flags, float w, float h)
    {
        Native.manager.execMethod(
                OverlayLayout.class, this,
                Methods.add.ordinal(),
                helper, flags, w, h
        );
    }

    public void remove(IRenderComponent helper)
    {
        Native.manager.execMethod(
                OverlayLayout.class, this,
                Methods.remove.ordinal(),
                helper
        );
    }

    public void clear()
    {
        Native.manager.execMethod(
                OverlayLayout.class, this,
                Methods.clear.ordinal()
        );
    }
}
