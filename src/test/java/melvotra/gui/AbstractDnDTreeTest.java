/*
 * Drives a real drag with java.awt.Robot across an AbstractDnDTree shown in a JFrame. It checks
 * that the drop reaches the tree's IDnDTreeModel and moves a leaf from one folder into another.
 * FolderModel supplies the model side: it packages the selected paths, refuses drops onto leaves
 * or into a dragged subtree, and moves nodes by removing and reinserting them through the model.
 */
package melvotra.gui;

import static org.junit.Assert.assertEquals;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.junit.Test;

public class AbstractDnDTreeTest {
	/** Folders take any node that is not one of the dragged nodes or inside them. */
	private static class FolderModel extends DefaultTreeModel implements IDnDTreeModel {
		/**
		 * This flag is only set and read through setDragging and isDragging; nothing else in the
		 * model acts on it.
		 */
		private boolean d_dragging;

		FolderModel(DefaultMutableTreeNode root) {
			// Passing true makes the model use getAllowsChildren, so a folder created with
			// allowsChildren true is not treated as a leaf even when it is empty.
			super(root, true);
		}

		@Override public boolean isDragging()					{ return d_dragging; }
		@Override public void setDragging(boolean dragging)	{ d_dragging = dragging; }
		@Override public boolean isLeafDroppable(Object leaf)	{ return false; }

		@Override
		public IDragPacket preparePacket(List<TreePath> paths) {
			// Copies the list into a new ArrayList so the packet keeps the selection present when
			// the drag started.
			Collection<TreePath> selected = new ArrayList<>(paths);
			return () -> selected;
		}

		@Override
		public boolean canDrop(IDragPacket packet, Object target) {
			// Only nodes that allow children accept a drop, which rules out the leaves that
			// folder() creates.
			if (!(target instanceof DefaultMutableTreeNode) || !((TreeNode) target).getAllowsChildren())
				return false;
			for (TreePath p : packet.getSelectedPaths())
				if (((DefaultMutableTreeNode) p.getLastPathComponent()).isNodeDescendant((DefaultMutableTreeNode) target))
					return false;
			return true;
		}

		@Override
		public void drop(IDragPacket packet, Object target) {
			// With no index given, the node is appended after the target's current children.
			drop(packet, target, getChildCount(target));
		}

		@Override
		public void drop(IDragPacket packet, Object target, int index) {
			for (TreePath p : packet.getSelectedPaths()) {
				DefaultMutableTreeNode node = (DefaultMutableTreeNode) p.getLastPathComponent();
				// Within the same parent, removing a node that sits before the insertion point
				// shifts later indices down by one. For example, moving child 0 to index 3
				// actually inserts at 2.
				if (node.getParent() == target && getIndexOfChild(target, node) < index)
					index--;
				removeNodeFromParent(node);
				// Incrementing index keeps several dragged nodes in their selection order.
				insertNodeInto(node, (DefaultMutableTreeNode) target, index++);
			}
		}
	}

	private static DefaultMutableTreeNode folder(String name, String... leaves) {
		DefaultMutableTreeNode f = new DefaultMutableTreeNode(name, true);
		for (String l : leaves)
			f.add(new DefaultMutableTreeNode(l, false));
		return f;
	}

	private static Point center(JTree tree, int row) {
		Rectangle r = tree.getRowBounds(row);
		// The press point is at most 20 px into the row, so it lands on the label text even in a
		// wide row.
		Point p = new Point(r.x + Math.min(r.width / 2, 20), r.y + r.height / 2);
		javax.swing.SwingUtilities.convertPointToScreen(p, tree);
		return p;
	}

	@Test
	public void dragMovesALeafIntoAnotherFolderThroughTheModel() throws Exception {
		DefaultMutableTreeNode root = new DefaultMutableTreeNode("root", true);
		DefaultMutableTreeNode a = folder("A", "a1", "a2");
		DefaultMutableTreeNode b = folder("B", "b1");
		root.add(a);
		root.add(b);
		FolderModel model = new FolderModel(root);
		// One-element arrays let the lambdas run on the event thread store values that are read
		// here later.
		AbstractDnDTree[] tree = {null};
		JFrame[] frame = {null};
		Point[] from = {null}, to = {null};
		GuiTestSupport.onEdt(() -> {
			tree[0] = new AbstractDnDTree(model) {};
			tree[0].setRootVisible(false);
			// With the root hidden, B is row 1 only until A is expanded, so B is expanded first;
			// the rows then become A, a1, a2, B, b1.
			tree[0].expandRow(1);
			tree[0].expandRow(0);
			frame[0] = new JFrame("DnD");
			frame[0].add(tree[0]);
			frame[0].setBounds(100, 100, 300, 300);
			frame[0].setVisible(true);
		});
		Robot robot = new Robot();
		robot.setAutoDelay(30);
		robot.waitForIdle();
		// rows: A, a1, a2, B, b1 -- drag a1 onto the middle of folder B
		GuiTestSupport.onEdt(() -> {
			from[0] = center(tree[0], 1);
			to[0] = center(tree[0], 3);
		});
		robot.mouseMove(from[0].x, from[0].y);
		robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		// Moving in ten steps rather than one jump produces mouse-dragged events along the way,
		// which start the drag.
		for (int i = 1; i <= 10; i++)
			robot.mouseMove(from[0].x, from[0].y + (to[0].y - from[0].y) * i / 10);
		robot.delay(300);
		// The 1 px nudge after the pause gives one more move over the target before the release.
		robot.mouseMove(to[0].x + 1, to[0].y);
		robot.delay(300);
		robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		robot.waitForIdle();
		// An empty task waits until events queued by the drop have run.
		GuiTestSupport.onEdt(() -> {});
		try {
			assertEquals("[a2]", childNames(a));
			// a1 comes after b1 because a drop without an index appends.
			assertEquals("[b1, a1]", childNames(b));
		} finally {
			GuiTestSupport.onEdt(frame[0]::dispose);
		}
	}

	private static String childNames(DefaultMutableTreeNode n) {
		List<Object> names = new ArrayList<>();
		for (int i = 0; i < n.getChildCount(); i++)
			names.add(((DefaultMutableTreeNode) n.getChildAt(i)).getUserObject());
		return names.toString();
	}
}
