package melvotra.scene3d.navtools;

import java.awt.Cursor;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.Intl;
import melvotra.scene3d.nativebuffered.Camera;
import melvotra.scene3d.nativebuffered.View;

/**
 * Pans the view: the point under the mouse, taken at the depth of the
 * camera's reference point, follows the mouse while dragging.
 */
public class DragFunc<T extends CursorTool> extends AMouseDragFunc<T> {
    @Override
    public Cursor getCursor(T tool) {
        return Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR);
    }

    @Override
    public boolean isDrawable(T tool) {
        return false;
    }

    @Override
    protected void dragged(T tool, Point2d from, Point2d to) {
        pan(tool.getView(), from, to);
    }

    /**
     * Moves the camera so that what showed at screen point from shows at
     * screen point to (both in view-screen coordinates).
     */
    static void pan(View view, Point2d from, Point2d to) {
        Camera camera = view.getCamera();
        double z = view.worldToScreen(camera.getReference()).z;

        Point3d wFrom = view.screenToWorld(from, z);
        Point3d wTo = view.screenToWorld(to, z);

        Vector3d move = new Vector3d();
        move.sub(wFrom, wTo);
        camera.translateWorld(move, true);
    }

    @Override
    public String getStatusMessage(T tool) {
        return Intl.intl("Drag to pan the view");
    }
}
