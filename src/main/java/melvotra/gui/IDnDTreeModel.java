package melvotra.gui;

import java.util.Collection;
import java.util.List;

import javax.swing.tree.TreePath;
import javax.swing.tree.TreeModel;

/**
 * The model of an AbstractDnDTree: it decides where dragged nodes may be
 * dropped and moves them.
 */
public interface IDnDTreeModel extends TreeModel {

    /** The nodes being dragged. */
    interface IDragPacket {
        Collection<TreePath> getSelectedPaths();
    }

    boolean isDragging();
    void setDragging(boolean dragging);

    IDragPacket preparePacket(List<TreePath> paths);

    boolean canDrop(IDragPacket packet, Object target);

    /** Drops the packet's nodes into target. */
    void drop(IDragPacket packet, Object target);

    /** Drops the packet's nodes into target at child index. */
    void drop(IDragPacket packet, Object target, int index);

    /** @return true if nodes may be dropped on the leaf itself */
    boolean isLeafDroppable(Object leaf);
}
