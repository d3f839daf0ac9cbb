/*
 * Stand-in for the Teigha (ODA) DWG/DXF SDK, which cannot be had: the peer that the stand-in JNI library
 * (stubs/native/teigha.c) makes for each melvotra.teigha.TeighaJni and hands every native call on to.
 *
 * It opens ASCII DXF files only (DxfFile) and drives an IImportSession with what they hold, in the order the
 * SDK's importer does: materials (a DXF holds none here), then the model-space block; per entity
 * setEntityInfo(layer, name), beginObj, its colour and geometry when beginObj answers true, endObj. An INSERT
 * pushes its transform and nests beginBlock .. endBlock inside its object; the block's entities come only when
 * beginBlock answers true. LINE, LWPOLYLINE, POLYLINE (2D, 3D, mesh, polyface), 3DFACE, CIRCLE, ARC and INSERT
 * are drawn; other entities are skipped. Curves a session refuses (its proc answers false) come as polylines.
 *
 * Codes: 0 done, 1 cancelled, 2 file unreadable, 3 not an ASCII DXF (DWG), 4 broken DXF, 5 nothing open.
 */
package standin.teigha;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.teigha.Const;
import melvotra.teigha.IImportSession;
import melvotra.teigha.ImportSessionStub;

public final class TeighaPeer
{
	static final int OK = 0, CANCELLED = 1, ERR_FILE = 2, ERR_NOT_DXF = 3, ERR_BROKEN = 4, ERR_NOT_OPEN = 5;

	private static final double[] NONE = new double[0];
	private static final Set<String> DRAWN = new HashSet<>(Arrays.asList(
		"LINE", "LWPOLYLINE", "POLYLINE", "3DFACE", "CIRCLE", "ARC", "INSERT"));

	private DxfFile d_dxf;
	private volatile boolean d_cancel;
	private double d_segAngle = Math.toRadians(15);

	public int open(String fileName)
	{
		d_dxf = null;
		try
		{
			d_dxf = DxfFile.read(new File(fileName));
			return OK;
		}
		catch (DxfFile.NotDxfException err)
		{
			return ERR_NOT_DXF;
		}
		catch (DxfFile.FormatException err)
		{
			return ERR_BROKEN;
		}
		catch (IOException err)
		{
			return ERR_FILE;
		}
	}

	public int getLengthUnit()
	{
		return d_dxf == null || d_dxf.insUnits < 0 || d_dxf.insUnits > 20 ? 0 : d_dxf.insUnits;
	}

	public int getNumEntities()
	{
		return d_dxf == null ? 0 : d_dxf.model.size();
	}

	/** the header's extents, or else the extents of the entities drawn; null when nothing is open. */
	public double[] getModelBounds()
	{
		if (d_dxf == null)
			return null;
		double[] min = d_dxf.extMin, max = d_dxf.extMax;
		if (min == null || max == null || min[0] > max[0] || min[1] > max[1] || min[2] > max[2])
		{
			Extents ext = new Extents();
			importCad(ext);
			AABox b = ext.d_box;
			return new double[]{ b.getMinX(), b.getMinY(), b.getMinZ(), b.getMaxX(), b.getMaxY(), b.getMaxZ() };
		}
		return new double[]{ min[0], min[1], min[2], max[0], max[1], max[2] };
	}

	/** the normal tolerance is the largest angle one segment of a tessellated arc spans. */
	public int setTriangulationParams(double normalTolDeg, int betweenKnots)
	{
		if (normalTolDeg > 0)
			d_segAngle = Math.toRadians(normalTolDeg);
		return OK;
	}

	public void cancel()
	{
		d_cancel = true;
	}

	public int importCad(IImportSession s)
	{
		if (d_dxf == null)
			return ERR_NOT_OPEN;
		d_cancel = false;
		s.beginBlock("*Model_Space", 0);
		for (DxfFile.Entity e : d_dxf.model)
		{
			if (d_cancel)
				return CANCELLED;
			entity(s, e, Color.WHITE, new HashSet<>());
		}
		s.endBlock();
		return d_cancel ? CANCELLED : OK;
	}

	private void entity(IImportSession s, DxfFile.Entity e, Color byBlock, Set<String> inserting)
	{
		if (!DRAWN.contains(e.type))
			return;
		String layer = e.str(8, "0");
		s.setEntityInfo(layer, e.type.equals("INSERT") ? e.str(2, "") : e.type);
		if (s.beginObj(e.type, false))
		{
			Color c = color(e, layer, byBlock);
			s.setCurrentColor(c.getRed(), c.getGreen(), c.getBlue(), c.getAlpha());
			geometry(s, e, c, inserting);
		}
		s.endObj();
	}

	/** the entity's true colour or colour number; 256 is the layer's, 0 the inserting block's. */
	private Color color(DxfFile.Entity e, String layer, Color byBlock)
	{
		if (e.codes.contains(420))
			return new Color(e.integer(420, 0) & 0xFFFFFF);
		int aci = e.integer(62, 256);
		if (aci == 0)
			return byBlock;
		if (aci == 256)
			aci = Math.abs(d_dxf.layerColors.getOrDefault(layer, 7));
		Color c = Const.COLOR.get(aci);
		return c == null ? Color.WHITE : c;
	}

	private void geometry(IImportSession s, DxfFile.Entity e, Color color, Set<String> inserting)
	{
		Ocs ocs = new Ocs(e.point(210, 1));
		switch (e.type)
		{
			case "LINE":
				s.polylineOut(concat(e.point(10, 0), e.point(11, 0)));
				break;
			case "3DFACE":
			{
				double[] p3 = e.point(12, 0), p4 = e.point(13, 0);
				double[] pts = concat(e.point(10, 0), e.point(11, 0), p3);
				s.polygonOut(Arrays.equals(p3, p4) ? pts : concat(pts, p4), NONE, NONE);
				break;
			}
			case "CIRCLE":
			case "ARC":
			{
				double[] c = e.point(10, 0);
				double r = e.num(40, 0);
				double start = 0, sweep = 2 * Math.PI;
				if (e.type.equals("ARC"))
				{
					start = Math.toRadians(e.num(50, 0));
					sweep = Math.toRadians(e.num(51, 0)) - start;
					while (sweep <= 0)
						sweep += 2 * Math.PI;
				}
				double[] center = ocs.toWcs(c[0], c[1], c[2]);
				double[] extrusion = scale(ocs.normal(), e.num(39, 0));
				boolean done = e.type.equals("CIRCLE")
					? s.circleProc(center, r, ocs.normal(), extrusion)
					: s.circularArcProc(center, r, ocs.normal(), ocs.toWcs(Math.cos(start), Math.sin(start), 0), sweep, 0, extrusion);
				if (!done)
				{
					List<double[]> pts = new ArrayList<>();
					arc(pts, ocs, c, r, start, sweep);
					s.polylineOut(concat(pts.toArray(new double[0][])));
				}
				break;
			}
			case "LWPOLYLINE":
			{
				List<double[]> verts = new ArrayList<>();
				for (int i = 0; i < e.codes.size(); ++i)
				{
					int code = e.codes.get(i);
					if (code == 10)
						verts.add(new double[3]);
					if (!verts.isEmpty() && (code == 10 || code == 20 || code == 42))
						verts.get(verts.size() - 1)[code == 10 ? 0 : code == 20 ? 1 : 2] = Double.parseDouble(e.values.get(i));
				}
				pline(s, ocs, e.num(38, 0), verts, (e.integer(70, 0) & 1) != 0, e.num(39, 0));
				break;
			}
			case "POLYLINE":
				polyline(s, e, ocs);
				break;
			case "INSERT":
				insert(s, e, ocs, color, inserting);
				break;
		}
	}

	private void polyline(IImportSession s, DxfFile.Entity e, Ocs ocs)
	{
		int flags = e.integer(70, 0);
		List<double[]> pts = new ArrayList<>();
		List<Integer> faces = new ArrayList<>();
		for (DxfFile.Entity v : e.children)
		{
			int vf = v.integer(70, 0);
			if (!v.type.equals("VERTEX") || (vf & 16) != 0)
				continue;
			if ((flags & 64) != 0 && (vf & 64) == 0)
			{
				// a polyface face record: up to four 1-based vertex numbers
				List<Integer> face = new ArrayList<>();
				for (int code = 71; code <= 74; ++code)
					if (v.integer(code, 0) != 0)
						face.add(Math.abs(v.integer(code, 0)) - 1);
				faces.add(face.size());
				faces.addAll(face);
			}
			else
				pts.add((flags & (8 | 16 | 64)) != 0 ? v.point(10, 0) : new double[]{ v.num(10, 0), v.num(20, 0), v.num(42, 0) });
		}
		if ((flags & 64) != 0)
			s.shellProc(concat(pts.toArray(new double[0][])), faces.stream().mapToInt(Integer::intValue).toArray(), NONE, new int[0]);
		else if ((flags & 16) != 0 && e.integer(71, 0) * e.integer(72, 0) == pts.size())
			s.meshProc(e.integer(71, 0), e.integer(72, 0), concat(pts.toArray(new double[0][])));
		else if ((flags & 8) != 0 && pts.size() >= 2)
		{
			if ((flags & 1) != 0)
				pts.add(pts.get(0));
			s.polylineOut(concat(pts.toArray(new double[0][])));
		}
		else if ((flags & (8 | 16 | 64)) == 0)
			pline(s, ocs, e.num(30, 0), pts, (flags & 1) != 0, e.num(39, 0));
	}

	/** a 2D polyline: vertices (x, y, bulge) in the entity's coordinate system at an elevation. */
	private void pline(IImportSession s, Ocs ocs, double elev, List<double[]> verts, boolean closed, double thickness)
	{
		int n = verts.size();
		double[] pts = new double[2 * n], bulges = new double[n];
		int[] kinds = new int[n];
		for (int i = 0; i < n; ++i)
		{
			pts[2 * i] = verts.get(i)[0];
			pts[2 * i + 1] = verts.get(i)[1];
			bulges[i] = verts.get(i)[2];
			kinds[i] = bulges[i] != 0 ? Const.SegType_kArc : Const.SegType_kLine;
		}
		if (n == 0 || s.plineProc(elev, pts, bulges, NONE, kinds, thickness, ocs.normal(), closed, null, 0, 0))
			return;
		List<double[]> out = new ArrayList<>();
		for (int i = 0; i < (closed ? n : n - 1); ++i)
		{
			double[] a = verts.get(i), b = verts.get((i + 1) % n);
			if (out.isEmpty())
				out.add(ocs.toWcs(a[0], a[1], elev));
			if (a[2] == 0)
			{
				out.add(ocs.toWcs(b[0], b[1], elev));
				continue;
			}
			// a bulge is tan(sweep / 4); the centre lies off the chord's middle, to the left for a positive bulge
			double dx = b[0] - a[0], dy = b[1] - a[1], sweep = 4 * Math.atan(a[2]);
			double h = (1 - a[2] * a[2]) / (4 * a[2]);
			double[] c = { (a[0] + b[0]) / 2 - dy * h, (a[1] + b[1]) / 2 + dx * h, elev };
			out.remove(out.size() - 1);
			arc(out, ocs, c, Math.hypot(a[0] - c[0], a[1] - c[1]), Math.atan2(a[1] - c[1], a[0] - c[0]), sweep);
		}
		if (out.size() >= 2)
			s.polylineOut(concat(out.toArray(new double[0][])));
	}

	/** adds the points of an arc about c (in the entity's coordinate system), both ends included. */
	private void arc(List<double[]> out, Ocs ocs, double[] c, double r, double start, double sweep)
	{
		int segs = Math.max(1, (int)Math.ceil(Math.abs(sweep) / d_segAngle));
		for (int i = 0; i <= segs; ++i)
		{
			double a = start + sweep * i / segs;
			out.add(ocs.toWcs(c[0] + r * Math.cos(a), c[1] + r * Math.sin(a), c[2]));
		}
	}

	private void insert(IImportSession s, DxfFile.Entity e, Ocs ocs, Color color, Set<String> inserting)
	{
		String name = e.str(2, "");
		DxfFile.Block block = d_dxf.blocks.get(name);
		if (block == null || inserting.contains(name))
			return;
		// block to world: entity system * insertion point * rotation * scale * (-base point)
		Matrix4d m = ocs.matrix();
		Matrix4d t = new Matrix4d();
		double[] p = e.point(10, 0);
		t.setIdentity();
		t.setTranslation(new Vector3d(p[0], p[1], p[2]));
		m.mul(t);
		t.rotZ(Math.toRadians(e.num(50, 0)));
		m.mul(t);
		t.setIdentity();
		t.setElement(0, 0, e.num(41, 1));
		t.setElement(1, 1, e.num(42, 1));
		t.setElement(2, 2, e.num(43, 1));
		m.mul(t);
		t.setIdentity();
		t.setTranslation(new Vector3d(-block.base[0], -block.base[1], -block.base[2]));
		m.mul(t);
		double[] rows = new double[16];
		for (int i = 0; i < 16; ++i)
			rows[i] = m.getElement(i / 4, i % 4);

		inserting.add(name);
		s.pushModelTransform(rows);
		if (s.beginBlock(name, 0))
			for (DxfFile.Entity child : block.entities)
				if (!d_cancel)
					entity(s, child, color, inserting);
		s.endBlock();
		s.popModelTransform();
		inserting.remove(name);
	}

	private static double[] concat(double[]... parts)
	{
		int n = 0;
		for (double[] p : parts)
			n += p.length;
		double[] all = new double[n];
		n = 0;
		for (double[] p : parts)
		{
			System.arraycopy(p, 0, all, n, p.length);
			n += p.length;
		}
		return all;
	}

	private static double[] scale(double[] v, double f)
	{
		return new double[]{ v[0] * f, v[1] * f, v[2] * f };
	}

	/** a session that measures, in world coordinates, the points it is handed; it takes curves as polylines. */
	private static final class Extents extends ImportSessionStub
	{
		final AABox d_box = new AABox();
		private final Deque<Matrix4d> d_xforms = new ArrayDeque<>(Arrays.asList(new Matrix4d(1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1)));

		@Override public void pushModelTransform(double[] rows)
		{
			Matrix4d m = new Matrix4d(d_xforms.peek());
			m.mul(new Matrix4d(rows));
			d_xforms.push(m);
		}

		@Override public void popModelTransform() { d_xforms.pop(); }

		@Override public boolean circleProc(double[] c, double r, double[] n, double[] start) { return false; }

		@Override public boolean circularArcProc(double[] c, double r, double[] n, double[] s, double sweep, int h, double[] e) { return false; }

		@Override
		public boolean plineProc(double elev, double[] pts, double[] bulges, double[] widths, int[] kinds, double thickness,
								 double[] normal, boolean closed, double[] widthPairs, int numWidthPairs, int numBulges)
		{
			return false;
		}

		@Override public void polylineOut(double[] pts) { add(pts); }
		@Override public void polygonOut(double[] pts, double[] normals, double[] uvs) { add(pts); }
		@Override public void shellProc(double[] pts, int[] faces, double[] normals, int[] faceNormals) { add(pts); }
		@Override public void meshProc(int rows, int columns, double[] pts) { add(pts); }

		private void add(double[] pts)
		{
			for (int i = 0; i + 2 < pts.length; i += 3)
			{
				Point3d p = new Point3d(pts[i], pts[i + 1], pts[i + 2]);
				d_xforms.peek().transform(p);
				d_box.add(p);
			}
		}
	}

	/** an entity's coordinate system, from its extrusion direction by the DXF arbitrary-axis rule. */
	private static final class Ocs
	{
		private final Vector3d d_x = new Vector3d(), d_y = new Vector3d(), d_z;

		Ocs(double[] normal)
		{
			d_z = new Vector3d(normal);
			d_z.normalize();
			if (Math.abs(d_z.x) < 1 / 64.0 && Math.abs(d_z.y) < 1 / 64.0)
				d_x.cross(new Vector3d(0, 1, 0), d_z);
			else
				d_x.cross(new Vector3d(0, 0, 1), d_z);
			d_x.normalize();
			d_y.cross(d_z, d_x);
			d_y.normalize();
		}

		double[] normal()
		{
			return new double[]{ d_z.x, d_z.y, d_z.z };
		}

		double[] toWcs(double x, double y, double z)
		{
			return new double[]{ x * d_x.x + y * d_y.x + z * d_z.x,
								 x * d_x.y + y * d_y.y + z * d_z.y,
								 x * d_x.z + y * d_y.z + z * d_z.z };
		}

		Matrix4d matrix()
		{
			return new Matrix4d(d_x.x, d_y.x, d_z.x, 0,
								d_x.y, d_y.y, d_z.y, 0,
								d_x.z, d_y.z, d_z.z, 0,
								0, 0, 0, 1);
		}
	}
}
