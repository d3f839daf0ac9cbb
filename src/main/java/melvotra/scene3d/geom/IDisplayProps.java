package melvotra.scene3d.geom;

/**
 * How a display wants its geometry: handed to an IDisplayableGeomSrc, which
 * may build its DisplayGeom to suit.
 */
public interface IDisplayProps {
}
