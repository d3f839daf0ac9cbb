/*
 * Builds a constrained Delaunay triangulation of 2D points, can refine it into a quality mesh, and
 * exports triangles, adjacency, constrained edges and Voronoi cells. Callers record points and
 * edges with the add methods, then call a triangulate method: it encloses everything in a large
 * triangle, inserts each point by walking to its triangle, splitting it and flipping edges until
 * circumcircles are empty, then swaps edges until every input segment is present. Triangles get
 * levels by flooding across unconstrained edges, a filter turns some levels into outside triangles
 * (color 0), and optional refinement splits encroached constrained edges and inserts circumcenters
 * of bad triangles. All navigation goes through Handle, a triangle plus a rotation, over two lists
 * whose 1-based ids must equal position plus one. The JUnit tests are instance methods of the same
 * class and write files to the working directory.
 */
package melvotra.delaunay;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.DoubleBuffer;
import java.nio.IntBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Queue;
import java.util.Random;
import java.util.Set;
import java.util.function.ToIntFunction;
import java.util.stream.IntStream;

import javax.vecmath.Point2d;

import org.junit.Assert;
import org.junit.Test;

import melvotra.util.Pair;

/**
 * Keeps every vertex and triangle in two lists where each element's id equals its index plus one;
 * output indices, the Voronoi data and the delete helpers all rely on that match, so new elements
 * are only appended.
 */
public class Mesh
{
    // Constraint edge ids:
    // 0    : Not part of the input constraint edges.
    // 1    : Boundary edge - set on mesh boundary edges after triangulation.
    // 2    : Default id given to input edges.
    public static final int EDGEID_UNCONSTRAINED = 0;
    public static final int EDGEID_BOUNDARY = 1;
    /**
     * Any nonzero id counts as constrained, so input edges carry this value unless addEdge is
     * given another one or setDefaultEdgeId changes the default.
     */
    public static final int EDGEID_DEFAULT = 2;

    // Options which could be OR'd with triangulate() call
    public static final int OPTION_REFINE = 0x01;
    /**
     * triangulate tests each option bit on its own, so passing 3 asks for both refinement and
     * display colors, as several tests do.
     */
    public static final int OPTION_COLOR_DISPLAY = 0x02; // compute display colors (color2)

    // Options for getOutput()
    public static final int OUTOPT_ADJACENCY = 0x1;
    public static final int OUTOPT_COLORS = 0x2;
    /**
     * getOutput fills adjTris, colors, or edges and edgeIds only for the bits that are set; with 0
     * it produces points and triangles alone.
     */
    public static final int OUTOPT_EDGES = 0x4;

    // Options for refinement at boundaries
    public static final int REFOPT_CONFORMING = 0x1;
    public static final int REFOPT_SPLIT_BOUNDARY_EDGES = 0x2;
    /**
     * With both bits set every encroached constrained edge is queued, mesh boundary edges
     * included; without REFOPT_CONFORMING, checkEncroach still reports encroachment but queues
     * nothing.
     */
    public static final int REFOPT_DEFAULT = REFOPT_CONFORMING|REFOPT_SPLIT_BOUNDARY_EDGES;

    // super big area used to mean "no constraint around this point"
    private static final double UNUSED_AREA = Double.MAX_VALUE - 1;

    /**
     * At the first triangulate call this holds the input points followed by the three enclosing
     * vertices, then any points added by refinement; position i holds the vertex whose id is i +
     * 1.
     */
    private List<Vertex> d_verts;
    /**
     * Every triangle of the mesh, including those touching the enclosing vertices; position i
     * holds the triangle whose id is i + 1, and output keeps only those with nonzero color.
     */
    private List<Triangle> d_tris;
    /**
     * Stores 1-based vertex ids, since addEdge adds one to the caller's 0-based indices; the list
     * survives repeated triangulate calls.
     */
    private List<Edge> d_edges;             // input edges used when triangulating
    /**
     * A triangle kept out of d_tris, wound opposite to the enclosing triangle and bonded to all
     * three of its sides; point location stops with OUTSIDE when the walk reaches it, and
     * colorTriangles starts from it.
     */
    private Handle d_outside;
    /**
     * The enclosing vertices created by init; their ids mark the triangles that touch them as
     * outside and keep them out of the Voronoi cells.
     */
    private Vertex d_infV1;
    private Vertex d_infV2;
    private Vertex d_infV3;
    /**
     * Recreated with seed 0 by every triangulate call, so the randomly chosen start triangles, and
     * with them the mesh, repeat for the same input order.
     */
    private Random d_random;    // Random object used when finding points;
                                // We want this to be deterministic - same
                                // points added in the same order
    private int[] d_resultTris; // indices of triangles to write with getOutput()
    /**
     * Set by setMaxArea; when true, checkQuality compares each triangle's area with a limit even
     * if no vertex carries its own.
     */
    private boolean d_checkArea = false;
    private double d_maxArea = Double.MAX_VALUE;
    /**
     * Bit mask of REFOPT_* values, read by checkEncroach through getRefinementOpt.
     */
    private int d_refOpts = REFOPT_DEFAULT; // refinement options
    /**
     * Id given by addEdge when the caller passes none; setDefaultEdgeId keeps it nonzero.
     */
    private int d_defEdgeId = EDGEID_DEFAULT; // default edge id

    public Mesh()
    {
        d_verts = new ArrayList<Vertex>();
        d_tris = new ArrayList<Triangle>();
        d_edges = new ArrayList<Edge>();
    }

    /**
     * Ignores EDGEID_UNCONSTRAINED, because an input edge marked with 0 would not be seen as
     * constrained by classification or refinement.
     */
    public void setDefaultEdgeId(int id)
    {
        if (id != EDGEID_UNCONSTRAINED)
            d_defEdgeId = id;
    }

    public int getDefaultEdgeId()
    {
        return d_defEdgeId;
    }

    /**
     * A vertex with area limit Double.MAX_VALUE, which checkQuality treats as having no limit of
     * its own.
     */
    private Vertex newVertex(double x, double y)
    {
        return newVertex(x, y, Double.MAX_VALUE);
    }

    /**
     * Appends the vertex and sets its id to the new list size, so the first vertex gets id 1 and
     * d_verts.get(id - 1) finds it again.
     */
    private Vertex newVertex(double x, double y, double maxArea)
    {
        Vertex v = new Vertex(x, y, maxArea);
        d_verts.add(v);
        v.id = d_verts.size();
        return v;
    }

    /**
     * Appends the triangle with id equal to the new list size and returns a handle at rotation 0,
     * so getA, getB and getC are v1, v2 and v3 in that order.
     */
    private Handle newTriangle(Vertex v1, Vertex v2, Vertex v3)
    {
        Triangle t = new Triangle(v1, v2, v3);
        d_tris.add(t);
        t.id = d_tris.size();
        return new Handle(t, 0);
    }

    public void addPoint(double x, double y)
    {
        addPoint(x, y, Double.MAX_VALUE);
    }

    /**
     * Only records the vertex; it enters the mesh at the next triangulate call. nearArea becomes
     * the vertex's maxArea, capping the area of refined triangles that touch it. addEdge refers to
     * vertices by their 0-based insertion index.
     */
    public void addPoint(double x, double y, double nearArea)
    {
        // Add to the pool of vertices up front, then consider
        // them to be "added" when a triangulate call is made
        newVertex(x, y, nearArea);
    }

    /**
     * Reads x, y pairs; with the loop bound pts.length - 1 a trailing unpaired value is ignored
     * when assertions are off, e.g. five values add two points.
     */
    public void addPoints(double... pts)
    {
        assert pts.length % 2 == 0;
        for (int i = 0; i < pts.length - 1; i += 2)
            addPoint(pts[i], pts[i + 1]);
    }

    /**
     * Works on a duplicate so the caller's buffer position does not move; the remaining values
     * must come in x, y pairs.
     */
    public void addPoints(DoubleBuffer buf)
    {
        buf = buf.duplicate();
        while (buf.hasRemaining()) {
            double x = buf.get();
            double y = buf.get();
            addPoint(x, y);
        }
    }

    public void addPoints(Collection<? extends Point2d> pts)
    {
        for (Point2d pt : pts)
            addPoint(pt.x, pt.y);
    }

    /**
     * Vertex indices are 0-based positions in the order the points were added; the edge gets the
     * current default id.
     */
    public void addEdge(int v1, int v2)
    {
        addEdge(v1, v2, d_defEdgeId);
    }

    /**
     * Adds one to each index to match the 1-based Vertex.id; indices are not checked here, only
     * when triangulate looks them up.
     */
    public void addEdge(int v1, int v2, int id)
    {
        d_edges.add(new Edge(v1 + 1, v2 + 1, id));
    }

    public void addEdges(int... verts)
    {
        assert verts.length % 2 == 0;
        for (int i = 0; i < verts.length - 1; i += 2)
            addEdge(verts[i], verts[i + 1]);
    }

    /**
     * Reads triples of first vertex, second vertex and edge id, each vertex a 0-based point index.
     */
    public void addIdEdges(int... verts)
    {
        assert verts.length % 3 == 0;
        for (int i = 0; i < verts.length - 1; i += 3)
            addEdge(verts[i], verts[i + 1], verts[i + 2]);
    }

    /**
     * Duplicates the buffer so its position is kept; remaining values are read as vertex index
     * pairs.
     */
    public void addEdges(IntBuffer buf)
    {
        buf = buf.duplicate();
        while (buf.hasRemaining()) {
            int v1 = buf.get();
            int v2 = buf.get();
            addEdge(v1, v2);
        }
    }

    /**
     * Triples of two vertex indices and an id, read from a duplicate of the buffer.
     */
    public void addIdEdges(IntBuffer buf)
    {
        buf = buf.duplicate();
        while (buf.hasRemaining()) {
            int v1 = buf.get();
            int v2 = buf.get();
            int id = buf.get();
            addEdge(v1, v2, id);
        }
    }

    /**
     * A null list is ignored; values pair up in iteration order and an unpaired last value is
     * dropped.
     */
    public void addEdges(List<Integer> verts)
    {
        if (verts == null) return;
        Iterator<Integer> it = verts.iterator();
        while (it.hasNext()) {
            int v1 = it.next();
            if (it.hasNext()) {
                int v2 = it.next();
                addEdge(v1, v2);
            }
        }
    }

    /**
     * Collects values two at a time and adds an edge whenever the small array fills; one-element
     * arrays serve as counters because the lambda cannot assign captured locals. A leftover odd
     * value is dropped.
     */
    public void addEdges(IntStream vertstream)
    {
        final int[] idx = { 0 };
        final int[] verts = new int[2];
        vertstream.forEachOrdered(e -> {
            verts[idx[0]++] = e;
            if (idx[0] == verts.length) {
                addEdge(verts[0], verts[1]);
                idx[0] = 0;
            }
        });
    }

    /**
     * Like addEdges(IntStream) but in triples of two vertex indices and an edge id; one or two
     * values left at the end are dropped.
     */
    public void addIdEdges(IntStream vertstream)
    {
        final int[] idx = { 0 };
        final int[] verts = new int[3];
        vertstream.forEachOrdered(e -> {
            verts[idx[0]++] = e;
            if (idx[0] == verts.length) {
                addEdge(verts[0], verts[1], verts[2]);
                idx[0] = 0;
            }
        });
    }

    /**
     * Judges one triangle for refinement and returns the squared cosine of its smallest angle, or
     * 0 for outside triangles. The smallest angle lies opposite the shortest edge, so its cosine
     * comes from the dot product of the other two edge vectors. The triangle is pushed onto
     * badTriQ, keyed by its squared shortest edge, if its area exceeds the smallest applicable
     * limit, or if its smallest angle is below minAngle and at least one of the two edges meeting
     * there is unconstrained. A triangle failing both tests is queued twice.
     */
    private double checkQuality(PriorityQueue<QTri> badTriQ, Handle h)
    {
        // Outside triangles are neither measured nor queued.
        if (h.tri.color == 0)
            return 0;

        final Vertex a = h.getA();
        final Vertex b = h.getB();
        final Vertex c = h.getC();
        final Point2d A = a.pt;
        final Point2d B = b.pt;
        final Point2d C = c.pt;
        // Edge vectors as coordinate differences; squared lengths avoid square roots, since only
        // comparisons and ratios are needed.
        final double xab = A.x - B.x;
        final double yab = A.y - B.y;
        final double xbc = B.x - C.x;
        final double ybc = B.y - C.y;
        final double xca = C.x - A.x;
        final double yca = C.y - A.y;
        final double xab2 = xab * xab;
        final double yab2 = yab * yab;
        final double xbc2 = xbc * xbc;
        final double ybc2 = ybc * ybc;
        final double xca2 = xca * xca;
        final double yca2 = yca * yca;
        final double lenAB2 = xab2 + yab2;
        final double lenBC2 = xbc2 + ybc2;
        final double lenCA2 = xca2 + yca2;
        double shortest2, cos2;
        Handle edge;
        // Ties fall through: with AB equal to BC and both shorter than CA, the BC branch is taken;
        // equal edges face equal angles, so the result is the same.
        if (lenAB2 < lenBC2 && lenAB2 < lenCA2) {
            // AB is shortest, so the smallest angle is at C; edge is the handle from C to A, and
            // edge.getHandleC() below is B to C, the other side of that angle.
            edge = h.getHandleC();
            shortest2 = lenAB2;
            double dotABCA = xca * xbc + yca * ybc;
            cos2 = dotABCA * dotABCA / (lenCA2 * lenBC2);
        }
        else if (lenBC2 < lenCA2) {
            // BC is shortest: the angle at A, between AB (this handle) and CA. Example a=(0,0),
            // b=(1,0), c=(1,0.363): squared lengths 1, 0.131769 and 1.131769, dot product -1, so
            // cos2 = 1 / 1.131769 ≈ 0.8836, above cos²(20°) ≈ 0.8830.
            edge = h;
            shortest2 = lenBC2;
            double dotBCAB = xab * xca + yab * yca;
            cos2 = dotBCAB * dotBCAB / (lenAB2 * lenCA2);
        }
        else {
            // CA is shortest: the angle at B, between BC (this handle) and AB.
            edge = h.getHandleB();
            shortest2 = lenCA2;
            double dotCABC = xbc * xab + ybc * yab;
            cos2 = dotCABC * dotCABC / (lenBC2 * lenAB2);
        }

        // if we have a max area, then add the triangle to the queue if area > maxArea
        if (d_checkArea || a.maxArea < Double.MAX_VALUE || b.maxArea < Double.MAX_VALUE
            || c.maxArea < Double.MAX_VALUE) {
            // area of the triangle (calculated using cross product)
            double area = 0.5 * (xab * ybc - yab * xbc);

            // use the smallest max area of all 3 vertices of the triangle
            double maxArea = d_maxArea;
            // The limit is the smallest of the mesh limit and the three vertex limits; a vertex
            // added with addPoint(x, y) carries Double.MAX_VALUE and so cannot lower it. The
            // cross-product area above is positive for the counterclockwise triangles built here.
            if (a.maxArea < maxArea)
                maxArea = a.maxArea;
            if (b.maxArea < maxArea)
                maxArea = b.maxArea;
            if (c.maxArea < maxArea)
                maxArea = c.maxArea;

            // add to queue only if area is greater than this area
            if (area > maxArea)
                // we use the original triangle a, b, c because the handle 'h' may change
                badTriQ.offer(new QTri(h.tri, h.tri.v[0], h.tri.v[1], h.tri.v[2], shortest2));
        }

        // if cos^2 > cos^2(minAngle), then the smallest angle is < minAngle
        if (cos2 > cos2min) {
            // if both edges at the smallest angle are constrained, then we can
            // not add an edge, so the minimal angle can not be satisfied in this case
            if (! (edge.isConstrained() && edge.getHandleC().isConstrained()))
                // we use the original triangle a, b, c because the handle 'h' may change
                badTriQ.offer(new QTri(h.tri, h.tri.v[0], h.tri.v[1], h.tri.v[2], shortest2));
        }
        return cos2;
    }

    /**
     * Returns 1 when c lies on or inside the circle whose diameter is ab, i.e. when the dot
     * product of c→a and c→b is not positive. Example a=(-1,0), b=(1,0): c=(0,0.9) gives -1 + 0.81
     * = -0.19, so 1; c=(0,1.1) gives 0.21, so 0.
     */
    private int encroachSeg(Point2d a, Point2d b, Point2d c)
    {
        final double xac = a.x - c.x;
        final double yac = a.y - c.y;
        final double dotACBC = xac * (b.x - c.x) + yac * (b.y - c.y);
        return dotACBC > 0 ? 0 : 1;
    }

    /**
     * An edge is on the mesh boundary when exactly one of its two triangles is inside (nonzero
     * color); a null neighbor counts as outside.
     */
    private static boolean isBoundary(Handle h)
    {
        // look at the color of each triangle to see if triangle is a boundary
        boolean color1 = (h.tri.color != 0);
        boolean color2 = (h.getNeighborA() != null && h.getNeighborA().tri.color != 0);
        return color1 != color2;
    }

    /**
     * Tests one half-edge, the handle's A to B, against the triangle's third vertex. The result
     * says only whether a constrained edge is encroached, whatever the options; queuing of both
     * halves depends on REFOPT_CONFORMING and, for edges between inside and outside triangles, on
     * REFOPT_SPLIT_BOUNDARY_EDGES. Each entry records its endpoints so refine can skip it once the
     * edge has changed.
     */
    private boolean checkEncroach(Queue<QEdge> badEdgeQ, Handle h)
    {
        // Look for constrained edges that are encroached. Mesh boundary edges
        // are only queued for splitting when REFOPT_SPLIT_BOUNDARY_EDGES is specified.

        final Point2d a = h.getA().pt;
        final Point2d b = h.getB().pt;
        final Point2d c = h.getC().pt;

        if (h.isConstrained()) {
            // if h is constrained, check if it is encroached by 'c'
            // remember that h is only half an edge in Mesh -> so, if the edge 'ab'
            // is encroached, we add both halves ('ab': h & h.a->b; 'ba': h.neighborA & h.neighborA.a->b)
            // to the edge queue.
            if (encroachSeg(a, b, c) == 1) {
                if (getRefinementOpt(REFOPT_CONFORMING)) {
                    // check if edge is not boundary or REFOPT_SPLIT_BOUNDARY_EDGES specified
                    if (getRefinementOpt(REFOPT_SPLIT_BOUNDARY_EDGES) || ! isBoundary(h)) {
                        // we must use 'h.tri' -> triangle can change in h
                        // half one 'ab' is constrained, so set half one
                        badEdgeQ.offer(new QEdge(new Handle(h.tri, h.orient), h.getA(), h.getB()));
                        // The neighbor's handle runs from b to a, so its entry stores the
                        // endpoints in that order to pass refine's staleness check.
                        Handle hNA = h.getNeighborA();
                        // half two 'ba' is constrained, so set it to half one of 'ba'
                        badEdgeQ.offer(new QEdge(new Handle(hNA.tri, hNA.orient), h.getB(), h.getA()));
                    }
                }
                // Encroachment is reported even when the options keep the edge out of the queue;
                // insertVertex uses this to decide whether to take a refinement point back.
                return true;
            }
        }
        return false;
    }

    /**
     * Queues encroached constrained edges on all three sides; which sides were encroached is not
     * reported.
     */
    private void checkEncroach(Queue<QEdge> badEdgeQ, Triangle tri)
    {
        // check all three edges of the triangle
        checkEncroach(badEdgeQ, new Handle(tri, 0 /* orientation */));
        checkEncroach(badEdgeQ, new Handle(tri, 1 /* orientation */));
        checkEncroach(badEdgeQ, new Handle(tri, 2 /* orientation */));
    }

    /**
     * Seeds two queues from the whole mesh, then repeatedly splits a queued encroached edge or
     * inserts the circumcenter of a queued bad triangle, always draining edges before triangles.
     * Every split or insertion re-examines the triangles around the new vertex, which may queue
     * more work; the loop ends when both queues are empty. Returns false when a split point rounds
     * onto an edge endpoint or a swap meets a constrained edge, leaving the remaining entries in
     * the queues.
     */
    private boolean refine()
    {
        //
        //   badEdgeQ  - edges that need to be split
        //   badTriQ   - triangles that need to be broken up
        //
        for (Triangle tri : d_tris) {
            // Each half-edge is visited from both of its triangles, so an edge encroached from
            // both sides is queued four times; once the first entry splits it, the others fail the
            // staleness check.
            checkEncroach(badEdgeQ, new Handle(tri, 0/* orientation */));
            checkEncroach(badEdgeQ, new Handle(tri, 1/* orientation */));
            checkEncroach(badEdgeQ, new Handle(tri, 2/* orientation */));
        }
        // Rotation 0 is enough, since checkQuality looks at all three sides of the triangle
        // itself.
        for (Triangle tri : d_tris)
            checkQuality(badTriQ, new Handle(tri, 0/* orientation */));

        // Bad triangles are handled only while no encroached edge is waiting.
        while (! badTriQ.isEmpty() || ! badEdgeQ.isEmpty()) {
            if (! badEdgeQ.isEmpty()) {
                //  if ab is encroached by c, split ab at x
                QEdge edge = badEdgeQ.remove();           // remove edge from stack

                // skip edges that have changed or been split since they were queued
                if (edge.tri.getA() != edge.a || edge.tri.getB() != edge.b)
                    continue;

                // determine where to split the edge
                boolean acConst = false;
                boolean bcConst = false;
                Point2d mpt = null;
                // acConst and bcConst record whether a constrained edge of an inside triangle
                // meets the segment at a or at b; edges of outside triangles do not count. In this
                // triangle the side through a is C to A and the side through b is B to C.
                if (edge.tri.tri.color != 0 && edge.tri.getHandleC().isConstrained())
                    acConst = true;
                if (edge.tri.tri.color != 0 && edge.tri.getHandleB().isConstrained())
                    bcConst = true;
                // In the triangle across ab the roles swap: its handle runs b to a, so its C side
                // meets b and its B side meets a.
                Handle oph = edge.tri.getNeighborA();
                if (oph.tri.color != 0 && oph.getHandleC().isConstrained())
                    bcConst = true;
                if (oph.tri.color != 0 && oph.getHandleB().isConstrained())
                    acConst = true;

                // Endpoints come from the queued vertices, which the staleness check has just
                // matched to the handle.
                double ax = edge.a.pt.x, ay = edge.a.pt.y;
                double bx = edge.b.pt.x, by = edge.b.pt.y;

                // Edge refinement rule:
                //  - edges are split in half unless exactly one end connects to a constrained edge
                //  - then the split point is a power of 2 distance from that end.

                // calculate the relative length where this edge should be split
                double alpha = 0.5;
                if (acConst && bcConst)       // both edges are constrained so take midpoint
                    alpha = 0.5;
                else if (acConst || bcConst) {
                    // Places the split at a power-of-two distance from the constrained end.
                    // Example abdist = 0.7: term goes 1, 0.5, 0.25 and stops because 0.7 ≥ 1.5 ×
                    // 0.25, giving alpha = 0.25 / 0.7 ≈ 0.357.
                    double abdist = Math.sqrt((bx - ax) * (bx - ax) + (by - ay) * (by - ay));
                    // find appropriate power of 2 length
                    double term = 1.0;
                    // The doubling and halving loops leave term between abdist / 3 and abdist /
                    // 1.5, so alpha lies between one third and two thirds.
                    while (abdist > 3.0 * term)
                        term *= 2.0;
                    while (abdist < 1.5 * term)
                        term *= 0.5;
                    alpha = term / abdist; // alpha is a percentage of the edge length
                    // alpha is measured from a; when the constrained neighbor is at b the same
                    // distance is taken from b instead.
                    if (bcConst)           // split from b
                        alpha = 1.0 - alpha;
                }
                mpt = new Point2d(ax + alpha * (bx - ax), ay + alpha * (by - ay));

                // if the split point is the same as the original edge,
                // it must be too small to add to the mesh.
                if ((mpt.x == ax && mpt.y == ay) || (mpt.x == bx && mpt.y == by)) {
                    // When the edge is so short that the split point rounds onto an endpoint,
                    // refinement stops with false instead of adding a duplicate vertex.
                    System.out.println("Split edge too many times!");
                    return false;
                }

                // The split point is appended as a new vertex with no area limit of its own.
                Vertex v = newVertex(mpt.x, mpt.y);

                Handle children[] = new Handle[2];
                // splitEdge turns edge.tri into a, v, c, so its C handle below starts at c with v
                // as its C vertex.
                splitEdge(edge.tri, v, children); // split the edge at the split point
                Handle y;
                // Walks the ring of triangles around v, testing the side opposite v in each; y
                // marks the first handle so the walk knows when it is back.
                Handle z = y = edge.tri.getHandleC();
                while (true) {
                    // xi is the vertex across the side opposite v, found as the C of the
                    // neighbor's handle.
                    Vertex xi = z.getNeighborA().getC();
                    Point2d a = z.getA().pt;
                    Point2d b = z.getB().pt;
                    Point2d c = z.getC().pt;
                    // A positive inCircle result means xi lies inside the circumcircle, so the
                    // side is flipped; swap keeps this handle with v as C, and the same handle is
                    // tested again against its new opposite side. Constrained sides are not
                    // flipped.
                    if (! z.isConstrained() && GeomTests.inCircle(a, b, c, xi.pt) > 0.0) {
                        // swap the edge and check the same handle again
                        if (! swap(z))
                            return false;
                        continue;
                    }
                    // Once the side opposite v is final, the triangle is checked for encroached
                    // constraints and for quality, which may queue more work.
                    checkEncroach(badEdgeQ, z.tri);
                    checkQuality(badTriQ, z);
                    // Steps to the next triangle around v by crossing the side from B to v and
                    // rotating so v is again the C vertex.
                    z = z.getNeighborB().getHandleB();
                    if (sameHandle(z, y)) // until handle==handleorig
                        break;
                }
            }
            else {
                //  bad triangle abc, insert its circumcenter
                QTri bt = badTriQ.remove();
                // Entries hold the vertices seen at queue time; if the triangle now has others, or
                // was deleted and its vertices cleared, the entry is skipped.
                Triangle tri = bt.tri;
                if (tri.v[0] != bt.a || tri.v[1] != bt.b || tri.v[2] != bt.c)
                    continue; // triangle has changed or gone since it was added
                // The point walk for the circumcenter starts at the bad triangle itself.
                Point2d off = circumcenter( new Handle(tri, 0));
                Vertex nv = newVertex(off.x, off.y);
                // With refining true, insertVertex refuses points that land in outside triangles
                // or on constrained edges before changing anything, and returns ENCROACHING when
                // the new point encroaches a constrained edge.
                int res = insertVertex(nv,
                                 new Handle(tri, 0),
                                 true);
                // An encroaching circumcenter is removed again together with its flips and split,
                // but the encroached edges it queued remain, so later iterations split them. On
                // OUTSIDE or ONVERTEX no triangle was created, so only the appended vertex is
                // deleted.
                if (res == ENCROACHING)
                    undoVertex();  // don't split the triangle or adjacent edges if encroached
                else if (res == OUTSIDE || res == ONVERTEX)
                    deleteVertex(nv);
            }
        }
        return true;
    }

    // ------------------------------------------------------------------
    private void CheckSuperTriColor()
    {
        // Diagnostic scan: prints a message for each triangle that touches an enclosing vertex yet
        // has a nonzero color.
        for (Triangle tri : d_tris) {
            if (tri.v[0].id == d_infV1.id || tri.v[0].id == d_infV2.id || tri.v[0].id == d_infV3.id ||
                tri.v[1].id == d_infV1.id || tri.v[1].id == d_infV2.id || tri.v[1].id == d_infV3.id ||
                tri.v[2].id == d_infV1.id || tri.v[2].id == d_infV2.id || tri.v[2].id == d_infV3.id) {
                if (tri.color != 0)
                    System.out.println(" bad color on outer triangle");
            }
        }
    }

    /**
     * Circumcenter from coordinates relative to a: the offset (yca·|ba|² − yba·|ca|², xba·|ca|² −
     * xca·|ba|²) is scaled by 0.5 / orient2d(b, c, a). For a=(0,0), b=(2,0), c=(0,2) both squared
     * lengths are 4; with a determinant of 4 the factor is 0.125 and the center is (1, 1). A
     * collinear triangle makes the factor infinite.
     */
    private Point2d circumcenter(Handle h)
    {
        final Point2d a = h.getA().pt;
        final Point2d b = h.getB().pt;
        final Point2d c = h.getC().pt;
        double xba = b.x - a.x;
        double yba = b.y - a.y;
        double xca = c.x - a.x;
        double yca = c.y - a.y;
        double balength = xba * xba + yba * yba;
        double calength = xca * xca + yca * yca;

        double denominator = 0.5 / GeomTests.orient2d(b, c, a);
        double xcir = a.x + (yca * balength - yba * calength) * denominator;
        double ycir = a.y + (xba * calength - xca * balength) * denominator;
        return new Point2d(xcir, ycir);
    }

    /**
     * Stores the bound as a squared cosine so checkQuality can compare without square roots or
     * inverse cosines; 20 degrees gives cosmin ≈ 0.9397 and cos2min ≈ 0.8830. triangulate
     * overwrites all three fields with its own minAngle argument.
     */
    public void setMinAngle(double degrees)
    {
        minAngle = degrees;
        cosmin = Math.cos(degrees * Math.PI / 180.0);
        cos2min = cosmin * cosmin;
    }

    /**
     * Replaces the REFOPT_* bit mask used by refinement in later triangulate calls.
     */
    public void setRefinementOptions(int options)
    {
        d_refOpts = options;
    }

    public int getRefinementOptions()
    {
        return d_refOpts;
    }

    /**
     * Any value below Double.MAX_VALUE turns on the global area test in checkQuality;
     * Double.MAX_VALUE turns it off.
     */
    public void setMaxArea(double maxArea)
    {
        d_maxArea = maxArea;
        d_checkArea = maxArea < Double.MAX_VALUE;
    }

    /**
     * True only when every bit of opt is set in the current options.
     */
    private boolean getRefinementOpt(int opt)
    {
        return (d_refOpts & opt) == opt;
    }

    /**
     * Uses the minAngle field, which setMinAngle or an earlier triangulate call may have changed.
     */
    public boolean triangulateEvenOdd(int options)
    {
        return triangulateEvenOdd(options, minAngle);
    }

    /**
     * Keeps triangles on even levels: level 1 is reached from the enclosing triangle without
     * crossing an input edge, level 2 lies inside the first ring of constraints, level 3 inside
     * the next, so nested loops alternate between filled and hollow. With fewer than three input
     * edges nothing is triangulated and false is returned.
     */
    public boolean triangulateEvenOdd(int options, double minAngle)
    {
        if (d_edges.size() < 3)
            return false;
        return triangulate(options, minAngle, new TriangulateFilter() {
            @Override
            public boolean filter(int level, Point2d centroid) {
                // triangles on odd levels are dropped from the output
                return level % 2 == 1;
            }
        });
    }

    public boolean triangulateConvexHull(int options)
    {
        return triangulateConvexHull(options, minAngle);
    }

    /**
     * Keeps every triangle that does not touch an enclosing vertex, covering the convex hull of
     * the points; input edges are still inserted and still separate levels.
     */
    public boolean triangulateConvexHull(int options, double minAngle)
    {
        return triangulate(options, minAngle, new TriangulateFilter() {
            @Override
            public boolean filter(int level, Point2d centroid) {
                return false;
            }
        });
    }

    /**
     * Resets the mesh around a fresh enclosing triangle, inserts the points in the order they were
     * added, forces in each input edge, classifies triangles with filter, optionally refines and
     * colors, and finally marks boundary edges. Returns false for fewer than three points, a
     * failed insertion or swap, or a constraint whose direction lines up with a mesh edge that
     * ends at another vertex; the mesh is then left partly built.
     */
    public boolean triangulate(int options, double minAngle, TriangulateFilter filter)
    {
        if (d_verts.size() < 3)
            return false;
        // The angle fields are set before anything else so refinement in this call uses this
        // bound.
        this.minAngle = minAngle;
        cosmin = Math.cos(minAngle * Math.PI / 180.0);
        cos2min = cosmin * cosmin;
        // A fixed seed makes findTriangle's random sampling, and so the result, repeat for the
        // same input.
        d_random = new Random(0L);
        // init appends the three enclosing vertices, so the insertion loop below must stop before
        // them.
        init();

        // h only holds results here: findTriangle below starts from random triangles and writes
        // the handle it finds into h.
        Handle h = new Handle(d_tris.get(0), 0);
        // insert the input vertices; init() appended the super triangle vertices last
        for (Vertex v : d_verts) {
            // init gave the enclosing vertices the last three ids, size - 2 to size; e.g. with 5
            // input points they are 6, 7 and 8, and the loop stops at id 6. Vertices left by an
            // earlier refinement sit before them and are inserted too.
            if (v.id == d_verts.size() - 2)
                break;
            // Insertions start from random samples; OUTSIDE and ONVERTEX results (such as a
            // duplicate point) leave the mesh unchanged and the loop continues, and only ERROR
            // aborts.
            if (insertVertex(v, null) == ERROR)
                return false;
        }

        // crossing holds mesh edges, by vertex ids, that may still cross the current constraint;
        // created holds new edges that may need Delaunay flips afterwards.
        Deque<Edge> crossing = new ArrayDeque<Edge>();
        Deque<Edge> created = new ArrayDeque<Edge>();
        for (Edge edge : d_edges) {
            // Edge records hold 1-based ids, hence the minus one.
            Point2d p1 = d_verts.get(edge.v1 - 1).pt;
            Point2d p2 = d_verts.get(edge.v2 - 1).pt;
            // Locates the first endpoint; the resulting handle has that vertex as A.
            findTriangle(p1, null, h);
            // Turns around p1 to the triangle whose wedge at p1 contains the direction to p2 and
            // leaves it in h.
            int loc = findEdgeStart(new Handle(h), p2, h);
            crossing.clear();
            created.clear();
            // ONEDGE means the direction to p2 coincides with a mesh edge out of p1.
            if (loc == ONEDGE) {
                // the edge is already part of the triangulation
                if (h.getB().pt.equals(p2)) {
                    // The constraint already is a mesh edge; both halves get its id.
                    markEdge(h, edge.id);
                    continue;
                }
                if (h.getC().pt.equals(p2)) {
                    // Handle C of h runs from C back to p1; markEdge sets the other half too.
                    markEdge(h.getHandleC(), edge.id);
                    continue;
                }
                // The aligned mesh edge ends at another vertex, so the constraint cannot be placed
                // and triangulation stops with false.
                System.out.println("Tiangulation error imposing constraints");
                return false;
            }

            // collect the edges crossed by the segment p1-p2
            crossing.offer(new Edge(h.getB().id, h.getC().id, -1));
            // Walks from triangle to triangle along the segment. Each handle n has its A left and
            // its B right of p1 to p2, so the side of the line on which the opposite vertex lies
            // decides which of n's other two sides the segment leaves through.
            Handle n = h.getNeighborB();
            while (true) {
                double ori = GeomTests.orient2d(p1, p2, n.getC().pt);
                // The opposite vertex is left of the segment, so the exit is the side from B to
                // it; that edge is recorded and the walk crosses it.
                if (ori > 0.0) {
                    crossing.offer(new Edge(n.getB().id, n.getC().id, -1));
                    n = n.getNeighborB();
                    continue;
                }
                // Right of the segment: the exit is the side from the opposite vertex back to A.
                if (ori < 0.0) {
                    crossing.offer(new Edge(n.getA().id, n.getC().id, -1));
                    n = n.getNeighborC();
                    continue;
                }
                // A zero orientation ends the walk; the assertion expects that vertex to be p2.
                if (ori == 0.0) {
                    assert n.getC().pt.equals(p2);

                    // swap crossing edges until none of them crosses the segment
                    while (!crossing.isEmpty()) {
                        // Edges are taken first in, first out; one that cannot be flipped yet goes
                        // to the back and is retried after others have changed the region.
                        Edge e = crossing.remove();
                        // Edges are kept as vertex ids because flips reuse triangles, so a handle
                        // found earlier may no longer describe the edge.
                        Handle eh = findEdge(e.v1, e.v2);
                        // Only the diagonal of a strictly convex quadrilateral can be flipped
                        // without creating an inverted triangle.
                        if (isConvex(eh)) {
                            if (!swap(eh))
                                return false;
                            // After swap the handle runs from A to the former opposite vertex, so
                            // its B and C are the ends of the new diagonal.
                            int vb = eh.getB().id;
                            int vc = eh.getC().id;
                            // A new diagonal sharing no endpoint with the constraint is requeued
                            // if it still crosses the segment.
                            if (vb != edge.v1 && vb != edge.v2 && vc != edge.v1 && vc != edge.v2) {
                                // o1 and o2 test that the diagonal's ends lie on opposite sides of
                                // the segment's line, o3 and o4 that p1 and p2 lie on opposite
                                // sides of the diagonal's line; both must hold for a proper
                                // crossing.
                                double o1 = GeomTests.orient2d(p1, p2, eh.getB().pt);
                                double o2 = GeomTests.orient2d(p1, p2, eh.getC().pt);
                                if (o1 < 0.0 && o2 > 0.0 || o1 > 0.0 && o2 < 0.0) {
                                    double o3 = GeomTests.orient2d(eh.getB().pt, eh.getC().pt, p1);
                                    double o4 = GeomTests.orient2d(eh.getB().pt, eh.getC().pt, p2);
                                    if (o3 < 0.0 && o4 > 0.0 || o3 > 0.0 && o4 < 0.0) {
                                        // the new edge still crosses the segment
                                        crossing.offer(new Edge(vb, vc, -1));
                                        continue;
                                    }
                                }
                            }
                            // True unless both ends of the new diagonal are constraint endpoints;
                            // other diagonals are remembered for the Delaunay pass, while the
                            // constraint itself is marked through the handle's B-to-C side.
                            if (vb != edge.v1 && vb != edge.v2 || vc != edge.v1 && vc != edge.v2) {
                                created.offer(new Edge(vb, vc, -1));
                                continue;
                            }
                            // the new edge is the constraint itself
                            markEdge(eh.getHandleB(), edge.id);
                            continue;
                        }
                        crossing.offer(e);
                    }

                    // restore the Delaunay property on the newly created edges
                    int swaps;
                    // Flips created edges that fail the empty-circle test until a full pass makes
                    // no flip; each flipped record is updated to the new diagonal so later passes
                    // test the right edge.
                    do {
                        swaps = 0;
                        for (Edge e : created) {
                            // A null handle means the two vertices are no longer joined; such
                            // records are skipped.
                            Handle eh = findEdge(e.v1, e.v2);
                            if (eh == null || !(GeomTests.inCircle(eh.getA().pt, eh.getB().pt,
                                    eh.getC().pt, eh.getNeighborA().getC().pt) > 0.0))
                                continue;
                            // A non-convex quadrilateral here, or a constrained edge refused by
                            // swap, aborts the triangulation.
                            if (!isConvex(eh))
                                return false;
                            if (!swap(eh))
                                return false;
                            // The new diagonal runs from B to C of the flipped handle, as in the
                            // loop above.
                            e.v1 = eh.getB().id;
                            e.v2 = eh.getC().id;
                            swaps++;
                        }
                    } while (swaps > 0);
                    // The segment reached p2, so the walk for this constraint is over.
                    break;
                }
            }
        }

        // Classification needs the constrained edges, which separate the levels; refinement then
        // needs the colors to know which triangles are inside.
        int levels = classify(filter);
        assert levels > 0;
        // Refinement runs on the classified mesh, so points in outside triangles are refused.
        if ((options & OPTION_REFINE) == OPTION_REFINE)
            refine();
        // Display colors come after refinement so that triangles created by it are colored too.
        if ((options & OPTION_COLOR_DISPLAY) == OPTION_COLOR_DISPLAY)
            colorTriangles();
        // Marking afterwards keeps refinement from treating plain boundary edges as constraints,
        // since any nonzero id counts as constrained.
        markBoundary();
        return true;
    }

    /**
     * Default bound in degrees; triangles whose smallest angle is below it are queued for
     * refinement.
     */
    public static final double DEF_MIN_ANGLE = 20;

    double minAngle = DEF_MIN_ANGLE;                 // minimum angle bound for triangles in degrees(0-60, 20 is a good value)
    double cosmin = Math.cos(minAngle * Math.PI / 180.0); // cos of min angle, comparison done with this
    double cos2min = cosmin * cosmin;         // cos-squared of the minimum angle

    // sorted (by shortest edge) priority queue of bad triangles to be split by incircle test
    // sort is done on a key which is derived from the shortest edge length
    PriorityQueue<QTri> badTriQ = new PriorityQueue<QTri>();

    // queue of bad edges: encroaching vertex, constrained edge with that encroached on it
    Queue<QEdge> badEdgeQ = new ArrayDeque<QEdge>();

    /**
     * Handles flipped by swap2 during the latest insertVertex, newest on top; cleared at each
     * insertion, so only the last insertion can be undone.
     */
    Deque<Handle> d_undoStack = new ArrayDeque<Handle>();
    /**
     * INTRIANGLE or ONEDGE: how the latest vertex entered the mesh, which decides whether
     * undoVertex calls unsplit or unsplitEdge.
     */
    int d_undoType = 0;
    /**
     * The two triangles created by that split; both have the new vertex as their C vertex.
     */
    Handle d_undoVertexTri1, d_undoVertexTri2;

    /**
     * Results of insertVertex, which can also return OUTSIDE (4) and ONVERTEX (3); it never
     * returns INTRIANGLE, so 1 from it always means ENCROACHING.
     */
    private static int SUCCESS = 0;
    private static int ENCROACHING = 1;
    private static int ERROR = -1;

    // --------------------------------------------------------------
    // vertex markup - QEdge, QTri

    private static class QEdge
    {
        /**
         * Entry of badEdgeQ: a handle on one half of an encroached edge plus that half's endpoints
         * at queue time.
         */
        QEdge(Handle tri, Vertex a, Vertex b)
        {
            this.tri = tri; this.a = a; this.b = b;
        }

        public Handle tri;
        public Vertex a;
        public Vertex b;
    }

    /**
     * Entry of badTriQ: the triangle, its three vertices at queue time for staleness checks, and
     * the key it is ordered by.
     */
    private static class QTri implements Comparable
    {
        QTri(Triangle tri, Vertex a, Vertex b, Vertex c, double key)
        {
            this.tri = tri; this.a = a; this.b = b; this.c = c; this.key = key;
        }

        public Triangle tri;
        public Vertex a;
        public Vertex b;
        public Vertex c;
        public double key;

        @Override
        public int compareTo(Object obj)
        {
            // Compares by the sign of the difference, so small gaps such as 0.2 - 0.5 still order
            // correctly; the queue hands out the triangle with the shortest shortest-edge first.
            double diff = this.key - ((QTri)obj).key;
            if (diff < 0)
                return -1;
            if (diff > 0)
                return 1;
            return 0;
        }
    }

    /**
     * Voronoi points: the first d_tris.size() entries are triangle circumcenters at index tri.id -
     * 1, followed by boundary edge midpoints and copies of input vertices that serve as cell
     * corners.
     */
    private List<Point2d> d_voronoiVerts;
    /**
     * Midpoint cache keyed by vertex ids with the smaller first, so the two cells sharing a
     * boundary edge reuse one point; values are 1-based indices into d_voronoiVerts.
     */
    private Map<Pair<Integer, Integer>, Integer> d_voronoiMidPts;
    /**
     * One cell per located input vertex, each a list of 0-based indices into d_voronoiVerts in
     * walk order.
     */
    private List<List<Integer>> d_polys;
    /**
     * Parallel to d_polys: for each cell point, the index of the neighboring cell across the side
     * that starts there, or -1 along the mesh boundary.
     */
    private List<List<Integer>> d_adjPolys;
    /**
     * Maps a vertex index (id - 1) to its cell index; the enclosing vertices map to -1.
     */
    private int[] d_polymap;
    /**
     * Number of random triangles findTriangle samples; only ever incremented, up to the smallest
     * value whose cube reaches the triangle count.
     */
    private int SAMPLES = 0;

    /**
     * Gives EDGEID_BOUNDARY to both halves of every unconstrained edge between an inside and an
     * outside triangle; edges that already carry an id keep it.
     */
    private void markBoundary()
    {
        // mark mesh boundary edges that are not already constrained
        for (Triangle tri : d_tris) {
            for (int i = 0; i < 3; i++) {
                Handle h = new Handle(tri, i);
                // Each edge is examined from both triangles; on the second visit it is already
                // constrained and left alone.
                if (isBoundary(h) && !h.isConstrained())
                    markEdge(h, EDGEID_BOUNDARY);
            }
        }
    }

    /**
     * Plain insertion used while building the mesh: no quality checks and no refusal of points in
     * outside triangles.
     */
    private int insertVertex(Vertex v, Handle h)
    {
        return insertVertex(v, h, false);
    }

    private int insertVertex(Vertex v, Handle h, boolean refining)
    {
        Handle z = new Handle();
        int loc = findTriangle(v.pt, h, z);
        Handle children[] = new Handle[2];
        if (loc == INTRIANGLE) {
            if (refining && z.tri.color == 0)
                return OUTSIDE;
            split(z, v, children);
        }
        else if (loc == ONEDGE) {
            if (refining && z.isConstrained())
                return OUTSIDE;
            splitEdge(z, v, children);
            z = z.getHandleC();
        }
        else {
            if (loc == OUTSIDE)
                return OUTSIDE;
            if (loc == ONVERTEX) {
                System.out.println("***ERROR - hit vertex during insert");
                return ONVERTEX;
            }
        }

        // remember what is needed to undo the insertion
        d_undoType = loc;
        d_undoVertexTri1 = children[0];
        d_undoVertexTri2 = children[1];
        d_undoStack.clear();

        boolean encroached = false;
        Handle e = z;
        Vertex start = e.getA();
        // walk around the new vertex, restoring the Delaunay property
        while (true) {
            Vertex opp = e.getNeighborA().getC();
            Point2d a = e.getA().pt;
            Point2d b = e.getB().pt;
            Point2d c = e.getC().pt;
            if (!e.isConstrained() && GeomTests.inCircle(a, b, c, opp.pt) > 0.0) {
                if (!swap2(e))
                    return ERROR;
                d_undoStack.push(e);
                e = e.getHandleC();
                continue;
            }
            if (refining) {
                checkQuality(badTriQ, e);
                if (checkEncroach(badEdgeQ, e) || checkEncroach(badEdgeQ, e.getHandleB())
                    || checkEncroach(badEdgeQ, e.getHandleC()))
                    encroached = true;
            }
            e = e.getNeighborB().getHandleB();
            if (e.getA() == start) {
                if (encroached)
                    return ENCROACHING;
                return SUCCESS;
            }
        }
    }

    private boolean undoVertex()
    {
        while (!d_undoStack.isEmpty())
            unswap(d_undoStack.pop());
        Vertex v = d_undoVertexTri1.getC();
        if (d_undoType == INTRIANGLE) {
            unsplit(d_undoVertexTri1, d_undoVertexTri2);
            deleteVertex(v);
        }
        else if (d_undoType == ONEDGE) {
            unsplitEdge(d_undoVertexTri1, d_undoVertexTri2);
            deleteVertex(v);
        }
        return true;
    }

    private void unsplit(Handle h1, Handle h2)
    {
        assert h1.getC().id == h2.getC().id;
        Handle n1 = h1.getNeighborA();
        Handle n2 = h2.getNeighborA();
        Vertex b = h1.getB();
        Handle orig = h1.getNeighborC().getHandleC();
        orig.setC(b);
        bond(orig.getHandleB(), n1);
        bond(orig.getHandleC(), n2);
        assert !orig.getHandleB().isConstrained();
        assert !orig.getHandleC().isConstrained();
        orig.getHandleB().setEdgeId(n1.getEdgeId());
        orig.getHandleC().setEdgeId(n2.getEdgeId());
        deleteTriangle(h2.tri);
        deleteTriangle(h1.tri);
    }

    private void unsplitEdge(Handle h1, Handle h2)
    {
        assert h1.getC().id == h2.getC().id;
        Handle n1 = h1.getNeighborA();
        Handle n2 = h2.getNeighborA();
        Vertex a = h1.getA();
        Handle t1 = h1.getNeighborB().getHandleC();
        Handle t2 = h2.getNeighborC().getHandleB();
        t1.setB(a);
        t2.setA(a);
        bond(t1.getHandleB(), n1);
        bond(t2.getHandleC(), n2);
        t1.getHandleB().setEdgeId(n1.getEdgeId());
        t2.getHandleC().setEdgeId(n2.getEdgeId());
        deleteTriangle(h2.tri);
        deleteTriangle(h1.tri);
    }

    private static <T> void rremove(List<T> list, T o)
    {
        // search from the end, the removed items are the most recently added
        for (int i = list.size() - 1; i >= 0; i--) {
            if (list.get(i).equals(o)) {
                list.remove(i);
                return;
            }
        }
    }

    private void deleteTriangle(Triangle tri)
    {
        assert tri.id == d_tris.size();
        rremove(d_tris, tri);
        tri.id = -1;
        tri.v[0] = tri.v[1] = tri.v[2] = null;
        tri.tri[0] = tri.tri[1] = tri.tri[2] = null;
    }

    private void deleteVertex(Vertex v)
    {
        assert v.id == d_verts.size();
        rremove(d_verts, v);
    }

    private int addVoronoiVertex(Point2d p)
    {
        d_voronoiVerts.add(p);
        return d_voronoiVerts.size();
    }

    private int getVoronoiMidVertex(int v1, int v2)
    {
        assert v1 != v2;
        Pair<Integer, Integer> key;
        if (v1 < v2)
            key = new Pair<>(v1, v2);
        else
            key = new Pair<>(v2, v1);
        if (d_voronoiMidPts.containsKey(key))
            return d_voronoiMidPts.get(key);
        Point2d a = d_verts.get(v1 - 1).pt;
        Point2d b = d_verts.get(v2 - 1).pt;
        double x = (a.x + b.x) / 2.0;
        double y = (a.y + b.y) / 2.0;
        int mid = addVoronoiVertex(new Point2d(x, y));
        d_voronoiMidPts.put(key, mid);
        return mid;
    }

    private List<Integer> newPolygon()
    {
        List<Integer> poly = new ArrayList<Integer>();
        d_polys.add(poly);
        return poly;
    }

    private List<Integer> newPolygonAdj()
    {
        List<Integer> adj = new ArrayList<Integer>();
        d_adjPolys.add(adj);
        return adj;
    }

    private void updateVoronoiData()
    {
        d_polys = new ArrayList<List<Integer>>();
        d_adjPolys = new ArrayList<List<Integer>>();
        d_voronoiVerts = new ArrayList<Point2d>();
        d_voronoiMidPts = new HashMap<Pair<Integer, Integer>, Integer>();
        d_polymap = new int[d_verts.size()];

        // one voronoi vertex per triangle: its circumcenter
        int count = 0;
        for (Triangle tri : d_tris) {
            count++;
            assert count == tri.id;
            addVoronoiVertex(circumcenter(new Handle(tri, 0)));
        }

        // tolerance for collinearity checks, relative to the super triangle size
        double eps = GeomTests.orient2d(d_infV1.pt, d_infV2.pt, d_infV3.pt) * 1e-20;

        // map vertices to polygon indices, skipping the super triangle vertices
        int polyIndex = 0;
        for (Vertex v : d_verts) {
            if (v.id != d_infV1.id && v.id != d_infV2.id && v.id != d_infV3.id)
                d_polymap[v.id - 1] = polyIndex++;
            else
                d_polymap[v.id - 1] = -1;
        }

        for (Vertex v : d_verts) {
            if (v.id == d_infV1.id || v.id == d_infV2.id || v.id == d_infV3.id)
                continue;
            Handle h = new Handle(d_tris.get(0), 0);
            if (findTriangle(v.pt, null, h) != ONVERTEX) {
                System.out.println("not ONVERTEX in updateVoronoiData");
                continue;
            }
            List<Integer> poly = newPolygon();
            List<Integer> adj = newPolygonAdj();
            int startId = h.tri.id;
            Point2d leaveMid = null;
            Point2d enterMid = null;
            // walk the triangles around the vertex
            do {
                Handle prev = h.getNeighborA().getHandleB();
                Handle next = h.getNeighborC();
                if (prev.tri.color != 0 && h.tri.color == 0) {
                    // leaving the mesh: use the midpoint of the boundary edge
                    int mid = getVoronoiMidVertex(v.id, h.getB().id);
                    leaveMid = d_voronoiVerts.get(mid - 1);
                    addPolyPoint(poly, mid - 1, adj, -1);
                    if (h.tri.color == 0 && next.tri.color != 0) {
                        // entering the mesh again right away
                        int mid2 = getVoronoiMidVertex(v.id, next.getB().id);
                        if (Math.abs(GeomTests.orient2d(leaveMid, d_voronoiVerts.get(mid2 - 1),
                                                        v.pt)) > eps)
                            addPolyPoint(poly, addVoronoiVertex(v.pt) - 1, adj, -1);
                        addPolyPoint(poly, mid2 - 1, adj, next.getB().id - 1);
                    }
                    else if (enterMid != null && Math.abs(GeomTests.orient2d(leaveMid, enterMid,
                                                 d_voronoiVerts.get(poly.get(0)))) <= eps) {
                        poly.remove(0);
                        adj.remove(0);
                    }
                }
                else if (h.tri.color == 0 && next.tri.color != 0) {
                    // entering the mesh: use the midpoint of the boundary edge
                    if (leaveMid != null) {
                        Point2d leavePt = leaveMid;
                        int mid = getVoronoiMidVertex(v.id, next.getB().id);
                        Point2d midPt = d_voronoiVerts.get(mid - 1);
                        enterMid = midPt;
                        if (Math.abs(GeomTests.orient2d(leavePt, midPt, v.pt)) > eps)
                            addPolyPoint(poly, addVoronoiVertex(v.pt) - 1, adj, -1);
                        addPolyPoint(poly, mid - 1, adj, next.getB().id - 1);
                    }
                    else {
                        addPolyPoint(poly, addVoronoiVertex(v.pt) - 1, adj, -1);
                        int mid = getVoronoiMidVertex(v.id, next.getB().id);
                        addPolyPoint(poly, mid - 1, adj, next.getB().id - 1);
                        enterMid = d_voronoiVerts.get(mid - 1);
                    }
                }
                else if ((prev.tri.color != 0 || h.tri.color != 0 || next.tri.color != 0)
                         && (prev.tri.color == 0 || h.tri.color != 0 || next.tri.color == 0)) {
                    // inside the mesh: use the circumcenter of the triangle
                    addPolyPoint(poly, h.tri.id - 1, adj, h.getC().id - 1);
                }
                h = next;
            } while (h.tri.id != startId);
            checkPoly(poly, adj);
        }
    }

    private boolean addPolyPoint(List<Integer> poly, int vi, List<Integer> adj, int vertIndex)
    {
        int adjPoly = vertIndex == -1 ? -1 : d_polymap[vertIndex];
        int size = poly.size();
        // skip a point equal to the previous one, but keep the newer adjacency
        if (size > 0 && d_voronoiVerts.get(poly.get(size - 1)).equals(d_voronoiVerts.get(vi))) {
            adj.set(adj.size() - 1, adjPoly);
            return false;
        }
        poly.add(vi);
        adj.add(adjPoly);
        return true;
    }

    private void checkPoly(List<Integer> poly, List<Integer> adj)
    {
        if (poly.isEmpty())
            return;
        // drop the last point if it closes the polygon on the first one
        if (d_voronoiVerts.get(poly.get(0)).equals(d_voronoiVerts.get(poly.get(poly.size() - 1)))) {
            poly.remove(poly.size() - 1);
            adj.remove(adj.size() - 1);
        }
        assert poly.size() == adj.size();
    }

    public VoronoiInfo getVoronoiOutput()
    {
        updateVoronoiData();
        VoronoiInfo result = new VoronoiInfo();
        Point2d[] points = new Point2d[d_voronoiVerts.size()];
        // gather the voronoi vertices used by the polygons
        for (int i = 0; i < d_polys.size(); i++) {
            List<Integer> poly = d_polys.get(i);
            for (int j = 0; j < poly.size(); j++) {
                int vi = poly.get(j);
                points[vi] = d_voronoiVerts.get(vi);
            }
        }
        // count the used vertices
        int count = 0;
        for (Point2d p : points)
            if (p != null)
                count++;
        // copy them to a cleaner array and generate lookup tables
        int newid = 0;
        result.points = new Point2d[count];
        int[] remap = new int[points.length];
        for (int i = 0; i < points.length; i++)
            if (points[i] != null) {
                remap[i] = newid++;
                result.points[remap[i]] = points[i];
            }
        result.polys = new int[d_polys.size()][];
        for (int i = 0; i < d_polys.size(); i++) {
            List<Integer> poly = d_polys.get(i);
            result.polys[i] = new int[poly.size()];
            for (int j = 0; j < poly.size(); j++)
                result.polys[i][j] = remap[poly.get(j)];
        }
        result.adjPolys = new int[d_adjPolys.size()][];
        for (int i = 0; i < d_adjPolys.size(); i++) {
            List<Integer> adj = d_adjPolys.get(i);
            result.adjPolys[i] = new int[adj.size()];
            for (int j = 0; j < adj.size(); j++)
                result.adjPolys[i][j] = adj.get(j);
        }
        return result;
    }

    public void writeVoronoi()
    {
        try {
            PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter("voronoi.data")));
            VoronoiInfo info = getVoronoiOutput();
            out.println(info.points.length);
            for (int i = 0; i < info.points.length; i++) {
                Point2d p = info.points[i];
                out.println(p.x + " " + p.y);
            }
            out.println(info.polys.length);
            for (int i = 0; i < info.polys.length; i++) {
                int[] poly = info.polys[i];
                out.print(poly.length);
                for (int j = 0; j < poly.length; j++)
                    out.print(" " + poly[j]);
                out.println();
            }
            out.close();
        }
        catch (IOException exception) {
            exception.printStackTrace();
        }
    }

    public void writeVoronoiOld()
    {
        try {
            PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter("voronoi.data")));
            int count = 0;
            for (Triangle tri : d_tris) {
                count++;
                assert count == tri.id;
                addVoronoiVertex(circumcenter(new Handle(tri, 0)));
            }
            for (Vertex v : d_verts) {
                if (v.id == d_infV1.id || v.id == d_infV2.id || v.id == d_infV3.id)
                    continue;
                System.out.println("around v " + v.id);
                Handle h = new Handle(d_tris.get(0), 0);
                int loc = findTriangle(v.pt, null, h);
                assert loc == ONVERTEX;
                List<Integer> poly = newPolygon();
                int startId = h.tri.id;
                do {
                    Handle prev = h.getNeighborA().getHandleB();
                    Handle next = h.getNeighborC();
                    System.out.println(prev.tri.color + " " + h.tri.color + " " + next.tri.color);
                    if (prev.tri.color != 0 && h.tri.color == 0) {
                        System.out.println("leaving mesh, use midpoint " + v.id);
                        int mid = getVoronoiMidVertex(v.id, h.getB().id);
                        System.out.println("  mid: " + mid);
                        poly.add(mid - 1);
                    }
                    else if (h.tri.color == 0 && next.tri.color != 0) {
                        System.out.println("entering mesh, use midpoint " + v.id);
                        poly.add(addVoronoiVertex(v.pt) - 1);
                        int mid = getVoronoiMidVertex(v.id, next.getB().id);
                        poly.add(mid - 1);
                        System.out.println("  mid: " + mid);
                    }
                    else if (prev.tri.color == 0 && h.tri.color == 0 && next.tri.color == 0)
                        System.out.println("corner??? " + v.id);
                    else if (prev.tri.color != 0 && h.tri.color == 0 && next.tri.color != 0)
                        System.out.println("corner 2 ??? " + v.id);
                    else
                        poly.add(h.tri.id - 1);
                    h = next;
                } while (h.tri.id != startId);
            }
            out.println(d_voronoiVerts.size());
            for (int i = 0; i < d_voronoiVerts.size(); i++) {
                Point2d p = d_voronoiVerts.get(i);
                out.println(p.x + " " + p.y);
            }
            out.println(d_verts.size() - 3);
            for (int i = 0; i < d_polys.size(); i++) {
                List<Integer> poly = d_polys.get(i);
                out.print(poly.size());
                for (int j = 0; j < poly.size(); j++)
                    out.print(" " + poly.get(j));
                out.println();
            }
            out.close();
        }
        catch (IOException exception) {
            exception.printStackTrace();
        }
    }

    boolean isConvex(Handle h)
    {
        // the quad formed by h's triangle and its neighbor across ab is convex
        Point2d a = h.getA().pt;
        Point2d b = h.getB().pt;
        Point2d c = h.getC().pt;
        Point2d d = h.getNeighborA().getC().pt;
        double ori1 = GeomTests.orient2d(c, d, b);
        double ori2 = GeomTests.orient2d(d, c, a);
        return ori1 > 0.0 && ori2 > 0.0;
    }

    void markEdge(Handle h, int id)
    {
        h.setEdgeId(id);
        h.getNeighborA().setEdgeId(id);
    }

    Handle findEdge(int v1, int v2)
    {
        Handle h = new Handle(d_tris.get(0), 0);
        int loc = findTriangle(d_verts.get(v1 - 1).pt, null, h);
        assert loc == ONVERTEX;
        // rotate around v1 looking for v2
        int first = h.getB().id;
        do {
            if (h.getB().id == v2)
                return h;
            h = h.getNeighborC();
        } while (h.getB().id != first);
        return null;
    }

    int findEdgeStart(Handle h, Point2d p, Handle z)
    {
        // rotate around a until c is no longer to the right of a-p
        while (GeomTests.orient2d(h.getA().pt, p, h.getC().pt) < 0.0)
            h = h.getNeighborC();
        // then until b is no longer to the left of a-p
        double ori = GeomTests.orient2d(h.getA().pt, p, h.getB().pt);
        while (ori > 0.0) {
            h = h.getNeighborA().getHandleB();
            ori = GeomTests.orient2d(h.getA().pt, p, h.getB().pt);
        }
        z.tri = h.tri;
        z.orient = h.orient;
        if (GeomTests.orient2d(h.getA().pt, p, h.getC().pt) != 0.0 && ori != 0.0)
            return INTRIANGLE;
        return ONEDGE;
    }

    private boolean swap(Handle h)
    {
        if (h.isConstrained()) {
            System.out.println("error -- trying to swap constrained edge");
            return false;
        }
        Vertex c = h.getC();
        Handle n = h.getNeighborA();
        Vertex d = n.getC();
        // if either triangle is outside the mesh, both are
        if (h.tri.color == 0 || n.tri.color == 0) {
            h.tri.color = 0;
            n.tri.color = 0;
        }
        h.setB(d);
        n.setB(c);
        bond(n.getNeighborB(), h);
        bond(h.getNeighborB(), n);
        bond(h.getHandleB(), n.getHandleB());
        markEdge(h, n.getHandleB().getEdgeId());
        n.getHandleB().setUnconstrained();
        markEdge(n, h.getHandleB().getEdgeId());
        h.getHandleB().setUnconstrained();
        return true;
    }

    private boolean swap2(Handle h)
    {
        if (h.isConstrained()) {
            System.out.println("error -- trying to swap constrained edge");
            return false;
        }
        Vertex a = h.getA();
        Vertex b = h.getB();
        Vertex c = h.getC();
        Handle n = h.getNeighborA();
        Vertex d = n.getC();
        // if either triangle is outside the mesh, both are
        if (h.tri.color == 0 || n.tri.color == 0) {
            h.tri.color = 0;
            n.tri.color = 0;
        }
        h.setA(d);
        h.setB(c);
        h.setC(a);
        n.setA(c);
        n.setB(d);
        n.setC(b);
        Handle hnb = h.getNeighborB();
        Handle hnc = h.getNeighborC();
        Handle nnb = n.getNeighborB();
        Handle nnc = n.getNeighborC();
        bond(h.getHandleB(), hnc);
        bond(h.getHandleC(), nnb);
        bond(n.getHandleB(), nnc);
        bond(n.getHandleC(), hnb);
        // copy the edge ids back from the outer neighbors
        Arrays.fill(h.tri.edgeIds, EDGEID_UNCONSTRAINED);
        Arrays.fill(n.tri.edgeIds, EDGEID_UNCONSTRAINED);
        markEdge(hnb, hnb.getEdgeId());
        markEdge(hnc, hnc.getEdgeId());
        markEdge(nnb, nnb.getEdgeId());
        markEdge(nnc, nnc.getEdgeId());
        return true;
    }

    private boolean unswap(Handle h)
    {
        if (h.isConstrained()) {
            System.out.println("error -- trying to swap constrained edge");
            return false;
        }
        Vertex a = h.getA();
        Vertex b = h.getB();
        Vertex c = h.getC();
        Handle n = h.getNeighborA();
        Vertex d = n.getC();
        // if either triangle is outside the mesh, both are
        if (h.tri.color == 0 || n.tri.color == 0) {
            h.tri.color = 0;
            n.tri.color = 0;
        }
        h.setA(c);
        h.setB(d);
        h.setC(b);
        n.setA(d);
        n.setB(c);
        n.setC(a);
        Handle hnb = h.getNeighborB();
        Handle hnc = h.getNeighborC();
        Handle nnb = n.getNeighborB();
        Handle nnc = n.getNeighborC();
        bond(n.getHandleB(), hnc);
        bond(n.getHandleC(), nnb);
        bond(h.getHandleB(), nnc);
        bond(h.getHandleC(), hnb);
        // copy the edge ids back from the outer neighbors
        Arrays.fill(h.tri.edgeIds, EDGEID_UNCONSTRAINED);
        Arrays.fill(n.tri.edgeIds, EDGEID_UNCONSTRAINED);
        markEdge(hnb, hnb.getEdgeId());
        markEdge(hnc, hnc.getEdgeId());
        markEdge(nnb, nnb.getEdgeId());
        markEdge(nnc, nnc.getEdgeId());
        return true;
    }

    private int classify(TriangulateFilter filter)
    {
        initAndMarkBoundary();
        Deque<Triangle> current = new ArrayDeque<Triangle>();
        Deque<Triangle> next = new ArrayDeque<Triangle>();
        boolean level1 = markLevel1Tris(filter, current);
        // flood each level; crossing a constrained edge starts the next level
        int level = 2;
        while (!current.isEmpty()) {
            Triangle tri = current.pop();
            if (tri.color == -1)
                markTriangle(tri, (short)level, next, filter);
            if (current.isEmpty()) {
                level++;
                Deque<Triangle> tmp = current;
                current = next;
                next = tmp;
            }
        }
        int levels = level;
        if (!level1)
            levels--;
        return levels;
    }

    private void initAndMarkBoundary()
    {
        // triangles touching the super triangle are outside, all others unclassified
        for (Triangle tri : d_tris) {
            if (tri.v[0].id != d_infV1.id && tri.v[0].id != d_infV2.id && tri.v[0].id != d_infV3.id &&
                tri.v[1].id != d_infV1.id && tri.v[1].id != d_infV2.id && tri.v[1].id != d_infV3.id &&
                tri.v[2].id != d_infV1.id && tri.v[2].id != d_infV2.id && tri.v[2].id != d_infV3.id)
                tri.color = -1;
            else
                tri.color = 0;
        }
    }

    private boolean markLevel1Tris(TriangulateFilter filter, Deque<Triangle> queue)
    {
        boolean marked = false;
        for (Triangle tri : d_tris) {
            if (tri.color != 0)
                continue;
            for (int i = 0; i < 3; i++) {
                if (tri.tri[i].tri.color == -1 && tri.isConstrained(i))
                    queue.add(tri.tri[i].tri);
                else if (tri.tri[i].tri.color == -1 && !tri.isConstrained(i)) {
                    marked = true;
                    markTriangle(tri.tri[i].tri, (short)1, queue, filter);
                }
            }
        }
        return marked;
    }

    private static Point2d centroid(Point2d a, Point2d b, Point2d c)
    {
        return new Point2d((a.x + b.x + c.x) / 3.0, (a.y + b.y + c.y) / 3.0);
    }

    private void markTriangle(Triangle tri, short color, Deque<Triangle> nextLevel, TriangulateFilter filter)
    {
        assert tri.color == -1;
        if (filter.filter(color, tri.centroid()))
            color = 0;
        // flood fill across unconstrained edges, queue triangles across constrained ones
        Deque<Triangle> stack = new ArrayDeque<Triangle>();
        stack.push(tri);
        while (!stack.isEmpty()) {
            Triangle t = stack.pop();
            t.color = color;
            for (int i = 0; i < 3; i++) {
                boolean constrained = t.isConstrained(i);
                if (constrained && t.tri[i].tri.color == -1)
                    nextLevel.push(t.tri[i].tri);
                else if (!constrained && t.tri[i].tri.color == -1)
                    stack.push(t.tri[i].tri);
            }
        }
    }

    private void colorTriangles()
    {
        Deque<Handle> stack = new ArrayDeque<Handle>();
        stack.push(d_outside);
        while (!stack.isEmpty()) {
            Handle h = stack.pop();
            int colorA = h.getNeighborA().tri.color2;
            int colorB = h.getNeighborB().tri.color2;
            int colorC = h.getNeighborC().tri.color2;
            h.tri.color2 = chooseColor(colorA, colorB, colorC);
            if (colorA == -1)
                stack.push(h.getNeighborA());
            if (colorB == -1)
                stack.push(h.getNeighborB());
            if (colorC == -1)
                stack.push(h.getNeighborC());
        }
    }

    private int chooseColor(int c1, int c2, int c3)
    {
        // pick the lowest color not used by a neighbor
        boolean used0 = c1 == 0 || c2 == 0 || c3 == 0;
        boolean used1 = c1 == 1 || c2 == 1 || c3 == 1;
        boolean used2 = c1 == 2 || c2 == 2 || c3 == 2;
        boolean used3 = c1 == 3 || c2 == 3 || c3 == 3;
        if (!used0)
            return 0;
        if (!used1)
            return 1;
        if (!used2)
            return 2;
        if (!used3)
            return 3;
        return -1;
    }

    private void init()
    {
        d_resultTris = null;
        d_tris.clear();
        if (d_infV1 != null) {
            // drop the super triangle vertices of a previous triangulation
            d_verts.remove(d_infV1);
            d_verts.remove(d_infV2);
            d_verts.remove(d_infV3);
            for (int i = 0; i < d_verts.size(); i++)
                d_verts.get(i).id = i + 1;
        }
        double minx = Double.MAX_VALUE;
        double maxx = -Double.MAX_VALUE;
        double miny = Double.MAX_VALUE;
        double maxy = -Double.MAX_VALUE;
        for (Vertex v : d_verts) {
            minx = Math.min(minx, v.pt.x);
            maxx = Math.max(maxx, v.pt.x);
            miny = Math.min(miny, v.pt.y);
            maxy = Math.max(maxy, v.pt.y);
        }
        double size = Math.max(maxx - minx, maxy - miny);
        // super triangle that encloses all points
        Vertex inf1 = d_infV1 = newVertex(minx - 50.0 * size, miny - 40.0 * size);
        Vertex inf2 = d_infV2 = newVertex(maxx + 50.0 * size, miny - 40.0 * size);
        Vertex inf3 = d_infV3 = newVertex(minx + 0.5 * size, maxy + 60.0 * size);
        Triangle outside = new Triangle(inf1, inf3, inf2);
        d_outside = new Handle(outside, 0);
        Handle h = newTriangle(inf1, inf2, inf3);
        bond(h, d_outside.getHandleC());
        bond(h.getHandleB(), d_outside.getHandleB());
        bond(h.getHandleC(), d_outside);
    }

    private void bond(Handle h1, Handle h2)
    {
        assert h1.getA() == h2.getB();
        assert h2.getA() == h1.getB();
        h1.setNeighborA(h2);
        h2.setNeighborA(h1);
    }

    private void split(Handle h, Vertex v, Handle[] children)
    {
        Vertex a = h.getA();
        Vertex b = h.getB();
        Vertex c = h.getC();
        h.setC(v);
        Handle h1 = newTriangle(b, c, v);
        Handle h2 = newTriangle(c, a, v);
        h1.tri.color = h.tri.color;
        h2.tri.color = h.tri.color;
        bond(h1, h.getNeighborB());
        bond(h2, h.getNeighborC());
        bond(h1.getHandleB(), h2.getHandleC());
        bond(h2.getHandleB(), h.getHandleC());
        bond(h.getHandleB(), h1.getHandleC());
        h1.setEdgeId(h.getHandleB().getEdgeId());
        h2.setEdgeId(h.getHandleC().getEdgeId());
        h.getHandleB().setUnconstrained();
        h.getHandleC().setUnconstrained();
        children[0] = h1;
        children[1] = h2;
    }

    private void splitEdge(Handle h, Vertex v, Handle[] children)
    {
        Vertex b = h.getB();
        Vertex c = h.getC();
        Handle n = h.getNeighborA();
        Vertex d = n.getC();
        h.setB(v);
        n.setA(v);
        Handle h1 = newTriangle(b, c, v);
        Handle h2 = newTriangle(d, b, v);
        h1.tri.color = h.tri.color;
        h2.tri.color = n.tri.color;
        bond(h1, h.getNeighborB());
        bond(h2, n.getNeighborC());
        bond(n.getHandleC(), h2.getHandleC());
        bond(h.getHandleB(), h1.getHandleB());
        bond(h1.getHandleC(), h2.getHandleB());
        h1.getHandleC().setEdgeId(h.getEdgeId());
        h2.getHandleB().setEdgeId(n.getEdgeId());
        h1.setEdgeId(h.getHandleB().getEdgeId());
        h2.setEdgeId(n.getHandleC().getEdgeId());
        h.getHandleB().setUnconstrained();
        n.getHandleC().setUnconstrained();
        children[0] = h1;
        children[1] = h2;
    }

    public static class Handle
    {
        static final int[] plus1mod3 = { 1, 2, 0 };
        static final int[] plus2mod3 = { 2, 0, 1 };

        public Triangle tri;
        public int orient;

        public Handle() {
            this(null, 0);
        }

        public Handle(Triangle tri, int orient) {
            this.tri = tri;
            this.orient = orient;
        }

        public Handle(Handle h) {
            this.tri = h.tri;
            this.orient = h.orient;
        }

        public Vertex getA() {
            return this.tri.v[orient];
        }

        public Vertex getB() {
            return this.tri.v[plus1mod3[orient]];
        }

        public Vertex getC() {
            return this.tri.v[plus2mod3[orient]];
        }

        public void setA(Vertex v) {
            this.tri.v[orient] = v;
        }

        public void setB(Vertex v) {
            this.tri.v[plus1mod3[orient]] = v;
        }

        public void setC(Vertex v) {
            this.tri.v[plus2mod3[orient]] = v;
        }

        public Handle getNeighborA() {
            return this.tri.tri[orient];
        }

        public Handle getNeighborB() {
            return this.tri.tri[plus1mod3[orient]];
        }

        public Handle getNeighborC() {
            return this.tri.tri[plus2mod3[orient]];
        }

        public void setNeighborA(Handle h) {
            this.tri.tri[orient] = new Handle(h);
        }

        public void setNeighborB(Handle h) {
            this.tri.tri[plus1mod3[orient]] = new Handle(h);
        }

        public void setNeighborC(Handle h) {
            this.tri.tri[plus2mod3[orient]] = new Handle(h);
        }

        public Handle getHandleB() {
            return new Handle(this.tri, plus1mod3[orient]);
        }

        public Handle getHandleC() {
            return new Handle(this.tri, plus2mod3[orient]);
        }

        public void setEdgeId(int id) {
            this.tri.edgeIds[orient] = id;
        }

        public int getEdgeId() {
            return this.tri.edgeIds[orient];
        }

        public void setUnconstrained() {
            this.tri.edgeIds[orient] = EDGEID_UNCONSTRAINED;
        }

        public boolean isConstrained() {
            return getEdgeId() != EDGEID_UNCONSTRAINED;
        }
    }

    public static class Vertex
    {
        public int id;             // 1-based index into the vertex list
        public Point2d pt;         // location in space
        public double maxArea;     // maximum area for adjacent triangles

        public Vertex(double x, double y) {
            this(x, y, Double.MAX_VALUE);
        }

        public Vertex(double x, double y, double maxArea)
        {
            this.id = -1;
            this.pt = new Point2d(x, y);
            this.maxArea = maxArea;
        }

        public String toString() {
            return this.pt.toString();
        }
    }

    public static class Triangle
    {
        public int id;                 // 1-based index into the triangle list
        public Vertex[] v = new Vertex[3]; // vertices of triangle
        public Handle[] tri = new Handle[3]; // neighbor across the edge starting at each vertex
        public int[] edgeIds = new int[3]; // edge ids mark constrained edges
        public short color = -1;       // classification level, 0 = outside the mesh
        public int color2 = -1; // color id for multicolor clustering algorithm

        public Triangle(Vertex a, Vertex b, Vertex c) {
            this.id = -1;
            this.v[0] = a; this.v[1] = b; this.v[2] = c;
            // edge ids of zero are unconstrained
            Arrays.fill(this.edgeIds, EDGEID_UNCONSTRAINED);
        }

        public Point2d centroid() {
            return Mesh.centroid(this.v[0].pt, this.v[1].pt, this.v[2].pt);
        }

        public boolean isConstrained(int orient) {
            return this.edgeIds[orient] != EDGEID_UNCONSTRAINED;
        }
    }

    public static class Edge
    {
        public int v1;
        public int v2;
        public final int id;

        public Edge(int v1, int v2, int id) {
            this.v1 = v1;
            this.v2 = v2;
            this.id = id;
        }

        @Override
        public int hashCode() {
            return 0x234_98F ^ (v1 + v2 + id);
        }

        @Override
        public boolean equals(Object o) {
            if (o == this)
                return true;
            if (! (o instanceof Edge))
                return false;
            Edge e = (Edge)o;
            return this.id == e.id && ((this.v1 == e.v1 && this.v2 == e.v2)
                                       || (this.v1 == e.v2 && this.v2 == e.v1));
        }

        @Override
        public String toString() {
            return "[Edge: " + (v1 - 1) + " -> " + (v2 - 1) + "]";
        }
    }

    // --------------------------------------------------------------
    // Search the triangulation for the triangle that contains coords p.
    // --------------------------------------------------------------

    public Triangle findTriangleSlow(Point2d p)
    {
        for (Triangle t : d_tris) {
            Point2d a = t.v[0].pt;
            Point2d b = t.v[1].pt;
            Point2d c = t.v[2].pt;
            if (GeomTests.orient2d(a, b, p) > 0.0 && GeomTests.orient2d(b, c, p) > 0.0
                && GeomTests.orient2d(c, a, p) > 0.0) {
                return t;
            }
        }
        return null;
    }

    public int findOutputTriangle(double x, double y)
    {
        Triangle triangle = findTriangle(new Point2d(x, y));
        if (triangle == null)
            return -1;
        updateOutputTris();
        int index = Arrays.binarySearch(d_resultTris, triangle.id - 1);
        return index < 0 ? -1 : index;
    }

    private Triangle findTriangle(Point2d p)
    {
        if (d_tris.isEmpty())
            return null;
        Handle z = new Handle(d_tris.get(0), 0);
        findTriangle(p, d_outside.getNeighborA(), z);
        return z.tri;
    }

    public int find(Point2d p)
    {
        Triangle triangle = findTriangle(p);
        if (triangle == null)
            return -1;
        return triangle.id - 1;
    }

    public final static int INTRIANGLE = 1;  // p is inside tri
    public final static int ONEDGE     = 2;  // p on handle's edge
    public final static int ONVERTEX   = 3;  // p on handle's first vertex
    public final static int OUTSIDE    = 4;

    public int findTriangle(Point2d p, Handle h, Handle z)
    {
        // without a start handle, start from the closest of a few random triangles
        if (h == null) {

            while (SAMPLES * SAMPLES * SAMPLES < d_tris.size())
                SAMPLES++;

            double closestDist = Double.MAX_VALUE;
            int closestTri = 0;
            double dist;
            int rand;
            for (int i = 0; i < SAMPLES; i++) {
                // get a random triangle
                rand = (int)(d_random.nextDouble() * d_tris.size());
                // get the distance to the first vertex (v[0])
                dist = d_tris.get(rand).v[0].pt.distance(p);
                if (dist < closestDist) {
                    closestDist = dist;
                    closestTri = rand;
                }
            }

            h = new Handle(d_tris.get(closestTri), 0);

            // if the point exactly matches a vertex, we found the triangle
            if (h.getA().pt.equals(p)) {
                z.tri = h.tri;
                z.orient = h.orient;
                return ONVERTEX;
            }
            else if (h.getB().pt.equals(p)) {
                h = h.getHandleB();
                z.tri = h.tri;
                z.orient = h.orient;
                return ONVERTEX;
            }
        }

        // if p is to the right of ab, start from the neighbor
        if (GeomTests.orient2d(h.getA().pt, h.getB().pt, p) < 0.0)
            h = h.getNeighborA();

        do
        {
            Point2d a = h.getA().pt;
            Point2d b = h.getB().pt;
            Point2d c = h.getC().pt;

            // if exactly equal to c, return handle
            if (c.x == p.x && c.y == p.y) {
                h = h.getHandleC();
                z.tri = h.tri;
                z.orient = h.orient;
                return ONVERTEX;
            }

            double ori1 = GeomTests.orient2d(c, b, p);
            double ori2 = GeomTests.orient2d(a, c, p);
            boolean moveRight;

            // if ori1 < 0, point is to the right of cb
            // if ori2 < 0, point is to the right of ac
            if (ori1 > 0.0) {
                if (ori2 > 0.0) {
                    moveRight = (c.x - p.x)*(b.x - a.x) + (c.y - p.y)*(b.y - a.y) > 0.0 ? true : false;
                }
                else
                    moveRight = false; // to the left
            }
            else { // ori1 <= 0.0
                if (ori2 > 0.0)
                    moveRight = true;  // to the right
                else { // ori1 <= 0.0 && ori2 <= 0.0
                    if (ori1 == 0.0) {
                        h = h.getHandleB();
                        z.tri = h.tri;
                        z.orient = h.orient;
                        return ONEDGE;     // point is on the edge between b and c
                    }
                    else if (ori2 == 0.0) {
                        h = h.getHandleC();
                        z.tri = h.tri;
                        z.orient = h.orient;
                        return ONEDGE;     // point is on the edge between c and a
                    }
                    z.tri = h.tri;
                    z.orient = h.orient;
                    return INTRIANGLE;     // point inside triangle
                }
            }

            if (moveRight)
                h = h.getNeighborC();
            else
                h = h.getNeighborB();
        } while (h.tri != d_outside.tri); // stop when outside convex hull

        return OUTSIDE; // outside all triangles
    }

    public Triangle getOutputTriangle(int index)
    {
        updateOutputTris();
        return d_tris.get(d_resultTris[index]);
    }

    private void updateOutputTris()
    {
        if (d_resultTris != null)
            return;
        int[] resultTris = new int[d_tris.size()];
        int end = 0;
        for (int i = 0; i < d_tris.size(); i++)
            if (d_tris.get(i).color != 0)
                resultTris[end++] = i;
        d_resultTris = Arrays.copyOfRange(resultTris, 0, end);
    }

    public TriangulatorInfo getOutput()
    {
        return getOutput(0);
    }

    public TriangulatorInfo getOutput(int options)
    {
        TriangulatorInfo result = new TriangulatorInfo();
        updateOutputTris();
        Point2d[] points = new Point2d[d_verts.size()];
        // gather all of the "used" vertices together from the tris
        for (int ti : d_resultTris) {
            Triangle t = d_tris.get(ti);
            for (int i = 0; i < 3; i++) {
                Vertex v = t.v[i];
                points[v.id - 1] = v.pt;
            }
        }
        // count the used vertices
        int count = 0;
        for (Point2d p : points)
            if (p != null)
                count++;
        // copy them to a cleaner array and generate lookup tables
        // remap the triangles to the new vertex list
        int newid = 0;
        result.points = new Point2d[count];
        int[] remap = new int[points.length];
        for (int i = 0; i < points.length; i++)
            if (points[i] != null) {
                remap[i] = newid++;
                result.points[remap[i]] = points[i];
            }

        ToIntFunction<Vertex> remapfn = (v) -> remap[v.id - 1];

        boolean wantcolors = (options & OUTOPT_COLORS) != 0;

        // generate triangles
        result.triangles = new int[d_resultTris.length * 3]; // nindices
        result.colors = wantcolors ? new int[d_resultTris.length] : null; // ntris
        int i = 0, ridx = 0, cidx = 0;
        for (int ti : d_resultTris) {
            Triangle t = d_tris.get(ti);
            // output the multi-color id of each triangle
            if (wantcolors)
                result.colors[cidx++] = t.color2;
            for (int j = 0; j < 3; j++)
                result.triangles[ridx++] = remapfn.applyAsInt(t.v[j]);
        }

        // generate tri adjacency
        if ((options & OUTOPT_ADJACENCY) != 0) {
            result.adjTris = new int[d_resultTris.length * 3]; // nindices
            ridx = 0;
            for (int i2 = 0; i2 < d_resultTris.length; i2++) {
                int ti = d_resultTris[i2];
                Triangle t = d_tris.get(ti);
                for (int j = 0; j < 3; j++) {
                    Handle n = t.tri[j];
                    Triangle nt = n != null ? n.tri : null;
                    if (nt == null || nt.color == 0) {
                        result.adjTris[ridx++] = -1;
                    } else {
                        int idx = Arrays.binarySearch(d_resultTris, nt.id - 1);
                        assert idx >= 0;
                        result.adjTris[ridx++] = idx;
                    }
                }
            }
        }

        // generate constraint edges
        if ((options & OUTOPT_EDGES) != 0) {
            // use a set to eliminate duplicates
            Set<Edge> edgeset = new LinkedHashSet<Edge>();
            for (int ti : d_resultTris) {
                Triangle t = d_tris.get(ti);
                for (int j = 0; j < 3; j++) {
                    if (t.isConstrained(j)) {
                        int id = t.edgeIds[j];
                        Vertex v1 = t.v[j];
                        Vertex v2 = t.v[Handle.plus1mod3[j]];
                        Edge edge = new Edge(remapfn.applyAsInt(v1),
                                             remapfn.applyAsInt(v2), id);
                        edgeset.add(edge);
                    }
                }
            }
            result.edges = new int[edgeset.size() * 2];
            result.edgeIds = new int[edgeset.size()];
            i = 0;
            ridx = 0;
            for (Edge e : edgeset) {
                result.edges[i++] = e.v1;
                result.edges[i++] = e.v2;
                result.edgeIds[ridx++] = e.id;
            }
        }

        return result;
    }

    public static void main(String[] args)
    {
        System.out.println("Mesh...");
        Mesh mm = new Mesh();
        mm.oldTest();
    }

    // --------------------------------------------------------------
    // Write Mesh
    // -------------------------------------------------------------

    public void writeMesh()
    {
        int ntris = 0;
        for (Triangle tri : d_tris)
            if (tri.color >= 1)       // only write if filled
                ntris++;

        try {
            PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter("triangle.data")));
            out.println(d_verts.size());

            for (Vertex vert : d_verts)
                out.println(vert.pt.x + ", " + vert.pt.y);

            out.println(ntris);

            for (Triangle tri : d_tris) {
                if (tri.color >= 1) {         // only write if filled
                    int filledColor = tri.color;
                    if (tri.isConstrained(0) || tri.isConstrained(1) || tri.isConstrained(2))
                        filledColor = 1;
                    out.println((tri.v[0].id - 1) + " " + (tri.v[1].id - 1) + " " + (tri.v[2].id - 1) + " " + filledColor);
                }
            }
            out.close();
        }
        catch (IOException exception) {
            exception.printStackTrace();
        }
    }

    // --------------------------------------------------------------
    // Check triangulation is Delaunay
    // --------------------------------------------------------------

    public boolean checkDelaunay()
    {
        Handle n1, n2, n3, h;
        Point2d a, b, c, d;
        int npts = 0, ndlny = 0;

        for (Triangle tri : d_tris) {
            h = new Handle(tri, 0);
            a = h.getA().pt;
            b = h.getB().pt;
            c = h.getC().pt;
            n1 = h.getNeighborA();
            if (n1.isConstrained()) npts++;
            if (n1.tri != d_outside.tri) {     // doesn't equal outside
                if (!n1.isConstrained()) {
                    d = n1.getC().pt;
                    if (GeomTests.inCircle(a, b, c, d) > 0) {
                        ndlny++;
                        System.out.println("non D: " + (h.getA().id) + " " + (h.getB().id));
                        System.out.println(GeomTests.inCircle(a, b, c, d));
                    }
                }
            }

            n2 = h.getNeighborB();
            if (n2.isConstrained()) npts++;
            if (n2.tri != d_outside.tri) {     // doesn't equal outside
                if (!n2.isConstrained()) {
                    d = n2.getC().pt;
                    if (GeomTests.inCircle(a, b, c, d) > 0) {
                        ndlny++;
                        System.out.println("non D: " + (h.getB().id) + " " + (h.getC().id));
                        System.out.println(GeomTests.inCircle(a, b, c, d));
                    }
                }
            }

            n3 = h.getNeighborC();
            if (n3.isConstrained()) npts++;
            if (n3.tri != d_outside.tri) {     // doesn't equal outside
                if (!n3.isConstrained()) {
                    d = n3.getC().pt;
                    if (GeomTests.inCircle(a, b, c, d) > 0) {
                        ndlny++;
                        System.out.println("non D: " + (h.getC().id) + " " + (h.getA().id));
                        System.out.println(GeomTests.inCircle(a, b, c, d));
                    }
                }
            }

            if (GeomTests.orient2d(a, b, c) <= 0
                || GeomTests.orient2d(b, c, a) <= 0
                || GeomTests.orient2d(c, a, b) <= 0)
                System.out.println("***** NEGATIVE AREA TRIANGLE ****");
        }
        if (ndlny > 0) System.out.println("non-Delaunay: " + ndlny);
        System.out.println("Constraints: " + (npts / 2));
        return (ndlny == 0);
    }

    // --------------------------------------------------------------
    // Handle test
    // --------------------------------------------------------------

    @Test
    public void testHandle()
    {

        Vertex a = new Vertex(0.0, 0.0);
        Vertex b = new Vertex(1.0, 0.0);
        Vertex c = new Vertex(1.0, 1.0);
        Triangle tri = new Triangle(a, b, c);

        Handle h = new Handle(tri, 1);

        Assert.assertEquals(b, h.getA());
        Assert.assertEquals(c, h.getB());
        Assert.assertEquals(a, h.getC());

        h = new Handle(tri, 2);
        Assert.assertEquals(c, h.getA());
        Assert.assertEquals(a, h.getB());
        Assert.assertEquals(b, h.getC());
    }

    // --------------------------------------------------------------
    // Init test
    // --------------------------------------------------------------

    @Test
    public void testInit()
    {
        Point2d a = new Point2d(0.0, 0.0);
        Point2d b = new Point2d(1.0, 0.0);
        Point2d c = new Point2d(1.0, 1.0);

        List<Point2d> pts = new ArrayList<Point2d>();
        pts.add(a);
        pts.add(b);
        pts.add(c);

        Mesh mm = new Mesh();
        mm.addPoints(pts);
        mm.init();

        double area = GeomTests.orient2d(mm.d_infV1.pt, mm.d_infV2.pt, mm.d_infV3.pt);
        Assert.assertTrue(area > 0.0);

        // check d_outside handle
        Handle h = mm.d_outside.getNeighborA();
        Assert.assertTrue(sameHandle(mm.d_outside, h.getNeighborA()));
    }

    // --------------------------------------------------------------
    // Bond test
    // --------------------------------------------------------------

    @Test
    public void testBond()
    {
        Vertex a = new Vertex(0.0, 0.0);
        Vertex b = new Vertex(1.0, 0.0);
        Vertex c = new Vertex(1.0, 1.0);
        Vertex d = new Vertex(0.0, 1.0);

        Triangle tri1 = new Triangle(a, b, c);
        Triangle tri2 = new Triangle(c, d, a);

        Handle h1 = new Handle(tri1, 2);
        Handle h2 = new Handle(tri2, 2);

        bond(h1, h2);
        Assert.assertTrue(sameHandle(h1, tri2.tri[2]));
        Assert.assertTrue(sameHandle(h2, tri1.tri[2]));

        Assert.assertTrue(sameHandle(h1, h1.getNeighborA().getNeighborA()));
        Assert.assertTrue(sameHandle(h2, h2.getNeighborA().getNeighborA()));
    }

    // --------------------------------------------------------------
    // Split test 1 -- split outside triangle
    // --------------------------------------------------------------

    @Test
    public void testSplit1()
    {
        Point2d a = new Point2d(0.0, 0.0);
        Point2d b = new Point2d(1.0, 0.0);
        Point2d c = new Point2d(1.0, 1.0);

        List<Point2d> pts = new ArrayList<Point2d>();
        pts.add(a);
        pts.add(b);
        pts.add(c);

        addPoints(pts);  // setup outside triangle
        init();

        Handle h1 = d_outside.getNeighborC(); // -> inf1, inf2, inf3 triangle
        Vertex v = newVertex(0.5, 0.5);

        // split outside triangle
        Handle children[] = new Handle[2];
        split(h1, v, children);

        Vertex inf1 = d_infV1;
        Vertex inf2 = d_infV2;
        Vertex inf3 = d_infV3;
        Handle h2 = children[0];
        Handle h3 = children[1];

        Assert.assertTrue(hasVerts(h1, inf1, inf2, v)); // -> inf1,inf2,v
        Assert.assertTrue(hasVerts(h2, inf2, inf3, v)); // -> inf2,inf3,v
        Assert.assertTrue(hasVerts(h3, inf3, inf1, v)); // -> inf3,inf1,v

        // check outside handles
        Assert.assertTrue(sameHandle(d_outside.getHandleC(), h1.getNeighborA()));
        Assert.assertTrue(sameHandle(d_outside.getNeighborC(), h1));

        Assert.assertTrue(sameHandle(d_outside.getHandleB(), h2.getNeighborA()));
        Assert.assertTrue(sameHandle(d_outside.getNeighborB(), h2));

        Assert.assertTrue(sameHandle(d_outside, h3.getNeighborA()));
        Assert.assertTrue(sameHandle(d_outside.getNeighborA(), h3));

        // check h1  handles
        Assert.assertTrue(sameHandle(h1.getHandleB(), h2.getNeighborC()));
        Assert.assertTrue(sameHandle(h1.getNeighborB(), h2.getHandleC()));

        Assert.assertTrue(sameHandle(h1.getHandleC(), h3.getNeighborB()));
        Assert.assertTrue(sameHandle(h1.getNeighborC(), h3.getHandleB()));

        // verify h2 handles
        Assert.assertTrue(sameHandle(h2.getHandleB(), h3.getNeighborC()));
        Assert.assertTrue(sameHandle(h2.getNeighborB(), h3.getHandleC()));
    }

    // --------------------------------------------------------------
    // Split test 2 -- split outside triangle, split edge
    // --------------------------------------------------------------

    @Test
    public void testSplit2()
    {
        Point2d a = new Point2d(0.0, 0.0);
        Point2d b = new Point2d(1.0, 0.0);
        Point2d c = new Point2d(1.0, 1.0);

        List<Point2d> pts = new ArrayList<Point2d>();
        pts.add(a);
        pts.add(b);
        pts.add(c);

        addPoints(pts);  // setup outside triangle
        init();

        Handle h = d_outside.getNeighborC(); // -> inf1, inf2, inf3 triangle
        Vertex v = newVertex(0.5, 0.5);

        // split outside triangle
        Handle children[] = new Handle[2];
        split(h, v, children);

        Vertex inf1 = d_infV1;
        Vertex inf2 = d_infV2;
        Vertex inf3 = d_infV3;

        Handle h1 = children[0]; // -> inf2, inf3, v
        Handle h2 = children[1];  // -> inf3, inf1, v

        // create a new vertex on the inner edge inf2 -> v
        Point2d p = new Point2d();
        p.sub(inf2.pt, v.pt);
        p.scale(0.005);
        Point2d p2 = new Point2d();

        p2.add(v.pt, p);
        double area = GeomTests.orient2d(inf2.pt, v.pt, p2);
        Assert.assertEquals(0.0, area, 1.0E-9);
        Vertex v2 = newVertex(p2.x, p2.y);

        // split edge h3 (covers inf2 -> v edge)
        Handle h3 = h.getHandleB();
        Handle h4 = h3.getNeighborA();  // -> v, inf2, inf3 triangle
        splitEdge(h3, v2, children);

        // verify edge split
        Assert.assertTrue(sameHandle(h4, h1.getHandleC()));
        Assert.assertTrue(hasVerts(h3, inf2, v2, inf1));   // -> inf2, v2, inf1
        Assert.assertTrue(hasVerts(h4, v2, inf2, inf3));   // -> v2, inf2, inf3
        Assert.assertTrue(hasVerts(children[0], v, inf1, v2));
        Assert.assertTrue(hasVerts(children[1], inf3, v, v2));

        // verify outside triangle handles
        Assert.assertTrue(sameHandle(children[0].getHandleB(), h3.getNeighborB()));
        Assert.assertTrue(sameHandle(children[0].getNeighborB(), h3.getHandleB()));

        Assert.assertTrue(sameHandle(children[0], h2.getNeighborB()));
        Assert.assertTrue(sameHandle(children[0].getNeighborA(), h2.getHandleB()));

        Assert.assertTrue(sameHandle(children[1], h2.getNeighborC()));
        Assert.assertTrue(sameHandle(children[1].getNeighborA(), h2.getHandleC()));

        Assert.assertTrue(sameHandle(children[1].getHandleC(), h4.getNeighborC()));
        Assert.assertTrue(sameHandle(children[1].getNeighborC(), h4.getHandleC()));

        // verify handles between triangles
        Assert.assertTrue(sameHandle(children[0].getHandleC(), children[1].getNeighborB()));
        Assert.assertTrue(sameHandle(children[0].getNeighborC(), children[1].getHandleB()));
    }

    // --------------------------------------------------------------
    // UnSwap test
    // --------------------------------------------------------------

    @Test
    public void testUnSwap()
    {
        Vertex a = new Vertex(0.0, 0.0);
        Vertex b = new Vertex(1.0, 0.0);
        Vertex c = new Vertex(1.0, 1.0);
        Vertex d = new Vertex(0.0, 1.0);

        Triangle tri1 = new Triangle(a, b, c);
        Triangle tri2 = new Triangle(c, d, a);

        Handle h1 = new Handle(tri1, 2);
        Handle h2 = new Handle(tri2, 2);

        bond(h1, h2);
        Assert.assertTrue(sameHandle(h1, tri2.tri[2]));
        Assert.assertTrue(sameHandle(h2, tri1.tri[2]));

        Assert.assertTrue(sameHandle(h1, h1.getNeighborA().getNeighborA()));
        Assert.assertTrue(sameHandle(h2, h2.getNeighborA().getNeighborA()));

        // setup new triangles
        Vertex e = new Vertex(5.0, -4.0);
        Vertex f = new Vertex(-4.0, 5.0);

        Triangle tri3 = new Triangle(b, a, e);
        Triangle tri4 = new Triangle(c, b, e);
        Triangle tri5 = new Triangle(d, c, f);
        Triangle tri6 = new Triangle(a, d, f);

        Handle e1 = new Handle(tri3, 0);
        Handle e2 = new Handle(tri4, 0);
        Handle e3 = new Handle(tri5, 0);
        Handle e4 = new Handle(tri6, 0);

        // bond new triangles to square
        bond(h1.getHandleB(), e1);
        bond(h1.getHandleC(), e2);
        bond(h2.getHandleB(), e3);
        bond(h2.getHandleC(), e4);

        // check the bonds
        Assert.assertTrue(sameHandle(h1, tri2.tri[2]));
        Assert.assertTrue(sameHandle(h2, tri1.tri[2]));

        Assert.assertTrue(sameHandle(h1, h1.getNeighborA().getNeighborA()));
        Assert.assertTrue(sameHandle(h2, h2.getNeighborA().getNeighborA()));

        // swap square edge
        swap2(h1);

        // check that nothing has changed
        Assert.assertTrue(sameHandle(h1, tri2.tri[2]));
        Assert.assertTrue(sameHandle(h2, tri1.tri[2]));

        Assert.assertTrue(sameHandle(h1, h1.getNeighborA().getNeighborA()));
        Assert.assertTrue(sameHandle(h2, h2.getNeighborA().getNeighborA()));

        // now, unswap it
        unswap(h1);

        // check triangles
        Assert.assertTrue(sameHandle(h1, tri2.tri[2]));
        Assert.assertTrue(sameHandle(h2, tri1.tri[2]));

        Assert.assertTrue(sameHandle(h1, h1.getNeighborA().getNeighborA()));
        Assert.assertTrue(sameHandle(h2, h2.getNeighborA().getNeighborA()));

        // check vertices
        Assert.assertTrue(tri1.v[0] == a);
        Assert.assertTrue(tri1.v[1] == b);
        Assert.assertTrue(tri1.v[2] == c);

        Assert.assertTrue(tri2.v[0] == c);
        Assert.assertTrue(tri2.v[1] == d);
        Assert.assertTrue(tri2.v[2] == a);
    }

    // --------------------------------------------------------------
    // Find test -- builds up very tricky set of vertices
    // --------------------------------------------------------------

    @Test
    public void testFind()
    {
        Point2d a = new Point2d(0.0, 0.0);
        Point2d b = new Point2d(1.0, 0.0);
        Point2d c = new Point2d(1.0, 1.0);

        List<Point2d> pts = new ArrayList<Point2d>();
        pts.add(a);
        pts.add(b);
        pts.add(c);

        addPoints(pts); // setup outside triangle
        init();

        // check find on single triangle
        Point2d p = new Point2d(0.6, 0.6);
        long l = findTriangle(p).id;
        Assert.assertEquals(1L, l);

        Handle h1 = d_outside.getNeighborC(); // -> inf1, inf2, inf3 triangle
        Vertex v = newVertex(0.5, 0.5);

        // split outside triangle
        Handle children[] = new Handle[2];
        split(h1, v, children);
        Vertex inf2 = d_infV2;

        // verify find has correct handle
        l = findTriangle(p).id;
        Assert.assertEquals(2L, l);

        // create a new vertex on the inner edge inf2 -> v
        Point2d p2 = new Point2d();
        p2.sub(inf2.pt, v.pt);
        p2.scale(0.005);
        Point2d p3 = new Point2d();

        p3.add(v.pt, p2);
        double area = GeomTests.orient2d(inf2.pt, v.pt, p3);
        Assert.assertEquals(0.0, area, 1.0E-9);
        Vertex v2 = newVertex(p3.x, p3.y);

        // split edge h3 (covers inf2 -> v edge)
        Handle h3 = h1.getHandleB();
        splitEdge(h3, v2, children);

        // verify find again
        l = findTriangle(p).id;
        Assert.assertEquals(5L, l);

        // verify correct handle
        Handle h = new Handle(d_tris.get(0), 0);
        l = findTriangle(p, d_outside.getNeighborA(), h);
        Assert.assertEquals(1, l);
        Assert.assertEquals(5L, h.tri.id);

        p = new Point2d(0.4, 0.6);
        l = findTriangle(p).id;
        Assert.assertEquals(3L, l);
        l = findTriangle(p, d_outside.getNeighborA(), h);
        Assert.assertEquals(1, l);
        Assert.assertEquals(3L, h.tri.id);
    }

    // --------------------------------------------------------------
    // Test triangulate
    // --------------------------------------------------------------

    @Test
    public void testTriangulate()
    {
        Point2d a = new Point2d(0.0, 0.0);
        Point2d b = new Point2d(1.0, 0.0);
        Point2d c = new Point2d(1.0, 1.0);
        Point2d d = new Point2d(0.5, 0.5);
        Point2d e = new Point2d(0.7525, 0.2975);

        List<Point2d> pts = new ArrayList<Point2d>();
        pts.add(a);
        pts.add(b);
        pts.add(c);
        pts.add(d);
        pts.add(e);

        addPoints(pts);

        boolean success = triangulateConvexHull(2/* options */);

        writeMesh();
    }

    // --------------------------------------------------------------
    // Test face bad triangulation
    // --------------------------------------------------------------

    @Test
    public void testBadTriangulation()
    {
        Point2d a = new Point2d(17.6f, 8.6f);
        Point2d b = new Point2d(17.6f, 9.6f);
        Point2d c = new Point2d(17.8f, 9.6f);
        Point2d d = new Point2d(17.8f, 8.6f);

        List<Point2d> pts = new ArrayList<Point2d>();
        pts.add(a);
        pts.add(b);
        pts.add(c);
        pts.add(d);

        addPoints(pts);
        addEdge(0, 1);
        addEdge(1, 2);
        addEdge(2, 3);
        addEdge(3, 0);

        triangulateEvenOdd(Mesh.OPTION_COLOR_DISPLAY);
        writeMesh();
    }

    // --------------------------------------------------------------
    // Test random with more points
    // --------------------------------------------------------------

    @Test
    public void testRandomBig()
    {
        Point2d a;
        Random rand = new Random(246);

        List<Point2d> pts = new ArrayList<Point2d>();

        double x, y;
        for (int i = 0; i < 1000; i++) {
            x = rand.nextDouble();
            y = rand.nextDouble();
            a = new Point2d(x, y);
            pts.add(a);
        }

        addPoints(pts);

        long timeStart = System.nanoTime();
        triangulateConvexHull(2 /* options */);
        long timeFinish = System.nanoTime();

        writeMesh();
        writeVoronoi();

        double timeDiff = (double)(timeFinish - timeStart);
        timeDiff = 2000000000000.0 / timeDiff;
        System.out.println(timeDiff + " tris/sec");

        Assert.assertTrue(checkDelaunay());
    }

    // --------------------------------------------------------------
    // Test random with bigger number of points
    // --------------------------------------------------------------

    @Test
    public void testRandomBigger()
    {
        Point2d a;
        Random rand = new Random(12);

        List<Point2d> pts = new ArrayList<Point2d>();

        double x, y;
        for (int i = 0; i < 100; i++) {
            x = rand.nextDouble();
            y = rand.nextDouble();
            a = new Point2d(x, y);
            pts.add(a);
        }

        addPoints(pts);
        addEdge(14, 8);
        addEdge(4, 74);

        long timeStart = System.nanoTime();
        triangulateConvexHull(3 /* options */);
        long timeFinish = System.nanoTime();

        double timeDiff = (double)(timeFinish - timeStart);
        timeDiff = 200000000000.0 / timeDiff;
        System.out.println(timeDiff + " tris/sec");
        System.out.println((timeFinish - timeStart) / 1e9 + " secs");

        writeMesh();
        writeVoronoi();

        Assert.assertTrue(checkDelaunay());
    }

    // --------------------------------------------------------------
    // Test old method
    // --------------------------------------------------------------

    @Test
    public void oldTest()
    {
        List<Point2d> pts = new ArrayList<Point2d>();

        Point2d a = new Point2d(0.0, 0.0);
        Point2d b = new Point2d(1.0, 0.0);
        Point2d c = new Point2d(1.0, 1.0);
        Point2d d = new Point2d(0.6, 1.0);
        Point2d e = new Point2d(0.6, 0.7);
        Point2d f = new Point2d(0.2, 0.7);
        Point2d g = new Point2d(0.2, 0.8);
        Point2d h = new Point2d(0.5, 0.8);
        Point2d i = new Point2d(0.5, 1.0);
        Point2d j = new Point2d(0.0, 1.0);
        Point2d k = new Point2d(0.35, 0.6);
        Point2d l = new Point2d(0.30, 0.9);
        Point2d m = new Point2d(0.33, 0.6);
        Point2d n = new Point2d(0.33, 0.65);
        Point2d o = new Point2d(0.33, 0.71);
        Point2d p = new Point2d(0.33, 0.75);
        Point2d q = new Point2d(0.33, 0.81);
        Point2d r = new Point2d(0.33, 0.85);
        Point2d s = new Point2d(0.33, 0.90);
        Point2d t = new Point2d(0.15, 0.77);
        Point2d u = new Point2d(0.25, 0.77);
        Point2d v = new Point2d(0.35, 0.77);
        Point2d w = new Point2d(0.45, 0.77);
        Point2d x = new Point2d(0.55, 0.77);
        Point2d y = new Point2d(0.65, 0.77);
        Point2d z = new Point2d(0.75, 0.77);
        Point2d aa = new Point2d(0.19, 0.77);
        Point2d bb = new Point2d(0.29, 0.77);
        Point2d cc = new Point2d(0.39, 0.77);
        Point2d dd = new Point2d(0.49, 0.77);
        Point2d ee = new Point2d(0.59, 0.77);
        Point2d ff = new Point2d(0.69, 0.77);
        Point2d gg = new Point2d(0.79, 0.77);
        Point2d hh = new Point2d(0.1, 0.1);
        Point2d ii = new Point2d(0.2, 0.2);
        Point2d jj = new Point2d(0.3, 0.3);
        Point2d kk = new Point2d(0.4, 0.4);
        Point2d ll = new Point2d(0.5, 0.5);
        Point2d mm = new Point2d(0.6, 0.6);
        Point2d nn = new Point2d(0.7, 0.7);
        Point2d oo = new Point2d(0.8, 0.8);
        Point2d pp = new Point2d(0.9, 0.9);

        pts.add(a);
        pts.add(b);
        pts.add(c);
        pts.add(d);
        pts.add(e);
        pts.add(f);
        pts.add(g);
        pts.add(h);
        pts.add(i);
        pts.add(j);

        pts.add(k);
        pts.add(l);
        pts.add(m);
        pts.add(n);
        pts.add(o);
        pts.add(p);
        pts.add(q);
        pts.add(r);
        pts.add(s);

        pts.add(t);
        pts.add(u);
        pts.add(v);
        pts.add(w);
        pts.add(x);
        pts.add(y);
        pts.add(z);
        pts.add(aa);
        pts.add(bb);

        pts.add(cc);
        pts.add(dd);
        pts.add(ee);
        pts.add(ff);
        pts.add(gg);

        pts.add(hh);
        pts.add(ii);
        pts.add(jj);
        pts.add(kk);
        pts.add(ll);

        pts.add(mm);
        pts.add(nn);
        pts.add(oo);
        pts.add(pp);

        addPoints(pts);

        addEdge(0, 1);
        addEdge(1, 2);
        addEdge(2, 3);
        addEdge(3, 4);
        addEdge(4, 5);
        addEdge(5, 6);
        addEdge(6, 7);
        addEdge(7, 8);
        addEdge(8, 9);
        addEdge(9, 0);

        long time1 = System.nanoTime();
        triangulateConvexHull(2);
        long time2 = System.nanoTime();

        double atime = (double)(time2 - time1) / 1000000000.0;
        System.out.println(atime + " secs");

        colorTriangles();

        writeMesh();

        Assert.assertTrue(checkDelaunay());
    }

    // --------------------------------------------------------------
    // Test simple square - works
    // --------------------------------------------------------------

    @Test
    public void testSquares()
    {
        List<Point2d> pts = new ArrayList<Point2d>();

        for (int i = 0; i < 20; i++) {
            double x = i * 1.0 / 20.0;
            for (int j = 0; j < 20; j++) {
                double y = j * 1.0 / 20.0;
                pts.add(new Point2d(x, y));
            }
        }

        addPoints(pts);

        long time1 = System.nanoTime();
        triangulateConvexHull(2 /*  display color=2 */);
        long time2 = System.nanoTime();
        writeMesh();
        writeVoronoi();

        System.out.println((time2 - time1) / 1000000000.0 + " secs");
        Assert.assertTrue(checkDelaunay());
    }

    // --------------------------------------------------------------
    // Test simple square at an angle
    // --------------------------------------------------------------

    @Test
    public void testSquaresHard()
    {
        List<Point2d> pts = new ArrayList<Point2d>();

        for (int i = 0; i < 21; i++) {
            for (int j = 0; j < 21; j++) {
                pts.add(new Point2d(i * 1.0 / 21.0 * 0.5 - j * 1.0 / 21.0 * 0.5,
                                    j * 1.0 / 21.0 * 0.5 + i * 1.0 / 21.0 * 0.5));
            }
        }

        addPoints(pts);

        long time1 = System.nanoTime();
        triangulateConvexHull(2 /* display color=2 */);
        long time2 = System.nanoTime();
        writeMesh();
        writeVoronoi();

        System.out.println((time2 - time1) / 1e9 + " secs");
        Assert.assertTrue(checkDelaunay());
    }

    // --------------------------------------------------------------
    // Test quality checker
    // --------------------------------------------------------------

    @Test
    public void testQualityCheck()
    {
        Vertex a, b, c;

        a = new Vertex(0.0, 0.0);
        b = new Vertex(1.0, 0.0);
        c = new Vertex(1.0, 0.363);

        Triangle tri = new Triangle(a, b, c);
        Handle h = new Handle(tri, 0);

        PriorityQueue<QTri> queue = new PriorityQueue<QTri>();
        checkQuality(queue, h);
    }

    // --------------------------------------------------------------
    // Test encroach
    // --------------------------------------------------------------

    @Test
    public void testEncroach()
    {
        Point2d a = new Point2d(-1.0, 0.0);
        Point2d b = new Point2d(1.0, 0.0);

        Point2d c = new Point2d(0.0, 1.1);
        Point2d d = new Point2d(0.0, 0.9);

        // check that abc is not encroaching
        long status = encroachSeg(a, b, c);
        Assert.assertEquals(0L, status);

        status = encroachSeg(a, b, d);
        Assert.assertEquals(1L, status);
    }

    // --------------------------------------------------------------
    // Test loop on find vertex
    // --------------------------------------------------------------

    public void testFindVertex()
    {
        Random rand;
        Point2d a;

        for (int m = 0; m < 100; m++) {
            Mesh mm = new Mesh();

            // setup random vertices

            rand = new Random(12);
            List<Point2d> pts = new ArrayList<Point2d>();
            double x, y;
            for (int i = 0; i < 100; i++) {
                x = rand.nextDouble();
                y = rand.nextDouble();
                a = new Point2d(x, y);
                pts.add(a);
            }

            mm.addPoints(pts);
            mm.triangulateEvenOdd(0);

            Handle h = new Handle(mm.d_tris.get(0), 0);
            int loc = mm.findTriangle(mm.d_verts.get(5).pt, null, h);
            Assert.assertEquals((long)ONVERTEX, loc);
        }
    }

    // --------------------------------------------------------------
    // TEST UTILITY FUNCTIONS
    // --------------------------------------------------------------

    private boolean sameHandle(Handle h1, Handle h2)
    {
        if (h1.tri == h2.tri && h1.orient == h2.orient)
            return true;
        else
            return false;
    }

    private boolean hasVerts(Handle h, Vertex a, Vertex b, Vertex c)
    {
        if (h.getA() == a && h.getB() == b && h.getC() == c)
            return true;
        else
            return false;
    }

    // --------------------------------------------------------------
    // interesting trans case
    // --------------------------------------------------------------

    @Test public void testPathfinderCase()
    {
        List<Point2d> pts = new ArrayList<Point2d>();

        pts.add(new Point2d(0.2999999999999999,12.499999999999972));
        pts.add(new Point2d(7.19999999999999,13.899999999999967));
        pts.add(new Point2d(7,15.700000000000001));
        pts.add(new Point2d(6.9,15.700000000000001));
        pts.add(new Point2d(6.9,15.600000000000001));
        pts.add(new Point2d(6.800000000000001,15.600000000000001));
        pts.add(new Point2d(6.800000000000001,15.5));
        pts.add(new Point2d(6.7,15.5));
        pts.add(new Point2d(6.7,15.4));
        pts.add(new Point2d(6.5,15.200000000000001));
        pts.add(new Point2d(6.4,15.200000000000001));
        pts.add(new Point2d(6.4,13.9));
        pts.add(new Point2d(6,13.8));
        pts.add(new Point2d(4.300000000000001,13.412974480139912));
        pts.add(new Point2d(1.1,13.339647712875216));
        pts.add(new Point2d(1.1000000000000003,13.799999999999967));
        pts.add(new Point2d(3.5000000000000018,13.799999999999967));
        pts.add(new Point2d(5.800000000000001,13.9));
        pts.add(new Point2d(0.09999999999999964,13.9));

        addPoints(pts);
        addEdge(0,1);
        addEdge(1,2);
        addEdge(2,3);
        addEdge(3,4);
        addEdge(4,5);
        addEdge(5,6);
        addEdge(6,7);
        addEdge(7,8);
        addEdge(8,9);
        addEdge(9,10);
        addEdge(10,11);
        addEdge(11,12);
        addEdge(12,13);
        addEdge(13,14);
        addEdge(14,15);
        addEdge(15,16);
        addEdge(16,17);
        addEdge(17,18);
        addEdge(18,0);

        boolean success = triangulateConvexHull(2 /* display color=2 */);
        Assert.assertTrue(success);
        writeMesh();
        writeVoronoi();
        Assert.assertTrue(checkDelaunay());
    }

    @Test public void testRefine()
    {
        Mesh mm = new Mesh();

        mm.addPoint(0.0, 0.0);
        mm.addPoint(0.0, 0.1);
        mm.addPoint(0.0, 0.25);
        mm.addPoint(0.0, 0.5);
        mm.addPoint(0.0, 1.0);
        mm.addPoint(0.5, 1.0);
        mm.addPoint(1.0, 1.0);
        mm.addPoint(1.0, 0.5);
        mm.addPoint(0.75, 0.25);
        mm.addPoint(0.5, 0.0);
        mm.addPoint(0.25, 0.0);
        mm.addPoint(0.1, 0.0);
        mm.addPoint(0.5, 0.5);
        mm.addPoint(0.51, 0.5);
        mm.addPoint(0.375, 0.075);

        mm.addEdge(0, 1);
        mm.addEdge(1, 2);
        mm.addEdge(2, 3);
        mm.addEdge(3, 4);
        mm.addEdge(4, 5);
        mm.addEdge(5, 6);
        mm.addEdge(6, 7);
        mm.addEdge(7, 8);
        mm.addEdge(8, 9);
        mm.addEdge(9, 10);
        mm.addEdge(10, 11);
        mm.addEdge(11, 0);

        mm.setMinAngle(DEF_MIN_ANGLE);
        mm.setMaxArea(1.0E-2);
        mm.triangulateConvexHull(3 /* display color=2+refine=1 */);

        mm.writeMesh();
        Assert.assertTrue(mm.checkDelaunay());
        mm.writeVoronoi();
    }

    @Test public void testPetraSim01()
    {
        addPoint(652700, 5535000);
        addPoint(653510, 5535000);
        addPoint(653510, 5535890);
        addPoint(652700, 5535890);

        addEdge(0, 1);
        addEdge(1, 2);
        addEdge(2, 3);
        addEdge(3, 0);

        setMaxArea(1000.0);
        triangulateEvenOdd(3);
        Assert.assertTrue(checkDelaunay());
        writeMesh();
        writeVoronoi();
    }

    @Test public void testPetraSim02()
    {
        addPoint(-500, 0);
        addPoint(500, 0);
        addPoint(500, 500);
        addPoint(320, 150);

        addEdge(0, 1);
        addEdge(1, 2);
        addEdge(2, 3);
        addEdge(3, 0);

        setMaxArea(500);
        setMinAngle(DEF_MIN_ANGLE);
        triangulateEvenOdd(3, 30);
        Assert.assertTrue(checkDelaunay());
        writeMesh();
        writeVoronoi();
    }

    @Test public void testPetraSim03()
    {
        addPoint(-500, 0);
        addPoint(500, 0);
        addPoint(500, 500);
        addPoint(380, 110);

        addEdge(0, 1);
        addEdge(1, 2);
        addEdge(2, 3);
        addEdge(3, 0);

        setMinAngle(DEF_MIN_ANGLE);
        triangulateEvenOdd(3, 20);
        Assert.assertTrue(checkDelaunay());
        writeMesh();
        writeVoronoi();
    }

    @Test public void testPetraSim04()
    {
        addPoint(-500, 0);
        addPoint(500, 0);
        addPoint(500, 500);
        addPoint(-110, 210);
        addPoint(-500, 500);

        addEdge(0, 1);
        addEdge(1, 2);
        addEdge(2, 3);
        addEdge(3, 4);
        addEdge(4, 0);

        setMaxArea(1000);
        setMinAngle(DEF_MIN_ANGLE);
        triangulateEvenOdd(3, 20);
        Assert.assertTrue(checkDelaunay());
        writeMesh();
        writeVoronoi();
    }

    @Test public void testSmallAngles()
    {
        addPoint(-10, 0);
        addPoint(10, 0);
        addPoint(10, 1);

        addEdge(0, 1);
        addEdge(1, 2);
        addEdge(2, 0);

        triangulateEvenOdd(3, 1.0);
        Assert.assertTrue(checkDelaunay());
        writeMesh();
        writeVoronoi();
    }

    @Test public void testEncroachSplit()
    {
        // Constrained edge between the two middle points of a grid,
        // encroached by the grid points next to it.

        addPoint(0, 0);
        addPoint(0.2, 0);
        addPoint(0.4, 0);
        addPoint(0.6, 0);
        addPoint(0.8, 0);

        addPoint(0, 0.2);
        addPoint(0.2, 0.2);
        addPoint(0.4, 0.2);
        addPoint(0.6, 0.2);
        addPoint(0.8, 0.2);

        addPoint(0, 0.1);
        addPoint(0.8, 0.1);

        addEdge(10, 11);

        triangulateConvexHull(3);
        writeMesh();
        Assert.assertTrue(checkDelaunay());
        writeVoronoi();
    }
}
