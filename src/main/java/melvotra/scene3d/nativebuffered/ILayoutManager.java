/*
 * Declares a marker interface for layout managers, with no methods.
 */
package melvotra.scene3d.nativebuffered;

public interface ILayoutManager {
}
