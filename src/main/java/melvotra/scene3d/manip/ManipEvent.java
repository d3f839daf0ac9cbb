/*
 * An immutable event that a manipulation manager sends to report a stage of manipulation. Each
 * static factory sets the type and fills only the field that event needs, leaving the rest null or
 * false. Listeners read the type first, then the matching getter: the commit flag and new geometry
 * for an ended manipulation, the previous source for a source change, and the previous handle for
 * a handle change.
 */
package melvotra.scene3d.manip;

import melvotra.geometry.IMutableGeomSrc;
import melvotra.geometry.manip.IHandle;
import melvotra.geometry.objs.IGeom;

public class ManipEvent {
	private final ManipMgr d_mgr;
	private final Type d_type;
	private final boolean d_committed;
	private final IGeom d_newGeom;
	private final IHandle d_oldHandle;
	private final IMutableGeomSrc d_oldSource;

	/**
	 * Start and handle-modified events carry nothing beyond the manager and their type.
	 */
	public static ManipEvent manipStarted(ManipMgr mgr) {
		return new ManipEvent(mgr, Type.MANIP_STARTED, false, null, null, null);
	}

	public static ManipEvent handlesModified(ManipMgr mgr) {
		return new ManipEvent(mgr, Type.HANDLES_MODIFIED, false, null, null, null);
	}

	/**
	 * Only this factory sets the commit flag and the new geometry, and the geometry may be null.
	 */
	public static ManipEvent manipEnded(ManipMgr mgr, boolean committed, IGeom newGeom) {
		return new ManipEvent(mgr, Type.MANIP_ENDED, committed, newGeom, null, null);
	}

	public static ManipEvent sourceChanged(ManipMgr mgr, IMutableGeomSrc oldSource) {
		return new ManipEvent(mgr, Type.SOURCE_CHANGED, false, null, null, oldSource);
	}
	
	public static ManipEvent activeHandleChanged(ManipMgr mgr, IHandle oldHandle) {
		return new ManipEvent(mgr, Type.ACTIVE_HANDLE_CHANGED, false, null, oldHandle, null);
	}
	
	/**
	 * The constructor is private, so the factories are the only way to build an event.
	 */
	private ManipEvent(ManipMgr mgr, Type type, boolean committed, IGeom newGeom, IHandle oldHandle, IMutableGeomSrc oldSource) {
		d_mgr = mgr;
		d_type = type;
		d_committed = committed;
		d_newGeom = newGeom;
		d_oldHandle = oldHandle;
		d_oldSource = oldSource;
	}
	
	/**
	 * Gives the manager that raised the event, which listeners can query for its current state.
	 */
	public ManipMgr getSource() {
		return d_mgr;
	}
	
	public Type getType() {
		return d_type;
	}
	
	public boolean isCommitted() {
		return d_committed;
	}
	
	public IHandle getOldHandle() {
		return d_oldHandle;
	}
	
	public IMutableGeomSrc getOldSource() {
		return d_oldSource;
	}
	
	/**
	 * @return the new geometry of a {@link Type#MANIP_ENDED} event, or {@code null}
	 */
	public IGeom getNewGeom() {
		return d_newGeom;
	}
	
	/**
	 * Tells listeners which getters carry data for an event.
	 */
	public enum Type {
		/**
		 * Manipulation started
		 */
		MANIP_STARTED,
		/**
		 * Manipulation ended, possibly with new geometry
		 */
		MANIP_ENDED,
		/**
		 * The manip handles for the current source have been modified.
		 */
		HANDLES_MODIFIED,
		/**
		 * Source has been changed
		 */
		SOURCE_CHANGED,
		/**
		 * New current handle specified
		 */
		ACTIVE_HANDLE_CHANGED,
	}
}
