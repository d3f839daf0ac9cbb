/*
 * Stand-in for the native C++ renderer behind melvotra.scene3d.nativebuffered and Native.dispatch (a library
 * that cannot be had). The C stand-in stubs/native/nb3d.c forwards every native call here. This class decodes
 * the records Native.manager dispatches (see melvotra.io.nativexfer.Native), keeps one peer per key, answers
 * what the Java side reads back (camera transforms, clip, zoom, depth, bounds, adapter information) and draws
 * nothing.
 */
package standin.renderer;

import java.awt.GraphicsEnvironment;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;

public final class Renderer
{
	// Native.OP_*
	private static final int OP_CREATE = 1, OP_DESTROY = 2, OP_DATA = 3, OP_EXEC = 4;

	private static final String RENDER_WINDOW = "melvotra.scene3d.nativebuffered.RenderWindow";
	private static final int CAP_CONTEXT_SHARING = 0x10;
	private static final int ADAPTER_UNKNOWN = 3;

	private static final Map<Integer, Peer> s_peers = new HashMap<Integer, Peer>();

	private Renderer()
	{
	}

	static synchronized Peer peer(int key)
	{
		return s_peers.get(key);
	}

	/** Native.dispatch: runs the records in writeBuf and writes the results of the calls into readBuf. */
	public static synchronized void dispatch(ByteBuffer writeBuf, int length, ByteBuffer readBuf)
	{
		ByteBuffer w = writeBuf.duplicate().order(ByteOrder.nativeOrder());
		w.position(0).limit(length);
		ByteBuffer out = readBuf.duplicate().order(ByteOrder.nativeOrder());
		out.clear();
		Peer.In in = new Peer.In(w);
		while (w.hasRemaining())
		{
			int op = in.integer();
			int key = in.key();
			String cls = in.string();
			int method = in.integer();
			int size = in.integer();
			ByteBuffer payload = w.slice().order(ByteOrder.nativeOrder());
			payload.limit(size);
			w.position(w.position() + size);

			Peer peer = s_peers.get(key);
			switch (op)
			{
				case OP_CREATE:
					s_peers.put(key, Peers.create(cls));
					break;
				case OP_DESTROY:
					s_peers.remove(key);
					break;
				case OP_DATA:
					if (peer != null)
						peer.setData(new Peer.In(payload));
					break;
				case OP_EXEC:
					if (key == 0)
						execStatic(cls, method, new Peer.In(payload), out);
					else if (peer != null)
						peer.exec(cls, method, new Peer.In(payload), out);
					break;
				default:
					throw new IllegalStateException("unknown native record " + op);
			}
		}
	}

	/** the static methods of RenderWindow. */
	private static void execStatic(String cls, int method, Peer.In in, ByteBuffer out)
	{
		if (!RENDER_WINDOW.equals(cls))
			return;
		switch (method)
		{
			case 0: // getPrimaryDisplayAdapterInfo: name, description, id, registry key
				putString(out, "melvotra renderer stand-in");
				putString(out, "draws nothing; no graphics adapter is used");
				putString(out, GraphicsEnvironment.isHeadless() ? "headless"
						: GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getIDstring());
				putString(out, "");
				break;
			case 1: // detectAdapter
				out.putInt(ADAPTER_UNKNOWN);
				break;
			case 2: // testCapabilities: resources are shared by every surface, nothing else is offered
				out.putInt(in.integer() & CAP_CONTEXT_SHARING);
				break;
		}
	}

	private static void putString(ByteBuffer out, String s)
	{
		out.putInt(s.length());
		for (int i = 0; i < s.length(); i++)
			out.putChar(s.charAt(i));
	}

	// ---- RenderComponent, NativeImage, RenderBuffer: the stand-in has no context, pixels or textures ----

	public static void lock(int key)
	{
	}

	public static void unlock(int key)
	{
	}

	/** there is nothing to allocate for a surface, so its resources are always valid. */
	public static boolean initResources(int key, int sharingKey)
	{
		return true;
	}

	public static void freeResources(int key)
	{
	}

	public static void associateBuffer(int key, ByteBuffer buf, boolean decrypt, boolean absolute)
	{
	}

	public static void associateFilename(int key, String filename, boolean decrypt)
	{
	}

	/** lays the buffer's panel out; its rows are left as they are, since nothing is drawn. */
	public static synchronized void renderToBuffer(int key, ByteBuffer buf, int bytesPerLine, int x, int y, int w, int h)
	{
		Peer p = s_peers.get(key);
		if (p instanceof Peers.SurfacePeer)
			((Peers.SurfacePeer) p).updateLayout();
	}
}
