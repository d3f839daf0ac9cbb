/*
 * Defines an interactive tool that takes mouse, wheel and key events, paints onto a surface, can
 * be activated, deactivated or cancelled, and notifies registered tool listeners.
 */
package melvotra.gui.tool;

import java.awt.Graphics;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;

public interface Tool extends MouseMotionListener, MouseListener, KeyListener, MouseWheelListener
{
	void repaintSurface();
	void paint(Graphics g);
	String getToolTipText();
	void activate();
	void deactivate();
	void cancel();
	void addToolListener(IToolListener l);
	void removeToolListener(IToolListener l);
}
