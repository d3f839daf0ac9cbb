/*
 * Routes each press, drag and release by mouse button. The first press picks d_owner from the
 * per-button array, and until the matching release only that function gets presses and drags.
 * Meanwhile current() makes the cursor, snapping, wheel and status queries follow the owner.
 * d_funcs holds each distinct non-null function once, in the order given, so a function named for
 * several buttons gets each broadcast event only once. Cancel and deactivate clear the owner
 * before forwarding, so a broken-off drag leaves no owner behind.
 */
package melvotra.scene3d.navtools;

import java.awt.Cursor;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.util.ArrayList;
import java.util.List;

import melvotra.scene3d.picking.IIsectFilter;
import melvotra.scene3d.picking.ISnapConstraint;
import melvotra.util.Pair;

/**
 * Joins several tool functions in one CursorTool, one per mouse button: a
 * press-drag-release goes to the function of the pressed button. Moves, keys,
 * enter and exit go to every function; the wheel and, between drags, the
 * cursor, snapping and status come from the first (primary) function.
 */
public class CompositeFunc<T extends CursorTool> implements IToolFunction<T> {
    /**
     * Index 0 is BUTTON1; entries may be null or repeat a function.
     */
    private final IToolFunction<T>[] d_byButton;
    /**
     * At least one non-null function is required: with none, this list is empty and current()
     * throws IndexOutOfBoundsException.
     */
    private final List<IToolFunction<T>> d_funcs = new ArrayList<IToolFunction<T>>();
    /**
     * Set by a press, cleared by the matching release, cancel or deactivate; null between drags.
     */
    private IToolFunction<T> d_owner;

    /**
     * @param byButton the functions for BUTTON1, BUTTON2 and BUTTON3 (null for none);
     * the first one given is the primary function.
     */
    @SafeVarargs
    public CompositeFunc(IToolFunction<T>... byButton) {
        d_byButton = byButton;
        for (IToolFunction<T> f : byButton) {
            // contains compares by equals, so a function given for two buttons is added once.
            if (f != null && !d_funcs.contains(f)) {
                d_funcs.add(f);
            }
        }
    }

    /**
     * The function of the drag in progress, else the primary function.
     */
    private IToolFunction<T> current() {
        return d_owner != null ? d_owner : d_funcs.get(0);
    }

    private IToolFunction<T> forButton(int button) {
        // BUTTON1 maps to 0 and BUTTON3 to 2; NOBUTTON (0) gives -1, and any index outside the
        // array gives null.
        int i = button - MouseEvent.BUTTON1;
        return i >= 0 && i < d_byButton.length ? d_byButton[i] : null;
    }

    @Override
    public Cursor getCursor(T tool) {
        return current().getCursor(tool);
    }

    @Override
    public void activate(T tool) {
        // Every function is activated, not just the primary one, in the order given.
        d_funcs.forEach(f -> f.activate(tool));
    }

    @Override
    public void deactivate(T tool) {
        d_owner = null;
        d_funcs.forEach(f -> f.deactivate(tool));
    }

    @Override
    public void cancel(T tool) {
        d_owner = null;
        d_funcs.forEach(f -> f.cancel(tool));
    }

    @Override
    public boolean isDrawable(T tool) {
        return current().isDrawable(tool);
    }

    @Override
    public boolean showDragGuides(T tool) {
        return current().showDragGuides(tool);
    }

    @Override
    public boolean enableZoomAboutPoint(T tool) {
        return current().enableZoomAboutPoint(tool);
    }

    @Override
    public boolean isAltMenuAccessEnabled() {
        // Alt menu access stays on only if every function allows it.
        return d_funcs.stream().allMatch(IToolFunction::isAltMenuAccessEnabled);
    }

    @Override
    public Pair<SnapMode, IIsectFilter> getSnapInfo(T tool) {
        return current().getSnapInfo(tool);
    }

    @Override
    public ISnapConstraint getSnapConstraint(T tool) {
        return current().getSnapConstraint(tool);
    }

    @Override
    public ISnapConstraint getDefaultConstraint(T tool) {
        return current().getDefaultConstraint(tool);
    }

    @Override
    public void keyPressed(T tool, KeyEvent event) {
        d_funcs.forEach(f -> f.keyPressed(tool, event));
    }

    @Override
    public void keyReleased(T tool, KeyEvent event) {
        d_funcs.forEach(f -> f.keyReleased(tool, event));
    }

    @Override
    public void mouseEntered(T tool, MouseEvent event) {
        d_funcs.forEach(f -> f.mouseEntered(tool, event));
    }

    @Override
    public void mouseExited(T tool, MouseEvent event) {
        d_funcs.forEach(f -> f.mouseExited(tool, event));
    }

    @Override
    public void mousePressed(T tool, MouseEvent event) {
        // While a drag is in progress, a press of another button goes to the owner, not to that
        // button's function.
        if (d_owner == null) {
            d_owner = forButton(event.getButton());
        }
        if (d_owner != null) {
            d_owner.mousePressed(tool, event);
        }
    }

    @Override
    public void mouseReleased(T tool, MouseEvent event) {
        IToolFunction<T> owner = d_owner;
        // A release of a different button is dropped, and the owner keeps the drag.
        if (owner != null && owner == forButton(event.getButton())) {
            // The owner is cleared before its callback, so queries made during the callback
            // already go to the primary function.
            d_owner = null;
            owner.mouseReleased(tool, event);
        }
    }

    @Override
    public void mouseDragged(T tool, MouseEvent event) {
        // Drags after a press on a button with no function are dropped.
        if (d_owner != null) {
            d_owner.mouseDragged(tool, event);
        }
    }

    @Override
    public void mouseMoved(T tool, MouseEvent event) {
        d_funcs.forEach(f -> f.mouseMoved(tool, event));
    }

    @Override
    public void mouseWheelMoved(T tool, MouseWheelEvent event) {
        // During a drag the wheel goes to the owner, otherwise to the primary function.
        current().mouseWheelMoved(tool, event);
    }

    @Override
    public String getStatusMessage(T tool) {
        return current().getStatusMessage(tool);
    }
}
