/*
 * Represents a planar polygon as one closed loop of 3D points. Bounds, normal and point queries
 * are answered from the point array, while picking, classification, boundary and handles are
 * handed to PolyUtil. Transform and optimize never edit the points; they build a new NGon, and
 * optimize returns the same instance when no point was replaced. Triangulation flattens the loop
 * into its plane, triangulates it in 2D and lifts the triangles back to world points.
 */
package melvotra.geometry.objs;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.delaunay.MeshBuilder;
import melvotra.delaunay.TriangulatorInfo;
import melvotra.geometry.AABox;
import melvotra.geometry.ConvexHull;
import melvotra.geometry.GeomConstants;
import melvotra.geometry.Plane3d;
import melvotra.geometry.Util;
import melvotra.geometry.Util3D;
import melvotra.geometry.manip.IHandle;
import melvotra.geometry.manip.IManipulatable;
import melvotra.geometry.search.ITest;
import melvotra.scene3d.picking.IIsectCollector;
import melvotra.scene3d.picking.IIsectFilter;

public class NGon extends AFace implements IPolygon, IManipulatable{
	static final long	serialVersionUID	= 1L;
	
	public final Point3d[] points;

	public NGon(Collection<Point3d> points){
		this(points.toArray(new Point3d[points.size()]));
	}

	/**
	 * The array is kept as given rather than copied, so later writes to it change this polygon;
	 * the assertion demands at least three points only when assertions are enabled.
	 */
	public NGon(Point3d...points){
		assert(points.length>=3);
		this.points = points;
	}

	@Override
	public NGon optimize(IPointOptimizer optimizer){
		if(optimizer instanceof NullOptimizer)
			return this;
		boolean different = false;
		Point3d[] newpts = new Point3d[points.length];
		for(int i=0;i<points.length;i++){
			newpts[i] = optimizer.getExisting(points[i]);
			// This is a reference comparison, so a point the optimizer returns as an equal but
			// distinct object still counts as a change and yields a new polygon.
			different |= newpts[i]!=points[i];
		}
		return different ? new NGon(newpts) : this;
	}

	@Override
	public AABox getBoundingBox(AABox box){
		box.add(points);
		return box;
	}

	@Override
	public IDOF getDOF(){
		return IDOF.FREE;
	}

	@Override
	public NGon transform(Matrix4d xform){
		Point3d[] newpts = new Point3d[points.length];
		for(int i=0;i<points.length;i++){
			newpts[i] = Util3D.xform(xform, points[i]);
		}
		return new NGon(newpts);
	}

	@Override
	public IPolygon toPoly(double resolution){
		return this;
	}
	
	@Override
	public Plane3d getPlane(){
		Plane3d plane = Util3D.simplePolygonPlane(Arrays.asList(points), 0.0);
		if(plane!=null)
			return plane;
		if(points.length==0)
			return new Plane3d(0, 0, 1, 0);
		return new Plane3d(GeomConstants.VEC3D_ZERO, points[0]);
	}
	
	@Override
	public void getBoundary(List<ICurve> curves) {
		PolyUtil.getBoundary(curves, this);
	}

	@Override
	public int getNumLoops() {
		return 1;
	}

	@Override
	public int getNumPoints(int loop){
		return points.length;
	}

	@Override
	public Point3d getPoint(int loop, int point){
		// There is only one loop, so the loop index is ignored and the point index goes straight
		// into the array.
		return points[point];
	}
	
	@Override
	public Vector3d getNormal(){
		Vector3d norm = Util3D.simplePolygonNormal(Arrays.asList(points), 0.0);
		// Callers get a zero vector, never null, when no normal can be computed.
		return norm==null ? GeomConstants.VEC3D_ZERO : norm;
	}

	@Override
	public Mesh triangulate(double precision){
		// maps the in-plane 2d points back to the original 3d points
		Map<Point2d, Point3d> reverse = new HashMap<Point2d, Point3d>();
		Plane3d plane = Util3D.simplePolygonPlane(Arrays.asList(points), 0.0);
		if(plane==null)
			return new Mesh(new Point3d[0], new int[0], Mesh.PT_TRIANGLES, 0);
		Matrix4d worldToPlane = Util.getWorldToLocalXform(plane);
		Matrix4d planeToWorld = Util.getLocalToWorldXform(plane);
		Point2d[] pts2d = new Point2d[points.length];
		MeshBuilder builder = new MeshBuilder(1e-06);
		for(int i=0; i<points.length; i++){
			Point2d pt2d = Util3D.xform2d(worldToPlane, points[i]);
			reverse.put(pt2d, points[i]);
			pts2d[i] = pt2d;
		}
		// Each edge joins point i to the next one, and the modulo closes the loop: four points
		// give the edges 0-1, 1-2, 2-3 and 3-0.
		for(int i=0; i<points.length; i++)
			builder.addEdge(pts2d[i], pts2d[(i+1)%points.length]);
		melvotra.delaunay.Mesh mesh = builder.build();
		// A failed even-odd triangulation yields an empty triangle mesh rather than an exception.
		if(!mesh.triangulateEvenOdd(0,0.0))
			return new Mesh(new Point3d[0], new int[0], Mesh.PT_TRIANGLES, 0);
		// Each index is the map size at the moment of insertion, and the LinkedHashMap keeps
		// insertion order, so keySet().toArray() puts each point at its own index.
		Map<Point3d, Integer> ptmap = new LinkedHashMap<Point3d,Integer>();
		TriangulatorInfo output = mesh.getOutput();
		int[] map = new int[output.points.length];
		for(int i=0; i<output.points.length; i++){
			Point2d pt = output.points[i];
			Point3d pt3d = reverse.get(pt);
			// A triangulator output point with no exact 2D key in the reverse map is lifted back
			// through planeToWorld at plane-space z = 0, while a matched point reuses the original
			// 3D object.
			if(pt3d==null)
				pt3d = Util3D.xform(planeToWorld, new Point3d(pt.x,pt.y,0.0));
			Integer newIndex = ptmap.get(pt3d);
			if(newIndex==null)
				ptmap.put(pt3d, newIndex = ptmap.size());
			map[i] = newIndex;
		}
		for(int i=0; i<output.triangles.length; i++)
			output.triangles[i] = map[output.triangles[i]];
		return new Mesh(ptmap.keySet().toArray(new Point3d[ptmap.size()]), output.triangles, Mesh.PT_TRIANGLES);
	}
	
	@Override
	public boolean intersectsBox(Object object, IIsectFilter filter, ConvexHull pi) {
		return PolyUtil.intersectsBox(object, this, filter, pi);
	}
	
	@Override
	public void pickPoints(IIsectCollector isects, IIsectFilter filter, Object object, Point3d rayStart, Point3d rayEnd, Vector3d cross, ITest<AABox> cull) {
		PolyUtil.pickPoints(this, isects, filter, object, rayStart, rayEnd, cross, cull);
	}
	
	@Override
	public Point3d project(Point3d point){
		return getPlane().projectOntoPlane(point);
	}
	
	@Override
	public PointClassify classify(Point3d point, double epsilon){
		return PolyUtil.classify(this, point, epsilon);
	}
	
	@Override
	public Collection<? extends IHandle> generateManipHandles() {
		return PolyUtil.generateManipHandles(this);
	}
}
