/*
 * Kinds of geometry a pick can hit, used to tag each reported hit.
 */
package melvotra.scene3d.picking;

public enum GeomType {

    VERTEX,
    EDGE,
    FACE,
    FACE_VERTEX,
    FACE_EDGE
}
