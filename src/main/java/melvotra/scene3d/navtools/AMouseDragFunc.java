package melvotra.scene3d.navtools;

import java.awt.event.MouseEvent;

import javax.vecmath.Point2d;

/**
 * A function driven by mouse drags: keeps the view-screen points of the press
 * (null between drags) and of the drag's last mouse event.
 */
abstract class AMouseDragFunc<T extends CursorTool> extends AToolFunction<T> {
    protected Point2d d_begin;
    protected Point2d d_last;

    /** The mouse moved from one view-screen point to the next while dragging. */
    protected void dragged(T tool, Point2d from, Point2d to) {
    }

    @Override
    public void mousePressed(T tool, MouseEvent event) {
        d_begin = d_last = tool.getView().windowScreenToViewScreen(event.getPoint());
    }

    @Override
    public void mouseDragged(T tool, MouseEvent event) {
        if (d_begin == null) {
            return;
        }
        Point2d curr = tool.getView().windowScreenToViewScreen(event.getPoint());
        dragged(tool, d_last, curr);
        d_last = curr;
        tool.repaintSurface();
    }

    @Override
    public void mouseReleased(T tool, MouseEvent event) {
        d_begin = null;
    }

    @Override
    public void mouseMoved(T tool, MouseEvent event) {
    }

    @Override
    public void cancel(T tool) {
        d_begin = null;
    }
}
