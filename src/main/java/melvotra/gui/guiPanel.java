/*
 * A Swing panel that watches its descendant inputs for changes and hands out modified-state and
 * validation checks over its whole component tree. Components added through addImpl are registered
 * with the shared d_comm listener, and nested plain containers get this panel as container
 * listener so later additions and removals are registered or unregistered too. Observers attached
 * via addObserver are registered on d_comm, and a parent guiPanel adds its own d_comm as such an
 * observer. The wait cursor manager exists only after addNotify finds a root pane ancestor.
 */
package melvotra.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.LayoutManager;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Observer;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;

public class guiPanel extends JPanel implements Modifiable, Validateable, ContainerListener {
	protected final Comm d_comm;
	private WaitCursorMgr d_waitCursorMgr;
	/**
	 * Kept as the shared empty map until a nonzero option is set, then swapped for an identity map
	 * so components are matched by reference.
	 */
	private Map<Component, Integer> d_validateOpts = Collections.emptyMap();

	public guiPanel() {
		this(new BorderLayout());
	}

	public guiPanel(LayoutManager lm) {
		super(lm);
		d_comm = new Comm();
	}

	@Override
	public void addNotify() {
		super.addNotify();
		// Before the panel is in a window this finds nothing and d_waitCursorMgr stays null,
		// making the wait cursor methods do nothing.
		Container rpc = SwingUtilities.getAncestorOfClass(RootPaneContainer.class, this);

		if (rpc != null) {
			d_waitCursorMgr = new WaitCursorMgr(rpc);
		}
	}

	/**
	 * Example: setting opts 2 for child A gives {A=2}; setting 0 for A then removes it and drops
	 * back to the empty map. Children with no entry are treated as opts 0 during validation.
	 */
	public void setValidateOptions(Component child, int opts) {
		if (opts == 0) {
			d_validateOpts.remove(child);
			if (d_validateOpts.isEmpty()) {
				d_validateOpts = Collections.emptyMap();
			}
		} else {
			if (d_validateOpts.isEmpty()) {
				d_validateOpts = new IdentityHashMap<Component, Integer>();
			}
			d_validateOpts.put(child, opts);
		}
	}

	public Comm getComm() {
		return d_comm;
	}

	public WaitCursorMgr getWaitCursorMgr() {
		return d_waitCursorMgr;
	}

	public void beginWaitCursor() {
		if (d_waitCursorMgr != null) {
			d_waitCursorMgr.beginWaitCursor();
		}
	}

	public void beginWaitCursor(boolean force) {
		if (d_waitCursorMgr != null) {
			d_waitCursorMgr.beginWaitCursor(force);
		}
	}

	public void beginWaitCursor(int wait) {
		if (d_waitCursorMgr != null) {
			d_waitCursorMgr.beginWaitCursor(wait);
		}
	}

	public void endWaitCursor() {
		if (d_waitCursorMgr != null) {
			d_waitCursorMgr.endWaitCursor();
		}
	}

	public boolean isModified() {
		return isModified(this);
	}

	private static boolean isModified(Container p) {
		int n = p.getComponentCount();
		for (int i = 0; i < n; ++i) {
			Component c = p.getComponent(i);
			//recurse
			if (c instanceof Modifiable && ((Modifiable) c).isModified()) {
				return true;
			} else if (c instanceof Container && isModified((Container) c)) {
				return true;
			}
		}

		return false;
	}

	public final boolean validateData() throws Exception {
		throw new Exception("Fail. Epic Fail.");
	}

	public boolean validateData(boolean isUserIntaction, boolean showErrors) {
		return validateData(this, d_validateOpts, isUserIntaction, showErrors);
	}

	private static boolean validateData(Container p, Map<Component, Integer> opts, boolean isUserIntaction, boolean showErrors) {
		int n = p.getComponentCount();
		for (int i = 0; i < n; ++i) {
			Component c = p.getComponent(i);
			// The same opts map is passed down to nested containers, so an entry keyed on a deeply
			// nested component still applies.
			if (guiUtil.shouldValidateChild(c, opts.getOrDefault(c, 0))) {
				if (c instanceof Validateable) {
					// A Validateable child checks its own subtree, so there is no recursion here;
					// the first failure stops the walk.
					if (!((Validateable) c).validateData(isUserIntaction, showErrors)) {
						return false;
					}
				} else if (c instanceof Container) {
					if (!validateData((Container) c, opts, isUserIntaction, showErrors)) {
						return false;
					}
				}
			}
		}
		return true;
	}

	public void setModified(boolean modified) {
		setModified(this, modified);
		// Called only after every descendant has taken the new state.
		d_comm.touch(this);
	}

	private static void setModified(Container p, boolean modified) {
		int n = p.getComponentCount();
		for (int i = 0; i < n; ++i) {
			Component c = p.getComponent(i);
			// Modifiable children set their own state; only plain containers are descended into
			// here.
			if (c instanceof Modifiable) {
				((Modifiable) c).setModified(modified);
			} else if (c instanceof Container) {
				setModified((Container) c, modified);
			}
		}
	}

	@Override
	protected void addImpl(Component comp, Object constraints, int index) {
		super.addImpl(comp, constraints, index);
		register(comp);
	}

	protected void register(Component c) {
		assert c != this;

		// Text fields, buttons and combo boxes are JComponents and therefore Containers, so they
		// must be tested before the generic Container branch, or their internal parts would be
		// registered instead.
		if (c instanceof guiFormattedFld) {
			((guiFormattedFld) c).addValueChangeListener(d_comm);
		} else if (c instanceof JTextField) {
			((JTextField) c).getDocument().addDocumentListener(d_comm);
		} else if (c instanceof AbstractButton) {
			((AbstractButton) c).addActionListener(d_comm);
		} else if (c instanceof JComboBox) {
			((JComboBox) c).addActionListener(d_comm);
		} else if (c instanceof guiPanel) {
			((guiPanel) c).addObserver(d_comm);
		} else if (c instanceof Container) {//we recurse on guiPanel to do its own thing
			((Container) c).addContainerListener(this);
			Component[] cs = ((Container) c).getComponents();
			for (int i = 0; i < cs.length; ++i) {
				register(cs[i]);
			}
		}

	}

	protected void unregister(Component c) {
		assert c != this;

		// Mirrors register branch for branch so each listener added there is removed.
		if (c instanceof guiFormattedFld) {
			((guiFormattedFld) c).removeValueChangeListener(d_comm);
		} else if (c instanceof JTextField) {
			((JTextField) c).getDocument().removeDocumentListener(d_comm);
		} else if (c instanceof AbstractButton) {
			((AbstractButton) c).removeActionListener(d_comm);
		} else if (c instanceof JComboBox) {
			((JComboBox) c).removeActionListener(d_comm);
		} else if (c instanceof guiPanel) {
			((guiPanel) c).removeObserver(d_comm);
		} else if (c instanceof Container) {
			((Container) c).removeContainerListener(this);
			Component[] cs = ((Container) c).getComponents();
			for (int i = 0; i < cs.length; ++i) {
				unregister(cs[i]);
			}
		}

	}

	public void addObserver(Observer o) {
		d_comm.addObserver(o);
	}

	public void removeObserver(Observer o) {
		d_comm.deleteObserver(o);
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// Spreads the enabled state to the child components as well.
		Utils.setEnabled(getComponents(), enabled);
	}

	public void componentAdded(ContainerEvent e) {
		register(e.getChild());
	}

	public void componentRemoved(ContainerEvent e) {
		unregister(e.getChild());
	}
}
