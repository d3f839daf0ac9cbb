package melvotra.scene3d.nativebuffered;

import melvotra.io.nativexfer.INativelyMirrored;

/**
 * a natively mirrored object that renders itself.
 */
public interface IRenderable extends IDisplayable, INativelyMirrored
{
}
