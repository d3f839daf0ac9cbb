package melvotra.scene3d.nativebuffered;

import melvotra.io.nativexfer.INativelyMirrored;

/**
 * a part of a render panel's layout.
 */
public interface IRenderComponent extends INativelyMirrored
{
	public void setVisible(boolean b);
	public boolean isVisible();
}
