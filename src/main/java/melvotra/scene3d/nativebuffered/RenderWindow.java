package melvotra.scene3d.nativebuffered;

import melvotra.io.nativexfer.Native;

public class RenderWindow extends ConcreteRenderSurface {

/**
 * This window has a fast depth buffer read-back implementation.
 */
public final static int CAP_FAST_DEPTH_READS = 0x1;
/**
 * This window has a fast color buffer read-back implementation.
 */
public final static int CAP_FAST_COLOR_READS = 0x2;
/**
 * This window has a fast vertex buffer implementation.
 */
public final static int CAP_FAST_VERTEX_BUFFERS = 0x4;
/**
 * This window has a fast shader(program) implementation.
 */
public final static int CAP_FAST_SHADERS = 0x8;

public IRenderSurface getSharingSurface() {
    return d_sharingSurface;
}

public void setSharingSurface(IRenderSurface sharingSurface) {
    this.d_sharingSurface = sharingSurface;
}

public static class DeviceInfo {
    public DeviceInfo(String pNativeName, String pNativeDesc, String pNativeID, String pNativeRegKey) {
        name = pNativeName;
        desc = pNativeDesc;
        id = pNativeID;
        key = pNativeRegKey;
    }

    public final String name;
    public final String desc;
    public final String id;
    public final String key;
}

public enum Adapter {
    ATI, NVIDIA, INTEL, UNKNOWN
}

/**
 * this window can share textures etc. with all surfaces in its sharing context
 */
public static final int CAP_CONTEXT_SHARING = 0x10;
/**
 * safety mask
 */
public static final int ALL_CAPS = 0x1F;

private static final int method_getPrimaryDisplayAdapterInfo = 0;
private static final int method_detectAdapter = 1;
private static final int method_testCapabilities = 2;

public static DeviceInfo getPrimaryDisplayAdapterInfo() {
    Native.manager.lockWriteBuffer();
    Native.manager.execStaticMethod(RenderWindow.class, method_getPrimaryDisplayAdapterInfo);
    Native.manager.flush();
    DeviceInfo info = new DeviceInfo(
            Native.manager.readString(),
            Native.manager.readString(),
            Native.manager.readString(),
            Native.manager.readString()
    );
    Native.manager.unlockWriteBuffer();
    return info;
}

public static Adapter detectAdapter() {
    Native.manager.lockWriteBuffer();
    Native.manager.execStaticMethod(RenderWindow.class, method_detectAdapter);
    Native.manager.flush();
    int ordinal = Native.manager.readInt();
    Native.manager.unlockWriteBuffer();
    return Adapter.values()[ordinal];
}

/**
 * identifies which render engine capabilities are available on this device.
 * A value of '1' for a capability enables it.
 *
 * @return the bit mask of available capabilities
 */
public static int testCapabilities(final int bit_selected_capabilities) {
    Native.manager.lockWriteBuffer();
    Native.manager.execStaticMethod(RenderWindow.class, method_testCapabilities, bit_selected_capabilities);
    Native.manager.flush();
    int capabilities_isset = Native.manager.readInt();
    Native.manager.unlockWriteBuffer();
    return capabilities_isset;
}

private IRenderSurface d_sharingSurface = null;

public RenderWindow() {
    this(null);
}

public RenderWindow(IRenderSurface context_shared) {
    this.d_sharingSurface = context_shared;
}

@Override
public Class resolveNativeClass() {
    return RenderWindow.class;
}

}
