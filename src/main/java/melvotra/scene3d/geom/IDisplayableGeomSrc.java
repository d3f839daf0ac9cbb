package melvotra.scene3d.geom;

import melvotra.geometry.AABox;

/**
 * A source of display geometry for a scene object.
 */
public interface IDisplayableGeomSrc {

	DisplayGeom getDisplayGeom(IDisplayProps props);

	AABox getBounds();

	boolean isVisible();

	void setVisible(boolean visible);
}
