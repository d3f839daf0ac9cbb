package melvotra.geometry.nmt;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.function.Predicate;

import javax.vecmath.Point3d;

import melvotra.geometry.IParametric3D;
import melvotra.geometry.LineSeg3D;
import melvotra.geometry.Plane3d;
import melvotra.geometry.Util3D;
import melvotra.util.Filters;
import melvotra.util.theUtil;

public class NmtUtil {
	
	/** @return new list of ids containing original ids followed by the set of concatenated ids */
	public static int[] mergeGroupIds(int[] orig, int... toAdd) {
		List<Integer> n = new ArrayList<Integer>(toAdd.length);
		for (int i : toAdd)
			if (!findGroup(orig, i))
				n.add(i);
		return theUtil.append(orig, theUtil.toIntArray(n));
	}
	
	/** @returns true if group set contains given group */
	public static boolean findGroup(int[] groupSet, int group) {
		for (int g : groupSet)
			if (g == group)
				return true;
		return false;
	}
	
	/** @return true if two sets of groups are equivalent. assumes no duplicate group ids. */
	public static boolean equal(int[] g1, int[] g2) {
		if (g1.length != g2.length)
			return false;
		for (int g1i : g1)
			if (!findGroup(g2, g1i))
				return false;
		return true;
	}

	/** @return FaceOrient, orientation of loop about given normal */
	public static int getFaceOrient(List<EdgeUse> loop, Plane3d plane) {
		double a = NmtUtil.loopArea(loop, plane);
		if (a > 0)
			return Face.ORIENT_CCW;
		if (a < 0)
			return Face.ORIENT_CW;
		return Face.ORIENT_NONE; // no lines or face has an area of 0
	}
	
	/** @return area of a loop projected onto given plane */
	public static double loopArea(List<EdgeUse> loop, Plane3d plane) {
		List<Point3d> p = new ArrayList<>(loop.size());
		for (int i=0; i < loop.size(); i++)
			p.add(loop.get(i).v1().loc);
		return Util3D.simplePolygonArea(p, plane.getNormal());
	}
	
	/** @return best fitting plane for a loop */
	public static Plane3d calcLoopPlane(List<EdgeUse> loop) {
		List<Point3d> p = new ArrayList<>(loop.size());
		for (int i=0; i < loop.size(); i++)
			p.add(loop.get(i).v1().loc);
		return Util3D.simplePolygonPlane(p);
	}
	
	/** test if a face is in the interior of a solid model */
	public static boolean faceInSolid(Model s, Model m, Face f) {
		final Point3d p = m.findPointInFace(f);
		if (p == null)
			return false;
		return s.contains(p);
	}
	
	/** @return curves from pairs of points */
	public static List<LineSeg3D> toCurves(Point3d... pts) {
		List<LineSeg3D> crvs = new ArrayList<>(pts.length);
		for (int i=0; i < pts.length; i++) {
			Point3d pt1 = pts[i];
			Point3d pt2 = pts[(i+1)%pts.length];
			crvs.add(new LineSeg3D(pt1, pt2));
		}
		return crvs;
	}
	
	/** @return false if face could not be be created, otherwise true */
	public static boolean addFaceToModel(Model model, int colorId, Plane3d plane, Collection<? extends IParametric3D> curves) {
		Point3d[] polygonPoints = getPolygonPoints(curves);
		if (polygonPoints != null)
			return model.addPolygonFace(colorId, plane, polygonPoints);
		else
			return model.addFace(colorId, plane, curves);
	}

	/** @return points of a closed polygon of orderly connected linear curves, null if this is not possible. */
	public static Point3d[] getPolygonPoints(Collection<? extends IParametric3D> curves) {
		if (curves.size() < 3)
			return null;
		Iterator<? extends IParametric3D> it = curves.iterator();
		IParametric3D curve = it.next();
		if (!curve.isLinear())
			return null;
		
		double errSq = 1e-12;
		Point3d[] pts = new Point3d[curves.size()];
		pts[0] = curve.get(0);
		Point3d lastPt = curve.get(1);
		for (int pi = 1; pi < pts.length; pi++) {
			curve = it.next();
			if (!curve.isLinear())
				return null;
			
			Point3d firstPt = curve.get(0);
			if (lastPt.distanceSquared(firstPt) >= errSq)
				return null;
			
			pts[pi] = firstPt;
			lastPt = curve.get(1);
		}
	
		return lastPt.distanceSquared(pts[0]) < errSq ? pts : null;
	}
	
	public static Predicate<Model.FaceClassify> acceptPointsOnFace() {
		return t -> t.on;
	}
	
	public static Predicate<Model.FaceClassify> acceptPointsInFace() {
		return Filters.accept(Model.FaceClassify.INSIDE);
	}
	
	public static Predicate<Model.FaceClassify> acceptPointsOnBoundary() {
		return Filters.accept(Model.FaceClassify.ON_EDGE);
	}

}
