/*
 * Receives the objects that a box search or a whole-scene search gathers, one call per object.
 */
package melvotra.scene3d.picking;

public interface IBoxCollector {

    void add(Object obj);
}
