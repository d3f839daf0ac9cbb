/*
 * Stand-in for the native C++ renderer behind melvotra.scene3d.nativebuffered (a library that cannot be had).
 * The peers of the render surfaces, panels, layouts, renderers, scenes, strings and bounds calculators.
 * They keep what the layout of a surface needs to give each camera its viewport, and what the Java side reads
 * back. Nothing is drawn: a surface's depth buffer stays cleared to the far plane.
 */
package standin.renderer;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.vecmath.Point3d;

final class Peers
{
	private static final String NB = "melvotra.scene3d.nativebuffered.";

	private Peers()
	{
	}

	/** makes the peer for a new object of the given class. */
	static Peer create(String type)
	{
		switch (type.substring(type.lastIndexOf('.') + 1))
		{
			case "OrthoCamera": return new CameraPeer(true);
			case "PerspectiveCamera": return new CameraPeer(false);
			case "RenderWindow":
			case "RenderBuffer":
			case "ARenderSurface": return new SurfacePeer();
			case "RenderPanel":
			case "QuickSaveRestoreLayer": return new PanelPeer();
			case "OverlayLayout": return new LayoutPeer(true);
			case "BoxLayout": return new LayoutPeer(false);
			case "BasicRenderer": return new RendererPeer();
			case "ModelScene": return new ScenePeer();
			case "StringRenderer": return new StringPeer();
			case "BoundsCalculator": return new BoundsPeer();
			default: return new Peer();
		}
	}

	/** an ARenderSurface (RenderWindow, RenderBuffer): its root panel and size. */
	static final class SurfacePeer extends Peer
	{
		private int d_panel = 0, d_width = 0, d_height = 0;

		@Override
		void setData(In in)
		{
			d_panel = in.key();
			d_width = in.integer();
			d_height = in.integer();
		}

		/** lays the root panel out over the whole surface, which gives the cameras their viewports. */
		void updateLayout()
		{
			Peer panel = Renderer.peer(d_panel);
			if (panel != null)
				panel.place(0, 0, d_width, d_height);
		}

		@Override
		void exec(String cls, int method, In in, ByteBuffer out)
		{
			if (cls.equals(NB + "ARenderSurface") && method == 0)
			{
				updateLayout();
				return;
			}
			if (cls.equals(NB + "ConcreteRenderSurface"))
			{
				switch (method)
				{
					case 0: // render(x, y, w, h)
						updateLayout();
						return;
					case 1: // getZValue(x, y): nothing is drawn, so the depth buffer holds the far plane
						out.putFloat(1f);
						return;
				}
			}
		}
	}

	/** a RenderPanel: its layout manager and its own viewport, if set. */
	static final class PanelPeer extends Peer
	{
		private int d_layout = 0;
		private int[] d_viewport = null;
		private int[] d_placed = null;

		@Override
		void exec(String cls, int method, In in, ByteBuffer out)
		{
			if (!cls.equals(NB + "RenderPanel"))
				return;
			switch (method)
			{
				case 0: d_layout = in.key(); return;
				case 2: d_viewport = new int[] {in.integer(), in.integer(), in.integer(), in.integer()}; return;
				case 3:
					if (d_placed != null)
						place(d_placed[0], d_placed[1], d_placed[2], d_placed[3]);
					return;
			}
		}

		@Override
		void place(int x, int y, int w, int h)
		{
			d_placed = new int[] {x, y, w, h};
			int[] vp = d_viewport != null ? d_viewport : d_placed;
			Peer layout = Renderer.peer(d_layout);
			if (layout instanceof LayoutPeer)
				((LayoutPeer) layout).layout(vp[0], vp[1], vp[2], vp[3]);
		}
	}

	/**
	 * an OverlayLayout (each component over the whole panel, or a fraction of it anchored to its sides)
	 * or a BoxLayout (the components side by side, sharing the panel's length, spacers taking their pixels).
	 */
	static final class LayoutPeer extends Peer
	{
		private static final int FIXED_RATIO = 0x1, TOP = 0x2, BOTTOM = 0x4, LEFT = 0x8, RIGHT = 0x10;

		private final boolean d_overlay;
		private boolean d_vertical = false;
		/** component key (0 for a spacer), flags, and width and height fractions or spacer pixels. */
		private final List<double[]> d_items = new ArrayList<double[]>();

		LayoutPeer(boolean overlay)
		{
			d_overlay = overlay;
		}

		@Override
		void setData(In in)
		{
			if (!d_overlay)
				d_vertical = in.integer() == 0; // BoxLayout.Orient.VERTICAL
		}

		@Override
		void exec(String cls, int method, In in, ByteBuffer out)
		{
			if (d_overlay && cls.equals(NB + "OverlayLayout"))
			{
				switch (method)
				{
					case 0: d_items.add(new double[] {in.key(), in.integer(), in.flt(), in.flt()}); return;
					case 1: remove(in.key()); return;
					case 2: d_items.clear(); return;
				}
			}
			else if (!d_overlay && cls.equals(NB + "BoxLayout"))
			{
				switch (method)
				{
					case 0:
					{
						double[] item = {in.key(), in.integer(), 0, 0};
						int index = in.integer();
						d_items.add(Math.max(0, Math.min(index, d_items.size())), item);
						return;
					}
					case 1: d_items.add(new double[] {0, 0, in.integer(), 0}); return;
					case 2: remove(in.key()); return;
					case 3: d_items.clear(); return;
				}
			}
		}

		private void remove(int key)
		{
			for (int i = 0; i < d_items.size(); i++)
				if ((int) d_items.get(i)[0] == key)
				{
					d_items.remove(i);
					return;
				}
		}

		void layout(int x, int y, int w, int h)
		{
			if (d_overlay)
			{
				for (double[] item : d_items)
				{
					int flags = (int) item[1];
					int cw = (int) Math.round(item[2] * w), ch = (int) Math.round(item[3] * h);
					if ((flags & FIXED_RATIO) != 0)
						cw = ch = Math.min(cw, ch);
					int cx = (flags & LEFT) != 0 ? x : (flags & RIGHT) != 0 ? x + w - cw : x + (w - cw) / 2;
					int cy = (flags & BOTTOM) != 0 ? y : (flags & TOP) != 0 ? y + h - ch : y + (h - ch) / 2;
					place((int) item[0], cx, cy, cw, ch);
				}
				return;
			}
			int length = d_vertical ? h : w, spacers = 0, comps = 0;
			for (double[] item : d_items)
			{
				if (item[0] == 0)
					spacers += (int) item[2];
				else
					comps++;
			}
			double share = comps == 0 ? 0 : Math.max(0, length - spacers) / (double) comps;
			double at = 0;
			for (double[] item : d_items)
			{
				double size = item[0] == 0 ? item[2] : share;
				if (item[0] != 0)
				{
					if (d_vertical) // top to bottom
						place((int) item[0], x, y + h - (int) Math.round(at + size), w, (int) Math.round(size));
					else
						place((int) item[0], x + (int) Math.round(at), y, (int) Math.round(size), h);
				}
				at += size;
			}
		}

		private static void place(int key, int x, int y, int w, int h)
		{
			Peer p = Renderer.peer(key);
			if (p != null)
				p.place(x, y, w, h);
		}
	}

	/** a BasicRenderer: its camera and renderables; its viewport goes to its camera and its scenes' cameras. */
	static final class RendererPeer extends Peer
	{
		private int d_camera = 0;
		private final Set<Integer> d_renderables = new LinkedHashSet<Integer>();

		@Override
		void exec(String cls, int method, In in, ByteBuffer out)
		{
			if (!cls.equals(NB + "BasicRenderer"))
				return;
			switch (method)
			{
				case 1: d_renderables.add(in.key()); return;
				case 2: d_renderables.remove(in.key()); return;
				case 3: d_renderables.clear(); return;
				case 5: d_camera = in.key(); return;
			}
		}

		@Override
		void place(int x, int y, int w, int h)
		{
			setViewport(d_camera, x, y, w, h);
			for (int key : d_renderables)
			{
				Peer p = Renderer.peer(key);
				if (p instanceof ScenePeer)
					setViewport(((ScenePeer) p).d_camera, x, y, w, h);
			}
		}

		private static void setViewport(int camera, int x, int y, int w, int h)
		{
			Peer p = Renderer.peer(camera);
			if (p instanceof CameraPeer)
				((CameraPeer) p).setViewport(x, y, w, h);
		}
	}

	/** a ModelScene: its camera. */
	static final class ScenePeer extends Peer
	{
		int d_camera = 0;

		@Override
		void setData(In in)
		{
			d_camera = in.key();
		}
	}

	/** a StringRenderer: where it is, for its bounds. */
	static final class StringPeer extends Peer
	{
		private Point3d d_location = null;

		@Override
		void exec(String cls, int method, In in, ByteBuffer out)
		{
			if (!cls.equals(NB + "StringRenderer"))
				return;
			switch (method)
			{
				case 2: // setLocation(x, y, z, anchor)
					d_location = in.point();
					return;
				case 3: // getBounds(calculator, transformed): with no font drawn, the string is its anchor point
				{
					Peer calc = Renderer.peer(in.key());
					if (d_location != null && calc instanceof BoundsPeer)
						((BoundsPeer) calc).add(d_location);
					return;
				}
			}
		}
	}

	/** a BoundsCalculator: the box around the points added to it. */
	static final class BoundsPeer extends Peer
	{
		private final double[] d_box = {Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY,
				Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY};

		void add(Point3d p)
		{
			double[] c = {p.x, p.y, p.z};
			for (int i = 0; i < 3; i++)
			{
				d_box[i] = Math.min(d_box[i], c[i]);
				d_box[i + 3] = Math.max(d_box[i + 3], c[i]);
			}
		}

		@Override
		void exec(String cls, int method, In in, ByteBuffer out)
		{
			if (!cls.equals(NB + "BoundsCalculator") || method != 0)
				return;
			out.put((byte) (d_box[0] <= d_box[3] ? 1 : 0));
			for (double d : d_box)
				out.putDouble(d);
		}
	}
}
