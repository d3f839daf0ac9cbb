/*
 * Pairs a base geometry with an array of 2D texture coordinates; replace rebuilds the wrapper
 * around a new geometry while sharing the same coordinate array, and explode adds nothing.
 */
package melvotra.geometry.objs;

import java.util.Collection;

import javax.vecmath.Point2d;

public class TexturedGeom extends AProxyGeom
{
	static final long serialVersionUID = 1L;

	public final Point2d[] texuv;

	public TexturedGeom( IGeom geom, Point2d[] uv ) {
		super( geom );
		texuv = uv;
	}

	@Override
    public IProxyGeom collapse()
	{
		return null;
	}

	@Override
    protected AProxyGeom replace( IGeom repl )
	{
		return new TexturedGeom( repl, texuv );
	}

	@Override
    public boolean canExplode()
	{
	    return false;
	}

	@Override
    public Collection<IGeom> explode( Collection<IGeom> into )
	{
		return into;
	}
}
