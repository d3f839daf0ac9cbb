package melvotra.scene3d.navtools;

import java.awt.Cursor;
import java.awt.event.MouseEvent;

import javax.vecmath.Point2d;

import melvotra.Intl;

/**
 * Zooms the view by dragging: up zooms in, down zooms out. Dragging the full
 * height of the view changes the zoom sixteen times.
 */
public class ZoomFunc<T extends CursorTool> extends AToolFunction<T> {
    private Point2d d_about;
    private double d_lastY;

    @Override
    public Cursor getCursor(T tool) {
        return Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR);
    }

    @Override
    public boolean isDrawable(T tool) {
        return false;
    }

    @Override
    public void mousePressed(T tool, MouseEvent event) {
        d_about = tool.getView().windowScreenToViewScreen(event.getPoint());
        d_lastY = d_about.y;
    }

    @Override
    public void mouseDragged(T tool, MouseEvent event) {
        if (d_about == null) {
            return;
        }
        double y = tool.getView().windowScreenToViewScreen(event.getPoint()).y;
        double factor = Math.pow(2, 4 * (y - d_lastY) / tool.getView().getSurface().getHeight());
        d_lastY = y;

        if (tool.enableZoomAboutPoint()) {
            tool.getView().zoomAboutPoint(factor, d_about);
        } else {
            tool.getView().zoom(factor);
        }
        tool.repaintSurface();
    }

    @Override
    public void mouseReleased(T tool, MouseEvent event) {
        d_about = null;
    }

    @Override
    public void mouseMoved(T tool, MouseEvent event) {
    }

    @Override
    public void cancel(T tool) {
        d_about = null;
    }

    @Override
    public String getStatusMessage(T tool) {
        return Intl.intl("Drag up to zoom in, down to zoom out");
    }
}
