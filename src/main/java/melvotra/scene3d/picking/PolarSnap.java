/*
 * Offers snap rays from a fixed origin at polar angles about an axis to ray picking. The
 * constructor rotates the reference vector about the axis by each multiple of the step below a
 * full turn, plus any extra angles, and caches the directions. Each pick tests every cached
 * direction: it filters the direction like a line constraint, finds the ray's closest approach,
 * and reports only points on the origin's forward side as infinite edge hits.
 */
package melvotra.scene3d.picking;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.vecmath.AxisAngle4d;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.ConvexHull;
import melvotra.geometry.Inter3D;
import melvotra.geometry.Util3D;
import melvotra.geometry.objs.LineSeg;
import melvotra.geometry.search.ITest;
import melvotra.util.theUtil;

/**
 * A polar angle about an axis of rotation we can lock to
 *
 */
public class PolarSnap implements IPickable {
	public final Point3d origin;
	public final Vector3d reference;
	public final Vector3d axis;
	public final double angle;
	public final double[] additionalAngles;
	private final Vector3d[] d_dirs;

	public PolarSnap(Point3d origin, Vector3d axis, Vector3d reference, double stepAngle, double ...
		additionalAngles) {

		this.origin = origin;
		this.reference = reference;

		this.axis = axis;
		this.angle = stepAngle;

		this.additionalAngles = additionalAngles;

		// A set merges extra angles that exactly equal a step multiple, so that direction is not
		// generated twice.
		Set<Double> set = new HashSet<>();
		for (double d : additionalAngles) {
			set.add(d);
		}

		// Adds each multiple of stepAngle from zero while theUtil.lt keeps it under a full turn; a
		// step of π/2 would add 0, π/2, π and 3π/2.
		for (double ang = 0; theUtil.lt(ang, 2 * Math.PI, 1e-9); ang += stepAngle) {
			set.add(ang);
		}

		double[] sorted = theUtil.toDoubleArray(set);
		// Sorting fixes the directions in ascending angle order, which is also the order in which
		// picks report hits.
		Arrays.sort(sorted);

		Matrix4d m = new Matrix4d();
		AxisAngle4d aa = new AxisAngle4d();

		d_dirs = new Vector3d[sorted.length];
		for (int i = 0; i < sorted.length; i++) {
			// Each direction is the reference rotated by sorted[i] about axis, applied through an
			// axis-angle rotation matrix.
			aa.set(axis, sorted[i]);
			m.set(aa);

			d_dirs[i] = Util3D.xform(m, reference);
		}
	}

	@Override
	public void pickPoints(IIsectCollector collector, IIsectFilter filter, Point3d rayOrigin, Point3d rayPt, Vector3d rayAxis, ITest<AABox> additionalFilter) {
		for (Vector3d dir : d_dirs) {
			LineConstraint line = new LineConstraint(origin, dir);

			if (!filter.acceptPickObject(line) || !filter.acceptGeomType(line, GeomType.EDGE)) {
				continue;
			}

			// The second entry of the result is the parameter along dir from origin; it drives
			// both the sign test and the reported point.
			double[] t = Inter3D.lineLineProximityT(rayOrigin, rayAxis, origin, dir, 1e-9);
			if (t != null) {
				if (theUtil.ge0(t[1], 1e-9)) {
					//only the half-line from origin along dir counts
					collector.addInfinite(line, Util3D.linePoint(origin, dir, t[1]), GeomType.EDGE, new LineSeg(origin, Util3D.add(origin, dir)));
				}
			}
		}
	}

	@Override
	public void pickBox(IBoxCollector collector, IIsectFilter filter, ConvexHull hull) {
		//FIXME this should be done via planar intersections
	}

	@Override
	public void getAll(IBoxCollector collector, IIsectFilter filter) {
		//nothing: this should not be an object search constraint
	}
}
