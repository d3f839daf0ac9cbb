package melvotra.scene3d.picking;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.Box3d;
import melvotra.geometry.ConvexHull;
import melvotra.geometry.Inter3D;
import melvotra.geometry.LineSeg3D;
import melvotra.geometry.LineSegRTreeTest;
import melvotra.geometry.Plane3d;
import melvotra.geometry.Util3D;
import melvotra.geometry.objs.IFace;
import melvotra.geometry.objs.IPrimitive;
import melvotra.geometry.objs.LineSeg;
import melvotra.geometry.search.Containment;
import melvotra.geometry.search.IResult;
import melvotra.geometry.search.ITest;
import melvotra.scene3d.nativebuffered.Camera;
import melvotra.scene3d.nativebuffered.View;
import melvotra.util.Filters;
import melvotra.util.LinkedIdentityHashSet;
import melvotra.util.TaskProgress;
import melvotra.util.theUtil;

/**
 * Picks geometry from a view using cast rays into a search structure. It is created by
 * supplying it with an IPickRoot and a View. After creation, calling the
 * {@link #pick(TaskProgress, GeomPicker.Mode, Point2d, double, IIsectFilter)}
 * or {@link #pickBox(Point2d, Point2d, IIsectFilter)} via any of their overloads will trigger
 * a search of the attached IPickRoot's search structure. The results are returned by
 * those methods. The picker will globally chain filters so any leaves
 * flagged as non-visible will not be reported.
 * 
 * @see IPickRoot
 * 
 */
public class GeomPicker
{
	/**
	 *  Picking mode. SNAP generally finds maximally interesting items (mesh verts, edges,
	 *  then faces), and PICK picks all possible items (and therefore returns mesh pieces 
	 *  and wireframe items).
	 */
	public enum Mode { SNAP, PICK };

    private final IPickRoot   d_geometry;
    private final View        d_view;
    private       boolean     d_occlusionFilterEnabled;
    
    /**
     * Default filter accept all geometry. (non-visible things are still not accepted!)
     */
    public static final IIsectFilter ACCEPT_ALL = new DefaultFilter();
    
    /**
     * Performs picking against the underlying IPickRoot. This object retains
     * no state between queries.
     * @param root  The underlying IPickRoot representing the search structure.
     * @param view  The view whose camera we will cast rays from in order to find intersections
     * in the IPickRoot.
     */
    public GeomPicker(IPickRoot root, View view)
    {
        d_geometry = root;
        d_view = view;
        // Occlusion filtering is on until turned off.
        d_occlusionFilterEnabled = true;
    }
    
    /**
     * Modifies whether the collected intersections are checked for occlusion.
     * 
     * @param on If on, occlusion will be considered for faces. If off, then no occlusion logic
     * will be run.
     */
    public void setOcclusionFilteringEnabled(boolean on)
    {
        d_occlusionFilterEnabled = on;
    }
    
    /**
     * Get whether intersections will be checked for occlusion
     * @return
     */
    public boolean isOcclusionFilteringEnabled()
    {
        return d_occlusionFilterEnabled;
    }
    
    /**
     * Gets the underlying source geometry from which the picker will query.
     * @return The underlying search source.
     */
    public IPickRoot getGeomSource()
    {
        return d_geometry;
    }
    
    /**
     * Retrieves the closest geometry item specified by the search mode at a screen point.
     * Snapping mode takes priority over front-most but front-most takes tiebreak priority
     * over snapping.
     * 
     * @param mode  The mode.
     * @param pos   The position in screen coordinates.
     * @param tol   The screen tolerance.
     * @return      The nearest intersection, or null if no intersection was found.
     */
    @Deprecated
    public IsectInfo pickClosest(Mode mode, Point2d pos, double tol)
    {
        return pickClosest(mode, pos, tol, ACCEPT_ALL);
    }
    
    /**
     * Retrieves the closest geometry item specified by the search mode and matching the search
     * filter at a screen point.
     * Snapping mode takes priority over front-most but front-most takes tiebreak priority
     * over snapping.
     * 
     * @param mode  The mode.
     * @param pos   The position in screen coordinates.
     * @param tol   The screen tolerance.
     * @param filter The filter.
     * @return      The nearest intersection, or null if no intersection was found.
     */
    @Deprecated
    public IsectInfo pickClosest(Mode mode, Point2d pos, double tol, IIsectFilter filter)
    {
    	try {
    		// The result is sorted, so the first element is the best hit. Any exception thrown
    		// during the pick is swallowed and yields null.
    		for ( IsectInfo info : pick(new TaskProgress(), mode, pos, tol, filter)) {
    			return info;
    		}
    	} catch (Exception e) { }
        return null;
    }

    /**
     * Retrieves all hit intersections at the given screen position, sorted by type priority
     * and then by proximity to the origin of the pick ray.
     * 
     * @param pos The cursor position on the screen
     * @return    The intersections in sorted order.
     */
    public Collection<IsectInfo> pick(TaskProgress progress, Mode mode, Point2d pos, double tol)
    {
    	return pick(progress, mode, pos, tol, ACCEPT_ALL);
    }

    /**
     * True only when the given type is accepted and every other GeomType is rejected, each asked
     * with a null object.
     */
    private static boolean acceptsOnly(IIsectFilter filter, GeomType type) {
    	if (!filter.acceptGeomType(null, type))
    		return false;
    	for (GeomType t : GeomType.values()) {
    		if (t != type && filter.acceptGeomType(null, t))
    			return false;
    	}
    	return true;
    }
    
    /**
     * Retrieves all hit intersections at the given screen position that the filter accepts,
     * sorted by type priority and then by proximity to the origin of the pick ray.
     * 
     * @param mode   The mode
     * @param pos    The cursor position on the screen
     * @param filt   The filter on what stuff to accept.
     * @return       The intersections in sorted order.
     */
    public Collection<IsectInfo> pick(TaskProgress progress, Mode mode, Point2d pos, double tol, IIsectFilter filt)
    {
    	// With a positive tolerance and a filter that accepts FACE and no other type, the
    	// tolerance is dropped so the exact ray test below is used. The filter is asked with a
    	// null object here, so filters must handle a null object.
    	boolean discard = (tol > 0 && acceptsOnly(filt, GeomType.FACE));

    	if (discard)
    		tol = 0;
    	
    	VisibilityFilter vis = new VisibilityFilter(filt, d_geometry);
    	
        LineSeg3D ray = getPickRay(pos);
        List<IsectInfo> ins = new ArrayList<>();

        for (IPickConfig config : d_geometry.getPickConfigs()) {
            
            // trim the ray by the clipping planes. these may also reject the ray entirely
            LineSeg3D trimmed = trim(ray, config.getClippingRegion());
            
            if (trimmed != null) {
                ITest<AABox> test;
                IRayProxDetector prox;
                if (tol > 0) {
                    ConvexHull tolFrustum = intersect(d_view.toFrustum(pos, tol), config.getClippingRegion());
                    test = new CHTest(tolFrustum);
                    prox = new RayTolProxDetector(d_view, ray.p1, pos, tol, tolFrustum);
                } else {
                    test = new LineSegRTreeTest(trimmed.p1, trimmed.p2);
                    // Proximity is measured from the untrimmed ray origin, so hits from configs
                    // with different clipping regions share one distance scale.
                    prox = new RayProxDetector(ray.p1, trimmed);
                }
                RaySearchResult search = new RaySearchResult(progress, d_geometry, mode, vis, trimmed, test, d_geometry, prox);
                d_geometry.find(config, test, search);
                ins.addAll(search.getIsects());
            }
        }
        
        // primary priorities are made by what objects we are searching for by priority
        // of object type. equal priorities are sorted by proximity to the traced ray.
        Collections.sort(ins, new IsectSorter(mode, d_geometry));
        Collection<IsectInfo> filtCol;
        if (!d_occlusionFilterEnabled) {
        	filtCol = ins;
        } else {
	        // A fresh filter per call, so its cache and found occluders never outlive one pick.
	        Predicate<IsectInfo> occFilt = Filters.cache(new OcclusionFilter(progress));
	        filtCol = theUtil.filter(ins, occFilt);
        }

        // Callers get the shared immutable empty list here. Otherwise, with occlusion filtering
        // off, they get the list built above.
        if (filtCol.isEmpty())
        	return Collections.EMPTY_LIST;
        return filtCol;
    }
    
    /**
     * trim the ray by the clipping planes. these may also reject the ray entirely
     */
    private static LineSeg3D trim(LineSeg3D ray, ConvexHull clipping)
    {
        if (clipping.acceptsAll())
            return ray;
        if (clipping.acceptsNone())
            return null;

        final LineSeg seg = new LineSeg(ray.p1, ray.p2);
        final Vector3d dir = ray.getDir();
        int hits = 0;
        final double[] ts = new double[]{ Double.NaN, Double.NaN };
        if (clipping.contains(ray.p1, 1e-9))
            ts[hits++] = 0;
        if (clipping.contains(ray.p2, 1e-9))
            ts[hits++] = 1;
        // With both endpoints inside there is nothing to cut. Otherwise each plane crossing in [0,
        // 1] whose point lies in the hull, all to 1e-9, adds a parameter until two are found.
        if (hits < 2)
            // only do this if one or no endpoints are inside the hull.
            for (Plane3d pl : clipping.getPlanes()) {
                double t = Inter3D.linePlaneIntersectionT(ray.p1, dir, pl, 1e-9);
                if (!Double.isNaN(t) && theUtil.ge0(t, 1e-9) 
                                     && theUtil.le(t, 1, 1e-9)
                                     && clipping.contains(seg.evaluate(t), 1e-9))
                    // note that the extra epsilon on the inequality here is so floating point errors 
                    // do not make points on the boundary leave the hull and reject when they are supposed
                    // to be within it.
                {
                    ts[hits++] = t;
                    if (hits == 2)
                        break;
                }
            }
        if (hits == 0)
            return null;
        // A single crossing, such as a ray grazing a boundary, falls back to the whole ray instead
        // of rejecting it.
        if (hits <= 1) {
        	// for positives this can occur if there are multiple planes the ray passes within our
        	// trim tol of that may be resolved as separate singles. we'll need to decide how to resolve
        	// this better.
            System.err.println("0x223459f: Could not trim pick ray to clip region.");
            return ray;
        }
        // Plane crossings arrive in plane order, so the parameters are ordered before the segment
        // is built. Both slots hold numbers here, so no NaN is sorted.
        Arrays.sort(ts);
        return new LineSeg3D(seg.evaluate(ts[0]), seg.evaluate(ts[1]));
    }

    private static ConvexHull intersect(Box3d b, ConvexHull chull)
    {
        return b.toConvexHull().intersect(chull, true);
    }
    
    /**
     * Picks out all geometry within a box. All endcap surfaces are bound (ie, we use
     * convex hull semantic).
     * 
     * @param p1   The start point 
     * @param p2   The final point
     * @return     The objects.
     */
    public Collection<Object> pickBox(Point2d p1, Point2d p2)
    {
        return pickBox(p1, p2, ACCEPT_ALL);
    }
    
    /**
     * Picks all visible geometry within the screen box that the filter accepts.
     * 
     * @param p1  The start point
     * @param p2  The final point
     * @param filt The filter for rejecting stuff.
     * @return    The objects.
     */
    public Collection<Object> pickBox(Point2d p1, Point2d p2, IIsectFilter filt)
    {
        VisibilityFilter vfilt = new VisibilityFilter(filt, d_geometry);
        Box3d frustum = d_view.toFrustum(p1, p2);
        IPickConfig[] configs = d_geometry.getPickConfigs();
        
        Collection<Object> objs;
        // With a single config the results go straight into a list.
        if (configs.length == 1) {
        	objs = new ArrayList<>();
        } else {
        	// several configs may report the same object
        	objs = new LinkedIdentityHashSet<>();
        }
        for (IPickConfig config : configs) {
            // trim the box frustum by the model's required clipping hull
            ConvexHull clipblock = intersect(frustum, config.getClippingRegion());
            BoxSearchResult output = new BoxSearchResult(vfilt, clipblock, d_geometry);
            d_geometry.find(config, new CHTest(clipblock), output);
            objs.addAll(output.d_objs);
        }
        return objs;
    }
    
    /**
     * Gets the pick ray at the given screen point.
     * @param where  The screen point
     * @return  The pick ray
     */
    private LineSeg3D getPickRay(Point2d where)
    {
        Point3d         org;
        // Screen depth 0 and 1 give the two ends of the ray. p1 is the depth 0 end and serves as
        // the origin for proximity distances.
        org = d_view.screenToWorld(new Point3d(where.x, where.y, 0));
        Point3d org2 = d_view.screenToWorld(new Point3d(where.x, where.y, 1));

        return new LineSeg3D(org, org2);
    }
    
    /**
     * Finds the squared distance from the given point to the nearest occluder along its
     * screen ray.
     * 
     * WARNING: 
     * This is expensive since intersections are performed both in sw and ws.
     * @param point  The point
     * @return Gets the squared distance to the occluder. If no occluder is found,
     * Double.NaN is returned.
     */
    public double findOccluderDistSq(Point3d point)
    {
    	TaskProgress progress = new TaskProgress();
    	IsectInfo info = findOccluder(progress, point);
    	if (info == null)
    		return Double.NaN;
    	// For example, an occluder hit 2 units from the point gives 4.
    	return info.isectPoint.distanceSquared(point);
    }

    /**
     * Gets the occluder along a screen ray of a given point in the world.
     * 
     * This is expensive since it performs intersections against scene geometry.
     * @param point    The point
     * @return         The hit occluder or null if no occluder exists.
     */
    public IsectInfo findOccluder(TaskProgress progress, Point3d point)
    {
    	return findOccluder(progress, point, false);
    }
    
    /**
     * Gets the occluder along a screen ray of a given point in the world.
     * 
     * This is expensive since it performs intersections against scene geometry.
     * @param point    The point
     * @param findClosest If set, the search continues past the first occluder found
     *                    instead of stopping there.
     * @return         The hit occluder or null if no occluder exists.
     */
    public IsectInfo findOccluder(TaskProgress progress, Point3d point, boolean findClosest)
    {
        // world to screen and screen to world transforms
        Matrix4d wsXform = d_view.getMatrix(Camera.MAT_WORLD_TO_SCREEN);
        Matrix4d swXform = d_view.getMatrix(Camera.MAT_SCREEN_TO_WORLD);
        return findOccluder(progress, point, findClosest, wsXform, swXform);
    }

    /**
     * Gets the occluder along a screen ray of a given point in the world, using the
     * given transforms.
     * 
     * @param point The point
     * @param findClosest If set, the search continues past the first occluder found.
     * @param wsXform The world space to screen space matrix transform
     * @param swXform The inverse of the ws transform
     * @return The hit occluder or null if no occluder exists.
     */
    protected IsectInfo findOccluder(TaskProgress progress, Point3d point, boolean findClosest, Matrix4d wsXform, Matrix4d swXform)
    {
        // Only faces of occlusion sources that also pass the visibility checks are considered.
        final OccludedPointIsectFilter filter = new OccludedPointIsectFilter(d_geometry, point, findClosest);
        IIsectFilter vfilt = new VisibilityFilter(filter, d_geometry);  
        
        // The point is projected to the screen, moved to depth 0 and brought back to world. The
        // ray then runs from the screen point to the point itself, so only geometry in front of
        // the point is searched.
        Point3d hom = Util3D.xform(wsXform, point, true);
        hom.z = 0;
        Point3d ray_org = Util3D.xform(swXform, hom, true);
        LineSeg3D ray = new LineSeg3D(ray_org, point);

        try {
	        for (IPickConfig config : d_geometry.getPickConfigs()) {
	            // trim the ray by the model's required clipping hull
	            LineSeg3D trimmed = trim(ray, config.getClippingRegion());
	            if (trimmed == null)
	                continue;
	            LineSegRTreeTest lines = new LineSegRTreeTest(trimmed.getP1(), trimmed.getP2());
	            IRayProxDetector prox = new RayProxDetector(ray_org, trimmed);
	            RaySearchResult search = new RaySearchResult(progress, d_geometry, Mode.SNAP, vfilt, trimmed, d_geometry, prox);
	            d_geometry.find(config, lines, search);
	        }
        } catch (HaltException e) {
        	// we just hit the first face... that is good enough info
        }
        
        // Null when no face lies between the screen and the point.
        return filter.occluder;
    }

    /**
     * Finds the ray to occluder distance if we know the face.
     * 
     * @param point The point
     * @param face  The core face
     * @param wsXform The world space to screen space matrix transform
     * @param swXform The inverse of the ws transform
     * @return The squared distance to an occluder if occluded, or NaN otherwise.
     */
    protected double findOccluderDistSq(TaskProgress progress, final Point3d point,
                                         IFace face, Matrix4d wsXform, Matrix4d swXform)
    {
        // Same ray as findOccluder, but tested against this one face only and not trimmed by any
        // clipping region.
        Point3d  hom = Util3D.xform(wsXform, point, true);
        hom.z = 0;
        Point3d ray_org = Util3D.xform(swXform, hom, true);
        LineSeg3D ray = new LineSeg3D(ray_org, point);
        
        LineSegRTreeTest lines = new LineSegRTreeTest(ray.getP1(), ray.getP2());
        final Point3d[] primIsect = new Point3d[]{ null };
        IIsectCollector output = new IIsectCollector() {
            @Override
            public void add(Object id, Point3d pt, GeomType searchType, IPrimitive prim) {
                // accept anything providing it's not the intersection point for this face
                if (pt.distance(point) > 1e-6) {
                    // The first hit farther than 1e-6 from the point ends the search.
                    primIsect[0] = pt;
                    throw new HaltException();
                }
            }

            @Override
            public void addInfinite(Object id, Point3d pt, GeomType searchType, IPrimitive prim) {
                add(id, pt, searchType, prim);
            }
            @Override
            public TaskProgress getProgress() {
                return progress;
            }
        };
        try {
            // note: the core face we start in may be a non-leaf so we still need to check for
            //       intersections.
            face.pickPoints(output, new DefaultFilter(GeomType.FACE), null, ray.p1, ray.p2, ray.getDirN(), lines);
        } catch (HaltException e) {
        	// we got the point
        }
        return primIsect[0] == null ? Double.NaN : primIsect[0].distanceSquared(point);
    }
    
    
    private static class OccludedPointIsectFilter extends DefaultFilter
    {
        private final IPickRoot d_pickRoot;
        private final Point3d   d_searchPoint;
        private final boolean   d_findClosest;
        public IsectInfo        occluder;
        
        public OccludedPointIsectFilter(IPickRoot pickRoot, Point3d searchPoint, boolean findClosest) {
            super(GeomType.FACE);
            d_pickRoot = pickRoot;
            d_searchPoint = searchPoint;
            d_findClosest = findClosest;
            occluder = null;
        }
        
        @Override
        public boolean acceptPickObject(Object obj) {
            return d_pickRoot.isOcclusionSource(obj);
        }
        
        @Override public boolean acceptIntersection(IsectInfo info) {
            double d = info.isectPoint.distance(d_searchPoint);
            if (d > 1e-6) {
                // Keeps the hit farthest from the search point. Along this ray, that is the one
                // nearest the ray origin at screen depth 0. Hits within 1e-6 of the point are
                // treated as the point's own surface and skipped.
                if (occluder == null || d > occluder.isectPoint.distance(d_searchPoint))
                    occluder = info;

                // Unwinds out of find(). The caller catches HaltException and returns the occluder
                // recorded above.
                if (!d_findClosest)
                    throw new HaltException();
            }
           // Always rejects, so the collector stays empty and the result is read from the occluder
           // field after the search.
           return false;
        }
    }
    
    private static class HaltException extends RuntimeException
    {
    }
    
    private class OcclusionFilter implements Predicate<IsectInfo>
    {
        private final TaskProgress     d_progress;
        private IsectInfo              d_firstFaceIsect;
        private Map<Point3d, Boolean>  d_occludedCache;
        private List<IsectInfo>        d_foundOccluders;
        // cache of xform we need to run the occluder logic
        private final Matrix4d         d_wsXform;
        private final Matrix4d         d_swXform;
        
        public OcclusionFilter(TaskProgress progress)
        {
            d_firstFaceIsect = null;
            d_occludedCache  = new HashMap<Point3d, Boolean>();
            d_foundOccluders = new ArrayList<IsectInfo>();
            d_progress       = progress;
            // The transforms are read once, so the view is assumed unchanged while this filter
            // runs.
            d_wsXform = d_view.getMatrix(Camera.MAT_WORLD_TO_SCREEN);
            d_swXform = d_view.getMatrix(Camera.MAT_SCREEN_TO_WORLD); 
        }
        
        @Override public boolean test(IsectInfo info)
        {
            Boolean occluded;
            // Once the task stops running, every remaining hit is rejected.
            if (!d_progress.isRunning()) {
                return false;
            }
            // Objects that are not occlusion targets always pass.
            if (!d_geometry.isOcclusionTarget(info.obj)) {
                return true;
            }
            // Keys are Point3d values, so equal coordinates share one cached answer.
            occluded = d_occludedCache.get(info.isectPoint);
            
            // if we haven't cached this one, we must calculate the occluder stuff
            if (occluded == null) {
                try {
                    // collect the occluders. each new point we use the existing occluders as filters
                    // to see if we can 'early out' of our logic.
                    for (IsectInfo occluder : d_foundOccluders) {
                        // Only occluders with a primitive are stored, and that primitive is used
                        // as an IFace.
                        double dist = findOccluderDistSq(d_progress, info.isectPoint, (IFace)occluder.prim, d_wsXform, d_swXform);
                        if (!Double.isNaN(dist)) {
                            occluded = true;
                            break;
                        }
                    }
    
                    if (occluded == null) {
                        IsectInfo occluder = findOccluder(d_progress, info.isectPoint, false, d_wsXform, d_swXform);
                        // An occluder without a primitive still counts as occluding but is not
                        // reused for later points.
                        if (occluder != null && occluder.prim != null) {
                            d_foundOccluders.add(occluder);
                        }
                        occluded = (occluder != null);
                    }
                    
                    d_occludedCache.put(info.isectPoint, occluded);
                } catch (HaltException e) {
                    // A halt escaping the search counts as occluded, and that answer is not
                    // cached.
                    occluded = true;
                }
            }
            return !occluded;
        }
    }
    
    /**
     * Simple class that rejects stuff which we can deduce isn't visible.
     * Basically - if it's a reference, reject if it's not visible.
     */
    private static class VisibilityFilter implements IIsectFilter
    {
        private final IPickRoot   d_display;
        private final IIsectFilter d_baseFilter;
        
        public VisibilityFilter(IIsectFilter baseFilter, IPickRoot display)
        {
            d_display = display;
            d_baseFilter = baseFilter;
        }
        
        @Override
        public boolean acceptIntersection(IsectInfo info) {
            return d_baseFilter.acceptIntersection(info);
        }
        
        @Override
        public boolean acceptGeomType(Object obj, GeomType type)
        {
            // we always fail wireframes for faces
            if (obj != null && type == GeomType.FACE && d_display.isWireframe(obj)) {
                return false;
            }
            
            if (!d_baseFilter.acceptGeomType(obj, type)) {
                return false;
            }
            return true;
        }
        
        @Override
        public boolean acceptPickObjType(Class<?> objType) {
            return d_baseFilter.acceptPickObjType(objType);
        }
        
        @Override
        public boolean acceptPickObject(Object obj)
        {
            if (!d_baseFilter.acceptPickObject(obj)) {
                return false;
            }
            // The base filter decides first, then visibility.
            return d_display.isVisible(obj);
        }
    }
    
    public static class IsectCollector implements IIsectCollector
    {
        private final TaskProgress d_progress;
        private final IPickRoot    d_pickRoot;
        private final IIsectFilter d_searchFilter;
        private final List<IsectInfo> d_points;
        private final IRayProxDetector d_proxDet;

        public IsectCollector(TaskProgress progress, IPickRoot pickRoot, IIsectFilter searchFilter, IRayProxDetector proxDet)
        {
            d_pickRoot = pickRoot;
            d_searchFilter = searchFilter;
            d_progress = progress;
            d_proxDet = proxDet;
            d_points = new ArrayList<IsectInfo>();
        }
        
        @Override
        public TaskProgress getProgress() {
            return d_progress;
        }
        
        public List<IsectInfo> getIsects() {
            return d_points;
        }

        /**
         * Does nothing. Hits are recorded only through the add methods that take a primitive.
         */
        @Deprecated
        public final void add(Object obj, Point3d pos, GeomType searchType) {
        }
        
        @Override
        public void addInfinite(Object obj, Point3d pos, GeomType searchType, IPrimitive prim)
        {
            add(obj, pos, searchType, prim, true);
        }

        @Override
        public void add(Object obj, Point3d pos, GeomType searchType, IPrimitive prim) {
            add(obj, pos, searchType, prim, false);
        }
        
        public void add(Object obj, Point3d pos, GeomType searchType, IPrimitive prim, boolean infinite)
        {
            d_progress.check();
            
            RayPointProx prox = d_proxDet.getProximity(pos, infinite);
            // Hits the proximity detector rejects are dropped before any filtering.
            if (prox != null) {
                // downgrade wireframe objects automatically to avoid the user seeing wireframes
                if ((searchType == GeomType.FACE_EDGE || searchType == GeomType.FACE_VERTEX) && d_pickRoot.isWireframe(obj))
                {
                    if (searchType == GeomType.FACE_EDGE)
                        searchType = GeomType.EDGE;
                    else
                        searchType = GeomType.VERTEX;
                }
    
                IsectInfo info = new IsectInfo(searchType, obj, pos, prim, prox);
                if (d_searchFilter.acceptIntersection(info)) {
                    d_points.add(info);
                }
            }
        }
    }
    
    /**
     * Collects pickable objects for a box query.
     */
    public static class BoxCollector implements IBoxCollector
    {
        private final BoxSearchResult d_result;
        
        public BoxCollector(BoxSearchResult result)
        {
            d_result = result;
        }
        
        @Override
        public void add(Object obj) {
            add(obj, null);
        }
        
        public void add(Object obj, GeomType searchType)
        {
            // The search type is ignored, and every object goes to the result list.
            d_result.d_objs.add(obj);
        }
    }
    
    private static class RaySearchResult implements IResult<IPickable>
    {
        private final IPickRoot       d_pickRoot;
        private final TaskProgress    d_progress;
        private final ITest<AABox>    d_tester;
        private final LineSeg3D       d_ray;
        private final Vector3d        d_rayDirN;
        private final IsectCollector  d_isectCollector;
        
        public RaySearchResult(TaskProgress progress, IPickRoot pickRoot, Mode searchMode, IIsectFilter searchFilter, LineSeg3D ray, 
        		               IPickRoot collectorRoot, IRayProxDetector proxDet)
        {
            // Uses the segment itself as the node test.
            this(progress, pickRoot, searchMode, searchFilter, ray, new LineSegRTreeTest(ray.p1, ray.p2), collectorRoot, proxDet);
        }
        
        public RaySearchResult(TaskProgress progress, IPickRoot pickRoot, Mode searchMode, IIsectFilter searchFilter, LineSeg3D ray, 
                               ITest<AABox> tester, IPickRoot collectorRoot, IRayProxDetector proxDet)
        {
            d_pickRoot = pickRoot;
            d_progress = progress;
            d_tester = tester;
            d_ray = ray;
            d_rayDirN = d_ray.getDirN();
            d_isectCollector = new IsectCollector(progress, collectorRoot, searchFilter, proxDet);
        }
        
        public IsectCollector getResult()
        {
            return d_isectCollector;
        }
        
        public List<IsectInfo> getIsects() {
            return d_isectCollector.getIsects();
        }

        @Override
        public void mark(IPickable item, Containment rc)
        {
            d_progress.check();
            d_pickRoot.pickPoints(item, d_isectCollector, d_isectCollector.d_searchFilter, d_ray.p1, d_ray.p2, d_rayDirN, d_tester);
        }        
    }
    
    /**
     * Represents an arbitrary determination of proximity of the ray to the point
     */
    private interface IRayProxDetector
    {
        public RayPointProx getProximity(Point3d p, boolean forceProximityCheck);
    }
    
    private static class RayTolProxDetector implements IRayProxDetector
    {
        private final ConvexHull  d_infTolFrustum;
        private final ConvexHull  d_tolFrustum;
        private final Point3d     d_rayOriginWorld;
        private final Point2d     d_rayOriginSc; // screen coords
        private final double      d_tolScrSq;    // screen tolerance

        private final Matrix4d    d_wsXform;
        
        public RayTolProxDetector(View view, Point3d rayOriginWorld, Point2d rayOriginSc, double tolSc, ConvexHull tolFrustum)
        {
            d_rayOriginWorld = rayOriginWorld;

            // compute the shot frustum from focus point (without floor)
            d_infTolFrustum = view.toInfiniteFrustum(rayOriginSc, tolSc);

            d_tolFrustum = tolFrustum;
            d_rayOriginSc = rayOriginSc;
            d_tolScrSq = tolSc*tolSc;
            
            d_wsXform = view.getMatrix(Camera.MAT_WORLD_TO_SCREEN);
        }
        
        public RayPointProx getProximity(Point3d worldPoint, boolean forceIntersectionTest)
        {
            RayPointProx prox = testTolerance(worldPoint);
            if (prox == null)
                return null;
            // Infinite items are tested against the frustum without a far bound, finite ones
            // against the clipped tolerance frustum, both to 1e-6.
            if ((forceIntersectionTest && d_infTolFrustum.contains(worldPoint, 1e-6))
                || (!forceIntersectionTest && d_tolFrustum.contains(worldPoint, 1e-6)))
                return prox;
            return null;
        }
        
        private RayPointProx testTolerance(Point3d worldPoint)
        {
            Point3d sc = Util3D.xform(d_wsXform, worldPoint, true);
            double dx = sc.x - d_rayOriginSc.x;
            double dy = sc.y - d_rayOriginSc.y;
            // For example, tolerance 4 gives d_tolScrSq 16. A point projecting 3 px right and 3 px
            // down has distSq 18 and is rejected; one 2 and 3 px off has 13 and is kept.
            double distSq = dx*dx + dy*dy;
            
            if (distSq > d_tolScrSq)
                return null;
            
            double distW = d_rayOriginWorld.distance(worldPoint);
            if (Double.isNaN(distW) || Double.isNaN(distSq)) {
                assert(false);
                return null;
            }
            // Proximity is the world distance from the ray origin plus the squared screen offset.
            return new RayPointProx(distW, distSq);
        }
    }
    
    private static class RayProxDetector implements IRayProxDetector
    {
        private final Point3d              d_rayOriginWorld;
        private final LineSeg3D            d_ray;
        private final Vector3d             d_rayDir;
        private final double               d_rayLen;
        
        public RayProxDetector(Point3d rayOriginWorld, LineSeg3D ray)
        {
            d_rayOriginWorld = rayOriginWorld;

            d_ray = ray;
            d_rayDir = ray.getDir();
            d_rayLen = ray.length();
        }
        
        public RayPointProx getProximity(Point3d worldPoint, boolean findClosest)
        {
            double t = Inter3D.nearestTOnLine(d_ray.p1, d_rayDir, worldPoint);
            // Points whose nearest parameter falls outside [0, 1] of the trimmed segment, beyond
            // 1e-9, lie outside the clipped ray.
            if (theUtil.lt0(t, 1e-9)
               || theUtil.gt(t, 1, 1e-9))
            {
                return null;
            }

            Point3d proxPoint = Util3D.linePoint(d_ray.p1, d_rayDir, t);
            // Only points within 1e-9 of the line count as hits. The second argument does not
            // affect the result.
            if (proxPoint.distance(worldPoint) > 1e-9)
                return null;

            // Distance from the untrimmed origin: the line parameter times the trimmed segment
            // length. For example, length 10 and parameter 0.3 give 3.
            t = Inter3D.nearestTOnLine(d_rayOriginWorld, d_rayDir, worldPoint)*d_rayLen;
            if (Double.isNaN(t)) {
                assert(false);
                return null;
            }
            // Exact ray hits always report a screen distance of 0.
            return new RayPointProx(t, 0);
        }
        
        private static boolean pointWithinSeg(Point3d point, Point3d origin, Vector3d dir, double epsilon)
        {
            double proj = Util3D.dot(dir, point);
            return theUtil.ge0(proj, epsilon) && theUtil.le(proj, 1, epsilon);
        }
    }
    
    private static class CHTest implements ITest<AABox>
    {
        public final ConvexHull ch;
        public final double   tol;
        
        public CHTest(ConvexHull ch) {
            this(ch, 1e-9);
        }
        
        public CHTest(ConvexHull ch, double tol) {
            this.ch = ch;
            this.tol = tol;
        }
        
        @Override public Containment test(AABox bounds) {
            return ch.test(bounds, tol);
        }
    }
    
    private static class BoxSearchResult implements IResult<IPickable>
    {
        public final List<Object>       d_objs;
        private final ConvexHull        d_tester;
        private final IIsectFilter      d_searchFilter;
        private final IPickRoot         d_display;
        private final BoxCollector      d_result;
        
        public BoxSearchResult(IIsectFilter searchFilter, ConvexHull testFrustum, IPickRoot display)
        {
            d_tester = testFrustum;
            d_objs = new ArrayList<Object>();
            d_searchFilter = searchFilter;
            d_display = display;
            d_result = new BoxCollector(this);
        }

        @Override
        public void mark(IPickable item, Containment rc) {
            // Items fully inside the hull are taken whole without per-element tests. Partly inside
            // items are tested element by element against the hull.
            switch (rc) {
                case INSIDE:
                    item.getAll(d_result, d_searchFilter);
                    break;
                default:
                    d_display.pickBox(item, d_result, d_searchFilter, d_tester);
                    break;
            }
        }        
    }

    private static class IsectSorter<T> implements Comparator<IsectInfo>
    {
    	/**
    	 * The arrays are indexed by ordinal, so GeomType must have at most six constants. Any type
    	 * not listed sorts with priority 0.
    	 */
    	private final static int[] s_snapTypePriorities = new int[6];// defaults 0
    	private final static int[] s_selTypePriorities  = new int[6];// defaults 0
    	static {
          s_snapTypePriorities[GeomType.VERTEX.ordinal()]       = 0;
          s_snapTypePriorities[GeomType.FACE_VERTEX.ordinal()]  = 0;
          s_snapTypePriorities[GeomType.EDGE.ordinal()]         = 1;
          s_snapTypePriorities[GeomType.FACE_EDGE.ordinal()]    = 1;
          s_snapTypePriorities[GeomType.FACE.ordinal()]         = 2;

          s_selTypePriorities[GeomType.VERTEX.ordinal()]       = 0;
          s_selTypePriorities[GeomType.EDGE.ordinal()]         = 1;
          s_selTypePriorities[GeomType.FACE.ordinal()]         = 2;
          s_selTypePriorities[GeomType.FACE_EDGE.ordinal()]    = 3;
          s_selTypePriorities[GeomType.FACE_VERTEX.ordinal()]  = 3;
    	}

        private final IPickRoot  d_geometry;
        private final int[]      d_searchPriorities;
        
    	public IsectSorter(Mode mode, IPickRoot geom) {
    		// SNAP ranks vertices, then edges, then faces, with face sub-elements tied to their
    		// plain kind. PICK puts face sub-elements after faces.
    		this.d_searchPriorities = (mode == Mode.SNAP ? s_snapTypePriorities : s_selTypePriorities);
    		this.d_geometry = geom;
    	}
    	@Override
    	public int compare(IsectInfo a, IsectInfo b) {
            int p1p = d_searchPriorities[a.searchType.ordinal()];
            int p2p = d_searchPriorities[b.searchType.ordinal()];

            if (p1p == p2p) {
            	// do the position compare with objects being on top
            	int cmp = a.prox.compareTo(b.prox);
            	if (cmp == 0)
            		cmp = (a.obj == b.obj ? 0 : d_geometry.compare(a.obj, b.obj));
            	return cmp;
            } else {
                // Lower priority values sort first.
                return p1p - p2p;
            }
    	}
    }
    
}
