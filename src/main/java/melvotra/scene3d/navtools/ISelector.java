package melvotra.scene3d.navtools;

import java.awt.event.MouseEvent;

/**
 * Selects what lies under the mouse when a navigation function is clicked
 * rather than dragged.
 */
public interface ISelector<T extends CursorTool> {
    void select(T tool, MouseEvent event);
}
