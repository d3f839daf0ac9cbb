package melvotra.scene3d.navtools;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import melvotra.scene3d.picking.IIsectFilter;
import melvotra.scene3d.picking.ISnapConstraint;
import melvotra.util.Pair;

public abstract class AToolFunction<T extends CursorTool> implements IToolFunction<T>
{
    /**
     * Called when this tool function is activated.
     * @param t_tool
     * The tool that is activating this tool function.
     */
    public void activate(T t_tool)
    {
        // override if more functionality is needed
    }

    /**
     * Called when this tool function is deactivated.
     * @param t_tool
     * The tool that is deactivating this tool function.
     */
    public void deactivate(T t_tool)
    {
        // override if more functionality is needed
    }

    /**
     * Invoked to cancel the operation of the current tool function (similar to hitting
     * escape.
     * @param t_tool
     * The tool that is invoking this function.
     */
    public void cancel(T t_tool)
    {
        // override to provide functionality
    }

    /**
     * Gets the status message to show in the GUI.
     * @param t_tool
     * The tool that is asking.
     */
    public String getStatusMessage(T t_tool)
    {
        return null;
    }

    /**
     * Checks to see if drag guides should be drawn.
     */
    public boolean showDragGuides(T t_tool)
    {
        return false;
    }

    /**
     * Checks to see if a tool should be rendered.
     */
    public boolean isDrawable(T t_tool)
    {
        return true;
    }

    /**
     * Checks to see if zooming should occur around the mouse point (true) or the
     * model center (false).
     */
    public boolean enableZoomAboutPoint(T t_tool)
    {
        return true;
    }

    /**
     * Checks to see if alt-menu-access is enabled. This feature enables the normally
     * alt-key access of menu items.
     */
    public boolean isAltMenuAccessEnabled()
    {
        return true;
    }

    /**
     * Gets the snap information, either a specific SnapMode for snapping and/or
     * an IIsectFilter to allow/reject intersected objects.
     * @param t_tool
     * The tool requesting the information.
     */
    public Pair<SnapMode, IIsectFilter> getSnapInfo(T t_tool)
    {
        return new Pair<SnapMode, IIsectFilter>(SnapMode.NONE, null);
    }

    /**
     * Gets the snap constraint that is allowed. For instance, a move may only be allowed
     * in the XY plane. Moving onto the ground or labels or grid lines might be okay,
     * but other objects would be disallowed.
     * @param t_tool
     * The tool requesting the information.
     */
    public ISnapConstraint getSnapConstraint(T t_tool)
    {
        return null;
    }

    /**
     * Gets the default constraint that does not have to be specified by using the
     * right-mouse button. For instance, on move, the default might be to go along
     * the XY plane, rather with respect to previous points.
     * @param t_tool
     * The tool requesting the information.
     */
    public ISnapConstraint getDefaultConstraint(T t_tool)
    {
        return null;
    }

    /**
     * Let the tool function know of keyPress activity.
     */
    public void keyPressed(T tool, KeyEvent event)
    {

    }

    /**
     * Let the tool function know of keyRelease activity.
     */
    public void keyReleased(T tool, KeyEvent event)
    {

    }

    /**
     * Let the tool function know of mouseEnter activity.
     */
    public void mouseEntered(T tool, MouseEvent event)
    {

    }

    /**
     * Let the tool function know of mouseExit activity.
     */
    public void mouseExited(T tool, MouseEvent event)
    {

    }
}
