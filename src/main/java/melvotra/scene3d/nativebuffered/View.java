package melvotra.scene3d.nativebuffered;

import java.awt.Point;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Point4d;

import melvotra.geometry.AABox;
import melvotra.geometry.Box3d;
import melvotra.geometry.ConvexHull;
import melvotra.geometry.Plane3d;
import melvotra.geometry.search.ITest;

/**
 * Wraps a scene's camera for one surface. Each conversion calls updateLayout first so the camera
 * works from the surface's current layout.
 */
public class View {
private final Scene d_scene;

public View(IRenderSurface surface, Scene scene) {
    super();

    d_scene = scene;
    d_surface = surface;
}

public Scene getScene() {
    return d_scene;
}

public Camera getCamera() {
    return d_scene.getCamera();
}

/**
 * The view's rendersurface.
 */
private final IRenderSurface d_surface;

public IRenderSurface getSurface() {
    return d_surface;
}


/**
 * Zooms the camera by a multiple of its current value about the given screen point.
 *
 * @param multiplier
 * @param about_screen_pt_2d
 */
public void zoomAboutPoint(final double multiplier, Point2d about_screen_pt_2d){
    // The camera zooms in camera coordinates, so the screen point is converted first at screen
    // depth 0 and only its x and y are passed on.
    Point3d about_pt = screenToCamera(new Point3d(about_screen_pt_2d.x, about_screen_pt_2d.y, 0));
    about_screen_pt_2d = new Point2d(about_pt.x, about_pt.y);

    updateLayout();

    getCamera().zoomAboutPoint(multiplier, about_screen_pt_2d);
}

/**
 * Zooms the camera by a multiple of its current value towards the given screen point.
 *
 * @param multiplier
 * @param about_screen_pt_2d screen co-ordinates about which to zoom.
 */
public void zoom(final double multiplier, Point2d about_screen_pt_2d){
    Point3d about_pt = screenToCamera(new Point3d(about_screen_pt_2d.x, about_screen_pt_2d.y, 0));
    about_screen_pt_2d = new Point2d(about_pt.x, about_pt.y);

    updateLayout();

    getCamera().zoom(multiplier, about_screen_pt_2d);
}

/**
 * Zooms the camera by a multiple of its current value towards the center of the surface.
 *
 * @param multiplier
 */
public void zoom(final double multiplier){
    // The size is read straight from the surface, so for an 800 by 600 surface the zoom centre is
    // (400, 300).
    double sw = getSurface().getWidth();
    double sh = getSurface().getHeight();

    updateLayout();

    zoom(multiplier, new Point2d(sw*0.5, sh*0.5));
}

/**
 * Calculates the screen Z value for the given value using the camera.
 */
public double calcScreenZValue(final double z) {
    updateLayout();
    return d_scene.getCamera().calcScreenZValue(z);
}


public Point3d constrainPointToView(final Point3d viewpos, Point3d screenpos) {
    updateLayout();
    return d_scene.getCamera().constrainPointToView(viewpos, screenpos);
}

/**
 * Inverse of viewToWorld.
 *
 * @param world_point
 * @return
 */
public Point3d worldToView(final Point3d world_point) {
    updateLayout();
    return d_scene.getCamera().worldToView(world_point);
}
public Point4d worldToView(Point4d scr) {
    updateLayout();
    return d_scene.getCamera().worldToView(scr);
}

public Point3d viewToWorld(Point3d screenpos) {
    updateLayout();
    return d_scene.getCamera().viewToWorld(screenpos);
}
public Point4d viewToWorld(Point4d point) {
    updateLayout();
    return d_scene.getCamera().viewToWorld(point);
}


public Point3d worldToLocal(Point3d world_point) {
    updateLayout();
    return d_scene.getCamera().worldToLocal(world_point);
}

public Point3d worldToScreen(Point3d world_point) {
    updateLayout();
    return d_scene.getCamera().worldToScreen(world_point);

}
public Point3d worldToScreen(Point4d scr) {
    updateLayout();
    return d_scene.getCamera().worldToScreen(scr);
}

public Point3d screenToWorld(Point3d screenpos) {
    updateLayout();
    return d_scene.getCamera().screenToWorld(screenpos);

}

public Point3d screenToWorld(Point2d screenpos, double z) {
    return screenToWorld(new Point3d(screenpos.x, screenpos.y, z));
}

/**
 * non-linear z-values can cause serious accuracy degradation when
 * calculating information such as 'distance', because we may be
 * using non-linear Z values that truncate down to quite similar
 * values close together and the resulting difference between them
 * does not accurately reflect the actual real-world difference.
 *
 * @param z
 * @param screenpos
 * @return
 */
public double screenToWorld(double z, Point3d screenpos) {
    updateLayout();
    return d_scene.getCamera().screenToWorld(z, screenpos);
}


public Point3d viewToScreen(Point4d drawpos) {
    updateLayout();
    return d_scene.getCamera().viewToScreen(drawpos);
}
public Point3d viewToScreen(Point3d viewPt) {
    updateLayout();
    return d_scene.getCamera().viewToScreen(viewPt);
}

public Point3d screenToView(Point3d device) {
    updateLayout();
    return d_scene.getCamera().screenToView(device);
}

public double screenToView(double pixels) {
    updateLayout();

    return d_scene.getCamera().screenToView(pixels);
}

public Point3d screenToWorld(Point2d screenpos) {
    double dz = 0;
    // Only a concrete surface can report a stored depth; otherwise screen depth 0 is used. The
    // coordinates are truncated to whole pixels for the lookup.
    if (d_surface instanceof IConcreteRenderSurface){
        dz = ((IConcreteRenderSurface)d_surface).getZValue((int)screenpos.x, (int)screenpos.y);
    }
    return screenToWorld(new Point3d(screenpos.x, screenpos.y, dz));
}

public double screenToWorld(double pixel_length) {
    return screenToWorld(pixel_length, 0.0);
}

/**
 * Measures a horizontal run of pixel_length pixels at one screen depth and returns its world
 * length, so the same pixel count can give different lengths at different depths.
 */
public double screenToWorld(double pixel_length, double zvalue){
    Point3d pwa = screenToWorld(new Point3d(pixel_length, 0, zvalue));
    Point3d pwb =screenToWorld(new Point3d(0, 0, zvalue));
    return pwa.distance(pwb);
}


/**
 * translates a single point from screen to camera coordinates.
 *
 * @param screenpos
 */
public Point3d screenToCamera(Point3d screenpos) {
    updateLayout();
    return d_scene.getCamera().screenToCamera(screenpos);
}

public Matrix4d getMatrix(int matrixID) {
    updateLayout();
    return getCamera().getMatrix(matrixID);
}

public Box3d toFrustum(Point2d cen, double halfWidth) {
    // With infinite false the helper returns a Box3d, and with true a ConvexHull; these casts rely
    // on that.
    return (Box3d)toFrustum(cen, halfWidth, halfWidth, false);
}

public ConvexHull toInfiniteFrustum(Point2d cen, double halfWidth) {
    return (ConvexHull)toFrustum(cen, halfWidth, halfWidth, true);
}

/**
 * unprojects the screen rectangle spanned by a and b into a frustum
 * between the screen depths 0 and 1.
 */
public Box3d toFrustum(Point2d a, Point2d b) {
    // Reduces two opposite corners to a centre and half extents. For a = (10, 20) and b = (30, 60)
    // this gives centre (20, 40), rx 10 and ry 20, whichever corner comes first.
    Point2d cen = new Point2d((a.x + b.x)*0.5,(a.y + b.y)*0.5);

    return (Box3d)toFrustum(
            cen,
            Math.abs(cen.x - a.x),
            Math.abs(cen.y - a.y),
            false);
}

public ConvexHull toInfiniteFrustum(Point2d a, Point2d b) {
    Point2d cen = new Point2d((a.x + b.x)*0.5,(a.y + b.y)*0.5);

    return (ConvexHull)toFrustum(
            cen,
            Math.abs(cen.x - a.x),
            Math.abs(cen.y - a.y),
            true);
}

/**
 * Unprojects the four screen corners at depths 0 and 1. The finite result is a Box3d built from
 * all eight world corners, while the infinite one keeps only the four side planes, so it has no
 * near or far bound.
 */
private ITest<AABox> toFrustum(Point2d cen, double rx, double ry, boolean infinite){
    //screen bounds
    Point3d scrbl = new Point3d(cen.x - rx, cen.y - ry, 0.0);
    Point3d scrbr = new Point3d(cen.x + rx, cen.y - ry, 0.0);
    Point3d scrfr = new Point3d(cen.x + rx, cen.y + ry, 0.0);
    Point3d scrfl = new Point3d(cen.x - rx, cen.y + ry, 0.0);
    Point3d scrbl1 = new Point3d(scrbl.x, scrbl.y, 1.0);
    Point3d scrbr1 = new Point3d(scrbr.x, scrbr.y, 1.0);
    Point3d scrfr1 = new Point3d(scrfr.x, scrfr.y, 1.0);
    Point3d scrfl1 = new Point3d(scrfl.x, scrfl.y, 1.0);

    //world bounds
    Point3d wbl = screenToWorld(scrbl);
    Point3d wbr = screenToWorld(scrbr);
    Point3d wfr = screenToWorld(scrfr);
    Point3d wfl = screenToWorld(scrfl);
    Point3d wbl1 = screenToWorld(scrbl1);
    Point3d wbr1 = screenToWorld(scrbr1);
    Point3d wfr1 = screenToWorld(scrfr1);
    Point3d wfl1 = screenToWorld(scrfl1);

    if (infinite)
        return new ConvexHull(
                new Plane3d(new Point3d[]{wbl, wbl1, wbr1, wbr}),
                new Plane3d(new Point3d[]{wbr, wbr1, wfr1, wfr}),
                new Plane3d(new Point3d[]{wfl, wfr, wfr1, wfl1}),
                new Plane3d(new Point3d[]{wfl, wfl1, wbl1, wbl}));

    return new Box3d(wbl, wbr, wfr, wfl, wbl1, wbr1, wfr1, wfl1);
}

public Box3d getFrustum() {
    int w = getSurface().getWidth();
    int h = getSurface().getHeight();

    // Spans the whole surface from (0, 0) to (width, height), between screen depths 0 and 1.
    return toFrustum(new Point2d(0,0), new Point2d(w,h));
}


/**
 * updates the surface's layout in preparation for rendering.
 */
public void updateLayout() {
    d_surface.updateLayout();
}

public Point2d windowScreenToViewScreen(Point screenpos) {
    return windowScreenToViewScreen(new Point2d(screenpos.x, screenpos.y));
}

public Point2d windowScreenToViewScreen(Point2d screenpos) {
    double screenX = screenpos.x;
    // Window y grows downward while view y grows upward. For a surface height of 600, window row 0
    // maps to view row 599, and the same formula converts in either direction.
    double screenY = d_surface.getHeight() - screenpos.y - 1;
    return new Point2d(screenX, screenY);
}
public Point2d viewScreenToWindowScreen(Point2d viewscreenpos) {
    double screenX = viewscreenpos.x;
    double screenY = getSurface().getHeight() - viewscreenpos.y - 1;
    return new Point2d(screenX, screenY);
}
}
