package melvotra.delaunay;

import javax.vecmath.Point2d;

/** output of a Mesh triangulation */
public class TriangulatorInfo
{
    public Point2d[] points;
    /** point indices, 3 per triangle, counter-clockwise */
    public int[] triangles;
    /** display color per triangle, or null */
    public int[] colors;
    /** neighbouring triangle across each edge, 3 per triangle, -1 for none; or null */
    public int[] adjTris;
    /** constrained edges as point index pairs, or null */
    public int[] edges;
    /** id per constrained edge, or null */
    public int[] edgeIds;
}
