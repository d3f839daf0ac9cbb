/*
 * Builds a shared-index mesh from a list of polygon faces, each given as an array of corner
 * points, by merging equal points into one vertex each. The constructor runs four passes in a
 * fixed order: collect unique points, create vertices, create faces, link each vertex to its
 * faces, then derive edges from consecutive corners. Vertex, Face and Edge are inner classes that
 * store indices into the outer d_verts array and resolve them on demand. Each edge records the
 * face that first walked it and the face that walked it again.
 */
package melvotra.geometry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

public class Solid3D
{
    private final Vertex[] d_verts;
    private final Edge[] d_edges;
    private final Face[] d_faces;
    
    public Solid3D(Point3d[] ... faces)
    {
        // Each varargs array becomes one face, in the order given.
        this(Arrays.asList(faces));
    }
    
    public Solid3D(Collection<Point3d[]> faces)
    {
        // The LinkedHashSet merges equal points and keeps first-seen order, so vertex indices
        // follow the order in which points first appear across the faces.
        Set<Point3d> vertPts = new LinkedHashSet<Point3d>();
        for (Point3d[] face : faces)
        {
            for (Point3d pt : face) vertPts.add(pt);
        }
        
        // Allocate fixed size arrays now that we've gathered vertex points.
        d_verts = new Vertex[vertPts.size()];
        d_faces = new Face[faces.size()];
        
        // Lookup from vertex point to its index in d_verts
        Map<Point3d, Integer> ptToIx = new HashMap<Point3d, Integer>();
        
        // Populate verts
        int curIx = 0;
        for (Point3d vertPt : vertPts)
        {
            ptToIx.put(vertPt, curIx);
            d_verts[curIx++] = new Vertex(vertPt);
        }
        
        // Populate faces
        curIx = 0;
        for (Point3d[] face : faces)
        {
            int[] ixes = new int[face.length];
            for (int j = 0; j < face.length; j++)
            {
                // This lookup finds every point, since every face point was added to vertPts
                // above.
                ixes[j] = ptToIx.get(face[j]);
            }
            
            // Face's constructor reads d_verts to build its plane, so the vertex pass must finish
            // first.
            d_faces[curIx++] = new Face(ixes);
        }
        
        // Populate verts' adjacent faces
        for(int i = 0; i < d_verts.length; i++)
        {
            Vertex v = d_verts[i];
            for (int j = 0; j < d_faces.length; j++)
            {
                Face f = d_faces[j];
                for (int k = 0;  k < f.d_ixes.length; k++)
                {
                    // The break adds a face at most once per vertex, even if the face lists that
                    // vertex more than once.
                    if (f.d_ixes[k] == i)
                    {
                        v.d_faces.add(f);
                        break;
                    }
                }
            }
        }
        
        // Construct Edges
        // Each edge is a pair of indices into d_verts. Tricky part is figuring out which faces are on each side of it
        Map<EdgeKey, Edge> edges = new HashMap<EdgeKey, Edge>(d_verts.length);
        for (int i = 0; i < d_faces.length; i++)
        {
            Face f  = d_faces[i];
            for (int j = 0; j < f.d_ixes.length; j++)
            {
                // The modulo closes the loop: for a triangle, j = 2 gives j_plus_1 = 0, pairing
                // the last corner with the first.
                int j_plus_1 = (j+1) % f.d_ixes.length;
                int ix1 = f.d_ixes[j];
                int ix2 = f.d_ixes[j_plus_1];
                
                // EdgeKey sorts its two indices, so the walks 3→5 and 5→3 in neighbouring faces
                // give the same key and the same Edge.
                EdgeKey key = new EdgeKey(ix1, ix2);
                Edge e = edges.get(key);
                if (e == null)
                {
                    // The edge takes its direction from the first face that walks it; for a closed
                    // tetrahedron, 12 face-side walks yield 6 edges.
                    e = new Edge(ix1, ix2);
                    e.d_face1 = f;
                    edges.put(key, e);
                }
                else
                {
                    // A face that walks an existing edge sets or replaces d_face2.
                    e.d_face2 = f;
                }
            }
        }
        
        // Edge order follows HashMap iteration, not face order.
        d_edges = edges.values().toArray(new Edge[edges.size()]);
    }
    
    public Face[] getFaces()
    {
        // The internal array is returned, so changes to it alter this solid.
        return d_faces;
    }
    
    public Vertex[] getVerts()
    {
        return d_verts;
    }
    
    public Edge[] getEdges()
    {
        return d_edges;
    }
    
    public class Vertex
    {
        private final Point3d d_loc;
        private final List<Face> d_faces; // Faces that this vertex is a member of
        
        private Vertex(Point3d loc)
        {
            d_loc = loc;
            d_faces = new ArrayList<Face>(3);
        }
        
        public Point3d getLocation()
        {
            return d_loc;
        }
        
        public List<Face> getFaces()
        {
            return d_faces;
        }
    }
    
    public class Face
    {
        private final int[] d_ixes; // Indices into the verts array
        private final Plane3d d_planeEq;
        
        private Face(int ... ixes)
        {
            // The index array is kept by reference, not copied.
            assert(ixes.length >= 3);
            d_ixes = ixes;
            
            // Compute planar equation up front
            Point3d[] pts = new Point3d[ixes.length];
            for(int i = 0; i < ixes.length; i++)
            {
                // getVert already works here because d_ixes was assigned above.
                pts[i] = getVert(i).getLocation();
            }
            
            d_planeEq = new Plane3d(pts);
        }
        
        public final Vertex getVert(int index)
        {
            return d_verts[d_ixes[index]];
        }
        
        public final Vertex[] getVerts()
        {
            Vertex[] verts = new Vertex[d_ixes.length];
            for (int i = 0; i < d_ixes.length; i++)
            {
                verts[i] = d_verts[d_ixes[i]];
            }
            return verts;
        }
        
        public final Point3d[] getPoints()
        {
            Point3d[] pts = new Point3d[d_ixes.length];
            for (int i = 0; i < d_ixes.length; i++)
            {
                pts[i] = d_verts[d_ixes[i]].getLocation();
            }
            return pts;
        }
        
        public final double planeDot(Tuple3d pt)
        {
            // This evaluates x·a + y·b + z·c + w with the plane's coefficients, so it gives zero
            // for points on the plane and opposite signs for points on opposite sides.
            return d_planeEq.x * pt.x + d_planeEq.y * pt.y + d_planeEq.z * pt.z + d_planeEq.w;
        }
        
        public final Plane3d getPlaneEquation()
        {
            return d_planeEq;
        }
        
        public final Vector3d getNormal()
        {
            // A new vector is built on each call, so callers may change it freely.
            return new Vector3d(d_planeEq.x, d_planeEq.y, d_planeEq.z);
        }
    }
    
    public class Edge
    {
        private final int d_v1; // Index into d_verts
        private final int d_v2; // for 2 end points
        private final Vector3d d_dir;
        
        
        private Face d_face1;
        /**
         * This stays null when only one face walks this edge, as on an open boundary.
         */
        private Face d_face2;
        
        private Edge(int v1, int v2)
        {
            d_v1 = v1;
            d_v2 = v2;
            d_dir = new Vector3d();
            
            // The endpoints are resolved through d_verts, which is filled before any Edge is
            // built.
            d_dir.sub(getP2().getLocation(), getP1().getLocation());
            d_dir.normalize();
        }
        
        public final Vertex getP1()
        {
            return d_verts[d_v1];
        }
        
        public final Vertex getP2()
        {
            return d_verts[d_v2];
        }
        
        public final Vector3d getDirection()
        {
            // The stored vector is returned, not a copy.
            return d_dir;
        }
        
        public final Face getFace1()
        {
            return d_face1;
        }
        
        public final Face getFace2()
        {
            return d_face2;
        }
    }
    
    // Object for use as the key in a Map<EdgeKey, Edge>
    private static class EdgeKey
    {
        private final int d_i1;
        private final int d_i2;
        private EdgeKey(int i1, int i2)
        {
            // Sorting means EdgeKey(5, 3) and EdgeKey(3, 5) both store (3, 5).
            if (i1 <= i2)
            {
                d_i1 = i1;
                d_i2 = i2;
            }
            else
            {
                d_i1 = i2;
                d_i2 = i1;
            }
        }
        
        public int hashCode()
        {
            // Keys with the same sum, such as (0, 3) and (1, 2), share a hash, and equals tells
            // them apart.
            return d_i1 + d_i2;
        }
        
        public boolean equals(Object obj)
        {
            assert(obj instanceof EdgeKey);
            EdgeKey key = (EdgeKey)obj;
            return (d_i1 == key.d_i1 && d_i2 == key.d_i2);
        }
    }
}
