/*
 * Supplies defaults for a single primitive that cannot be split: it answers searches by marking
 * only itself and counts itself once when its type bits match a requested mask.
 */
package melvotra.geometry.objs;

import java.util.Collection;

import javax.vecmath.Matrix4d;

import melvotra.geometry.AABox;
import melvotra.geometry.search.Containment;
import melvotra.geometry.search.IResult;
import melvotra.geometry.search.ITest;

public abstract class APrimitive implements IPrimitive
{
	private static final long	serialVersionUID	= 1L;

	@Override
	public boolean isAxisAlignedBlock(Matrix4d xform)
	{
		return false;
	}

	@Override
	public boolean isShell()
	{
		return true;
	}

	@Override
	public boolean canExplode()
	{
		return false;
	}

	@Override
	public Collection<IGeom> explode(Collection<IGeom> dst)
	{
		return dst;
	}

	/**
	 * The test is not consulted, so the whole primitive is always reported as intersecting.
	 */
	@Override
	public void find(ITest<AABox> test, IResult<? super IPrimitive> result)
	{
		result.mark(this, Containment.INTERSECTS);
	}

	@Override
	public void getAll(IResult<? super IPrimitive> result)
	{
		result.mark(this, Containment.INSIDE);
	}

	/**
	 * With type bits 4, mask 6 gives 1 and mask 3 gives 0.
	 */
	@Override
	public int getNumPrims(int primTypes)
	{
		if ((primTypes & getPrimType()) != 0)
			return 1;
		else
			return 0;
	}

	/**
	 * The op argument is ignored.
	 */
	@Override
	public IGeom transform(Matrix4d xform, XformOp op)
	{
		return transform(xform);
	}

	/**
	 * @return Primitive type bits, matched against the mask passed to getNumPrims.
	 */
	protected abstract int getPrimType();
}
