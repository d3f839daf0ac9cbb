/*
 * Represents an immutable rectangle lying in a plane perpendicular to the world X, Y or Z axis,
 * stored as a plane code, the constant coordinate along that axis, and 2D min/max bounds in the
 * plane's two remaining axes. Corner points, the bounding box, the plane and the normal are all
 * rebuilt from these fields by mapping the 2D bounds back into world axes. A transform that
 * IDOF.ALIGNED accepts keeps the axis-aligned type by rebuilding it through construct; other
 * transforms convert it to a Quad or wrap it in TransformedGeom. Picking, boundary extraction and
 * box tests are delegated to PolyUtil. Manipulation produces new rectangles from four corner
 * handles and one plane handle rather than mutating this one.
 */
package melvotra.geometry.objs;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.ConvexHull;
import melvotra.geometry.Plane3d;
import melvotra.geometry.Util3D;
import melvotra.geometry.manip.APlaneHandle;
import melvotra.geometry.manip.IHandle;
import melvotra.geometry.manip.IManipulatable;
import melvotra.geometry.search.ITest;
import melvotra.scene3d.navtools.SnapMode;
import melvotra.scene3d.picking.IIsectCollector;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.scene3d.picking.ISnapConstraint;
import melvotra.scene3d.picking.PlanarConstraint;
import melvotra.util.Pair;
import melvotra.util.theUtil;

//Axis Aligned Rectangle
public class AARectangle extends AFace implements IPolygon, IManipulatable
{
	static final long			serialVersionUID	= 1L;

	/**
	 * Plane codes naming the world axis whose coordinate is constant, stored in d_plane.
	 */
	public static final byte	X					= 0x0, Y = 0x1, Z = 0x2;

	public final byte			d_plane;
	/**
	 * The min/max fields are plane-local: for X they hold world y and z, for Y world x and z, for
	 * Z world x and y; d_planeVal is the constant coordinate along the d_plane axis.
	 */
	public final double			d_planeVal, d_minx, d_miny, d_maxx, d_maxy;

	public AARectangle()
	{
		// Unit square from (0,0) to (1,1) in the plane z = 0.
		this(Z, 0, 0, 0, 1, 1);
	}

	/**
	 * No ordering check is made here; construct sorts the bounds so that min <= max.
	 */
	public AARectangle(byte plane, double planeVal, double minX, double minY, double maxX, double maxY)
	{
		this.d_minx = minX;
		this.d_miny = minY;
		this.d_maxx = maxX;
		this.d_maxy = maxY;
		this.d_plane = plane;
		this.d_planeVal = planeVal;
	}

	@Override
	public IPolygon optimize(IPointOptimizer opt)
	{
		return this;
	}

	// p1 and p2 must share one coordinate, otherwise null is returned
	public static AARectangle construct(Point3d p1, Point3d p2)
	{
		final byte plane;
		final double planeVal, minX, minY, maxX, maxY;
		// Axes are tested in X, Y, Z order, so points sharing two coordinates take the first
		// match; e.g. (1,0,0) and (1,2,0) give plane X at 1 with y in [0,2] and a zero-height z
		// range [0,0].
		if (theUtil.eq(p1.x, p2.x, 1e-9)) {
			plane = X;
			planeVal = p1.x;
			minX = Math.min(p1.y, p2.y);
			maxX = Math.max(p1.y, p2.y);
			minY = Math.min(p1.z, p2.z);
			maxY = Math.max(p1.z, p2.z);
		} else if (theUtil.eq(p1.y, p2.y, 1e-9)) {
			plane = Y;
			planeVal = p1.y;
			minX = Math.min(p1.x, p2.x);
			maxX = Math.max(p1.x, p2.x);
			minY = Math.min(p1.z, p2.z);
			maxY = Math.max(p1.z, p2.z);
		} else if (theUtil.eq(p1.z, p2.z, 1e-9)) {
			plane = Z;
			planeVal = p1.z;
			minX = Math.min(p1.x, p2.x);
			maxX = Math.max(p1.x, p2.x);
			minY = Math.min(p1.y, p2.y);
			maxY = Math.max(p1.y, p2.y);
		} else
			return null;
		return new AARectangle(plane, planeVal, minX, minY, maxX, maxY);
	}

	@Override
	public AABox getBoundingBox(AABox box)
	{
		// Since min <= max, the two opposite corners span the whole rectangle; an unknown plane
		// code adds no points.
		switch (d_plane) {
		case X:
			box.addPoint(d_planeVal, d_minx, d_miny);
			box.addPoint(d_planeVal, d_maxx, d_maxy);
			break;
		case Y:
			box.addPoint(d_minx, d_planeVal, d_miny);
			box.addPoint(d_maxx, d_planeVal, d_maxy);
			break;
		case Z:
			box.addPoint(d_minx, d_miny, d_planeVal);
			box.addPoint(d_maxx, d_maxy, d_planeVal);
		}
		return box;
	}

	@Override
	public void getBoundary(List<ICurve> boundary)
	{
		PolyUtil.getBoundary(boundary, this);
	}

	public Point2d getMin()
	{
		return new Point2d(d_minx, d_miny);
	}

	public Point2d getMax()
	{
		return new Point2d(d_maxx, d_maxy);
	}

	@Override
	public IDOF getDOF()
	{
		return IDOF.FREE;
	}

	private AARectangle transformAligned(Matrix4d xform)
	{
		AABox box = new AABox();
		getBoundingBox(box);
		// Rebuilds from the transformed bounding-box corners; construct returns null if those two
		// corners no longer share a coordinate within 1e-9.
		return construct(Util3D.xform(xform, box.getMin()), Util3D.xform(xform, box.getMax()));
	}

	@Override
	public IPolygon transform(Matrix4d xform)
	{
		// Matrices accepted as aligned keep the AARectangle type; any other matrix yields a
		// transformed Quad.
		if (IDOF.ALIGNED.accept(xform))
			return transformAligned(xform);
		return toQuad(xform);
	}

	@Override
	public IGeom transform(Matrix4d xform, XformOp op)
	{
		if (IDOF.ALIGNED.accept(xform))
			return transformAligned(xform);
		// RETAINED keeps this rectangle and the matrix together in a TransformedGeom instead of
		// baking the matrix into new corners.
		switch (op) {
		case RETAINED:
			return new TransformedGeom(xform, this);
		default:
			return toQuad(xform);
		}
	}

	@Override
	public boolean equals(Object o)
	{
		if (!(o instanceof AARectangle))
			return false;
		AARectangle that = (AARectangle) o;
		// Doubles are compared exactly, with no tolerance.
		return d_plane == that.d_plane && d_planeVal == that.d_planeVal && getMin().equals(that.getMin())
				&& getMax().equals(that.getMax());
	}

	@Override
	public int hashCode()
	{
		// Uses the same fields as equals, so equal rectangles hash equally.
		return d_plane + theUtil.hashCode(d_planeVal) + getMin().hashCode() + getMax().hashCode();
	}

	//optional xform
	public Quad toQuad(Matrix4d xform)
	{
		// In every plane the corners wind counterclockwise about the positive axis returned by
		// getNormal; that is why the Y order runs min-z before max-z, unlike X and Z.
		final Point3d a, b, c, d;
		switch (d_plane) {
		case X:
			a = new Point3d(d_planeVal, d_minx, d_miny);
			b = new Point3d(d_planeVal, d_maxx, d_miny);
			c = new Point3d(d_planeVal, d_maxx, d_maxy);
			d = new Point3d(d_planeVal, d_minx, d_maxy);
			break;
		case Y:
			a = new Point3d(d_minx, d_planeVal, d_miny);
			b = new Point3d(d_minx, d_planeVal, d_maxy);
			c = new Point3d(d_maxx, d_planeVal, d_maxy);
			d = new Point3d(d_maxx, d_planeVal, d_miny);
			break;
		// Covers Z and any other plane code.
		default:
			a = new Point3d(d_minx, d_miny, d_planeVal);
			b = new Point3d(d_maxx, d_miny, d_planeVal);
			c = new Point3d(d_maxx, d_maxy, d_planeVal);
			d = new Point3d(d_minx, d_maxy, d_planeVal);
			break;
		}
		// A null matrix leaves the corners in world position, as triangulate relies on.
		if (xform != null) {
			xform.transform(a);
			xform.transform(b);
			xform.transform(c);
			xform.transform(d);
		}
		return new Quad(a, b, c, d);
	}

	@Override
	public Vector3d getNormal()
	{
		switch (d_plane) {
		case X:
			return new Vector3d(1, 0, 0);
		case Y:
			return new Vector3d(0, 1, 0);
		default:
			return new Vector3d(0, 0, 1);
		}
	}

	@Override
	public int getNumLoops()
	{
		return 1;
	}

	@Override
	public int getNumPoints(int face)
	{
		// Only loop index 0 exists.
		assert(face == 0);
		return 4;
	}

	@Override
	public Point3d getPoint(int face, int point)
	{
		// Corners follow the same order as toQuad; with assertions disabled, any index of 3 or
		// more returns the fourth corner.
		assert(point < 4 && face == 0);
		switch (d_plane) {
		case X:
			switch (point) {
			case 0:
				return new Point3d(d_planeVal, d_minx, d_miny);
			case 1:
				return new Point3d(d_planeVal, d_maxx, d_miny);
			case 2:
				return new Point3d(d_planeVal, d_maxx, d_maxy);
			default:
				return new Point3d(d_planeVal, d_minx, d_maxy);
			}
		case Y:
			switch (point) {
			case 0:
				return new Point3d(d_minx, d_planeVal, d_miny);
			case 1:
				return new Point3d(d_minx, d_planeVal, d_maxy);
			case 2:
				return new Point3d(d_maxx, d_planeVal, d_maxy);
			default:
				return new Point3d(d_maxx, d_planeVal, d_miny);
			}
		default:
			switch (point) {
			case 0:
				return new Point3d(d_minx, d_miny, d_planeVal);
			case 1:
				return new Point3d(d_maxx, d_miny, d_planeVal);
			case 2:
				return new Point3d(d_maxx, d_maxy, d_planeVal);
			default:
				return new Point3d(d_minx, d_maxy, d_planeVal);
			}
		}

	}

	@Override
	public Mesh triangulate(double distErr)
	{
		// Triangulates the untransformed quad built from the same corners.
		return toQuad(null).triangulate(distErr);
	}

	@Override
	public boolean intersectsBox(Object id, IIsectFilter filter, ConvexHull hull)
	{
		return PolyUtil.intersectsBox(id, this, filter, hull);
	}

	@Override
	public void pickPoints(//
			IIsectCollector isects, IIsectFilter filter, Object id, //
			Point3d wpNear, Point3d wpFar, Vector3d invDir, ITest<AABox> geomTest)
	{
		PolyUtil.pickPoints(this, isects, filter, id, wpNear, wpFar, invDir, geomTest);
	}

	@Override
	public Point3d project(Point3d p1)
	{
		// Projects onto the infinite plane, so the result is not clamped to the rectangle bounds.
		return getPlane().projectOntoPlane(p1);
	}

	@Override
	public PointClassify classify(Point3d pt, double err)
	{
		switch (d_plane) {
		case X:
			// The point is reduced to plane-local coordinates; its coordinate along the normal is
			// not examined.
			return classify(pt.y, pt.z, d_minx, d_maxx, d_miny, d_maxy, err);
		case Y:
			return classify(pt.x, pt.z, d_minx, d_maxx, d_miny, d_maxy, err);
		default:
			return classify(pt.x, pt.y, d_minx, d_maxx, d_miny, d_maxy, err);
		}
	}

	private static PointClassify classify(double x, double y, double minX, double maxX, double minY, double maxY,
			double err)
	{
		// For bounds [0,2]x[0,1], the point (2,0.5) is within all limits and equals maxX, so it is
		// ON_BOUNDARY; (1,0.5) is INSIDE and (3,0.5) is OUTSIDE.
		if (theUtil.ge(x, minX, err) && theUtil.le(x, maxX, err) && theUtil.ge(y, minY, err) && theUtil.le(y, maxY, err)) {
			if (theUtil.eq(x, minX, err) || theUtil.eq(x, maxX, err) || theUtil.eq(y, minY, err) || theUtil.eq(y, maxY, err))
				return PointClassify.ON_BOUNDARY;
			return PointClassify.INSIDE;
		}
		return PointClassify.OUTSIDE;
	}

	@Override
	public IPolygon toPoly(double distErr)
	{
		return this;
	}

	@Override
	public Plane3d getPlane()
	{
		switch (d_plane) {
		case X:
			// The fourth coefficient is -planeVal, so a point whose coordinate equals planeVal
			// satisfies ax + by + cz + d = 0.
			return new Plane3d(1, 0, 0, -d_planeVal);
		case Y:
			return new Plane3d(0, 1, 0, -d_planeVal);
		case Z:
			return new Plane3d(0, 0, 1, -d_planeVal);
		}
		// Reached only for an unknown plane code.
		return null;
	}

	@Override
	public Collection<? extends IHandle> generateManipHandles()
	{
		// Each corner handle names which min/max slots it drags in local x and local y; the plane
		// handle moves the whole rectangle along its normal.
		return Arrays.asList(new IHandle[] {

				new VertHandle(this, VertHandle.MIN_X, VertHandle.MIN_Y),//
				new VertHandle(this, VertHandle.MIN_X, VertHandle.MAX_Y),//

				new VertHandle(this, VertHandle.MAX_X, VertHandle.MIN_Y),//
				new VertHandle(this, VertHandle.MAX_X, VertHandle.MAX_Y),//

				new PlaneHandle(this), //
		});
	}

	/**
	 * Drags one corner within the plane while the opposite edges stay fixed, returning a new
	 * rectangle on each move.
	 */
	public static class VertHandle implements IHandle
	{
		public static final int		MIN_X = 0, MIN_Y = 1, MAX_X = 2, MAX_Y = 3;
		private AARectangle			geom;
		/**
		 * Clamp limits indexed like getCoords: the two dragged slots are unbounded, and the other
		 * two keep the values at handle creation; e.g. MIN_X,MIN_Y on [0,2]x[0,1] gives
		 * {-MAX,-MAX,2,1}, so the corner cannot pass the opposite corner.
		 */
		private final double[]		bounds;
		/**
		 * Indexes into the getCoords order, giving the slot for local x and the slot for local y
		 * that this handle changes.
		 */
		private final int[]			coords;

		public VertHandle(final AARectangle geom, int quadX, int quadY)
		{
			this.geom = geom;
			// Only the entries at quadX and quadY are copied from this array of unbounded limits.
			final double[] bounds = {//
			-Double.MAX_VALUE, -Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE };
			this.bounds = getCoords(geom);
			this.bounds[quadX] = bounds[quadX];
			this.bounds[quadY] = bounds[quadY];
			coords = new int[] { quadX, quadY };
		}

		@Override
		public boolean equals(Object o)
		{
			// Equality depends only on which slots are dragged, not on the rectangle.
			return o == this || o instanceof VertHandle && Arrays.equals(((VertHandle) o).coords, coords);
		}

		@Override
		public Pair<SnapMode, IIsectFilter> getPickFilter()
		{
			return null;
		}

		private static double[] getCoords(AARectangle geom)
		{
			return new double[] { geom.d_minx, geom.d_miny, geom.d_maxx, geom.d_maxy };
		}

		@Override
		public IGeom getGeom()
		{
			return new Point(getLocation());
		}

		protected Point3d getLocation()
		{
			// This local array shadows the field; the field is reached through this.coords.
			final double[] coords = getCoords(geom);
			final double x = coords[this.coords[0]];
			final double y = coords[this.coords[1]];
			final double z = geom.d_planeVal;
			switch (geom.d_plane) {
			case X:
				return new Point3d(z, x, y);
			case Y:
				return new Point3d(x, z, y);
			case Z:
				return new Point3d(x, y, z);
			}
			assert(false);
			return null;
		}

		@Override
		public ISnapConstraint getConstraint(Point3d loc)
		{
			Plane3d plane = geom.getPlane();
			return new PlanarConstraint(plane);
		}

		@Override
		public void begin(Point3d loc, ISnapConstraint constraint)
		{
		}

		/**
		 * Drops the loc coordinate along the plane normal to get local x/y, clamps each to bounds,
		 * then writes them into the dragged slots.
		 */
		@Override
		public AARectangle modify(Point3d loc) throws Exception
		{
			final double x, y;
			switch (geom.d_plane) {
			case X:
				x = loc.y;
				y = loc.z;
				break;
			case Y:
				x = loc.x;
				y = loc.z;
				break;
			case Z:
				x = loc.x;
				y = loc.y;
				break;
			default:
				throw new Exception();
			}
			final double newX, newY;
			if (x < bounds[0])
				newX = bounds[0];
			else if (x > bounds[2])
				newX = bounds[2];
			else
				newX = x;

			if (y < bounds[1])
				newY = bounds[1];
			else if (y > bounds[3])
				newY = bounds[3];
			else
				newY = y;
			final double[] coords = getCoords(geom);
			coords[this.coords[0]] = newX;
			coords[this.coords[1]] = newY;
			// geom is replaced, so getLocation and end reflect the latest drag, while bounds keep
			// their creation values.
			geom = new AARectangle(geom.d_plane, geom.d_planeVal, coords[0], coords[1], coords[2], coords[3]);
			return geom;
		}

		@Override
		public Object end()
		{
			// The last rectangle from modify, or the original if modify was never called.
			return geom;
		}
	}

	public static class PlaneHandle extends APlaneHandle<AARectangle>
	{
		public PlaneHandle(AARectangle geom)
		{
			super(geom);
		}

		@Override
		public boolean equals(Object o)
		{
			// super.equals must also hold; the class check keeps other APlaneHandle subclasses
			// from comparing equal.
			return super.equals(o) && o instanceof PlaneHandle;
		}

		@Override
		public IGeom getGeom()
		{
			return getManipGeom();
		}

		@Override
		protected Vector3d getPlaneNormal(AARectangle geom)
		{
			// The unit vector along the positive plane axis.
			return geom.getPlane().getNormal();
		}

		@Override
		protected AARectangle modify(AARectangle geom, double offs)
		{
			// Shifts only the plane coordinate by offs; the in-plane bounds are kept.
			return new AARectangle(geom.d_plane, geom.d_planeVal + offs, geom.d_minx, geom.d_miny, geom.d_maxx,
					geom.d_maxy);
		}
	}
}
