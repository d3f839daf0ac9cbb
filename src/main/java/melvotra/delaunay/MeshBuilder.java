package melvotra.delaunay;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.vecmath.Point2d;

/**
 * Collects constraint edges by their end points for a Mesh. End points closer than the tolerance are
 * merged into the first one seen, whose exact coordinates the mesh gets. Edges that shrink to a point
 * and repeated edges are left out.
 */
public class MeshBuilder
{
    private final double d_tol;
    private final List<Point2d> d_points = new ArrayList<Point2d>();
    /** point indices by grid cell of the tolerance size */
    private final Map<Point2d, List<Integer>> d_grid = new HashMap<Point2d, List<Integer>>();
    private final Set<Long> d_edgeKeys = new HashSet<Long>();
    private final List<int[]> d_edges = new ArrayList<int[]>();

    public MeshBuilder(double tol)
    {
        d_tol = tol;
    }

    public void addEdge(Point2d p1, Point2d p2)
    {
        int i = index(p1), j = index(p2);
        if (i == j)
            return;
        if (d_edgeKeys.add(i < j ? ((long)i << 32) | j : ((long)j << 32) | i))
            d_edges.add(new int[] { i, j });
    }

    private Point2d cell(Point2d p, int dx, int dy)
    {
        if (d_tol <= 0)
            return new Point2d(p);
        return new Point2d(Math.floor(p.x / d_tol) + dx, Math.floor(p.y / d_tol) + dy);
    }

    private int index(Point2d p)
    {
        int reach = d_tol > 0 ? 1 : 0;
        for (int dx = -reach; dx <= reach; dx++)
            for (int dy = -reach; dy <= reach; dy++) {
                List<Integer> near = d_grid.get(cell(p, dx, dy));
                if (near != null)
                    for (int k : near)
                        if (d_points.get(k).distance(p) <= d_tol)
                            return k;
            }
        int k = d_points.size();
        d_points.add(new Point2d(p));
        Point2d c = cell(p, 0, 0);
        List<Integer> list = d_grid.get(c);
        if (list == null)
            d_grid.put(c, list = new ArrayList<Integer>(2));
        list.add(k);
        return k;
    }

    public Mesh build()
    {
        Mesh mesh = new Mesh();
        mesh.addPoints(d_points);
        for (int[] e : d_edges)
            mesh.addEdge(e[0], e[1]);
        return mesh;
    }
}
