/*
 * Abstract Tool whose methods here all do nothing, with getToolTipText returning null, so a
 * subclass overrides only the callbacks it needs. Mouse, wheel and key events reach these handlers
 * and are ignored unless overridden.
 */
package melvotra.gui.tool;

import java.awt.Graphics;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;

/**
 * A Tool that does nothing until its methods are overridden.
 */
public abstract class ToolAdapter implements Tool
{
	@Override public void repaintSurface()							{}
	@Override public void paint(Graphics g)							{}
	@Override public String getToolTipText()						{ return null; }
	@Override public void activate()								{}
	@Override public void deactivate()								{}
	@Override public void cancel()									{}
	/**
	 * Listeners passed in are dropped, so a subclass that fires tool events must override both
	 * listener methods and keep its own list.
	 */
	@Override public void addToolListener(IToolListener l)			{}
	@Override public void removeToolListener(IToolListener l)		{}

	/** Releases what the tool holds. */
	public void dispose()											{}

	@Override public void mouseDragged(MouseEvent e)				{}
	@Override public void mouseMoved(MouseEvent e)					{}
	@Override public void mouseClicked(MouseEvent e)				{}
	@Override public void mousePressed(MouseEvent e)				{}
	@Override public void mouseReleased(MouseEvent e)				{}
	@Override public void mouseEntered(MouseEvent e)				{}
	@Override public void mouseExited(MouseEvent e)					{}
	@Override public void keyTyped(KeyEvent e)						{}
	@Override public void keyPressed(KeyEvent e)					{}
	@Override public void keyReleased(KeyEvent e)					{}
	@Override public void mouseWheelMoved(MouseWheelEvent e)		{}
}
