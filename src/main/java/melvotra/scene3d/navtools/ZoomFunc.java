package melvotra.scene3d.navtools;

import java.awt.Cursor;

import javax.vecmath.Point2d;

import melvotra.Intl;

/**
 * Zooms the view by dragging: up zooms in, down zooms out. Dragging the full
 * height of the view changes the zoom sixteen times.
 */
public class ZoomFunc<T extends CursorTool> extends AMouseDragFunc<T> {
    @Override
    public Cursor getCursor(T tool) {
        return Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR);
    }

    @Override
    public boolean isDrawable(T tool) {
        return false;
    }

    @Override
    protected void dragged(T tool, Point2d from, Point2d to) {
        double factor = Math.pow(2, 4 * (to.y - from.y) / tool.getView().getSurface().getHeight());
        if (tool.enableZoomAboutPoint()) {
            tool.getView().zoomAboutPoint(factor, d_begin);
        } else {
            tool.getView().zoom(factor);
        }
    }

    @Override
    public String getStatusMessage(T tool) {
        return Intl.intl("Drag up to zoom in, down to zoom out");
    }
}
