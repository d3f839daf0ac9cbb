/*
 * Wraps a geometry with a 4x4 matrix that maps its local coordinates into the parent space,
 * without copying the geometry. Queries run in local space: pick lines and hulls are mapped by the
 * inverse matrix, while box tests and found primitives are mapped by the forward matrix, and hits
 * are carried back out. collapse folds nested wrappers into one matrix, which the bounding box,
 * find and explode rely on. Manipulation handles of the base are wrapped so that drags are
 * converted to local space and each edit result is rewrapped with the same matrix.
 */
package melvotra.geometry.objs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.ConvexHull;
import melvotra.geometry.GeomConstants;
import melvotra.geometry.ISearchVol;
import melvotra.geometry.Util3D;
import melvotra.geometry.manip.IHandle;
import melvotra.geometry.manip.IManipulatable;
import melvotra.geometry.search.Containment;
import melvotra.geometry.search.IResult;
import melvotra.geometry.search.ITest;
import melvotra.scene3d.navtools.SnapMode;
import melvotra.scene3d.picking.GeomType;
import melvotra.scene3d.picking.IIsectCollector;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.scene3d.picking.ISnapConstraint;
import melvotra.util.Pair;
import melvotra.util.TaskProgress;

public class TransformedGeom implements IProxyGeom, IManipulatable
{
	private static final long serialVersionUID = 1L;

	public final Matrix4d xform;
	public final IGeom geom;

	public TransformedGeom( Matrix4d xform_, IGeom geom )
	{
		this.xform = xform_;
		this.geom = geom;
	}

	@Override
	public IGeom getBase()
	{
		return geom;
	}

	@Override
	public TransformedGeom collapse()
	{
		Matrix4d xf = xform;
		IGeom g = geom;
		// Folds nested wrappers: outer A around inner B around g yields A*B around g, so a local
		// point goes through B and then A. The field is copied before the first multiply, so the
		// shared xform is not mutated here.
		while( g instanceof TransformedGeom )
		{
			TransformedGeom txg = (TransformedGeom)g;
			g = txg.geom;

			if( xf == xform )
			{
				xf = new Matrix4d(xform);
			}
			xf.mul(txg.xform);
		}

		return g == geom ? this : new TransformedGeom(xf, g);
	}

	@Override
	public IGeom optimize( IPointOptimizer optimizer )
	{
		IGeom og = geom.optimize(optimizer);
		// With an identity matrix the wrapper adds nothing, and the optimized base replaces it.
		if( GeomConstants.IDENTITY4d.equals(xform) )
		{
			return og;
		}

		if( og != geom )
		{
			return new TransformedGeom(xform, og);
		}

		return this;
	}


	@Override
	public AABox getBoundingBox( final AABox aabb )
	{
		final TransformedGeom collapsed = collapse();

		// The base reports local points and boxes into this adapter, which maps each one by the
		// collapsed matrix before adding it to the caller's box.
		AABox delegate = new AABox()
		{
			@Override
			public void add(AABox v)
			{
				aabb.add(v.transform(collapsed.xform));
			}

			@Override
			public void add( ISearchVol v )
			{
				assert false;
				aabb.add(v);
			}

			@Override
			public void addPoint(double x, double y, double z)
			{
				Point3d np = new Point3d(x, y, z);
				collapsed.xform.transform(np);
				aabb.addPoint(np.x, np.y, np.z);
			}
		};

		collapsed.geom.getBoundingBox(delegate);

		return aabb;
	}

	@Override
	public IDOF getDOF()
	{
		return IDOF.FREE;
	}

	@Override
	public IGeom transform( Matrix4d a, XformOp op )
	{
		Matrix4d m = new Matrix4d(a);
		// Pre-multiplying gives a*xform, so the base geometry absorbs both matrices and the
		// returned geometry carries no wrapper.
		m.mul(xform);
		return geom.transform(m, op);
	}

	@Override
	public boolean isAxisAlignedBlock( Matrix4d a )
	{
		// The static helper treats a null a as no outer matrix and uses xform alone.
		Matrix4d m = transform(a, xform);
		return geom.isAxisAlignedBlock(m);
	}

	@Override
	public boolean isShell()
	{
		return geom.isShell();
	}

	@Override
	public boolean canExplode()
	{
		return true;
	}

	@Override
	public int getNumPrims( int size )
	{
		return geom.getNumPrims(size);
	}

	@Override
	public Collection<IGeom> explode( Collection<IGeom> into )
	{
		TransformedGeom xformed = collapse();
		into.add(xformed.geom.transform(xformed.xform, XformOp.EXPLODED));
		return into;
	}

	private static Matrix4d transform( Matrix4d a, Matrix4d b )
	{
		if( a == null )
		{
			return b;
		}
		Matrix4d m = new Matrix4d( a );
		m.mul( b );
		return m;
	}

	public static TransformedGeom collapse( TransformedGeom tx )
	{
		return tx.collapse();
	}

	@Override
	public boolean intersectsBox( Object stamp, IIsectFilter filter, ConvexHull hull )
	{
		// The hull is moved into local space instead of transforming the geometry.
		hull = hull.transform( getInverseXform() );
		return geom.intersectsBox( stamp, filter, hull );
	}

	@Override
	public void pickPoints( final IIsectCollector isects, final IIsectFilter filter, Object stamp, Point3d p1, Point3d p2, Vector3d dir, ITest<AABox> test )
	{
		// map the line to the untransformed object space
		p1 = Util3D.xform(getInverseXform(), p1);
		p2 = Util3D.xform(getInverseXform(), p2);
		// The direction is renormalized because a scaling matrix changes its length.
		dir = Util3D.xform(getInverseXform(), dir);
		dir.normalize();

		// Hits come back in local space; this collector maps each position and primitive by xform
		// before forwarding them.
		IIsectCollector ixf = new IIsectCollector()
		{
			@Override
			public void add( Object stamp, Point3d pos, GeomType gt, IPrimitive geom )
			{
				Point3d xf = Util3D.xform(xform, pos);
				IPrimitive xfGeom = geom.transform(xform);
				isects.add(stamp, xf, gt, xfGeom);
			}

			@Override
			public void addInfinite( Object stamp, Point3d pos, GeomType gt, IPrimitive geom )
			{
				Point3d xf = Util3D.xform(xform, pos);
				IPrimitive xfGeom = geom.transform(xform);
				isects.addInfinite(stamp, xf, gt, xfGeom);
			}

			@Override
			public TaskProgress getProgress()
			{
				return isects.getProgress();
			}
		};

		// Local bounding boxes are mapped to world space before the caller's test sees them.
		test = new XformTester(test, xform);

		geom.pickPoints( ixf, filter, stamp, p1, p2, dir, test );
	}

	public Matrix4d getInverseXform()
	{
		Matrix4d xfi = new Matrix4d(xform);
		xfi.invert();
		return xfi;
	}

	@Override
	public void find(ITest<AABox> test, IResult<? super IPrimitive> found)
	{
		// Collapsing first lets one matrix serve both the box test and the result mapping.
		TransformedGeom u = collapse();
		test = new XformTester(test, u.xform);
		found = new XformResult(found, u.xform);
		u.geom.find(test, found);
	}

	@Override
	public void getAll(IResult<? super IPrimitive> found)
	{
		// explode yields a single base geometry with the collapsed matrix applied, and its
		// primitives are collected from there.
		for(IGeom g : explode( new ArrayList<IGeom>() ))
		{
			g.getAll(found);
		}
	}

	@Override
	public Collection<? extends IHandle> generateManipHandles()
	{
		if( !(geom instanceof IManipulatable) )
		{
			return Collections.EMPTY_LIST;
		}

		Collection<? extends IHandle> handles = ((IManipulatable)geom).generateManipHandles();
		ArrayList<IHandle> xformed = new ArrayList<IHandle>(handles.size());
		for(IHandle h : handles)
		{
			xformed.add(new Handle(this, h));
		}

		return xformed;
	}

	/**
	 * Adapts a base handle. getConstraint caches the matrices and begin asserts that they are set,
	 * so getConstraint must precede begin. modify and end convert positions to local space and
	 * rewrap the results, and end clears the cache.
	 */
	private static class Handle implements IHandle
	{
		private TransformedGeom geom;
		private final IHandle handle;
		private Matrix4d xform, invXform;

		public Handle( TransformedGeom geom, IHandle handle )
		{
			this.geom = geom;
			this.handle = handle;
		}

		@Override
		public boolean equals( Object o )
		{
			// Equality depends only on the wrapped handle, not on the current geometry.
			return o==this || ((o instanceof Handle) && ((Handle)o).handle.equals(handle));
		}

		@Override
		public IGeom getGeom()
		{
			return new TransformedGeom(geom.xform, handle.getGeom());
		}

		@Override
		public Pair<SnapMode, IIsectFilter> getPickFilter()
		{
			return handle.getPickFilter();
		}

		@Override
		public ISnapConstraint getConstraint( Point3d curPos )
		{
			invXform = geom.getInverseXform();
			xform = geom.xform;

			Point3d localPos = Util3D.xform(invXform, curPos);
			ISnapConstraint c =  handle.getConstraint(localPos);
			return c == null ? c : c.transform( xform );
		}

		@Override
		public void begin( Point3d curPos, ISnapConstraint constraint )
		{
			assert invXform != null && xform != null;
			curPos = Util3D.xform(invXform, curPos);
			constraint = constraint == null ? constraint : constraint.transform( invXform );
			handle.begin( curPos, constraint );
		}

		@Override
		public Object modify( Point3d newPos ) throws Exception
		{
			newPos = Util3D.xform(invXform, newPos);
			// Stores the rewrapped result so that it is returned and its matrix is used by later
			// steps.
			geom = modify( handle.modify(newPos) );
			return geom;
		}

		@Override
		public Object end()
		{
			geom = modify( handle.end() );
			invXform = null;
			xform = null;
			return geom;
		}

		private TransformedGeom modify( Object ng )
		{
			// Results that are not geometries, such as null, leave the previous wrapper in place.
			if( ng instanceof IGeom )
			{
				return new TransformedGeom( geom.xform, (IGeom)ng );
			}
			else
			{
				return geom;
			}
		}
	}

	/**
	 * Maps each found primitive from local to world space before passing it to the caller's
	 * result.
	 */
	private static class XformResult implements IResult<IPrimitive>
	{
		private final Matrix4d xform;
		private final IResult<? super IPrimitive> base;

		public XformResult( IResult<? super IPrimitive> base, Matrix4d xform_ )
		{
			this.xform = xform_;
			this.base = base;
		}

		@Override
		public void mark( IPrimitive g, Containment c )
		{
			g = g.transform(xform);
			base.mark(g, c);
		}
	}

	private static class XformTester implements ITest<AABox>
	{
		private final ITest<AABox> base;
		private final Matrix4d xform;

		public XformTester( ITest<AABox> base, Matrix4d itxf )
		{
			this.base = base;
			xform = itxf;
		}

		@Override
		public Containment test( AABox v )
		{
			// Works on a copy so the box passed in by the base geometry is not changed.
			v = new AABox(v);
			v.transformEq(xform);
			return base.test( v );
		}
	}
}
