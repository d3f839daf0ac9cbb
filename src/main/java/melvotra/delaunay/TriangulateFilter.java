package melvotra.delaunay;

import javax.vecmath.Point2d;

/** decides which triangles a triangulation drops */
public interface TriangulateFilter
{
    /**
     * @param level nesting level of the triangle's region: 1 is outside every constraint loop,
     * each constrained edge crossed adds one
     * @param centroid centre of the triangle
     * @return true to drop the triangle from the output
     */
    boolean filter(int level, Point2d centroid);
}
