/*
 * Holds the scene's render switches and a two-value polygon offset, mirrored to a native
 * counterpart. Each setter stores its value and then calls markNativeDirty. writeNativeData
 * serializes the fields in a fixed order that the native side must read back identically.
 * forceUpdate runs its superclass step, then notifies registered Observers with this object as the
 * argument.
 */
package melvotra.scene3d.nativebuffered;

import java.util.Observable;
import java.util.Observer;

import melvotra.io.nativexfer.ANativelyMirrored;
import melvotra.io.nativexfer.INativeStream;

public class SceneRenderOptions extends ANativelyMirrored implements Cloneable {

/**
 * Whether to use lighting when rendering the scene
 */
private boolean d_lightingEnabled = true;
/**
 * whether lighting should be fully interpolated
 */
private boolean d_smoothLighting = true;

/**
 * Whether to draw outlines around objects
 */
private boolean d_drawOutlines = true;
private boolean d_drawWireframe = false;
/**
 * Whether to show textures
 */
private boolean d_drawTextures = true;
/**
 * Whether to show materials
 */
private boolean d_drawMaterials = true;

private boolean d_depthTestEnabled = true;

private boolean d_drawSelectedFaceOutlines = true;
private boolean d_autoClip = true;
/**
 * Element 0 is the factor and element 1 the units, matching setPolygonOffset and the write order.
 */
private float[] d_polygonOffset = {1,1};

private ObservableHelper d_observableHelper = new ObservableHelper();

/**
 * Observable.setChanged is protected, so this override widens it to public, letting forceUpdate
 * set the change flag; without that flag, notifyObservers notifies no one.
 */
private static class ObservableHelper extends Observable{
    @Override
    public void setChanged() {
        super.setChanged();
    }
}

{
    // Placed after the field initializers, so by textual initialization order every field already
    // holds its default when nativeConstructed runs.
    nativeConstructed(SceneRenderOptions.class);
}

public void addObserver(Observer o) {
    d_observableHelper.addObserver(o);
}

@Override
public Object clone() {
    return (SceneRenderOptions)super.clone();
}

@Override
public void writeNativeData(INativeStream stream) {
    stream.writeBoolean(d_lightingEnabled);
    stream.writeBoolean(d_smoothLighting);
    // The packed order is wireframe, outlines, textures, materials, which differs from the field
    // declaration order; reordering shifts every flag the native reader sees.
    stream.writeBooleans(d_drawWireframe, d_drawOutlines, d_drawTextures, d_drawMaterials);
    stream.writeBoolean(d_depthTestEnabled);
    stream.writeBoolean(d_drawSelectedFaceOutlines);
    stream.writeBoolean(d_autoClip);
    stream.writeFloats(d_polygonOffset[0], d_polygonOffset[1]);
}

@Override
public Class resolveNativeClass() {
    return SceneRenderOptions.class;
}

@Override
protected void forceUpdate() {
    super.forceUpdate();
    // Must come right before notifyObservers, which does nothing unless the change flag is set and
    // clears it afterwards.
    d_observableHelper.setChanged();
    d_observableHelper.notifyObservers(this);
}

/**
 * Enable/disable depth testing when rendering the scene, meaning that objects in the scene
 * will be zbuffered.
 *
 * @param depthTestEnabled
 */
public void setDepthTestEnabled(boolean depthTestEnabled) {
    d_depthTestEnabled = depthTestEnabled;
    markNativeDirty();
}
public boolean isDepthTestEnabled() {
    return d_depthTestEnabled;
}
/**
 * A fresh array is stored, so an array previously returned by getPolygonOffset keeps the old
 * values.
 */
public void setPolygonOffset(float factor, float units) {
    d_polygonOffset = new float[]{factor, units};
    markNativeDirty();
}
/**
 * Returns the stored array itself; writing into it changes the field without calling
 * markNativeDirty.
 */
public float[] getPolygonOffset() {
    return d_polygonOffset;
}
public void setLightingEnabled(boolean enabled) {
    d_lightingEnabled = enabled;
    markNativeDirty();
}
public boolean isLightingEnabled() {
    return d_lightingEnabled;
}
public void setSmoothLightingEnabled(boolean smoothLighting) {
    d_smoothLighting = smoothLighting;
    markNativeDirty();
}
public boolean useSmoothLighting() {
    return d_smoothLighting;
}
public void setDrawOutlines(boolean drawOultines) {
    d_drawOutlines = drawOultines;
    markNativeDirty();
}
public boolean drawOutlines() {
    return d_drawOutlines;
}
public void setShowTextures(boolean drawTextures) {
    d_drawTextures = drawTextures;
    markNativeDirty();
}
public boolean showTextures() {
    return d_drawTextures;
}
public void setShowMaterials(boolean drawMaterials) {
    d_drawMaterials = drawMaterials;
    markNativeDirty();
}
public boolean showMaterials() {
    return d_drawMaterials;
}
public void setDrawWireframe(boolean drawWireframe) {
    d_drawWireframe = drawWireframe;
    markNativeDirty();
}
public boolean drawWireframe() {
    return d_drawWireframe;
}
public boolean drawSelectedFaceOutlines() {
    return d_drawSelectedFaceOutlines;
}
public void setDrawSelectedFaceOutlines(boolean drawSelectedFaceOutlines) {
    this.d_drawSelectedFaceOutlines = drawSelectedFaceOutlines;
    markNativeDirty();
}

public boolean getAutoClip() { return d_autoClip; }
public void setAutoClip(boolean value) {
    this.d_autoClip = value;
    markNativeDirty();
}
}
