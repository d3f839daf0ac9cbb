package melvotra.delaunay;

import javax.vecmath.Point2d;

/** Voronoi cells of a Mesh: a point index polygon per cell and the cells next to each */
public class VoronoiInfo
{
    public Point2d[] points;
    public int[][] polys;
    public int[][] adjPolys;
}
