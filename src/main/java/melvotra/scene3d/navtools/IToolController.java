package melvotra.scene3d.navtools;

import java.awt.Component;

import org.jscience.physics.units.Unit;

import melvotra.gui.colorscheme.ColorMgr;
import melvotra.gui.guiStatusMessage;
import melvotra.scene3d.nativebuffered.ModelScene;
import melvotra.scene3d.picking.GeomPicker;

/**
 * Tool functions operate on a component that provides coordinates. The
 * controller supplies that component and also specifies objects that should
 * be rendered by the tool function.
 */
public interface IToolController
{
    /**
     * Gets the component on which coordinates will be resolved.
     */
    Component getRenderComp();

    /**
     * Gets an array of ModelScenes that should rendered by the tool.
     */
    ModelScene[] getToolScenes();

    /**
     * Gets the color manager used for rendering tool information.
     */
    ColorMgr getColors();

    /**
     * Used by tool service to display the status message.
     */
    guiStatusMessage getStatusMessage();

    /**
     *
     * @return The GeomPicker that will be used by the tool for intersection.
     */
    GeomPicker getSnapper();
    
    /**
     * Gets the length units; the first one is used for value entry.
     */
    Unit[] getLengthUnits();
    
}
