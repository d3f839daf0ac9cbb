/*
 * Keeps a registry of tools, each with one action shared by a toolbar toggle button and a radio
 * menu item, switches the current tool, and forwards the target component's input events to it.
 * Selecting a button or menu item sets the action's selected key, and ToolActivatedListener turns
 * that into setCurrentTool. That call keeps a stack of ToolMode entries in which a modal tool sits
 * above the tool it should return to. As tool listener of the current tool, the manager receives
 * toolEnded and pops back to the tool underneath unless the modal mode is pinned sticky.
 * EventDispatcher is attached to the target only while a tool is current, and it drops repeated
 * presses and unmatched releases.
 */
package melvotra.gui.tool;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JToggleButton;

import melvotra.Intl;
import melvotra.gui.Application;
import melvotra.gui.BooleanAction;
import melvotra.gui.DecoratedIcon;
import melvotra.gui.guiUtil;
import melvotra.util.LinkedIdentityHashSet;

public class ToolManager implements IToolListener
{
	private final Component d_target;
	private		Tool								d_currentTool;
	private final ToolPropsAction	d_propsAction;
	private final ButtonGroup			d_toolbarGroup;
	private final ButtonGroup			d_menuGroup;
	/**
	 * Keyed by identity, so a tool is found only through the same instance, never through equals.
	 */
	private final Map<Tool, ToolProps> d_tools;
	private final ToolActivatedListener d_toolListener;
	private final EventDispatcher		d_eventDispatcher;
	/**
	 * The top entry is the current tool's mode, and entries below it are tools to return to when a
	 * modal tool ends.
	 */
	private final Stack<ToolMode>		d_toolStack;
	private final Set<ToolChangeListener>	d_toolChangeListeners;
	private final static ImageIcon s_stickyIcon = guiUtil.loadTeciIcon("pin.png");

	// -----------------------------------------------------------------------------------------------
	public interface ToolChangeListener
	{
		/**
		 * Called once the tool stack is updated, but before the old tool is deactivated or the new
		 * one activated; either argument may be null.
		 */
		void toolWillChanged(Tool oldTool, Tool newTool);
	}

	// -----------------------------------------------------------------------------------------------
	private class ToolMode
	{
		public final Tool	tool;
		/**
		 * Set only for modal tools, as setCurrentTool shows; only then can the user toggle
		 * stickiness and is the pin icon drawn.
		 */
		private final boolean d_stickyModifiable;
		private final MouseAdapter d_stickyListener;
		// ------------------------------------------------------------------------------------
		public ToolMode(Tool tool, boolean sticky, boolean stickyModifiable)
		{
			this.tool = tool;
			d_stickyModifiable = stickyModifiable;
			if(d_stickyModifiable)
			{
				// The press flag makes a release toggle stickiness only after this listener saw
				// the button-1 press, so a press made before begin attached it is ignored.
				d_stickyListener = new MouseAdapter()
				{
					private boolean d_pressed = false;
					@Override
					public void mousePressed(MouseEvent evt)
					{
						if(evt.getButton() == MouseEvent.BUTTON1)
						d_pressed = true;
					}
					@Override
					public void mouseReleased(MouseEvent evt)
					{
						if(evt.getButton() == MouseEvent.BUTTON1 && d_pressed)
						{
							d_pressed = false;
							setSticky(!isSticky());
						}
					}
				};
			}
			else
				d_stickyListener = null;
			// The field initializer for d_sticky runs before this constructor body, so this
			// assignment is the value that holds.
			d_sticky = sticky;
		}
		// ------------------------------------------------------------------------------------
		private boolean d_sticky = false;
		public boolean isSticky()
		{
			return d_sticky;
		}
		public void setSticky(boolean v)
		{
			// A non-modifiable mode keeps its constructor value and never gets a pin icon.
			if(!d_stickyModifiable)
				return;
			d_sticky = v;
			AbstractButton btn = getToolbarButton(tool);
			// The pin is drawn over an existing icon through DecoratedIcon, or used alone if the
			// button has none; clearing undoes either case by unwrapping to the base icon or
			// dropping the bare pin.
			if(d_sticky)
				btn.setIcon(btn.getIcon() != null ? new DecoratedIcon(btn.getIcon(), s_stickyIcon, 3) : s_stickyIcon);
			else
			{
				Icon icon = btn.getIcon();
				if(icon instanceof DecoratedIcon)
					btn.setIcon(((DecoratedIcon)icon).getBase());
				else if(icon == s_stickyIcon)
					btn.setIcon(null);
			}
		}
		// ------------------------------------------------------------------------------------
		void begin()
		{
			// Draws the pin for a mode created already sticky, such as one rebuilt by toolEnded,
			// before listening for clicks.
			setSticky(d_sticky);
			if(d_stickyListener != null)
				getToolbarButton(tool).addMouseListener(d_stickyListener);
		}
		// ------------------------------------------------------------------------------------
		void end()
		{
			// Undoes begin, leaving the toolbar button as it was before the mode started.
			if(d_stickyListener != null)
				getToolbarButton(tool).removeMouseListener(d_stickyListener);
			if(isSticky())
				setSticky(false);
		}
	}

	// -----------------------------------------------------------------------------------------------
	protected static class EventDispatcher implements KeyListener,
					MouseMotionListener, MouseListener, MouseWheelListener
	{
		/**
		 * Key codes and button numbers whose press was forwarded and whose release has not been
		 * seen yet.
		 */
		private final Set<Integer>	d_pressedKeys, d_pressedBtns;
		private Tool								d_tool;

		private static boolean isEnabled(ComponentEvent evt)
		{
			// With no application object, input is never treated as blocked.
			Application app = Application.getApp();
			if(app == null)
				return true;
			return !app.isInputBlocking(evt.getComponent());
		}

		private EventDispatcher()
		{
			d_pressedKeys = new HashSet<>();
			d_pressedBtns = new HashSet<>();
		}

		public void setTool(Tool v)
		{
			d_tool = v;
			// Clearing both sets keeps a new tool from receiving releases or drags for presses
			// that went to the previous tool.
			d_pressedKeys.clear();
			d_pressedBtns.clear();
		}

		@Override
		public void keyPressed(KeyEvent e)
		{
			if(!isEnabled(e))
				return;
			// Set.add returns false for a key already held, so auto-repeated presses reach the
			// tool once, and keyReleased forwards only after a forwarded press.
			if(d_pressedKeys.add(e.getKeyCode()))
				d_tool.keyPressed(e);
		}

		@Override
		public void keyReleased(KeyEvent e)
		{
			if(!isEnabled(e))
				return;
			if(d_pressedKeys.remove(e.getKeyCode()))
				d_tool.keyReleased(e);
		}
		@Override
		public void keyTyped(KeyEvent e)
		{
			if(!isEnabled(e))
				return;
			d_tool.keyTyped(e);
		}

		@Override
		public void mousePressed(MouseEvent e)
		{
			if(!isEnabled(e))
				return;
			if(d_pressedBtns.add(e.getButton()))
				d_tool.mousePressed(e);
		}

		private static boolean testBit(int flags, int mask)
		{	return (flags & mask) == mask;	}

		@Override
		public void mouseDragged(MouseEvent e)
		{
			if(!isEnabled(e))
				return;
			int flags = e.getModifiersEx();
			boolean btn1 = testBit(flags, MouseEvent.BUTTON1_DOWN_MASK);
			boolean btn2 = testBit(flags, MouseEvent.BUTTON2_DOWN_MASK);
			boolean btn3 = testBit(flags, MouseEvent.BUTTON3_DOWN_MASK);
			// Forwarded only if a held button 1 to 3 also had its press forwarded, so a drag that
			// began while input was blocked reaches no tool.
			if((btn1 && d_pressedBtns.contains(MouseEvent.BUTTON1)) ||
				 (btn2 && d_pressedBtns.contains(MouseEvent.BUTTON2)) ||
				 (btn3 && d_pressedBtns.contains(MouseEvent.BUTTON3)))
				d_tool.mouseDragged(e);
		}

		@Override
		public void mouseReleased(MouseEvent e)
		{
			if(!isEnabled(e))
				return;
			if(d_pressedBtns.remove(e.getButton()))
				d_tool.mouseReleased(e);
		}

		@Override
		public void mouseClicked(MouseEvent e)
		{
			if(!isEnabled(e))
				return;
			d_tool.mouseClicked(e);
		}

		@Override
		public void mouseEntered(MouseEvent e)
		{
			if(!isEnabled(e))
				return;
			d_tool.mouseEntered(e);
		}

		@Override
		public void mouseExited(MouseEvent e)
		{
			if(!isEnabled(e))
				return;
			d_tool.mouseExited(e);
		}

		@Override
		public void mouseMoved(MouseEvent e)
		{
			if(!isEnabled(e))
				return;
			d_tool.mouseMoved(e);
		}

		@Override
		public void mouseWheelMoved(MouseWheelEvent e)
		{
			if(!isEnabled(e))
				return;
			d_tool.mouseWheelMoved(e);
		}
	}

	// -----------------------------------------------------------------------------------------------
	public ToolManager(Component target)
	{
		this.d_target = target;
		this.d_tools = new IdentityHashMap<>();
		d_propsAction = new ToolPropsAction();
		d_toolbarGroup = new ButtonGroup();
		d_menuGroup = new ButtonGroup();
		d_toolListener = new ToolActivatedListener();
		d_eventDispatcher = new EventDispatcher();
		d_toolChangeListeners = new LinkedIdentityHashSet<>();
		d_toolStack = new Stack<>();
	}

	// -----------------------------------------------------------------------------------------------
	public void addToolChangeListener(ToolChangeListener listener)
	{	d_toolChangeListeners.add(listener);	}

	public void removeToolChangeListener(ToolChangeListener listener)
	{	d_toolChangeListeners.remove(listener);	}

	// -----------------------------------------------------------------------------------------------
	public void addTool(Tool tool, String title, String shortDesc, Icon icon)
	{
		addTool(tool, title, shortDesc, icon, false, null);
	}

	// -----------------------------------------------------------------------------------------------
	public void addTool(Tool tool, String title, String shortDesc, Icon icon, boolean modal, Object meta)
	{
		ToolAction action = new ToolAction(tool, title, shortDesc, icon);
		// Both the button and the menu item are built on this action, so choosing either sets its
		// selected key and reaches d_toolListener.
		action.addPropertyChangeListener(d_toolListener);
		JToggleButton toolbarBtn = createToolbarBtn(tool, action);
		JRadioButtonMenuItem menuItem = createRadioItem(tool, action);
		ToolProps props = new ToolProps(action, toolbarBtn, menuItem, modal, meta);

		d_tools.put(tool, props);
	}

	// -----------------------------------------------------------------------------------------------
	public void removeTool(Tool tool)
	{
		// The current tool is switched off first, so it is deactivated and loses its input
		// listeners before its entry goes.
		if(tool == d_currentTool)
			setCurrentTool(null);
		ToolProps cfg = d_tools.remove(tool);
		if(cfg != null)
		{
			if(cfg.menuItem != null)
				d_menuGroup.remove(cfg.menuItem);
			if(cfg.toolbarBtn != null)
				d_toolbarGroup.remove(cfg.toolbarBtn);
		}
	}

	// -----------------------------------------------------------------------------------------------
	private JToggleButton createToolbarBtn(Tool tool,  ToolAction action)
	{
		JToggleButton btn = new JToggleButton(action);
		// With an icon, the toolbar button shows the icon alone, while the menu item keeps the
		// title.
		if(action.getIcon() != null)
			btn.setText("");
		d_toolbarGroup.add(btn);
		btn.addPropertyChangeListener(action);
		return btn;
	}

	// -----------------------------------------------------------------------------------------------
	private JRadioButtonMenuItem createRadioItem(Tool tool, ToolAction action)
	{
		JRadioButtonMenuItem btn = new JRadioButtonMenuItem(action);
		d_menuGroup.add(btn);
		btn.addPropertyChangeListener(action);
		return btn;
	}

	// -----------------------------------------------------------------------------------------------
	public ToolAction getToolAction(Tool tool)
	{
		ToolProps cfg = d_tools.get(tool);
		if(cfg != null)
			return cfg.action;
		return null;
	}

	// -----------------------------------------------------------------------------------------------
	public AbstractButton getToolbarButton(Tool tool)
	{
		ToolProps cfg = d_tools.get(tool);
		if(cfg != null)
			return cfg.toolbarBtn;
		return null;
	}

	// -----------------------------------------------------------------------------------------------
	public JMenuItem getMenuItem(Tool tool)
	{
		ToolProps cfg = d_tools.get(tool);
		if(cfg != null)
			return cfg.menuItem;
		return null;
	}

	// ---------------------------------------------------------------------------------------------
	public void setCurrentTool(Tool tool)
	{
		setCurrentTool(tool, true);
	}

	// ---------------------------------------------------------------------------------------------
	public void setCurrentTool(Tool tool, boolean resetStack)
	{
		// Always selects the tool in the GUI and starts a mode that is not pinned.
		setCurrentTool(tool, true, false, resetStack);
	}

	// ---------------------------------------------------------------------------------------------
	public void repaintTarget()
	{	d_target.repaint();	}

	// ---------------------------------------------------------------------------------------------
	public Tool getCurrentTool()
	{	return d_currentTool;	}

	// -----------------------------------------------------------------------------------------------
	public Action getToolPropsAction()
	{	return d_propsAction;	}

	// -----------------------------------------------------------------------------------------------
	protected void setCurrentTool(Tool tool, boolean selectInGui, boolean sticky, boolean clearStack)
	{
		// This also ends the re-entrant call made when action.setSelected(true) below fires
		// ToolActivatedListener, because d_currentTool is already assigned by then.
		if(tool == d_currentTool)
			return;
		Tool oldTool = d_currentTool;
		d_currentTool = tool;
		boolean modal = d_currentTool != null ? getProps(d_currentTool).modal : false;
		if(clearStack)
		{
			// A modal tool keeps the bottom entry and a non-modal one clears the stack fully.
			// Example: with [select] and a modal measure tool chosen, minSize is 1, nothing pops,
			// and measure is pushed to give [select, measure].
			for(int minSize = modal ? 1 : 0; d_toolStack.size() > minSize;)
			{
				ToolMode top = d_toolStack.pop();
				// The manager is detached while cancel runs, so a toolEnded fired by cancel does
				// not pop the stack again while it is being unwound.
				top.tool.removeToolListener(this);
				top.tool.cancel();
				top.tool.addToolListener(this);
				top.end();
			}
		}
		if(d_currentTool != null)
		{
			// Non-modal modes are always sticky and cannot be unpinned, so toolEnded pops them
			// only on cancel; a modal mode starts pinned only when sticky is passed in.
			ToolMode newMode = new ToolMode(d_currentTool, sticky || !modal, modal);
			d_toolStack.push(newMode);
			newMode.begin();
		}
		for(ToolChangeListener l: d_toolChangeListeners)
			l.toolWillChanged(oldTool, d_currentTool);
		if(oldTool != null)
		{
			// The old tool stops reporting to the manager, and the dispatcher leaves the target
			// before deactivate, so no later input or toolEnded from it is handled.
			oldTool.removeToolListener(this);
			if(d_target != null)
			{
				d_target.removeMouseMotionListener(d_eventDispatcher);
				d_target.removeMouseListener(d_eventDispatcher);
				d_target.removeKeyListener(d_eventDispatcher);
				d_target.removeMouseWheelListener(d_eventDispatcher);
				d_eventDispatcher.setTool(null);
			}
			oldTool.deactivate();
			ToolAction action = getToolAction(oldTool);
			// Keeps its button and menu item in step; ToolActivatedListener ignores a change to
			// false.
			action.setSelected(false);
		}
		// Enabled only for tools implementing PropertyEditor; null fails instanceof and disables
		// it.
		d_propsAction.setEnabled(d_currentTool instanceof PropertyEditor);
		if(d_currentTool != null)
		{
			d_currentTool.activate();
			if(selectInGui)
			{
				//-- Fires a selection change seen by ToolActivatedListener
				ToolAction action = getToolAction(d_currentTool);
				action.setSelected(true);
			}
			if(d_target != null)
			{	//-- Forward the target's input events to the tool
				// The tool is set before the dispatcher is registered, so no event arrives while
				// it holds null.
				d_eventDispatcher.setTool(d_currentTool);
				d_target.addMouseMotionListener(d_eventDispatcher);
				d_target.addMouseListener(d_eventDispatcher);
				d_target.addKeyListener(d_eventDispatcher);
				d_target.addMouseWheelListener(d_eventDispatcher);
			}
			// Makes toolEnded arrive when this tool finishes an operation.
			d_currentTool.addToolListener(this);
			d_currentTool.repaintSurface();			
		}
	}

	// -----------------------------------------------------------------------------------------------
	public ToolProps getProps(Tool tool)
	{	return d_tools.get(tool);	}

	// -----------------------------------------------------------------------------------------------
	public static class ToolProps
	{
		public final ToolAction action;
		public final JToggleButton toolbarBtn;
		public final JMenuItem menuItem;
		public final Object meta;
		public final boolean modal;
		// ----------------------------------------------
		public ToolProps(ToolAction action, JToggleButton toolbarBtn,
					JMenuItem menuItem, boolean modal, Object meta)
		{
			this.action = action;
			this.toolbarBtn = toolbarBtn;
			this.menuItem = menuItem;
			this.modal = modal;
			this.meta = meta;
		}
	}

	// ===============================================================================================
	private class ToolActivatedListener implements PropertyChangeListener
	{
		public ToolActivatedListener()
		{
		}
		public void propertyChange(PropertyChangeEvent evt)
		{
			// Only a change to selected true acts, and a GUI choice always clears the stack,
			// except the bottom entry under a modal tool.
			if(evt.getPropertyName().equals("SwingSelectedKey") && evt.getNewValue().equals(Boolean.TRUE))
			{	//-- Which tool?
				Tool tool = ((ToolAction) evt.getSource()).getTool();
				setCurrentTool(tool, false, false, true);
			}
		}
	}

	// -----------------------------------------------------------------------------------------------
	public class ToolPropsAction extends AbstractAction
	{
		public ToolPropsAction()
		{
			super(Intl.intl("Tool Properties"), guiUtil.loadTeciIcon("Preferences16.gif"));
			putValue(SHORT_DESCRIPTION, Intl.intl("Tool Properties"));
		}
		@Override
		public void actionPerformed(ActionEvent evt)
		{
			if(d_currentTool instanceof PropertyEditor)
				((PropertyEditor)d_currentTool).editProperties();
		}
	}

	// -----------------------------------------------------------------------------------------------
	public class ToolAction extends BooleanAction
	{
		private Tool	d_tool;
		private Icon	d_icon;

		// ------------------------------------------------------------------------------------
		public ToolAction(Tool tool, String name, String shortDesc, Icon icon)
		{
			super(name, false, icon);
			this.d_icon = icon;
			d_tool = tool;
			putValue(SHORT_DESCRIPTION, shortDesc);
		}

		@Override
		public Icon getIcon()			{ return d_icon;								}

		@Override
		public boolean isSelected()
		{
			return (Boolean) getValue(SELECTED_KEY);
		}

		@Override
		public void setSelected(boolean value)
		{	putValue(SELECTED_KEY, value);	}

		public Tool getTool()
		{	return d_tool;	}
	}

	// -----------------------------------------------------------------------------------------------
	public void enableTool(Tool tool, boolean enable)
	{
		getToolAction(tool).setEnabled(enable);
		if(!enable)
		{	//-- If tool is active, then fall back to the bottom tool of the stack
			// Disabling the current tool falls back to the stack's bottom entry and clears
			// everything above it.
			if(getCurrentTool() == tool)
			{
				assert !d_toolStack.isEmpty();
				setCurrentTool(d_toolStack.firstElement().tool);
			}
		}
	}

	// -----------------------------------------------------------------------------------------------
	public void toolEnded(Tool tool, boolean cancel)
	{
		// Pops only when a tool lies underneath and the tool cancelled or its mode is unpinned, so
		// a pinned modal tool stays current after finishing. Example: in [select, measure],
		// measure ending normally while unpinned pops both, and setCurrentTool pushes select back
		// to give [select].
		if(d_toolStack.size() > 1 && (cancel || !d_toolStack.peek().isSticky()))
		{
			ToolMode top = d_toolStack.pop();
			assert top.tool == tool;
			top.end();
			ToolMode next = d_toolStack.pop();
			boolean sticky = next.isSticky();
			// Ending the entry removes its click listener and pin; setCurrentTool with clearStack
			// false then builds a fresh mode, and passing sticky keeps the pin state.
			next.end();
			setCurrentTool(next.tool, true, sticky, false);
		}
	}

	// -----------------------------------------------------------------------------------------------
	public void cancelCurrentTool()
	{
		// Only asks the tool to cancel; a return to the tool beneath happens through toolEnded if
		// the tool reports it.
		Tool tool = getCurrentTool();
		if(tool != null)
			tool.cancel();
	}

	// -----------------------------------------------------------------------------------------------

}
