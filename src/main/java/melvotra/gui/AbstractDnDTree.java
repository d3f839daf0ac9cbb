/*
 * A JTree whose selected nodes can be dragged and dropped elsewhere in the same tree, with an
 * IDnDTreeModel deciding whether and how each drop happens. A drag gesture captures the selection,
 * paints the visible dragged rows into images and asks the model for a drag packet. During the
 * drag, the drop-target dragOver tracks the closest row, and the drag-source dragOver turns it
 * into a target node and child index, which paintComponent shows as a line. drop passes the packet
 * to the model, and dragDropEnd resets the shared drag state and reselects the nodes. A one-second
 * timer toggles a node whose expander icon is hovered.
 */
package melvotra.gui;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceContext;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;

import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.plaf.basic.BasicTreeUI;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import melvotra.util.Pair;

public abstract class AbstractDnDTree
extends JTree
implements DragGestureListener, DropTargetListener, DragSourceListener
{
	/**
	 * Parent passed to SwingUtilities.paintComponent when cell components are painted into images;
	 * it is never displayed.
	 */
	private final static Container CONTAINER = new Container();
	/**
	 * One rectangle, shared by all instances and reused by every getExpandedIconBounds call, so
	 * callers must read the result before the next call rather than keep it.
	 */
	private final static Rectangle ICON_BOUNDS = new Rectangle();

	/**
	 * Zones of a row as returned by getCursorPos: the expander icon, then the top, middle and
	 * bottom thirds.
	 */
	private static final int ON_ICON = 0;
	private static final int ABOVE = 1;
	private static final int INSIDE = 2;
	private static final int BELOW = 3;

	/**
	 * The only flavor TransferAdapter offers; the transfer carries the dragged node objects as an
	 * Object array.
	 */
	private static final DataFlavor FLAVOR_OBJ_ARR = new DataFlavor(Object[].class, "Objects in PyroSim's Tree");
	private static final DataFlavor[] FLAVORS = new DataFlavor[] { FLAVOR_OBJ_ARR };


	/**
	 * Drag images and drop feedback are painted at 80% opacity over the tree.
	 */
	private final Composite ALPHA_COMPOSITE = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.8f);

	/**
	 * Row snapshots filled by prepareDragPacket and cleared in dragDropEnd.
	 */
	private final List d_renderNodes;
	/**
	 * Drag origin and latest pointer location; their difference offsets the snapshots, e.g.
	 * dragging from (10,40) to (10,70) draws every row image 30 pixels lower.
	 */
	private final Point d_mouseDown, d_mouseCurrent;

	private final Timer d_hover;
	/**
	 * d_hoverFeedback is true from a hover restart until the next stop, and makes paintComponent
	 * outline the hovered expander icon in red.
	 */
	private boolean d_hoverFeedback, d_canHover;

	/**
	 * Drag state shared by the listener callbacks; a drop index of -1 means dropping onto
	 * d_dropTarget itself, while an index of 0 or more means inserting among its children.
	 */
	private IDnDTreeModel.IDragPacket d_dragPacket;
	private Object d_dropTarget;
	private int d_dropIndex;
	/**
	 * Set only when drop() handed the packet to the model, so dragDropEnd knows whether to select
	 * the nodes at their new place.
	 */
	private boolean d_dropped;

	private final DragSource d_dragSource;
	/**
	 * Node row closest to the pointer, written by the drop-target dragOver and read by the
	 * drag-source dragOver, the hover timer and dragDropEnd.
	 */
	private TreePath d_lastPath;
	private final Comparator d_sorter;

	/**
	 * When false, collapsing a node leaves the selection alone instead of letting JTree change it.
	 */
	private boolean d_selectParentOnCollapse = true;

	public AbstractDnDTree(final IDnDTreeModel model) {
		super(model);

        d_mouseDown = new Point();
        d_mouseCurrent = new Point();

		d_renderNodes = new ArrayList();

		d_lastPath = null;

		d_dropTarget = null;
		d_dropIndex = -1;
		d_dropped = false;


        // cleared once the hover timer starts, set again when it is stopped
        d_canHover = true;

		d_sorter = new PathSorter();
		// Only move gestures are recognised, and the tree itself receives the gesture and the
		// drag-source events.
		d_dragSource = DragSource.getDefaultDragSource();
		d_dragSource.createDefaultDragGestureRecognizer(
			this,
			DnDConstants.ACTION_MOVE,
			this);

		// Routes drop events on this tree to the DropTargetListener methods below.
		new DropTarget(this, this);

		d_hover = new HoverTimer();

		// swallows presses on already selected nodes so a drag keeps the selection
        new MultiSelectHack(this);
	}

	public void setSelectNodeOnCollapse(final boolean select) {
		d_selectParentOnCollapse = select;
	}
	public boolean selectNodeOnCollapse() { return d_selectParentOnCollapse; }

    @Override
    public void collapsePath(final TreePath path) {
		if ( d_selectParentOnCollapse )
			super.collapsePath(path);
		else {
			// Swapping the selection model out for the collapse keeps JTree from moving the
			// selection; the original model is put back afterwards.
			final TreeSelectionModel model = getSelectionModel();
			setSelectionModel(null);
			super.collapsePath(path);
			setSelectionModel(model);
		}
	}

    @Override
    public void collapseRow(final int i) {
		if ( d_selectParentOnCollapse )
			super.collapseRow(i);
		else {
			final TreeSelectionModel model = getSelectionModel();
			setSelectionModel(null);
			super.collapseRow(i);
			setSelectionModel(model);
		}
	}

    /**
     * Only while the model reports a drag, it overlays the row images shifted by the pointer
     * offset, a black line at the insertion point, and the hover outline, then restores the
     * caller's composite.
     */
    @Override
    public void paintComponent(final Graphics graphics) {
		super.paintComponent(graphics);
		if ( !getDnDModel().isDragging() )
			return;

		final Graphics2D g2  = (Graphics2D)graphics;
		final Composite composite = g2.getComposite();
		g2.setComposite(ALPHA_COMPOSITE);

		try {
			final int dx = d_mouseCurrent.x - d_mouseDown.x;
			final int dy = d_mouseCurrent.y - d_mouseDown.y;

			for (int i = 0; i < d_renderNodes.size(); i++) {
				final Image img = ((RenderNode)d_renderNodes.get(i)).nodeImg;
				final Rectangle rect = ((RenderNode)d_renderNodes.get(i)).bounds;

				g2.drawImage(img, rect.x + dx, rect.y + dy, this);
			}
		} catch (final NullPointerException e) {
			e.printStackTrace();
		}

		try {
			int y;
			// The drop target is the selected path, because dragOver selects it. With no children,
			// the line goes under the target row. With an index past the end, e.g. index 3 of 3
			// children, it goes under child 2. Otherwise it goes on top of the child at the index.
			// Uniform row height is assumed.
			if ( d_dropIndex >= 0 ) {
				final TreePath selPath = getSelectionModel().getSelectionPath();
				final int count = getModel().getChildCount(d_dropTarget);
				if ( count == 0 )
					y = (getRowForPath(selPath)+1) * getRowHeight();
				else {
					if ( count <= d_dropIndex ) {
						final TreePath lastPath = selPath.pathByAddingChild(getModel().getChild(d_dropTarget, d_dropIndex - 1));
						y = (getRowForPath(lastPath)+1) * getRowHeight();
					}
					else {
						final TreePath nextPath = selPath.pathByAddingChild(getModel().getChild(d_dropTarget, d_dropIndex));
						y = getRowForPath(nextPath) * getRowHeight();
					}
				}

				graphics.setColor(Color.BLACK);
				graphics.drawLine(0, y, getWidth(), y);
	        }
		} catch (final NullPointerException e) {
			e.printStackTrace();
		}

	    if ( d_hoverFeedback ) {
	    	graphics.setColor(Color.RED);

	    	g2.draw(getExpandedIconBounds(d_lastPath));
	    }

		g2.setComposite(composite);
	}

	public IDnDTreeModel getDnDModel() { return (IDnDTreeModel)getModel(); }

	/**
	 * Sorts the selection into row order and paints a RenderNode only for rows inside a band from
	 * one viewport height above the view to one below it. For example, a view at y 200 with height
	 * 100 gives a band of 100 to 400. Every selected path still goes to the model's packet,
	 * whether or not it got an image.
	 */
	protected IDnDTreeModel.IDragPacket prepareDragPacket() {
		// prepare drag packet -- draw the drag picture
		final TreePath[] nodePaths = getSelectionModel().getSelectionPaths();
		Arrays.sort(nodePaths, d_sorter);

		final TreeCellRenderer cellRenderer = getCellRenderer();
		final Rectangle visRect = getVisibleRect();
		final int startShow = Math.max(0, visRect.y-visRect.height);
		final int endShow = visRect.y+2*visRect.height;
		for (int i = 0; i < nodePaths.length; i++) {
			final Rectangle bounds = this.getPathBounds(nodePaths[i]);

			// this will return null if user tried dragging an invisible path
			// which is possible through the root node/path
			if ( bounds == null )
				continue;

			final int start = bounds.y;
			final int end = bounds.y + bounds.height;

			if ( start >= endShow || end <= startShow )
				continue;

			// Rendered as unselected, collapsed, not focused leaf in row 0, so the image shows the
			// plain cell.
			final Component c = cellRenderer.getTreeCellRendererComponent(this, nodePaths[i].getLastPathComponent(), false, false, false, 0, false);
			d_renderNodes.add(new RenderNode(c, bounds));
		}

		return getDnDModel().preparePacket(Arrays.asList(nodePaths));
	}

	/**
	 * Estimates the expander icon box from the row bounds, since BasicTreeUI exposes only the icon
	 * and the indent. Example: a 9x9 icon, a row at (40,60) and an indent of 13 give x
	 * 40-13-5+1=23, y 60+5-2=63 and size 10x10. A path with no bounds yields an empty box at the
	 * origin.
	 */
	public Rectangle getExpandedIconBounds(final TreePath path) {
		final BasicTreeUI ui = (BasicTreeUI)this.getUI();
		final Rectangle bounds = getPathBounds(path);
		if ( bounds == null ) {
			ICON_BOUNDS.setBounds(0, 0, 0, 0);
			return ICON_BOUNDS;
		}

		// there's got to be a way to get this info directly...

		final int width  = ui.getExpandedIcon().getIconWidth() + 1;
		final int height = ui.getExpandedIcon().getIconHeight() + 1;

		final int x = bounds.x - ui.getRightChildIndent() - width / 2 + 1;
		final int y = bounds.y + height/2 - 2;

		ICON_BOUNDS.setBounds(x, y, width, height);
		return ICON_BOUNDS;
	}

	/**
	 * The icon test wins first, then the row height is split in thirds by integer division. For a
	 * row at y 32 with height 18, a pointer above y 38 is ABOVE, above y 44 is BELOW, and 38 to 44
	 * is INSIDE.
	 */
	private int getCursorPos(final TreePath path, final Point pt) {
		final Rectangle bounds = getPathBounds(path);

		if ( getExpandedIconBounds(path).contains(pt) )
			return ON_ICON;

		if ( bounds.y + bounds.height/3 > pt.y )
			return ABOVE;
		else if ( bounds.y + 2 * (bounds.height/3) < pt.y )
			return BELOW;


		return INSIDE;
	}

    /**
     * Like getPathForLocation, but a point on the expander icon of the closest non-leaf row also
     * counts; otherwise null.
     */
    public TreePath getExtendedPathForLocation(final int x, final int y) {
		final TreePath path = getClosestPathForLocation(x, y);
		if ( getPathBounds(path).contains(x, y) )
			return path;
		else if ( getModel().isLeaf(path.getLastPathComponent()) )
			return null;
		else if ( getExpandedIconBounds(path).contains(x, y) )
			return path;
		return null;
	}

    /**
     * Same test, also reporting TRUE when the hit was on the expander icon and FALSE when it was
     * on the row.
     */
    public Pair<TreePath,Boolean> getExtendedPathForLocationEx(final int x, final int y) {
		final TreePath path = getClosestPathForLocation(x, y);
		if ( getPathBounds(path).contains(x, y) )
			return new Pair<TreePath,Boolean>(path, Boolean.FALSE);
		else if ( getModel().isLeaf(path.getLastPathComponent()) )
			return null;
		else if ( getExpandedIconBounds(path).contains(x, y) )
			return new Pair<TreePath,Boolean>(path, Boolean.TRUE);
		return null;
	}

	public boolean isOverExpansionIcon(final TreePath path, final int x, final int y) {
		return getExpandedIconBounds(path).contains(x, y);
	}

	/**
	 * TreePath.isDescendant also accepts the path itself, so a dragged path counts as its own
	 * parent too.
	 */
	protected boolean isOwnParent(final List pathsToDrag, final TreePath pathToTest) {
		for (int i = 0; i < pathsToDrag.size(); i++) {
			if ( ((TreePath)pathsToDrag.get(i)).isDescendant(pathToTest) ) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A drag starts only from a press on a selected row. The selection is cleared after
	 * prepareDragPacket has read it, because from then on the selection marks the drop target.
	 */
	public void dragGestureRecognized(final DragGestureEvent event) {
		final TreePath[] paths = getSelectionModel().getSelectionPaths();
		if ( paths == null || paths.length == 0 )
			return;

		d_mouseDown.setLocation(event.getDragOrigin());
		d_mouseCurrent.setLocation(event.getDragOrigin());

		final TreePath eventPath = getPathForLocation(d_mouseDown.x, d_mouseDown.y);
		if ( ( eventPath == null ) || !getSelectionModel().isPathSelected(eventPath) )
			return;

		final Object objs[] = new Object[paths.length];
		for (int i = 0; i < objs.length; i++) {
			objs[i] = paths[i].getLastPathComponent();
		}

		final Cursor cursor = selectCursor(event.getDragAction());
		final Transferable transferable = new TransferAdapter(objs);

		d_dragSource.startDrag(event, cursor, transferable, this);

		d_dragPacket = prepareDragPacket();
		getDnDModel().setDragging(true);

		getSelectionModel().clearSelection();
	}

	private Cursor selectCursor(final int action) {
		switch (action) {
			case DnDConstants.ACTION_MOVE:
				return DragSource.DefaultMoveDrop;
			default:
				return Cursor.getDefaultCursor();
		}
	}

	public void dragEnter(final DropTargetDragEvent event) {}
	/**
	 * Only records the pointer and replaces d_lastPath when the closest row shows a different
	 * node; the drag-source dragOver acts on them.
	 */
	public void dragOver(final DropTargetDragEvent event) {
		d_mouseCurrent.setLocation(event.getLocation());

		final TreePath curPath = getClosestPathForLocation(d_mouseCurrent.x, d_mouseCurrent.y);
		if ( d_lastPath == null || curPath.getLastPathComponent() != d_lastPath.getLastPathComponent() )
			d_lastPath = curPath;

	}

	public void dropActionChanged(final DropTargetDragEvent event) {
	}

	public void dragExit(final DropTargetEvent event) {
	}

	/**
	 * A refused target leaves the state untouched. Stopping the timer also clears the red hover
	 * outline.
	 */
	public void drop(final DropTargetDropEvent event) {
		if ( !getDnDModel().canDrop(d_dragPacket, d_dropTarget) ) {
			return;
		}

		d_hover.stop();
		if ( d_dropIndex >= 0 ) {
			getDnDModel().drop(d_dragPacket, d_dropTarget, d_dropIndex);
		}
		else {
			getDnDModel().drop(d_dragPacket, d_dropTarget);
		}

		d_dropped = true;
   	}

	public void dragEnter(final DragSourceDragEvent event) {}
	/**
	 * Needs d_lastPath to hold at least two components, since the parent is its second-to-last
	 * one. A leaf the model won't take as a target is treated as a slot among its parent's
	 * children.
	 */
	public void dragOver(final DragSourceDragEvent event) {
		final Object newOver =  d_lastPath.getLastPathComponent();
		final Object parent = d_lastPath.getPath()[d_lastPath.getPathCount() - 2];

		final DragSourceContext context = event.getDragSourceContext();

		// Okay, so the issue here is that each of the objects contained within
		// this tree are not necessarily of the same variety; some could be leaves
		// while other could possess children. This makes it tricky for dnd-ing to
		// leaves. The results will be that you drop in (on) the parent node,
		// not the actual leaf in question.
		if ( getModel().isLeaf(newOver) && !getDnDModel().isLeafDroppable(newOver) )
			dragOverLeaf(context, parent, newOver, d_mouseCurrent.x, d_mouseCurrent.y);
		else
			dragOverNonLeaf(context, parent, newOver, d_mouseCurrent.x, d_mouseCurrent.y);
		autoscroll(d_mouseCurrent);
		repaint();

	}
	/**
	 * The drop goes into the parent next to the leaf, after it when the pointer is in the lower
	 * half. For example, a leaf at index 2 in a row at y 50 with height 20 and a pointer at y 65
	 * gives index 3. Selecting the parent places the insertion line.
	 */
	private void dragOverLeaf(final DragSourceContext context, final Object parent, final Object over, final int x, final int y) {
		boolean canDrop = getDnDModel().canDrop(d_dragPacket, parent);
		final Rectangle bounds = getPathBounds(d_lastPath);
		final boolean afterOver = d_mouseCurrent.y > bounds.y + bounds.height / 2;

		if ( canDrop ) {
			d_dropTarget = parent;
	    	d_dropIndex = getModel().getIndexOfChild(parent, over);
	    	if ( afterOver )
	    		d_dropIndex++;
	    	getSelectionModel().setSelectionPath(d_lastPath.getParentPath());

	    	context.setCursor(DragSource.DefaultMoveDrop);
		}
		else {
			d_dropTarget = null;
	    	d_dropIndex = -1;
	    	getSelectionModel().clearSelection();

	    	context.setCursor(DragSource.DefaultMoveNoDrop);
		}
	}
	/**
	 * Maps the zone to a target. ABOVE inserts before the node in its parent. INSIDE drops onto
	 * the node. ON_ICON does too and starts the hover timer. BELOW inserts as the first child when
	 * the node is expanded, otherwise after it among its siblings. Only ON_ICON leaves the timer
	 * running.
	 */
	private void dragOverNonLeaf(final DragSourceContext context, final Object parent, final Object over, final int x, final int y) {
		final int pos = getCursorPos(d_lastPath, d_mouseCurrent);
		TreePath selPath = null;

		if ( isExpanded(d_lastPath) ) {
			switch(pos) {
			case ON_ICON:
				d_dropTarget = over;
				d_dropIndex = -1;
				selPath = d_lastPath;

				// restart the hover timer, which expands the node
				// if it finished by collapsing this guy
				if ( !d_hover.isRunning() )
					d_hover.restart();

				break;
			case ABOVE:
		    	d_dropTarget = parent;
		    	d_dropIndex = getModel().getIndexOfChild(parent, over);
				selPath = d_lastPath.getParentPath();

				d_hover.stop();
				break;
			case BELOW:
				d_dropTarget = over;
		    	d_dropIndex = 0;
				selPath = d_lastPath;

				d_hover.stop();
				break;
			case INSIDE:
				d_dropTarget = over;
				d_dropIndex = -1;
				selPath = d_lastPath;

				d_hover.stop();
				break;
			default:
				assert(false);
			}
		}
		else {
			switch(pos) {
			case ON_ICON:
				d_dropTarget = over;
				d_dropIndex = -1;
				selPath = d_lastPath;

				// restart the hover timer, which expands the node
				// if it finished by collapsing this guy
				if ( !d_hover.isRunning() )
					d_hover.restart();

				break;
			case ABOVE:
		    	d_dropTarget = parent;
		    	d_dropIndex = getModel().getIndexOfChild(parent, over);
				selPath = d_lastPath.getParentPath();

				d_hover.stop();
				break;
			case BELOW:
		    	d_dropTarget = parent;
		    	d_dropIndex = getModel().getIndexOfChild(parent, over) + 1;
		    	selPath = d_lastPath.getParentPath();

				d_hover.stop();
				break;
			case INSIDE:
		    	d_dropTarget = over;
		    	d_dropIndex = -1;
				selPath = d_lastPath;

				d_hover.stop();
				break;
			default:
				assert(false);
			}
		}

		// A refused target clears the selection and target, so paintComponent draws no line.
		if ( getDnDModel().canDrop(d_dragPacket, d_dropTarget) ) {
	    	getSelectionModel().setSelectionPath(selPath);

			context.setCursor(DragSource.DefaultMoveDrop);
		}
		else {
	    	getSelectionModel().clearSelection();
			d_dropTarget = null;
			d_dropIndex = -1;

	    	context.setCursor(DragSource.DefaultMoveNoDrop);
		}

	}
	public void dropActionChanged(final DragSourceDragEvent event) {
	}
	/**
	 * Shows the no-drop cursor once the pointer leaves the tree.
	 */
	public void dragExit(final DragSourceEvent event) {
		event.getDragSourceContext().setCursor(DragSource.DefaultMoveNoDrop);
	}
	/**
	 * Copies the drag state before resetting it. If nothing dropped, the packet's original paths
	 * are reselected. Otherwise each dragged node is selected under the drop target's path, taken
	 * as the prefix of d_lastPath. For example, with last path [root,A,B], target A and dragged X
	 * and Y, the new selection is [root,A,X] and [root,A,Y].
	 */
	public void dragDropEnd(final DragSourceDropEvent event) {
		final IDnDTreeModel.IDragPacket oldPack = d_dragPacket;
		final Object         oldDrop = d_dropTarget;
		final TreePath       oldLast = d_lastPath;
		final boolean        dropped = d_dropped;

		// reset variables
		d_dragPacket = null;
		d_dropTarget = null;
		d_dropIndex  = -1;
		d_dropped    = false;
		d_renderNodes.clear();

		// nix old selection
		getSelectionModel().clearSelection();

		// select the dropped nodes (if drop occurred and was successful)
		final Collection selection;
		if ( !dropped )
			selection = oldPack.getSelectedPaths();
		else if ( oldLast != null ) {
			final Deque path = new ArrayDeque();
			for (int i = 0; i < oldLast.getPathCount(); i++) {
				final Object comp = oldLast.getPathComponent(i);
				if ( comp == oldDrop ) {
					break;
				}
				path.addLast(comp);
			}
			path.addLast(oldDrop);


			final Collection packSelect = oldPack.getSelectedPaths();
			final List dropSelect = new ArrayList(packSelect.size());

			for (final Iterator iter = packSelect.iterator(); iter.hasNext(); ) {
				path.addLast(((TreePath)iter.next()).getLastPathComponent());
				dropSelect.add(new TreePath(path.toArray(new Object[path.size()])));
				path.removeLast();
			}

			selection = dropSelect;
		}
		else
			selection = Collections.EMPTY_LIST;

		getSelectionModel().setSelectionPaths((TreePath[])selection.toArray(new TreePath[selection.size()]));
		// Clearing the dragging flag stops the overlay on the following repaint.
		getDnDModel().setDragging(false);
		repaint();
	}

	/**
	 * Row 0 and rows out of range never scroll. A pointer within 12 pixels of the top, counting
	 * the tree's own y, reveals the row above; otherwise it reveals the row below.
	 */
	private void autoscroll(final Point pt) {
		final int row = getClosestRowForLocation(pt.x, pt.y);

		if ( row < 0 || row == 0 || row >= getRowCount())
			return;

		final boolean scrollUp = (pt.y + getBounds().y <= 12);
		if ( scrollUp )
			scrollRowToVisible(row-1);
		else
			scrollRowToVisible(row+1);
	}

	/**
	 * One-shot timer firing after 1000 ms. restart does nothing until stop runs again, so repeated
	 * ON_ICON events don't keep pushing the deadline back; both methods keep the hover flags in
	 * step.
	 */
	private class HoverTimer
	extends Timer
	{
		public HoverTimer() {
			super(1000, new HoverTimerListener());
			setRepeats(false);
		}

		public void restart() {
			if ( d_canHover ) {
				super.restart();
				d_hoverFeedback = true;
				d_canHover = false;
			}
		}
		public void stop() {
			super.stop();
			d_hoverFeedback = false;
			d_canHover = true;
		}

	}

	/**
	 * Toggles the node in d_lastPath, the row nearest the pointer when the timer fires.
	 */
	private class HoverTimerListener
	implements ActionListener
	{
		public void actionPerformed(final ActionEvent event) {
			if ( isExpanded(d_lastPath) )
				collapsePath(d_lastPath);
			else
				expandPath(d_lastPath);
		}

	}

	/**
	 * Orders paths by display row; getRowForPath gives -1 for hidden paths, so they sort first.
	 */
	private class PathSorter
	implements Comparator<TreePath>
	{
		public int compare(final TreePath a, final TreePath b) {
			final int rowa = getRowForPath(a);
			final int rowb = getRowForPath(b);

			return rowa - rowb;
		}
	}

    private class MultiSelectHack
	extends MouseAdapter
	{
    	/**
    	 * Removing and re-adding the existing listeners puts this one first, so it sees each press
    	 * before the others.
    	 */
    	public MultiSelectHack(final JTree tree) {
    		// remove all mouse listeners
    		final MouseListener[] listeners = tree.getMouseListeners();
    		for (int i = 0; i < listeners.length; i++) {
				tree.removeMouseListener(listeners[i]);
			}

    		// add the hack
    		tree.addMouseListener(this);

    		// re-add all the other mouse listeners
    		for (int i = 0; i < listeners.length; i++) {
				tree.addMouseListener(listeners[i]);
			}
    	}

        @Override
        public void mousePressed(final MouseEvent event) {
            // A plain or Shift left press on a row already selected is consumed; a Ctrl press
            // passes through.
            if ( event.getButton() == MouseEvent.BUTTON1
            	&& !event.isControlDown() ) {

	            final JTree tree = (JTree)event.getSource();
	            final TreePath[] paths = tree.getSelectionPaths();
	            if ( paths == null || paths.length == 0 )
	            	return;

	            final TreePath currentPath = getPathForLocation(event.getX(), event.getY());
	            if ( currentPath == null )
					return;

	            boolean cont = false;
	            for (int i = 0; i < paths.length && !cont; i++) {
					cont = paths[i].equals(currentPath);
				}

            	if ( cont ) {
            		// stops further propagation of the mouse event
	                event.consume();
            	}
            }
        }

    }

	/**
	 * Returns the same node array whichever flavor is asked for.
	 */
	private class TransferAdapter
	implements Transferable
	{
		private final Object d_obj;

		public TransferAdapter(final Object obj) {
			d_obj = obj;
		}

        public DataFlavor[] getTransferDataFlavors() {
        	return FLAVORS;
        }

        public boolean isDataFlavorSupported(final DataFlavor flavor) {
			return flavor.equals(FLAVOR_OBJ_ARR);
		}

        public Object getTransferData(final DataFlavor flavor ) throws UnsupportedFlavorException, IOException {
			return d_obj;
		}
	}

	/**
	 * Paints the renderer component at its preferred size into an ARGB image, and keeps the row
	 * bounds where it is drawn.
	 */
	private class RenderNode {
		public final Image nodeImg;
		public final Rectangle bounds;

		public RenderNode(final Component c, final Rectangle rect) {
			final int width = c.getPreferredSize().width;
			final int height = c.getPreferredSize().height;

			nodeImg = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
			final Graphics graphics = nodeImg.getGraphics();
			SwingUtilities.paintComponent(graphics, c, CONTAINER, 0, 0, width, height);
			c.paint(graphics);
			graphics.dispose();

			bounds = rect;
		}
	}
}
