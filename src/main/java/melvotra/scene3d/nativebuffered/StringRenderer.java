/*
 * Drives a native string renderer: every setter and the bounds query forward their arguments
 * through Native.manager.execMethod with a fixed method id. No text state is kept in Java. The
 * instance initializer registers the peer as each object is created. Offset and Justification
 * choices travel as ordinals, so the order of their constants is part of what gets sent.
 */
package melvotra.scene3d.nativebuffered;

import java.awt.Color;

import javax.vecmath.Point3d;

import melvotra.geometry.AABox;
import melvotra.io.nativexfer.Native;

/**
 * A StringRenderer renders a String to a given graphics surface.
 *
 */
public class StringRenderer extends Object3D implements IRenderable {

public static enum Offset {
    MIN,
    MAX,
    CENTER
}

public static enum Justification {
    LEFT,
    CENTER,
    RIGHT
}

private final static int method_setRenderer = 0;
private final static int method_setString = 1;
private final static int method_setLocation = 2;
private final static int method_getBounds = 3;
private final static int method_setColor = 4;
private final static int method_setOffset = 5;
private final static int method_setJustification = 6;

{
    nativeConstructed(StringRenderer.class);
}

@Override
public Class resolveNativeClass() {
    return StringRenderer.class;
}

/**
 * Uses a fresh BoundsCalculator, which the native call is given to fill, and returns its box;
 * transformed is passed through unchanged.
 */
public AABox getBounds(boolean transformed) {
    return getBounds(new BoundsCalculator(), transformed).getBounds();
}

/**
 * The caller's calculator is handed to the native side and returned as is, so one calculator can
 * be reused across calls.
 */
public BoundsCalculator getBounds(BoundsCalculator bounds, boolean transformed) {
    Native.manager.execMethod(StringRenderer.class, this, method_getBounds, bounds, transformed);
    return bounds;
}

public void setColor(Color color) {
    // A null color sends only false. Otherwise it sends true plus red, green, blue and alpha, each
    // narrowed to a byte, so 255 arrives as -1 in Java though its bits are unchanged.
    if (color == null)
        Native.manager.execMethod(StringRenderer.class, this, method_setColor, false);
    else
        Native.manager.execMethod(StringRenderer.class, this, method_setColor, true,
                (byte) color.getRed(),
                (byte) color.getGreen(),
                (byte) color.getBlue(),
                (byte) color.getAlpha());
}

/**
 * the text renderer used to render this string.
 *
 * @param renderer
 */
public void setRenderer(TextRenderer renderer) {
    Native.manager.execMethod(StringRenderer.class, this, method_setRenderer, renderer);
}

/**
 * sets the location in world space.
 *
 * @param p
 * @param anchor
 */
public void setLocation(Point3d p, Object3D anchor) {
    // The point is sent as three separate doubles followed by the anchor, so p must be non-null.
    Native.manager.execMethod(StringRenderer.class, this, method_setLocation, p.x, p.y, p.z, anchor);
}

/**
 * sets the x,y offset of this string relative to its world point.
 *
 * @param mode
 */
public void setOffset(Offset mode) {
    Native.manager.execMethod(StringRenderer.class, this, method_setOffset, mode.ordinal());
}

public void setString(String string) {
    Native.manager.execMethod(StringRenderer.class, this, method_setString, string);
}

public void setJustification(Justification mode) {
    Native.manager.execMethod(StringRenderer.class, this, method_setJustification, mode.ordinal());
}
}
