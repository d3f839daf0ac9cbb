package melvotra.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;

import javax.swing.Box;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;

public class Utils
{
	/**
	 * Enable or disable the components and what the plain containers among
	 * them (panels, scroll/split/tab panes, tool bars) hold. A guiPanel does
	 * its own children.
	 */
	public static void setEnabled(Component[] comps, boolean enabled) {
		for(Component c : comps) {
			c.setEnabled(enabled);
			if(!(c instanceof guiPanel) && (c instanceof JPanel || c instanceof Box
					|| c instanceof JScrollPane || c instanceof JViewport || c instanceof JSplitPane
					|| c instanceof JTabbedPane || c instanceof JToolBar)) {
				setEnabled(((Container)c).getComponents(), enabled);
			}
		}
	}

	/**
	 * @return the window holding the component (the component itself if it is
	 * a window), or null
	 */
	public static Component findParentWindow(Component c) {
		if(c == null || c instanceof Window)
			return c;
		return SwingUtilities.getWindowAncestor(c);
	}

	/**
	 * Keep the tool bar's buttons from taking the keyboard focus.
	 */
	public static void noToolBarFocus(JToolBar toolbar) {
		toolbar.setFocusable(false);
		for(Component c : toolbar.getComponents())
			c.setFocusable(false);
	}
}
