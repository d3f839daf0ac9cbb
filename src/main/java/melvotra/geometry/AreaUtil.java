/*
 * Provides operations on java.awt.geom.Area outlines: measuring enclosed area by triangulation,
 * converting outlines to polygons, splitting them into nested boundary loops, and forming the
 * union of two areas. The union flattens both areas into parametric segments and registers their
 * endpoints in one vertex cache keyed on rounded coordinates. It splits segments where the two
 * areas cross and links the resulting edges to vertices ordered by direction angle. It then traces
 * closed boundaries from chosen starting edges, disconnecting each edge as it is used. Loops that
 * never touch the other area are kept or dropped by how deeply the other area's loops nest around
 * them.
 */
package melvotra.geometry;

import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.Stack;
import java.util.TreeMap;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;

import melvotra.delaunay.Mesh;
import melvotra.delaunay.MeshBuilder;
import melvotra.delaunay.TriangulatorInfo;
import melvotra.geometry.objs.IPolygon;
import melvotra.geometry.objs.PolyUtil;
import melvotra.util.LinkedIdentityHashSet;
import melvotra.util.theUtil;

public class AreaUtil {

	/**
	 * Triangulates the area under transform at with the given flatness and mesh division length,
	 * then sums the triangle areas. An empty area returns 0 without building a mesh.
	 */
	public static double area(Area area, AffineTransform at, double tolerance, double divLength) {
		if(area.isEmpty()) {
			return 0;
		}
		double totalArea = 0.0;
		
        final TriangulatorInfo info = triangulate(area, at, tolerance, divLength);
        // info.triangles holds three point indices per triangle, so the loop steps by 3 and
        // indexes into info.points.
        for(int i = 0; i < info.triangles.length; i += 3){
            double a1 = Util2D.triArea(info.points[info.triangles[i + 0]], info.points[info.triangles[i + 1]], info.points[info.triangles[i + 2]]);
            totalArea += a1;
        }
		
        return totalArea;
	}
	
	/**
	 * Starts at the midpoint (t = 0.5) of the first segment, which lies on the boundary, and casts
	 * up to ten lines through it in random directions. It returns the middle of the first inside
	 * interval of nonzero length. The seed 0 makes the result repeatable for the same input. If no
	 * ray finds an interval, the boundary point itself is returned; an empty list returns null.
	 */
	private static Point2d findPointInPoly(List<? extends IParametric2D> parms, double tolerance) {
		if(parms.isEmpty()) {
			return null;
		}
		
		final Point2d p = parms.get(0).get(0.5);
		final Random rand = new Random(0);
		for(int i = 0; i < 10; ++i) {
			final Vector2d dir = randomVec(rand);

			for(double[] interval : trimLineToPoly(parms, p, dir, tolerance)) {
				// A zero-length interval, such as a line grazing a corner, gives no interior
				// point.
				if(theUtil.eq(interval[0], interval[1], tolerance)) {
					continue;
				}
				else {
					// The midpoint of the interval's parameters; for [0.2, 0.8] the point is 0.5
					// along dir from p.
					return Util2D.linePoint(p, dir, (interval[0] + interval[1]) * 0.5);
				}
			}
		}
		
		return p;
	}
	
	/**
	 * Each component is uniform in [-0.5, 0.5), and the loop repeats until they are not both zero,
	 * so the direction is never the zero vector. It is not normalized.
	 */
	private static Vector2d randomVec(Random rand) {
		double x = 0.0;
		double y = 0.0;
		while(x == 0 && y == 0) {
			x = rand.nextDouble() - 0.5;
			y = rand.nextDouble() - 0.5;
		}

		return new Vector2d(x, y);
	}
	
	/**
	 * Returns the pairs of line parameters that bound the parts of the line inside the loop.
	 */
	public static List<double[]> trimLineToPoly(List<? extends IParametric2D> parms, Point2d linePt, 
			Vector2d lineDir, double tolerance) {
		// Collects line parameters (intersect[1]) where the line meets the loop; intersect[0] is
		// the parameter on the segment.
		final List<Double> dists = new ArrayList<>();
		for(IParametric2D parm : parms) {
			for(double[] intersect : parm.getLineIsects(linePt, lineDir, tolerance)) {
				// A hit at a segment endpoint is reported by two adjoining segments. It is kept
				// only when the cross product of the line direction with the segment tangent is
				// positive beyond tolerance; the tangent is reversed at t = 1 so it points back
				// along the segment from the vertex.
				if(theUtil.eq0(intersect[0], tolerance) || theUtil.eq(intersect[0], 1.0, tolerance)) {
					//Determine if heading towards curve or away from curve and keep intersect if into the curve
					final Vector2d parmTan = parm.getTangent(intersect[0]);
					if(theUtil.eq(intersect[0], 1.0, tolerance)) {
						parmTan.negate();
					}
					if(theUtil.gt0(Util2D.cross(lineDir, parmTan), tolerance)) {
						dists.add(intersect[1]);
					}
				}
				else {
					dists.add(intersect[1]);
				}
			}
		}
		if(dists.isEmpty()) {
			return Collections.EMPTY_LIST;
		}
		else if(dists.size() == 1) {
			System.err.println("Encountered 1 intersection during line to poly trim.");
			return Collections.EMPTY_LIST;
		}
		// Sorting with a tolerance comparison treats near-equal parameters as equal.
		Collections.sort(dists, (a, b) -> theUtil.compare(a, b, tolerance));
		if(dists.size() % 2 != 0) {
			System.err.println("Encounterd odd number of intersections during line to poly trim");
			// With an odd count, the result is one span from the smallest to the largest
			// parameter.
			return Arrays.asList(new double[] {dists.get(0), dists.get(dists.size() - 1)});
		}
		final List<double[]> segs = new ArrayList<>();
		final double[] arr = theUtil.toDoubleArray(dists);
		// Consecutive sorted parameters pair as entry and exit. For example, [-2, -1, 3, 5] gives
		// [-2, -1] and [3, 5].
		for(int i = 0; i < arr.length - 1; i += 2) {
			segs.add(new double[] {arr[i], arr[i + 1]});
		}
		
		((ArrayList)segs).trimToSize();
		
		return segs;
	}
	
	/**
	 * Flattens the area at the given tolerance and applies m, when not null, to each vertex. It
	 * builds a polygon from the point array and the list of loop start offsets, which begins with
	 * 0 for the first loop.
	 */
	public static IPolygon toPoly(Area area, Matrix4d m, double tolerance) {
		
		final List<Point3d> points = new ArrayList<>();
		final List<Integer> loops = new ArrayList<>();
		loops.add(0);
		
		PathIterator pi = ShapeUtil.getPathIterator(area, null, tolerance);
		Point3d p = null;
		final double[] coords = new double[2];
		int loopStart = 0;
		while(!pi.isDone()) {
			int segType = pi.currentSegment(coords);
			switch(segType) {
			case PathIterator.SEG_MOVETO:
				// A new offset is recorded only when the previous loop added points. The first
				// MOVETO therefore adds nothing beyond the initial 0, and an empty subpath adds no
				// loop.
				if(points.size() > loopStart) {
					loops.add(points.size());
				}
				loopStart = points.size();
				p = new Point3d(coords[0], coords[1], 0.0);
				if(m != null) {
					m.transform(p);
				}
				
				points.add(p);
			break;
			// A close adds no point, so a loop's first vertex is not repeated at its end.
			case PathIterator.SEG_CLOSE:
				//do nothing
			break;
			case PathIterator.SEG_LINETO:
			// Any other segment type is treated as a line to its first coordinate pair.
			default:
				final Point3d p1 = new Point3d(coords[0], coords[1], 0.0);
				if(m != null) {
					m.transform(p1);
				}
				// p holds only the loop's MOVETO point and is not advanced here. This drops only
				// points equal to the loop start, such as a final line back to it.
				if(!p1.equals(p)) {
					points.add(p1);
				}
			}
			pi.next();	
		}
		
		return PolyUtil.newPoly(points.toArray(new Point3d[points.size()]), theUtil.toIntArray(loops));
	}
	
	/**
	 * Feeds every outline edge into a MeshBuilder with the given division length, then builds the
	 * mesh and triangulates it by the even-odd rule.
	 */
	public static TriangulatorInfo triangulate(Area area, AffineTransform at, final double tolerance, final double divLength) {
		final MeshBuilder mb = new MeshBuilder(divLength);
		Point2d startP = null;
        Point2d p = null;
        final double[] coords = new double[2];
        for(PathIterator pi = ShapeUtil.getPathIterator(area, at, tolerance); !pi.isDone(); pi.next()){
            switch(pi.currentSegment(coords)){
                // A close adds the edge back to the subpath start, so every loop is fed to the
                // builder as closed.
                case PathIterator.SEG_CLOSE: 
                    mb.addEdge(p, startP);
                    break;
                case PathIterator.SEG_MOVETO:
                    startP = new Point2d(coords[0], coords[1]);                
                    p = startP;
                    break;
                case PathIterator.SEG_LINETO:
                default:
                    final Point2d np = new Point2d(coords[0], coords[1]);
                    mb.addEdge(p, np);
                    p = np;                  
                    break;
            }
        }  
        
		final Mesh mesh = mb.build();		
		mesh.triangulateEvenOdd(0);
		return mesh.getOutput();
	}
	
	/**
	 * Rebuilds the area in place from a copy of its own outline. The same Area object stays valid
	 * for callers that hold it.
	 */
	public static void cleanupArea(Area area) {
		final Path2D.Double path = new Path2D.Double(area);
		area.reset();
		area.add(new Area(path));
	}
	
	public static List<List<IParametric2D>> toParametrics(Area area, AffineTransform base, double flatness){
		return toParametrics(getBoundaryLoops(area), base, flatness);
	}
	
	/**
	 * Produces one segment list per loop, including all nested children, which flattens the
	 * hierarchy. The stack makes the order depth-first, starting from the last top-level loop.
	 */
	public static List<List<IParametric2D>> toParametrics(List<Loop> loops, AffineTransform base, double flatness){
		final List<List<IParametric2D>> parms = new ArrayList<>();
		
		final Stack<Loop> remaining = new Stack<>();
		remaining.addAll(loops);
		while(!remaining.isEmpty()) {
			final Loop loop = remaining.pop();
			final Path2D.Double path = new Path2D.Double();
			loop.addToPath(path);
			parms.add(ShapeUtil.getBoundary2D(path, base, flatness));
			// Children are pushed so that holes and islands inside them are converted too.
			remaining.addAll(loop.children);
		}
		
		return parms;
	}
	
	/**
	 * Each even-depth loop, together with its immediate children as holes, becomes one
	 * ComponentArea.
	 */
	public static List<ComponentArea> toSimpleAreas(Area area){
		final ArrayList<ComponentArea> areas = new ArrayList<>();
		toSimpleAreas(areas, getBoundaryLoops(area));		
		return areas;
	}
	
	private static void toSimpleAreas(List<ComponentArea> areas, Collection<Loop> loops) {
		for(Loop loop : loops) {
			final Path2D.Double posComp = loop.toPath();
			final List<Path2D.Double> negComps = new ArrayList<>();
			for(Loop childLoop : loop.children) {
				negComps.add(childLoop.toPath());
			}
			areas.add(new ComponentArea(posComp, negComps));
			for(Loop childLoop : loop.children) {
				// Grandchildren are islands inside holes, so each starts a new component.
				toSimpleAreas(areas, childLoop.children);
			}
		}
	}
	
	private static Point2d getCoords(double[] coords, int startIndex) {
		return new Point2d(coords[startIndex], coords[startIndex + 1]);
	}
	
	/**
	 * Collects the end point of each segment: the quad end sits at coords 2–3 and the cubic end at
	 * 4–5. The LinkedHashSet drops repeats and keeps path order.
	 */
	private static Set<Point2d> getPathPoints(Collection<PathCommand> commands) {
		final Set<Point2d> points = new LinkedHashSet<>();
		for(PathCommand command : commands) {
			switch(command.type) {
			case PathIterator.SEG_MOVETO:
			case PathIterator.SEG_LINETO:
				points.add(getCoords(command.coords, 0));
			break;
			case PathIterator.SEG_QUADTO:
				points.add(getCoords(command.coords, 2));
			break;
			case PathIterator.SEG_CUBICTO:
				points.add(getCoords(command.coords, 4));
			break;
			default:
				//do nothing
			}
		}
		return points;
	}
	
	/**
	 * Returns null if the area uses the WIND_EVEN_ODD rule.
	 */
	public static List<Loop> getBoundaryLoops(Area area){
		// Uses the area's own iterator without flattening, so curves are kept as quad and cubic
		// commands.
		final PathIterator pi = area.getPathIterator(null);
		if(pi.getWindingRule() == PathIterator.WIND_EVEN_ODD) {
			return null;
		}

		
		//Create initial loops
		final List<Loop> loops = new LinkedList<>();
		Loop currentLoop = null;
		while(!pi.isDone()) {
			// A fresh command per segment is needed because its coords array is stored in the
			// loop.
			final PathCommand command = new PathCommand();
			command.type = pi.currentSegment(command.coords);
			switch(command.type) {
			case PathIterator.SEG_MOVETO:
				currentLoop = new Loop(pi.getWindingRule());
				loops.add(currentLoop);
				currentLoop.path.moveTo(command.coords[0], command.coords[1]);
				currentLoop.commands.add(command);
			break;
			case PathIterator.SEG_LINETO:
				currentLoop.path.lineTo(command.coords[0], command.coords[1]);
				currentLoop.commands.add(command);
			break;
			case PathIterator.SEG_QUADTO:
				currentLoop.path.quadTo(command.coords[0], command.coords[1], command.coords[2], command.coords[3]);
				currentLoop.commands.add(command);
			break;
			case PathIterator.SEG_CUBICTO:
				currentLoop.path.curveTo(command.coords[0], command.coords[1], command.coords[2], command.coords[3], command.coords[4], command.coords[5]);
				currentLoop.commands.add(command);
			break;
			case PathIterator.SEG_CLOSE:
				currentLoop.path.closePath();
				currentLoop.commands.add(command);
				// The loop's end points are filled in once its close is read.
				currentLoop.points = getPathPoints(currentLoop.commands);
			break;
			}
			pi.next();
		}
		
		//Combine loops into parent child relationships
		for(Iterator<Loop> iter = loops.iterator(); iter.hasNext(); ) {
			final Loop curr = iter.next();
			
			//Check if the current loop is contained within any other loop
			for(Loop check : loops) {
				if(curr == check) {
					continue;
				}
				
				if(check.contains(curr)) {
					check.children.add(curr);
					iter.remove();
					//do not try to check containment of other loops with this one
					break;
				}				
			}			
		}
		
		return loops;
	}
	
	/**
	 * Returns one Area per even-depth loop; each has its odd-depth children added as subpaths of
	 * the same path.
	 */
	public static Collection<Area> separateUnconnectedAreas(Area area){
		final List<Loop> loops = getBoundaryLoops(area);
		final ArrayList<Area> areas = new ArrayList<>(loops.size());
		
		for(Loop loop : loops) {
			loop.createAreas(areas, null, 0);
		}
		
		return areas;
	}
	
	public static boolean overlap(Area a1, Area a2) {
		// The clone keeps the caller's a1 unchanged by the intersection.
		a1 = (Area)a1.clone();
		a1.intersect(a2);
		return !a1.isEmpty();
	}
	
	/**
	 * A zero areaTol falls back to a plain emptiness test. Otherwise the intersection counts only
	 * if its triangulated area exceeds areaTol, which also serves as the mesh division length. For
	 * example, with areaTol 0.01, a 0.005 sliver gives false.
	 */
	public static boolean overlap(Area a1, Area a2, double flatness, double areaTol) {
		if(areaTol == 0) {
			return overlap(a1, a2);
		}
		else {
			a1 = (Area)a1.clone();
			a1.intersect(a2);
			return area(a1, null, flatness, areaTol) > areaTol;
		}
	}
	
	public static Area union(Area a1, Area a2){
		//If the 2 shape instances are equal, then the union is the same as either shape
		if(a1.equals(a2)) {
			return (Area)a1.clone();
		}
		//Both polygons are flattened and parameterized to match up the points
		final List<Loop> loops1 = getBoundaryLoops(a1);
		final List<Loop> loops2 = getBoundaryLoops(a2);
		// Flatness 0.0 is passed for both areas so their segments are built the same way.
		final List<List<IParametric2D>> parms1 = toParametrics(loops1, null, 0.0);
		final List<List<IParametric2D>> parms2 = toParametrics(loops2, null, 0.0);
		
		//Create index/edge structure for the 2 loops
		final List<List<IParametric2D>> nonIsectLoops1 = new ArrayList<>();
		final List<List<IParametric2D>> nonIsectLoops2 = new ArrayList<>();
		// Also fills the two lists with loops that share no vertex with the crossing structure.
		final Collection<LoopVert> verts = getIsects(parms1, parms2, nonIsectLoops1, nonIsectLoops2);

		Collection<LoopEdge> foundEdges = getExitingEdges(verts);

		//Create path from loops
		final Path2D.Double path = new Path2D.Double();
		// Each pass traces one closed boundary from an arbitrary remaining exiting edge. Used
		// edges are removed from foundEdges and disconnected from their vertices, so no edge is
		// traversed twice.
		while(!foundEdges.isEmpty()) {
			final LoopEdge start = foundEdges.iterator().next();
			final LoopVert startVert = start.v1;
			path.moveTo(startVert.p.x, startVert.p.y);
			LoopEdge curr = start;
			
			//Get the next edge and create path segment
			while(true) {
				curr.parm.append(path);
				foundEdges.remove(curr);
				// The boundary closes when the walk returns to its start vertex.
				if(curr.v2 == startVert) {
					curr.disconnect();
					
					path.closePath();
					break;
				}
				// The next edge is chosen by angular order at the end vertex of the current edge.
				final LoopEdge next = curr.v2.nextEdge(curr);
				curr.disconnect();
				assert next != null;
				assert next != curr;
				
				curr = next;
			}
		}
		
		
		//Find non-intersect loops that are inside the remaining boundary loops
		for(List<IParametric2D> nonIntLoop : nonIsectLoops1) {
			int level = findImmediateParentLevel(loops2, nonIntLoop); 
			if(level == -1 || level % 2 == 1) {
				ShapeUtil.appendAsSubPath(path, nonIntLoop);
			}
		}
		for(List<IParametric2D> nonIntLoop : nonIsectLoops2) {
			int level = findImmediateParentLevel(loops1, nonIntLoop); 
			if(level == -1 || level % 2 == 1) {
				ShapeUtil.appendAsSubPath(path, nonIntLoop);
			}
		}
		
		return new Area(path);
	}
	
	/*
	 * Returns -1 if no interior point is found or no loop contains it
	 */
	private static int findImmediateParentLevel(List<Loop> loops, List<IParametric2D> loop) {
		final Point2d pt = findPointInPoly(loop, LEPS);
		if(pt == null) {
			return -1;
		}
		
		//Do a spot check by getting an interior point
		int level = -1;
		List<Loop> currLoops = loops;
		while(currLoops != null) {
			final List<Loop> currLoopsVec = currLoops;
			currLoops = null;
			for(Loop l : currLoopsVec) {
				if(l.path.contains(pt.x, pt.y)) {
					level++;
					currLoops = l.children;
					break;
				}
			}
		}
		
		return level;
	}
	
	private static Collection<LoopVert> getIsects(
			List<List<IParametric2D>> parms1, 
			List<List<IParametric2D>> parms2, 
			List<List<IParametric2D>> nonIsectLoops1, 
			List<List<IParametric2D>> nonIsectLoops2){
		
		// Drops segments that are invalid at LEPS, and any loop left with none.
		parms1 = removeInvalidSegs(parms1);
		parms2 = removeInvalidSegs(parms2);


		// Keys are coordinates rounded to DECIMALS places, so points from either area that agree
		// to that precision share one vertex object. Insertion order is kept for later iteration.
		final Map<Point2d, LoopVert> vertCache = new LinkedHashMap<>();
		final List<List<ParmDiv>> pdivs1 = initVerts(vertCache, parms1);
		final List<List<ParmDiv>> pdivs2 = initVerts(vertCache, parms2);
		
		// Splits the segments of both areas at their mutual crossings.
		getIsects(pdivs1, pdivs2, vertCache);
		
		constructEdges(SRC_AREA_1, pdivs1);
		constructEdges(SRC_AREA_2, pdivs2);

		
		//Determine which verts are from intersections
		final Collection<LoopVert> verts = getIsectVerts(vertCache.values());		
		
		getNonIsectLoops(pdivs1, verts, nonIsectLoops1);
		getNonIsectLoops(pdivs2, verts, nonIsectLoops2);
		
		return verts;
	}

	//Evaluates the parametric at t, rounded to DECIMALS places
	private static Point2d get(IParametric2D parm, double t) {
		return Util2D.round(parm.get(t), DECIMALS);
	}
	
	/**
	 * Wraps each segment in a ParmDiv running from its own start vertex to the next segment's
	 * start vertex. A stored vertex keeps the unrounded point from its first occurrence.
	 */
	private static List<List<ParmDiv>> initVerts(Map<Point2d, LoopVert> vertCache, List<List<IParametric2D>> srcParms){
		final List<List<ParmDiv>> pdivs = new ArrayList<>(srcParms.size());
		for(List<IParametric2D> srcLoop : srcParms) {
			final List<LoopVert> verts = new ArrayList<>(srcLoop.size());
			for(IParametric2D srcParm : srcLoop) {
				final Point2d pt = srcParm.get(0.0);
				final Point2d p = Util2D.round(pt, DECIMALS);
				LoopVert v = vertCache.get(p);
				if(v == null) {
					v = new LoopVert(pt);
					vertCache.put(p, v);
				}
				
				verts.add(v);
			}
			
			final List<ParmDiv> loop = new ArrayList<>(srcLoop.size());
			pdivs.add(loop);
			
			for(int i = 0; i < srcLoop.size(); ++i) {
				final IParametric2D parm = srcLoop.get(i);
				final LoopVert v1 = verts.get(i);
				// The modulo makes the last segment end at the loop's first vertex, so each loop
				// closes.
				final LoopVert v2 = verts.get((i + 1) % verts.size());
				loop.add(new ParmDiv(parm, v1, v2));
			}
		}
		
		return pdivs;
	}
	
	private static List<List<IParametric2D>> removeInvalidSegs(List<List<IParametric2D>> srcParms){
		final List<List<IParametric2D>> validParms = new ArrayList<>(srcParms.size());
		for(List<IParametric2D> srcLoop : srcParms) {
			final List<IParametric2D> validLoop = new ArrayList<>(srcLoop.size());
			for(IParametric2D parm : srcLoop) {
				if(parm.isValid(LEPS)) {
					validLoop.add(parm);
				}
			}
			if(validLoop.size() > 0) {
				validParms.add(validLoop);
			}
		}
		
		return validParms;
	}
	
	/**
	 * Tests every segment of area 1 against every segment of area 2 and records the crossing
	 * vertices as divisions on both segments.
	 */
	private static void getIsects(List<List<ParmDiv>> pdivs1, 
			List<List<ParmDiv>> pdivs2,
			Map<Point2d, LoopVert> vertCache) {
		for(final List<ParmDiv> loop1 : pdivs1) {
			for(final ParmDiv pdiv1 : loop1) {
				final IParametric2D parm1 = pdiv1.parm;
				final TreeMap<Double, LoopVert> divs1 = pdiv1.divs;				
				for(final List<ParmDiv> loop2 : pdivs2) {
					
					for(final ParmDiv pdiv2 : loop2) {
						final IParametric2D parm2 = pdiv2.parm;
						final TreeMap<Double, LoopVert> divs2 = pdiv2.divs;
						
						//Intersect segments
						// Check intersections with parms						
						for(double[] isect : isect(parm1, parm2)) {
							final double t1 = isect[0];
							final Point2d ipt = get(parm1, t1);
							final Point2d pt2 = get(parm2, isect[1]);
							//Ensure the intersect returned from one segment matches that of the other segment
							if(ipt.equals(pt2)) {
								LoopVert v = vertCache.get(ipt);
								if(v == null) {
									v = new LoopVert(ipt);	
									vertCache.put(ipt, v);
								}
								
								// containsValue stops the same vertex being added twice to one
								// segment, for example at an endpoint already stored at t = 0. t
								// is recomputed as the closest parameter to the vertex point so
								// the split lands on shared coordinates.
								if(!divs1.containsValue(v)) {
									isect[0] = parm1.getClosestT(v.p);
									divs1.put(isect[0], v);
								}
								
								if(!divs2.containsValue(v)) {	
									isect[1] = parm2.getClosestT(v.p);
									divs2.put(isect[1], v);
								}									
							}
						}	
					}
				}
			}
		}
	}
			
	/**
	 * Walks each segment's divisions in increasing t and makes an edge between consecutive
	 * vertices. Each edge is pinned to the exact vertex points and registered at both ends. For
	 * example, divisions {0: A, 0.4: X, 1: B} give edge A–X over [0, 0.4] and edge X–B over [0.4,
	 * 1].
	 */
	private static void constructEdges(int whichAreaSrc, List<List<ParmDiv>> pdivs) {
		for(List<ParmDiv> loop : pdivs) {
			for(ParmDiv pdiv : loop) {
				TreeMap<Double, LoopVert> divs = pdiv.divs;
				double lastT = -1.0;
				LoopVert lastVert = null;
				for(Map.Entry<Double, LoopVert> entry : divs.entrySet()) {
					final double t = entry.getKey();
					final LoopVert v = entry.getValue();
					//skip the first division at t = 0, which has no previous vertex
					if(t > 0.0) {
						//create an edge between the last intersection point and the current intersection point
						IParametric2D subParm = pdiv.parm.subsegment(lastT, t);
						subParm.setBegin(lastVert.p);
						subParm.setEnd(v.p);
						LoopEdge e = new LoopEdge(whichAreaSrc, lastVert, v, subParm);
						e.connect();
					}
					lastT = t;
					lastVert = v;
				}
				
			}
		}
	}
	
	/**
	 * Seeds with vertices where edges of both areas meet, then floods across edges. Identity sets
	 * are used because vertices are unique objects.
	 */
	private static Collection<LoopVert> getIsectVerts(Collection<LoopVert> verts){
		
		Set<LoopVert> pset = new LinkedIdentityHashSet<>();
		Set<LoopVert> remaining = new LinkedIdentityHashSet<>();
		for(final LoopVert v : verts) {
			if(v.isIntersectVert()) {
				remaining.add(v);
			}
		}
		
		pset.addAll(remaining);
		while(!remaining.isEmpty()) {
			final LoopVert curr = remaining.iterator().next();
			remaining.remove(curr);
			
			for(List<LoopEdge> edges : curr.edges.values()) {
				for(LoopEdge e : edges) {
					final LoopVert other = (e.v1 == curr)?e.v2:e.v1;
					if(pset.add(other)) {
						remaining.add(other);
					}
				}
			}
		}
		
		return pset;		
	}
	
	/**
	 * A loop none of whose division vertices is in isectVerts is returned as its original
	 * segments.
	 */
	private static void getNonIsectLoops(List<List<ParmDiv>> loops, Collection<LoopVert> isectVerts,
			List<List<IParametric2D>> nonIsectLoops){
		for(List<ParmDiv> loop : loops) {
			boolean isectLoop = false;
			LOOP:
			for(ParmDiv pdiv : loop) {
				for(LoopVert v : pdiv.divs.values()) {
					if(isectVerts.contains(v)) {
						isectLoop = true;
						break LOOP;
					}
				}
			}

			if(!isectLoop) {
				final List<IParametric2D> nonisectLoop = new ArrayList<>(loop.size());
				for(ParmDiv pdiv : loop) {
					nonisectLoop.add(pdiv.parm);
				}
				nonIsectLoops.add(nonisectLoop);
			}
		}
		
	}

	
	/**
	 * Collects, from every vertex, each incident edge that isEdgeExiting accepts; these serve as
	 * starting edges for tracing.
	 */
	private static Collection<LoopEdge> getExitingEdges(Collection<LoopVert> verts){
		final Set<LoopEdge> pset = new LinkedIdentityHashSet<>();

		for(LoopVert v : verts) {
			for(List<LoopEdge> edges : v.edges.values()) {
				for(LoopEdge e : edges) {
					if(isEdgeExiting(e, v)) {
						pset.add(e);
					}
				}
			}
		}
				
		return pset;
	}
	
	/**
	 * v must be within the loops of the edge e.
	 */
	private static boolean isEdgeExiting(LoopEdge e, LoopVert v) {
		// Only edges that start at v qualify, and then only when prevEdge finds a neighbouring
		// edge.
		if(e.v2 == v) {
			return false;
		}
		
		LoopEdge next = v.prevEdge(e);
		if(next == null) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * Returns a list of [param1, param2], or null unless both are line segments.
	 */
	private static List<double[]> isect(IParametric2D parm1, IParametric2D parm2){
		if(parm1 instanceof LineSeg2D && parm2 instanceof LineSeg2D) {
			List<double[]> isects = parm1.getIsects(parm2, LEPS);
			if(isects.isEmpty()) {
				// With no crossing points, collinear overlaps are tried instead. Each overlapping
				// pair adds two entries: the start and the end parameters on both segments.
				List<double[][]> alignedSegs = parm1.getAlignedSegs(parm2, LEPS);
				isects = new ArrayList<>(alignedSegs.size() * 2);
				for(double[][] pair : alignedSegs) {
					isects.add(new double[] {pair[0][0], pair[1][0]});
					isects.add(new double[] {pair[0][1], pair[1][1]});
				}
			}
			return isects;
		}
		
		return null;
	}
	
	/**
	 * Rounding precision for vertex keys, matching the 1e-6 of LEPS.
	 */
	private static final int DECIMALS = 6;
	
	private static final double LEPS = 0.000001;
	
	/**
	 * Tags stored in LoopEdge.whichArea to tell the two areas' edges apart.
	 */
	private static final int SRC_AREA_1 = 0;
	private static final int SRC_AREA_2 = 1;


	/**
	 * Maps a parameter t on one segment to the vertex at that point. It starts with the endpoints
	 * at 0 and 1, and crossings are inserted between them in sorted order.
	 */
	private static class ParmDiv {
		public final IParametric2D parm;
		public final TreeMap<Double, LoopVert> divs;
	
		public ParmDiv(IParametric2D parm, LoopVert v1, LoopVert v2) {
			this.parm = parm;
			this.divs = new TreeMap<>();
			divs.put(0.0, v1);
			divs.put(1.0, v2);
		}
	}
	
	/**
	 * Views an edge in either direction: positive keeps v1 to v2, otherwise the ends are swapped.
	 */
	private static class LoopEdgeUse {
		public final LoopEdge edge;
		public final boolean positive;
		
		public LoopEdgeUse(LoopEdge edge, boolean positive) {
			this.edge = edge;
			this.positive = positive;
		}
		
		public LoopVert v1() {
			return (positive)?edge.v1:edge.v2;
		}
		
		public LoopVert v2() {
			return (positive)?edge.v2:edge.v1;
		}
		
		
	}

	
	/**
	 * A directed piece of boundary from v1 to v2 along parm, tagged with its source area. connect
	 * and disconnect register and unregister it at both end vertices.
	 */
	private static class LoopEdge {
		public final int whichArea;
		public final LoopVert v1;
		public final LoopVert v2;
		public final IParametric2D parm;
		
		public LoopEdge(int whichArea, LoopVert v1, LoopVert v2, IParametric2D parm) {
			this.whichArea = whichArea;
			this.v1 = v1;
			this.v2 = v2;
			this.parm = parm;
		}
		
		public void connect() {
			v1.add(this);
			v2.add(this);
		}
		
		public void disconnect() {
			v1.remove(this);
			v2.remove(this);
		}

		
		public String toString() {
			return "[LoopEdge: " + v1.p + " -> " + v2.p + "]";
		}
	}

	private static class LoopVert {
		private static final Vector2d s_baseDir = new Vector2d(1.0, 0.0);

		/**
		 * Edges are keyed by the angle of their leaving direction from the x axis. Edges with the
		 * same direction, such as overlapping collinear pieces, share one list.
		 */
		private final TreeMap<Double, List<LoopEdge>> edges = new TreeMap<>();
		
		public final Point2d p;

		public LoopVert(Point2d p) {
			this.p = p;
		}
		
		public void add(LoopEdge e) {
			//Note: the edge direction vector is relative to the vertex and not the poly segment			
			Vector2d dir = getRelativeDir(e);
		
			
			double angle = Util2D.angle(s_baseDir, dir);
			List<LoopEdge> list = edges.get(angle);
			if(list == null) {
				list = new ArrayList<>(2);
				edges.put(angle, list);
			}
			list.add(e);
		}
		
		/**
		 * The angle is recomputed from the tangent, so parm must be unchanged since add. Empty
		 * lists are removed so neighbour lookups skip directions that have no edges.
		 */
		public void remove(LoopEdge e) {
			Vector2d dir = getRelativeDir(e);
			double angle = Util2D.angle(s_baseDir, dir);
			List<LoopEdge> list = edges.get(angle);
			assert list != null;
			list.remove(e);
			if(list.isEmpty()) {
				edges.remove(angle);
			}
		}
		
		/**
		 * True when edges from both source areas meet here.
		 */
		public boolean isIntersectVert() {
			int srcArea = -1;
			for(List<LoopEdge> list : edges.values()) {
				for(LoopEdge e : list) {
					if(srcArea == -1) {
						srcArea = e.whichArea;
					}
					else {
						if(e.whichArea != srcArea) {
							return true;
						}
					}
				}
			}
			
			return false;
		}
		
		/**
		 * Returns the direction leaving this vertex: the tangent at t = 0 if the edge starts here,
		 * otherwise the reversed tangent at t = 1.
		 */
		private Vector2d getRelativeDir(LoopEdge e) {
			Vector2d dir = null;
			if(e.v1 == this) {
				dir = e.parm.getTangent(0.0);
			}
			else {
				dir = e.parm.getTangent(1.0);
				dir.negate();
			}
			return dir;
		}
		
		/**
		 * Gets the edges at the next lower angle, wrapping around to the highest angle.
		 */
		private List<LoopEdge> nextEdges(double angle) {
			// If there is no lower angle, the search wraps to the highest angle.
			Map.Entry<Double, List<LoopEdge>> entry = edges.lowerEntry(angle);
			if(entry == null) {
				entry = edges.lastEntry();
			}
			return entry.getValue();
		}
		
		private List<LoopEdge> prevEdges(double angle) {
			Map.Entry<Double, List<LoopEdge>> entry = edges.higherEntry(angle);
			if(entry == null) {
				entry = edges.firstEntry();
			}
			return entry.getValue();
		}
		
		/**
		 * For an edge arriving here, returns the first edge at the next lower angle. It returns
		 * null if e leaves here, if an edge with the same direction leaves here, or if the
		 * neighbouring direction holds an edge that ends here.
		 */
		public LoopEdge nextEdge(LoopEdge e){
			if(e.v1 == this) {
				return null;
			}
			Vector2d dir = getRelativeDir(e);
			double angle = Util2D.angle(s_baseDir, dir);
			
			List<LoopEdge> sameEdges = edges.get(angle);
			assert sameEdges != null;
			for(LoopEdge sameEdge : sameEdges) {
				if(sameEdge.v1 == this) {
					return null;
				}
			}
			
			final List<LoopEdge> loops = nextEdges(angle);
			for(LoopEdge loopEdge : loops) {
				if(loopEdge.v2 == this) {
					return null;
				}
			}
			
			return loops.get(0);
		}
		
		/**
		 * Mirrors nextEdge for an edge leaving here, using the next higher angle. It returns null
		 * if e ends here, if any same-direction edge does not start here, or if the neighbour
		 * holds an edge that starts here.
		 */
		public LoopEdge prevEdge(LoopEdge e){
			if(e.v2 == this) {
				return null;
			}
			Vector2d dir = getRelativeDir(e);
			double angle = Util2D.angle(s_baseDir, dir);
			
			List<LoopEdge> sameEdges = edges.get(angle);
			assert sameEdges != null;
			for(LoopEdge sameEdge : sameEdges) {
				if(sameEdge.v1 != this) {
					return null;
				}
			}
			
			final List<LoopEdge> loops = prevEdges(angle);
			for(LoopEdge loopEdge : loops) {
				if(loopEdge.v1 == this) {
					return null;
				}
			}
			
			return loops.get(0);
		}
		
		public String toString() {
			return p.toString();
		}
		
	}
	/**
	 * Orders doubles by theUtil.compare, treating values within tol as equal.
	 */
	private static class TolComp implements Comparator<Double> {
		private final double tol;
		
		public TolComp(double tol) {
			this.tol = tol;
		}
		
		public int compare(Double a, Double b) {
			return theUtil.compare(a, b, tol);
		}
	}
	
	/**
	 * One closed subpath of an outline. It is kept both as a Path2D for containment tests and as
	 * replayable commands, along with the loops nested inside it.
	 */
	private static class Loop {
		public final Path2D.Double path;
		public final List<PathCommand> commands = new ArrayList<>();
		public final List<Loop> children = new ArrayList<>();
		public Set<Point2d> points;
		
		public Loop(int windingRule) {
			this.path = new Path2D.Double(windingRule);
		}
		
		/**
		 * Samples an interior point of l and tests it against this loop's path.
		 */
		public boolean contains(Loop l) {
			Point2d pt = AreaUtil.findPointInPoly(ShapeUtil.getBoundary2D(l.path, null, 0.0), LEPS);
			return path.contains(pt.x, pt.y);
		}

		public Path2D.Double toPath(){
			final Path2D.Double p = new Path2D.Double();
			addToPath(p);
			return p;
		}
		
		public void addToPath(Path2D.Double p){
			for(PathCommand c : commands){
				switch(c.type){
				case PathIterator.SEG_MOVETO:
					p.moveTo(c.coords[0], c.coords[1]);
				break;
				case PathIterator.SEG_LINETO:
					p.lineTo(c.coords[0], c.coords[1]);
				break;
				case PathIterator.SEG_QUADTO:
					p.quadTo(c.coords[0], c.coords[1], c.coords[2], c.coords[3]);
				break;
				case PathIterator.SEG_CUBICTO:
					p.curveTo(c.coords[0], c.coords[1], c.coords[2], c.coords[3], c.coords[4], c.coords[5]);
				break;
				case PathIterator.SEG_CLOSE:
					p.closePath();
				break;
				}
			}
		}
				

		/**
		 * An even level opens a new path; an odd level appends its outline to the parent's path.
		 * The Area is created only after all children have been appended, and even-level
		 * grandchildren produce separate areas.
		 */
		public void createAreas(Collection<Area> areas, Path2D.Double src, int level){
			boolean posArea = level % 2 == 0;
			//If positive area, create a new path, then append boundary to the new path
			if(posArea){
				src = new Path2D.Double();
			}
			addToPath(src);
			
			int nextLevel = level + 1;
			for(Loop child : children){
				child.createAreas(areas, src, nextLevel);
			}
			
			if(posArea){
				areas.add(new Area(src));
			}
		}
	}
	
	private static class PathCommand {
		public int type;
		/**
		 * Six slots hold the largest segment, a cubic with two control points and an end point.
		 */
		public double[] coords = new double[6];		
	}
	
	/**
	 * An outer boundary path together with the boundary paths of its holes.
	 */
	public static class ComponentArea {
		public final Path2D.Double posComp;
		public final Collection<Path2D.Double> negComps;
		
		public ComponentArea(Path2D.Double posComp, Collection<Path2D.Double> negComps) {
			this.posComp = posComp;
			this.negComps = negComps;
		}
		
	}
}
