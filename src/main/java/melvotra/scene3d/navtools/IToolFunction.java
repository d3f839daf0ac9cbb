package melvotra.scene3d.navtools;

import java.awt.Cursor;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;

import javax.vecmath.Point2d;

import melvotra.scene3d.picking.IIsectFilter;
import melvotra.scene3d.picking.ISnapConstraint;
import melvotra.util.Pair;

/**
 * Function interface allowing CursorTool to operate with different functions.
 *
 * This interface is similar to java's MouseListener/MouseMotionListener/MouseWheelListener
 * with important differences. CursorTool wraps an actual AWT component's mouse events
 * and handles the storage/manipulation aspects for the IToolFunction.
 */
public interface IToolFunction<T extends CursorTool>
{
    /**
     * Used for changing the cursor based upon a tool function. If no cursor changes
     * are needed, simply return null.
     * @param t_tool
     * The cursor tool using this function.
     */
    Cursor getCursor(T t_tool);

    /**
     * Called when this tool function is activated.
     * @param t_tool
     * The tool that is activating this tool function.
     */
    void activate(T t_tool);

    /**
     * Called when this tool function is deactivated.
     * @param t_tool
     * The tool that is deactivating this tool function.
     */
    void deactivate(T t_tool);

    /**
     * Invoked to cancel the operation of the current tool function (similar to hitting
     * escape.
     * @param t_tool
     * The tool that is invoking this function.
     */
    void cancel(T t_tool);

    /**
     * Checks to see if a tool should be rendered.
     */
    boolean isDrawable(T t_tool);

    /**
     * Checks to see if drag guides should be drawn.
     */
    boolean showDragGuides(T t_tool);

    /**
     * Checks to see if zooming should occur around the mouse point (true) or the
     * model center (false).
     */
    boolean enableZoomAboutPoint(T t_tool);

    /**
     * Checks to see if alt-menu-access is enabled. This feature enables the normally
     * alt-key access of menu items.
     */
    boolean isAltMenuAccessEnabled();

    /**
     * Gets the snap information, either a specific SnapMode for snapping and/or
     * an IIsectFilter to allow/reject intersected objects.
     * @param t_tool
     * The tool requesting the information.
     */
    Pair<SnapMode, IIsectFilter> getSnapInfo(T t_tool);

    /**
     * Gets the snap constraint that is allowed. For instance, a move may only be allowed
     * in the XY plane. Moving onto the ground or labels or grid lines might be okay,
     * but other objects would be disallowed.
     * @param t_tool
     * The tool requesting the information.
     */
    ISnapConstraint getSnapConstraint(T t_tool);

    /**
     * Gets the default constraint that does not have to be specified by using the
     * right-mouse button. For instance, on move, the default might be to go along
     * the XY plane, rather with respect to previous points.
     * @param t_tool
     * The tool requesting the information.
     */
    ISnapConstraint getDefaultConstraint(T t_tool);

    /**
     * Let the tool function know of keyPress activity.
     */
    void keyPressed(T tool, KeyEvent event);

    /**
     * Let the tool function know of keyRelease activity.
     */
    void keyReleased(T tool, KeyEvent event);

    /**
     * Let the tool function know of mouseEnter activity.
     */
    void mouseEntered(T tool, MouseEvent event);

    /**
     * Let the tool function know of mouseExit activity.
     */
    void mouseExited(T tool, MouseEvent event);

    /**
     * Let the tool function know of mousePress activity. Operation (if any)
     * occurs at tool.getP1().getConstrained(). Math coordinates are in Surface-Dc.
     */
    void mousePressed(T tool, MouseEvent event);

    /**
     * Let the tool function know of mouseRelease activity. Operation (if any)
     * occurs at tool.getP1().getConstrained(). Math coordinates are in Surface-Dc.
     */
    void mouseReleased(T tool, MouseEvent event);

    /**
     * Let the tool function know of mouseDrag activity. Operation (if any)
     * occurs at tool.getP1().getConstrained(). Math coordinates are in Surface-Dc.
     */
    void mouseDragged(T tool, MouseEvent event);

    /**
     * Let the tool function know of mouseMove activity. Operation (if any)
     * occurs at tool.getP1().getConstrained(). Math coordinates are in Surface-Dc.
     */
    void mouseMoved(T tool, MouseEvent event);

    /**
     * Let the tool function know of mouseWheel activity. By default this zooms
     * the view.
     */
    default void mouseWheelMoved(T tool, MouseWheelEvent event)
    {
        // Do default zooming behavior
        // zoom factor 1/(2^(100*r/surfaceWidth))
        double zoomFactor = 1 / Math.pow(2, event.getWheelRotation() * 100.0 / tool.getView().getSurface().getWidth());
        if (tool.enableZoomAboutPoint())
        {
            Point2d p_view = tool.getView().windowScreenToViewScreen(event.getPoint());
            tool.getView().zoomAboutPoint(zoomFactor, p_view);
        }
        else
        {
            tool.getView().zoom(zoomFactor);
        }
        tool.repaintSurface();
    }

    /**
     * Used by tool service to display the status message.
     *
     * Usually a status message can be retrieved from the GUI. This message
     * provides MOVE, ROTATE, ZOOM, etc.  For most functions, the value of
     * SnapInfo.getConstrained() will be returned.
     *
     * @return
     * The status message to use.
     */
    String getStatusMessage(T t_tool);

}
