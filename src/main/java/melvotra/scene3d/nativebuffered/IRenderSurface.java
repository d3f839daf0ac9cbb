/*
 * Declares a keyed render surface with a size and a root RenderPanel whose layout can be
 * refreshed. It also controls rendering through repaint, rendering the whole surface or one
 * viewport, and pausing and resuming, optionally forced.
 */
package melvotra.scene3d.nativebuffered;

import melvotra.util.Keyable;

public interface IRenderSurface extends Keyable {
	
	// Render Properties =========================
	public void setSize(int width, int height);
	public int getWidth();
	public int getHeight();

	public void setRootPanel(RenderPanel panel);
	public RenderPanel getRootPanel();
	public void updateLayout();
	
	// Render Thread =========================
	public void repaint();
	public void pauseRender();
	public void render();
	public void render(Viewport viewport);
	public void resumeRender();
	public void resumeRender(boolean force);
	
}
