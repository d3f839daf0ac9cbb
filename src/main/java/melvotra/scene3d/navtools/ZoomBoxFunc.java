/*
 * Zooms to a rubber-band box. A left press records the start point through AMouseDragFunc, and
 * drags update d_last. On release, a box above the tolerance is panned to the view centre and
 * scaled to fill the view.
 */
package melvotra.scene3d.navtools;

import java.awt.Cursor;
import java.awt.event.MouseEvent;

import javax.vecmath.Point2d;

import melvotra.Intl;
import melvotra.scene3d.nativebuffered.View;

/**
 * Rubber-band zoom: the box dragged out on the view is zoomed to fill it.
 */
public class ZoomBoxFunc<T extends CursorTool> extends AMouseDragFunc<T> {
    @Override
    public Cursor getCursor(T tool) {
        return Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);
    }

    @Override
    public boolean showDragGuides(T tool) {
        // Guides show only while a box is being dragged.
        return d_begin != null;
    }

    @Override
    public void mousePressed(T tool, MouseEvent event) {
        // Only BUTTON1 starts a box; other presses leave d_begin null, so the drags and release
        // that follow do nothing.
        if (event.getButton() == MouseEvent.BUTTON1) {
            super.mousePressed(tool, event);
        }
    }

    @Override
    public void mouseReleased(T tool, MouseEvent event) {
        // d_begin is kept before super.mouseReleased clears it.
        Point2d begin = d_begin;
        super.mouseReleased(tool, event);
        if (begin == null) {
            return;
        }
        // A click, or a box within tolerance on either axis, skips the zoom.
        if (CursorTool.aboveTolerance(CursorTool.TOLMODE_X_AND_Y, begin, d_last)) {
            zoomToBox(tool.getView(), begin, d_last);
        }
        tool.repaintSurface();
    }

    @Override
    public void cancel(T tool) {
        super.cancel(tool);
        tool.repaintSurface();
    }

    /**
     * Centers the box spanned by the view-screen points a and b and zooms
     * until it fills the view.
     */
    static void zoomToBox(View view, Point2d a, Point2d b) {
        double w = view.getSurface().getWidth();
        double h = view.getSurface().getHeight();

        Point2d boxCenter = new Point2d((a.x + b.x) * 0.5, (a.y + b.y) * 0.5);
        // Pans the box centre onto the view centre, both in view-screen coordinates.
        DragFunc.pan(view, boxCenter, new Point2d(w * 0.5, h * 0.5));

        // The smaller ratio makes the whole box fit: an 800x600 view with a 200x100 box gives
        // min(4, 6) = 4.
        double factor = Math.min(w / Math.abs(b.x - a.x), h / Math.abs(b.y - a.y));
        view.zoom(factor);
    }

    @Override
    public String getStatusMessage(T tool) {
        return Intl.intl("Drag a box to zoom into");
    }
}
