package melvotra.scene3d.nativebuffered;

import java.nio.ByteBuffer;

import melvotra.io.nativexfer.INativeStream;
import melvotra.io.nativexfer.Native;

/**
 * renders its root panel off screen into a caller's buffer of RGB rows (bottom row first),
 * sharing the resources of a concrete surface.
 */
public class RenderBuffer extends ARenderSurface
{
	private final IConcreteRenderSurface d_context;
	private ByteBuffer d_buffer = null;
	private int d_bytesPerLine = 0;

	private native void renderToBuffer(int key, ByteBuffer buffer, int bytesPerLine, int x, int y, int width, int height);

	public RenderBuffer(IConcreteRenderSurface context)
	{
		d_context = context;
		nativeConstructed(RenderBuffer.class);
	}

	@Override
	public Class resolveNativeClass()
	{
		return RenderBuffer.class;
	}

	@Override
	public void writeNativeData(INativeStream xfer)
	{
		super.writeNativeData(xfer);
		xfer.write(d_context);
	}

	/**
	 * @param buffer - a direct buffer receiving getHeight() rows of getWidth() RGB pixels.
	 * @param bytesPerLine - the distance between the starts of two rows.
	 */
	public void setBuffer(ByteBuffer buffer, int bytesPerLine)
	{
		d_buffer = buffer;
		d_bytesPerLine = bytesPerLine;
	}

	@Override
	protected void forceRender(final Viewport vp)
	{
		Native.manager.flush();
		Native.invokeAndWait(new Runnable()
		{
			public void run()
			{
				renderToBuffer(getKey(), d_buffer, d_bytesPerLine, vp.x, vp.y, vp.width, vp.height);
			}
		});
	}

	@Override
	public void repaint()
	{
		render();
	}
}
