/*
 * Abstract base for natively mirrored render components that keeps the visibility flag on the Java
 * side; the flag starts as true.
 */
package melvotra.scene3d.nativebuffered;

import melvotra.io.nativexfer.ANativelyMirrored;

abstract public class ARenderComponent extends ANativelyMirrored implements IRenderComponent
{
	private boolean d_visible = true;

	@Override
	public void setVisible(boolean b) {
		d_visible = b;
	}

	@Override
	public boolean isVisible() {
		return d_visible;
	}
}
