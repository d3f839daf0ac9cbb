/*
 * Mirrors a panel to a native peer: each state change is sent as a Native.manager.execMethod call
 * tagged with a Methods ordinal. Only the layout manager is also kept on the Java side. The
 * constructor installs a BoxLayout, then registers the peer through resolveNativeClass.
 */
package melvotra.scene3d.nativebuffered;

import melvotra.io.nativexfer.INativeStream;
import melvotra.io.nativexfer.Native;

public class RenderPanel extends ARenderComponent implements IRenderContainer {
public RenderPanel() {
    setLayoutManager(new BoxLayout());
    nativeConstructed(resolveNativeClass());
}

private ILayoutManager d_layout = null;

@Override
public Class resolveNativeClass() {
    return RenderPanel.class;
}

@Override
public void writeNativeData(INativeStream stream) {
}


/**
 * set the visibility of this component.
 *
 * @param b
 */
@Override
public void setVisible(final boolean b) {
    super.setVisible(b);
    Native.manager.execMethod(RenderPanel.class, this, Methods.setVisible.ordinal(), b);
}


@Override
public void setLayoutManager(final ILayoutManager layout) {
    // This is an identity check, so passing the current manager again sends nothing to the native
    // side.
    if (d_layout == layout)
        return;
    d_layout = layout;
    Native.manager.execMethod(RenderPanel.class, this, Methods.setLayoutManager.ordinal(), layout);
}

@Override
public ILayoutManager getLayoutManager() {
    return d_layout;
}

public void setViewport(final int x, final int y, final int w, final int h) {
    Native.manager.execMethod(RenderPanel.class, this, Methods.setViewport.ordinal(), x, y, w, h);
}

public void layoutComponents() {
    Native.manager.execMethod(RenderPanel.class, this, Methods.layoutComponents.ordinal());
}


/**
 * Each constant's ordinal is the method id sent to execMethod, so reordering the constants shifts
 * the ids.
 */
private enum Methods {
    setLayoutManager, setVisible, setViewport, layoutComponents
}

}
