package melvotra.scene3d.manip;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.vecmath.Point3d;

import melvotra.geometry.IMutableGeomSrc;
import melvotra.geometry.manip.IHandle;
import melvotra.geometry.manip.IManipulatable;
import melvotra.geometry.objs.IGeom;
import melvotra.scene3d.IDisplayMgr;
import melvotra.scene3d.picking.ISnapConstraint;

/**
 * Tracks one source object, the handles generated from its geometry and the selected handle.
 * During a drag, edits go to a clone of the source shown in its place, and listeners are held
 * through weak references.
 */
public class ManipMgr {
	private final IDisplayMgr<Object> d_dispMgr;	
	private IMutableGeomSrc d_source;
	private IMutableGeomSrc d_sourceClone;
	private Collection<IHandle> d_handles;
	private IHandle d_currHandle;
	private ManipInfo d_manipInfo;
	private boolean d_modified;
	private final List<WeakReference<IManipListener>> d_listeners;
	
	public ManipMgr(IDisplayMgr<Object> dispMgr) {
		d_dispMgr = dispMgr;
		d_source = null;
		d_handles = Collections.emptyList();
		d_currHandle = null;
		d_manipInfo = null;
		d_modified = false;
		d_listeners = new ArrayList<WeakReference<IManipListener>>();
	}	
	
	public void addListener(IManipListener l) {
		// Cleared references are pruned while scanning, and identity comparison keeps the same
		// listener from being registered twice.
		for (Iterator<WeakReference<IManipListener>> it = d_listeners.iterator(); it.hasNext();) {
			IManipListener ll = it.next().get();
			if (ll == null)
				it.remove();
			else if (ll == l)
				return;
		}
		d_listeners.add(new WeakReference<IManipListener>(l));
	}
	
	public void removeListener(IManipListener l) {
		for (Iterator<WeakReference<IManipListener>> it = d_listeners.iterator(); it.hasNext();) {
			IManipListener ll = it.next().get();
			if (ll == null)
				it.remove();
			else if (ll == l) {
				it.remove();
				// One match is enough because addListener never stores a listener twice.
				break;
			}
		}
	}
	
	public IManipListener[] getListeners() {
		List<IManipListener> listeners = new ArrayList<IManipListener>(d_listeners.size());
		for (WeakReference<IManipListener> ref : d_listeners) {
			IManipListener l = ref.get();
			if (l != null)
				listeners.add(l);			
		}		
		return listeners.toArray(new IManipListener[listeners.size()]);		
	}
	
	protected void fireEvent(ManipEvent e) {
		// Dispatches over a snapshot so listeners may add or remove listeners while being
		// notified.
		IManipListener[] listeners = getListeners();
		for (IManipListener l : listeners)
			l.manipChanged(e);		
	}

	public IDisplayMgr<Object> getDisplayMgr() {
		return d_dispMgr;
	}
	
	/**
	 * Return the object currently selected object for manipulation.
	 * This may be {@code null} if nothing is selected to manipulate.
	 * 
	 * @return current manip object, possibly {@code null}
	 */
	public IMutableGeomSrc getCurrentManipObj() {
		return d_source;
	}
	
	/**
	 * Return the current target of the manipulator handles.
	 * 
	 * @return the selected handle to target
	 */
	public IHandle getSelectedHandle() {
		return d_currHandle;
	}

	/**
	 * Set the object to manipulate, {@code null} to manipulate nothing.
	 * See caveats for return value of {@link #getCurrentManipObj()}.
	 * 
	 * @param source source entity to manipulate, possibly {@code null}
	 */
	public void setSource(IMutableGeomSrc source) {
		if (d_source == source)
			return;
		
		IMutableGeomSrc oldSource = d_source;
		// Assigned before rebuilding handles because setSelectedHandle asserts a non-null source
		// whenever a handle is selected.
		d_source = source;
		updateSource(source);
		fireEvent(ManipEvent.sourceChanged(this, oldSource));		
	}

	/**
	 * Reupdate the current manip object source
	 */
	public void updateSource(IMutableGeomSrc newSource) {		
		// Read before the rebuild, since end(false) below clears the manipulation state.
		boolean manipulating = isManipulating();
		d_handles = Collections.emptyList();
		IHandle handle = null;
		if (newSource != null) {
			IHandle oldHandle = d_currHandle;
			Collection<? extends IHandle> newHandles = generateHandles(newSource, newSource.getGeom());
			d_handles = new ArrayList<IHandle>(newHandles.size());
			for (IHandle h : newHandles) {
				if (h.equals(oldHandle)) {
					// keep the handle being manipulated in place of its regenerated twin
					if (manipulating)
						h = oldHandle;
					// Clearing oldHandle makes only the first equal handle take over the
					// selection.
					handle = h;
					oldHandle = null;
				}

				d_handles.add(h);
			}

		}
		fireEvent(ManipEvent.handlesModified(this));
		// If the selected handle has no counterpart after a rebuild during a drag, the drag is
		// ended without committing before the selection is cleared.
		if (d_currHandle != handle) {
			if (manipulating && handle == null) {
				System.err.println("Lost current manip handle");
				end(false);
			}
			setSelectedHandle(handle);
		}
	}

	/**
	 * Get manipulation handles for the current object.  These are non-{@code null}.
	 * 
	 * @return the current manipulation handles
	 */
	public Collection<IHandle> getCurrentHandles() {
		return d_handles;
	}

	/**
	 * Tests whether there's an object to manipulate.  This is equivalent
	 * to testing whether {@link #getCurrentManipObj()} is {@code null}
	 * 
	 * @return whether there is an object to manipulate
	 */
	public boolean canManipulate() {
		return d_source != null;
	}

	public boolean isManipulating() {
		return d_manipInfo != null;
	}
	
	/**
	 * Test whether the given object is being manipulated
	 * 
	 * @param obj the object to test
	 * @return whether it is being manipulated now
	 * @see #isManipulating()
	 */
	public boolean isManipulating(Object obj) {
		return isManipulating() && (d_source == obj || d_sourceClone == obj);
	}
	
	/**
	 * @return the location where manipulation began
	 */
	public Point3d getManipBegin() {
		return d_manipInfo != null ? d_manipInfo.origLoc : null;
	}
	
	/**
	 * @return the last location of modification
	 */
	public Point3d getManipLast() {
		return d_manipInfo != null ? d_manipInfo.lastLoc : null;
	}
	
	/**
	 * 
	 * @return the current snapping constraint, or {@code null}
	 */
	public ISnapConstraint getManipConstraint() {
		return d_manipInfo != null ? d_manipInfo.constraint : null;
	}

	public boolean isModified() {
		return d_modified;
	}

	/**
	 * Set the current target of the manipulator handles.  {@code null} means no
	 * current handle.
	 * 
	 * @param h the target for the handles, or {@code null}
	 */
	public void setSelectedHandle(IHandle h) {
		// A non-null handle must be one of the current handles of a non-null source.
		assert (h == null || (d_source != null && d_handles.contains(h)));		
		if (d_currHandle == h)
			return;
		
		IHandle oldHandle = d_currHandle;
		d_currHandle = h;
		fireEvent(ManipEvent.activeHandleChanged(this, oldHandle));
	}
	
	/**
	 * Begin manipulation
	 */
	public void begin(Point3d cursor) {
		assert (d_source != null && d_currHandle != null);
		// The clone is displayed and edited during the drag while the original is taken out of the
		// scene; end() reverses both steps.
		d_sourceClone = (IMutableGeomSrc)d_source.clone();
		d_dispMgr.addDisplays(Arrays.asList(d_sourceClone));
		d_dispMgr.removeFromScene(Arrays.asList(d_source));
		
		// let the handle begin its thing
 		Point3d start = cursor;
 		IGeom oldGeom = d_sourceClone.getGeom();
 		ISnapConstraint constr = d_currHandle.getConstraint(start);
		d_currHandle.begin(start, constr);
		
		// record start information
		d_manipInfo = new ManipInfo(oldGeom, start, constr);		
		
		fireEvent(ManipEvent.manipStarted(this));
	}
	
	/**
	 * Perform temporary modification of the active manip object.  Does nothing
	 * if a modification cannot be determined.
	 */
	public void modify(Point3d cursor) throws Exception {
		assert (isManipulating());
		
		// update last location
		d_manipInfo.lastLoc = cursor;
		
		// modify temporarily
		Object result = d_currHandle.modify(cursor);
		
 		// set the modified geom to the source clone
		if (result instanceof IGeom) {
			d_modified = true;
			d_sourceClone.setGeom((IGeom)result);	
			d_dispMgr.updateDisplays(Arrays.asList(d_sourceClone));
			// Rebuilds the handles from the clone's new geometry. The handle being dragged stays
			// selected because a drag is in progress.
			updateSource(d_sourceClone);
		}
	}
	
	/**
	 * End the current (possibly temporary) manipulation.
	 */
	public void end(boolean commit) {
		assert (isManipulating());
		
		// A commit happens only if at least one modify() produced geometry and the handle's end()
		// also returns geometry.
		commit &= d_modified;
		d_modified = false;
		// Cleared before the handles are rebuilt, so the updateSource call below, or the one that
		// invoked end(false), does not end the manipulation a second time.
		d_manipInfo = null;
		
		// retrieve new geom from handle
		IGeom newGeom = null;
		Object result = d_currHandle.end();
		if (result instanceof IGeom)
			newGeom = (IGeom)result;
		else
			commit = false;	

		// remove clone
		d_dispMgr.removeDisplays(Arrays.asList(d_sourceClone));
		d_sourceClone = null;
		d_dispMgr.addToScene(Arrays.asList(d_source));
		fireEvent(ManipEvent.manipEnded(this, commit, newGeom));
		
		// temporary objects don't have modified geometry
		if (!commit)
			updateSource(d_source);
	}

	/**
	 * Return whether the given entity can be manipulated
	 * 
	 * @param e entity to test
	 * @return whether the given entity can be manipulated
	 */
	public static boolean canManipulate(IMutableGeomSrc e) {
		// e must not be null, because its geometry is read directly.
		if (e.getGeom() instanceof IManipulatable)
			return true;
		else
			return !generateHandles(e, e.getGeom()).isEmpty();
	}

	/**
	 * Generate handles for the source, if supported.
	 * 
	 * @param e entity being handled
	 * @param o current geometry of the entity
	 * @return the generated handles, or an empty collection
	 */
	private static Collection<? extends IHandle> generateHandles(IMutableGeomSrc e, IGeom o) {
		if (o instanceof IManipulatable)
			return ((IManipulatable)o).generateManipHandles();
		else
			return Collections.emptyList();
	}
	
	/**
	 * Internal manipulation representation
	 */	
	protected static class ManipInfo {
		public final IGeom oldGeom;
		public final Point3d origLoc;
		public final ISnapConstraint constraint;
		public Point3d lastLoc;
		
		public ManipInfo(IGeom oldGeom, Point3d origLoc, ISnapConstraint constraint) {
			this.oldGeom = oldGeom;
			this.origLoc = origLoc;
			this.constraint = constraint;
			// Until the first modify(), the last location equals the starting location.
			this.lastLoc = origLoc;
		}
	}
}
