package melvotra.geometry;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import melvotra.geometry.search.Containment;
import melvotra.geometry.search.ITest;

/**
 * Axis aligned bounding box. A new box is empty (min above max) until points are added.
 * All additions go through addPoint(x, y, z) and add(AABox), so subclasses may redirect them.
 */
public class AABox implements ITest<AABox>, ISearchVol, Serializable, Cloneable {
	private static final long serialVersionUID = 1L;

	private double d_minX, d_minY, d_minZ, d_maxX, d_maxY, d_maxZ;

	public AABox() {
		reset();
	}

	public AABox(AABox b) {
		d_minX = b.d_minX; d_minY = b.d_minY; d_minZ = b.d_minZ;
		d_maxX = b.d_maxX; d_maxY = b.d_maxY; d_maxZ = b.d_maxZ;
	}

	public AABox(Point3d min, Point3d max) {
		this(min.x, min.y, min.z, max.x, max.y, max.z);
	}

	public AABox(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
		d_minX = minX; d_minY = minY; d_minZ = minZ;
		d_maxX = maxX; d_maxY = maxY; d_maxZ = maxZ;
	}

	public AABox(Point3d... pts) {
		reset();
		add(pts);
	}

	/** makes the box empty */
	public void reset() {
		d_minX = d_minY = d_minZ = Double.POSITIVE_INFINITY;
		d_maxX = d_maxY = d_maxZ = Double.NEGATIVE_INFINITY;
	}

	public void set(Point3d min, Point3d max) {
		d_minX = min.x; d_minY = min.y; d_minZ = min.z;
		d_maxX = max.x; d_maxY = max.y; d_maxZ = max.z;
	}

	private boolean isEmpty() {
		return d_minX > d_maxX || d_minY > d_maxY || d_minZ > d_maxZ;
	}

	public void addPoint(double x, double y, double z) {
		if (x < d_minX) d_minX = x;
		if (y < d_minY) d_minY = y;
		if (z < d_minZ) d_minZ = z;
		if (x > d_maxX) d_maxX = x;
		if (y > d_maxY) d_maxY = y;
		if (z > d_maxZ) d_maxZ = z;
	}

	public void add(Point3d... pts) {
		for (Point3d p : pts)
			addPoint(p.x, p.y, p.z);
	}

	public void add(AABox b) {
		if (b.isEmpty())
			return;
		addPoint(b.d_minX, b.d_minY, b.d_minZ);
		addPoint(b.d_maxX, b.d_maxY, b.d_maxZ);
	}

	public void add(ISearchVol v) {
		v.getBoundingBox(this);
	}

	@Override
	public AABox getBoundingBox(AABox out) {
		out.add(this);
		return out;
	}

	public boolean contains(Point3d p, double eps) {
		return p.x >= d_minX - eps && p.x <= d_maxX + eps
			&& p.y >= d_minY - eps && p.y <= d_maxY + eps
			&& p.z >= d_minZ - eps && p.z <= d_maxZ + eps;
	}

	/** containment of the given box in this one, touching counts as intersecting */
	@Override
	public Containment test(AABox b) {
		return test(b, 0);
	}

	Containment test(AABox b, double tol) {
		if (isEmpty() || b.isEmpty())
			return Containment.OUTSIDE;
		if (b.d_maxX < d_minX - tol || b.d_minX > d_maxX + tol
			|| b.d_maxY < d_minY - tol || b.d_minY > d_maxY + tol
			|| b.d_maxZ < d_minZ - tol || b.d_minZ > d_maxZ + tol)
			return Containment.OUTSIDE;
		if (b.d_minX >= d_minX - tol && b.d_maxX <= d_maxX + tol
			&& b.d_minY >= d_minY - tol && b.d_maxY <= d_maxY + tol
			&& b.d_minZ >= d_minZ - tol && b.d_maxZ <= d_maxZ + tol)
			return Containment.INSIDE;
		return Containment.INTERSECTS;
	}

	public Point3d getMin() { return new Point3d(d_minX, d_minY, d_minZ); }
	public Point3d getMax() { return new Point3d(d_maxX, d_maxY, d_maxZ); }
	public double getMinX() { return d_minX; }
	public double getMinY() { return d_minY; }
	public double getMinZ() { return d_minZ; }
	public double getMaxX() { return d_maxX; }
	public double getMaxY() { return d_maxY; }
	public double getMaxZ() { return d_maxZ; }

	// corners: m = min, M = max, in x, y, z order
	public Point3d mmm() { return new Point3d(d_minX, d_minY, d_minZ); }
	public Point3d mmM() { return new Point3d(d_minX, d_minY, d_maxZ); }
	public Point3d mMm() { return new Point3d(d_minX, d_maxY, d_minZ); }
	public Point3d mMM() { return new Point3d(d_minX, d_maxY, d_maxZ); }
	public Point3d Mmm() { return new Point3d(d_maxX, d_minY, d_minZ); }
	public Point3d MmM() { return new Point3d(d_maxX, d_minY, d_maxZ); }
	public Point3d MMm() { return new Point3d(d_maxX, d_maxY, d_minZ); }
	public Point3d MMM() { return new Point3d(d_maxX, d_maxY, d_maxZ); }

	/**
	 * @param unique if true, corners that coincide (flat box) are given once
	 * @return new corner points
	 */
	public Point3d[] getVerts(boolean unique) {
		Point3d[] all = { mmm(), mmM(), mMm(), mMM(), Mmm(), MmM(), MMm(), MMM() };
		if (!unique)
			return all;
		List<Point3d> out = new ArrayList<Point3d>(8);
		for (Point3d p : all)
			if (!out.contains(p))
				out.add(p);
		return out.toArray(new Point3d[out.size()]);
	}

	/** @return the 6 faces as quads, each wound counter-clockwise seen from outside */
	public Point3d[][] getFaces() {
		Point3d mmm = mmm(), mmM = mmM(), mMm = mMm(), mMM = mMM();
		Point3d Mmm = Mmm(), MmM = MmM(), MMm = MMm(), MMM = MMM();
		return new Point3d[][] {
			{ mmm, mmM, mMM, mMm }, // -x
			{ Mmm, MMm, MMM, MmM }, // +x
			{ mmm, Mmm, MmM, mmM }, // -y
			{ mMm, mMM, MMM, MMm }, // +y
			{ mmm, mMm, MMm, Mmm }, // -z
			{ mmM, MmM, MMM, mMM }, // +z
		};
	}

	/** @return new box bounding this box's corners transformed by m */
	public AABox transform(Matrix4d m) {
		AABox out = new AABox(this);
		out.transformEq(m);
		return out;
	}

	/** replaces this box by the box bounding its corners transformed by m */
	public void transformEq(Matrix4d m) {
		if (isEmpty())
			return;
		Point3d[] corners = getVerts(false);
		reset();
		for (Point3d p : corners) {
			m.transform(p);
			addPoint(p.x, p.y, p.z);
		}
	}

	/**
	 * @param defaultSize edge length of the cube given for an empty box
	 * @param minSize smallest extent along each axis; thinner axes are widened about their centre
	 * @return new box of valid size
	 */
	public AABox ensureValidSize(double defaultSize, double minSize) {
		if (isEmpty()) {
			double h = defaultSize * 0.5;
			return new AABox(-h, -h, -h, h, h, h);
		}
		AABox out = new AABox(this);
		if (out.d_maxX - out.d_minX < minSize) {
			double c = (out.d_maxX + out.d_minX) * 0.5;
			out.d_minX = c - minSize * 0.5;
			out.d_maxX = c + minSize * 0.5;
		}
		if (out.d_maxY - out.d_minY < minSize) {
			double c = (out.d_maxY + out.d_minY) * 0.5;
			out.d_minY = c - minSize * 0.5;
			out.d_maxY = c + minSize * 0.5;
		}
		if (out.d_maxZ - out.d_minZ < minSize) {
			double c = (out.d_maxZ + out.d_minZ) * 0.5;
			out.d_minZ = c - minSize * 0.5;
			out.d_maxZ = c + minSize * 0.5;
		}
		return out;
	}

	@Override
	public AABox clone() {
		try {
			return (AABox)super.clone();
		} catch (CloneNotSupportedException e) {
			throw new InternalError(e);
		}
	}
}
