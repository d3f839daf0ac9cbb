/*
 * Forwards drawing commands to a native counterpart: each native-backed method calls
 * Native.manager.execMethod with GenericActor.class, this, one of the integer method codes and its
 * arguments. Visibility, emptiness, selection key and default colors are kept on the Java side.
 * Add methods without a color argument fall back to the stored face, edge or vertex color. Colors
 * travel as four float components, and triangles and quads are sent with a unit normal computed
 * from their first three vertices.
 */
package melvotra.scene3d.nativebuffered;

import java.awt.Color;
import java.awt.geom.Point2D;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.io.nativexfer.Native;

/**
 * Generic geometry.
 */
public class GenericActor extends Object3D implements IRenderable {
	/*
	 * native mirror methods =========================================
	 */
	private static final int resetData = 0, finalizeData = 1, setSelectionKey = 2, setVisible = 3, setTexture = 4, setLineStipplePattern = 5,
			setPolygonStipplePattern = 6, //
			addPoint = 7, addLine = 8, addQuad = 9, addTriangle = 10, addTexturedQuad = 11, //
			setTransform = 12, setCullFrontFace = 13, setWireframe = 14, setLineWidth = 15, setOpacity = 16, setColor = 17, setPointSize = 18;

	/**
	 * Defaults are opaque green lines, mid-grey faces and red points.
	 */
	static private final Color def_line_color = new Color(0f, 1f, 0f, 1f), def_poly_color = new Color(0.5f, 0.5f, 0.5f, 1f), def_pt_color = new Color(
			1f, 0f, 0f, 1f);

	/**
	 * These are read only by the add overloads without a color argument, so changing one has no
	 * effect on primitives already sent.
	 */
	private Color d_lineColor = def_line_color, d_polyColor = def_poly_color, d_pointColor = def_pt_color;

	/**
	 * d_empty starts true, becomes false after any add call that reaches execMethod, and returns
	 * to true on resetData; addTexturedQuad and addTriangleStrip leave it unchanged.
	 */
	private boolean d_visible = true, d_empty = true;

	/**
	 * The selection key is stored only here; no method code is sent for it.
	 */
	private int d_selectionKey;

	public GenericActor() {
	}

	/**
	 * native methods are always dispatched to this class, also for subclasses.
	 */
	@Override
	public Class resolveNativeClass() {
		return GenericActor.class;
	}

	public void resetData() {
		Native.manager.execMethod(GenericActor.class, this, resetData);
		d_empty = true;
	}

	public void finalizeData() {
		Native.manager.execMethod(GenericActor.class, this, finalizeData);
	}

	public boolean isEmpty() {
		return d_empty;
	}

	public Object getData() {
		return null;
	}

	public void setSelectionKey(int key) {
		d_selectionKey = key;
	}

	public int getSelectionKey() {
		return d_selectionKey;
	}

	public void setVisible(boolean b) {
		// Skipping an unchanged value avoids a redundant native call, which relies on d_visible
		// tracking the value last sent.
		if(b == d_visible)
			return;
		d_visible = b;
		Native.manager.execMethod(GenericActor.class, this, setVisible, b);
	}

	public boolean isVisible() {
		return d_visible;
	}

	public void setLineStipplePattern(int factor, short pattern) {
		Native.manager.execMethod(GenericActor.class, this, setLineStipplePattern, factor, pattern);
	}

	public void setPolygonStipplePattern(byte[] val) {
		// The array length is passed ahead of the bytes; a null array throws NullPointerException
		// here.
		Native.manager.execMethod(GenericActor.class, this, setPolygonStipplePattern, val.length, val);
	}

	private final float[] getComps(Color c) {
		// Fills RGBA components, each in 0 to 1, via Color.getComponents.
		float[] comps = new float[4];
		c.getComponents(comps);
		return comps;
	}

	/**
	 * Affects only later add calls; setColor is the method that sends a color to the native actor.
	 */
	public void setFaceColor(Color faceColor) {
		d_polyColor = faceColor;
	}

	public void setEdgeColor(Color lineColor) {
		d_lineColor = lineColor;
	}

	public void setVertexColor(Color ptColor) {
		d_pointColor = ptColor;
	}

	public void setColor(Color color) {
		// Unlike setFaceColor, setEdgeColor and setVertexColor, this sends the color straight to
		// the native side.
		Native.manager.execMethod(GenericActor.class, this, setColor, getComps(color));
	}

	public void addPoint(Point3d point) {
		addPoint(point, d_pointColor);
	}

	public void addPoint(Point3d point, Color color) {
		Native.manager.execMethod(GenericActor.class, this, addPoint, getComps(color), point.x, point.y, point.z);
		d_empty = false;
	}

	public void addLine(Point3d v1, Point3d v2) {
		addLine(v1, v2, d_lineColor);
	}

	public void addLine(Point3d v1, Point3d v2, Color color) {
		Native.manager.execMethod(GenericActor.class, this, addLine, getComps(color), v1.x, v1.y, v1.z, v2.x, v2.y, v2.z);
		d_empty = false;
	}

	public void addTriangle(Point3d v1, Point3d v2, Point3d v3) {
		addTriangle(v1, v2, v3, d_polyColor);
	}

	public void addTriangle(Point3d v1, Point3d v2, Point3d v3, Color color) {
		Vector3d n = calcNormal(v1, v2, v3);
		Native.manager.execMethod(GenericActor.class, this, addTriangle, getComps(color), //
				n.x, n.y, n.z, v1.x, v1.y, v1.z, v2.x, v2.y, v2.z, v3.x, v3.y, v3.z);
		d_empty = false;
	}

	public void addQuad(Point3d v1, Point3d v2, Point3d v3, Point3d v4) {
		addQuad(v1, v2, v3, v4, d_polyColor);
	}

	public void addQuad(Point3d v1, Point3d v2, Point3d v3, Point3d v4, Color color) {
		// Only v1, v2 and v3 feed the normal, so a non-planar quad gets the normal of its first
		// triangle.
		Vector3d n = calcNormal(v1, v2, v3);
		Native.manager.execMethod(GenericActor.class, this, addQuad, getComps(color), //
				n.x, n.y, n.z, v1.x, v1.y, v1.z, v2.x, v2.y, v2.z, v3.x, v3.y, v3.z, v4.x, v4.y, v4.z);
		d_empty = false;
	}

	public void addTexturedQuad(Point3d v1, Point3d v2, Point3d v3, Point3d v4, Point2D uv1, Point2D uv2, Point2D uv3, Point2D uv4) {
	}

	/**
	 * assumes right-handed vertices
	 */
	static private Vector3d calcNormal(Point3d p1, Point3d p2, Point3d p3) {
		// The normal is (p2-p1)×(p3-p1) normalized; for example, p1=(0,0,0), p2=(1,0,0) and
		// p3=(0,1,0) give (0,0,1). Collinear points give a zero cross product, which normalize
		// turns into NaN components.
		Vector3d v1 = new Vector3d();
		v1.sub(p2, p1);
		Vector3d v2 = new Vector3d();
		v2.sub(p3, p1);
		Vector3d n = new Vector3d();
		n.cross(v1, v2);
		n.normalize();
		return n;
	}

	public void addTriangleStrip(Point3d[] strip, Color color) {
	}

	public void setTransform(Matrix4d xform) {
	}

	public void setCullFrontFace(boolean cull) {
		Native.manager.execMethod(GenericActor.class, this, setCullFrontFace, cull);
	}

	public void setWireframe(boolean wireframe) {
		Native.manager.execMethod(GenericActor.class, this, setWireframe, wireframe);
	}

	public void setPointSize(double px) {
		Native.manager.execMethod(GenericActor.class, this, setPointSize, px);
	}

	public void setLineWidth(double px) {
		Native.manager.execMethod(GenericActor.class, this, setLineWidth, px);
	}

	public void setOpacity(double o) {
		Native.manager.execMethod(GenericActor.class, this, setOpacity, o);
	}

}
