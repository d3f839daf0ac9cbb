/*
 * Holds text settings on the Java side and ships them to a native peer in one block. Each setter
 * updates a field and calls markNativeDirty, and writeNativeData writes the fields in a fixed
 * order. Only setGraphicsContext calls the native side directly. getDefaultFont finds the font
 * file used as the initial face.
 */
package melvotra.scene3d.nativebuffered;

import java.awt.Color;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;

import javax.vecmath.Matrix4d;

import melvotra.gui.Application;
import melvotra.io.nativexfer.INativeStream;
import melvotra.io.nativexfer.Native;

public class TextRenderer extends Object3D implements IRenderable {

private static final String DEFAULT_FACE_NAME = "lib/kochi-gothic-subst.ttf";

/**
 * Tries the font under the install dir, then a class-relative resource built from its URL path. It
 * falls back to the bare relative name when neither is found or decoding fails.
 */
public static String getDefaultFont(){
    String nativedir = Application.getApp().getInstallDir();
    File face = new File(nativedir, DEFAULT_FACE_NAME);
    if (face.exists())
        return face.getAbsolutePath();
    URL resdir = TextRenderer.class.getResource(DEFAULT_FACE_NAME);
    if (resdir == null)
        return DEFAULT_FACE_NAME;
    String resdirname = resdir.getFile();
    File resdirfile = null;
    try {
        // URL paths percent-encode characters such as a space (%20), so the path is decoded before
        // it becomes a File.
        resdirfile = new File(URLDecoder.decode(resdirname, "UTF-8"));
    } catch (UnsupportedEncodingException e) {
        e.printStackTrace();
        return DEFAULT_FACE_NAME;
    }
    return resdirfile.getPath();
}

public static final int MODE_2D = 0;
public static final int MODE_3D = 1;

public static final int RENDERTYPE_PIXMAP = 0;
public static final int RENDERTYPE_TEXTURE = 1;
public static final int RENDERTYPE_BITMAP = 2;

/**
 * Field initializers, including the ones declared further down, run before this body, so every
 * field holds its default by the time nativeConstructed is called.
 */
public TextRenderer() {
    nativeConstructed(TextRenderer.class);
}

public void setGraphicsContext(IRenderSurface surface) {
    Native.manager.execMethod(TextRenderer.class, this, method_setRenderSurface, surface);
}

public void setMode(int mode) {
    // Equal values return early, so no needless dirty mark is made.
    if (mode == d_mode)
        return;

    d_mode = mode;
    markNativeDirty();
}

public int getMode(int mode) {
    return d_mode;
}

public void setRenderType(int renderType) {
    if (renderType == d_renderType)
        return;

    d_renderType = renderType;
    markNativeDirty();

}

public int getRenderType() {
    return d_renderType;
}

/**
 * There is no equality check here, so every call marks dirty; null drops the matrix from the
 * stream.
 */
public void setTransform(Matrix4d xform) {
    d_xform = xform;
    markNativeDirty();
}

public void setLeaderEnabled(boolean accurate) {
    if (d_showLeader == accurate)
        return;
    d_showLeader = accurate;

    markNativeDirty();
}

public boolean isLeaderEnabled() {
    return d_showLeader;
}

//the font to render the string with
private String d_face = getDefaultFont();
private Color d_fontColor = Color.BLACK;
private float d_fontSize = 12f;
private Camera d_camera = null;

/**
 * These are four padding values, written as ints in this order. setPadding checks the length of 4
 * only when assertions are enabled.
 */
private int[] d_padding = {0,0,0,0};
private Matrix4d d_xform = null;

private boolean d_showLeader = false;

@Override
public void writeNativeData(final INativeStream stream) {
    stream.writeString(d_face);
    // getComponents(null) allocates and returns red, green, blue and alpha as floats from 0 to 1;
    // black gives 0, 0, 0, 1.
    stream.writeFloats(d_fontColor.getComponents(null));
    stream.writeFloat(d_fontSize);
    stream.writeInt(d_renderType);
    stream.writeInt(d_mode);
    stream.writeInts(d_padding);
    stream.write(d_camera);
    // A flag precedes the optional matrix, whose 16 doubles follow row by row.
    stream.writeBoolean(d_xform != null);
    if (d_xform != null)
        stream.writeDoubles(
                d_xform.m00 ,d_xform.m01, d_xform.m02, d_xform.m03,
                d_xform.m10, d_xform.m11, d_xform.m12, d_xform.m13,
                d_xform.m20, d_xform.m21, d_xform.m22, d_xform.m23,
                d_xform.m30, d_xform.m31, d_xform.m32, d_xform.m33);
    stream.writeBoolean(d_showLeader);
}

@Override
public Class resolveNativeClass() {
    return TextRenderer.class;
}

private int d_mode = MODE_2D;
private int d_renderType = RENDERTYPE_TEXTURE;

private static final int method_setRenderSurface = 0;


public void setFace(String face) {
    d_face = face;
    markNativeDirty();
}

public void setFontColor(Color color) {
    d_fontColor = color;
    markNativeDirty();
}

public void setFontSize(float size) {
    d_fontSize = size;
    markNativeDirty();
}

public void setCamera(Camera camera) {
    d_camera = camera;
    markNativeDirty();
}

public void setPadding(int[] padding) {
    assert padding.length == 4;
    d_padding = padding;
    markNativeDirty();
}
}
