package melvotra.scene3d.picking;

import melvotra.geometry.ConvexHull;

/**
 * One search configuration of an IPickRoot: picks are clipped to its region.
 */
public interface IPickConfig {

    /**
     * Picks outside this hull are left out.
     */
    ConvexHull getClippingRegion();
}
