/*
 * Drives handle manipulation from mouse and numeric input. A left press picks the best handle
 * under the cursor and starts a manipulation in ManipMgr at the hit point. Moves and drags then
 * feed the tool's constrained point into it, and a left release after a change, or a right press,
 * ends it with or without commit. A lazily created ValueEditor, attached while the function is
 * active, shows the offset from the start point and accepts typed distances or offsets, which are
 * snapped to the manipulation constraint before being applied. The snap mode and constraints
 * reported to the tool depend on whether a manipulation is running and whether the camera is
 * orthographic.
 */
package melvotra.scene3d.navtools;

import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.Unit;

import melvotra.geometry.Plane3d;
import melvotra.geometry.Util3D;
import melvotra.geometry.manip.IHandle;
import melvotra.gui.ValueEditor;
import melvotra.scene3d.gui.IOffset;
import melvotra.scene3d.gui.ValueEditorUtil;
import melvotra.scene3d.manip.ManipMgr;
import melvotra.scene3d.nativebuffered.OrthoCamera;
import melvotra.scene3d.picking.ConstraintUtil;
import melvotra.scene3d.picking.DefaultFilter;
import melvotra.scene3d.picking.GeomPicker;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.scene3d.picking.ISnapConstraint;
import melvotra.scene3d.picking.IsectInfo;
import melvotra.scene3d.picking.LineConstraint;
import melvotra.scene3d.picking.PlanarConstraint;
import melvotra.units.IUnitSrc;
import melvotra.units.UnitDouble;
import melvotra.units.UnitPoint3D;
import melvotra.util.Pair;
import melvotra.util.TaskProgress;
import melvotra.util.theUtil;

/**
 * Tool function for interacting with manipulator handles.
 */
public class ManipFunc extends AToolFunction<CursorTool> implements ValueEditor.IListener
{
    private final IToolController d_controller;
    private final ManipMgr d_manipMgr;
    private final GeomPicker d_picker;
    /**
     * Tolerance passed to the picker when looking for handles under the cursor.
     */
    private final double d_pickTol;
    private final IUnitSrc d_lenUnit;
    
    private ValueEditor d_valueEditor;
    
    /**
     * Set only between activate and deactivate; endManip resets the tool only while this is
     * non-null.
     */
    private CursorTool t_tool;
        
    public ManipFunc(IToolController controller,
                        ManipMgr manipMgr,
                        GeomPicker picker,
                        double pickTol,
                        IUnitSrc lenUnit)
    {
        d_controller = controller;
        d_manipMgr = manipMgr;
        d_picker = picker;
        d_pickTol = pickTol;
        d_lenUnit = lenUnit;
    }

    @Override
    public boolean isAltMenuAccessEnabled()
    {
        return false;
    }
    
    @Override
    public void activate(CursorTool t_tool)
    {
        this.t_tool = t_tool;
        // The first call creates the editor, bound to this tool's attached component.
        getValueEditor(t_tool).attach();
    }

    @Override
    public void deactivate(CursorTool t_tool)
    {
        getValueEditor(t_tool).detach();
        this.t_tool = null;
    }
    
    /**
     * The editor is created once and reused, so it stays bound to the component of the first tool
     * passed in. On creation it registers this object as its listener and is configured for the
     * length unit with the label OFFSET.
     */
    protected ValueEditor getValueEditor(CursorTool t_tool)
    {
        if (d_valueEditor != null)
        {
            return d_valueEditor;
        }
        
        d_valueEditor = new ValueEditor(t_tool.getAttachedComponent());
        d_valueEditor.addListener(this);
        ValueEditorUtil.configure(d_valueEditor, d_lenUnit, "OFFSET");
        return d_valueEditor;
    }
    
    @Override
    public Cursor getCursor(CursorTool t_tool)
    {
        return null;   
    }

    @Override
    public boolean showDragGuides(CursorTool t_tool)
    {
        return false;   
    }

    @Override
    public boolean isDrawable(CursorTool t_tool)
    {
        // Not drawn while the tool's current function is a CompositeFunc.
        return !(t_tool.getFunction() instanceof CompositeFunc);
    }        

    public Point3d getAngledSnapBasis(CursorTool t_tool)
    {
        // Null when no manipulation is running.
        return d_manipMgr.isManipulating() ? d_manipMgr.getManipBegin() : null;
    }
    
    @Override
    public Pair<SnapMode, IIsectFilter> getSnapInfo(CursorTool t_tool)
    {
        if (d_manipMgr.isManipulating())
        {
            // During a manipulation the selected handle's own mode and filter apply; if the handle
            // has none, ANY mode with no filter is used.
            Pair<SnapMode, IIsectFilter> sm_f = d_manipMgr.getSelectedHandle().getPickFilter();
            if (sm_f == null)
            {
                sm_f = new Pair<>(SnapMode.ANY, null);
            }
            return sm_f;
        }
        
        return super.getSnapInfo(t_tool);   
    }
    
    @Override
    public void mousePressed(CursorTool t_tool, MouseEvent e)
    {
        if (e.getButton() == MouseEvent.BUTTON1)
        {
            // A manipulation starts only when none is running and the manager allows one. The pick
            // also sets the selected handle, and the manipulation begins at the exact hit point.
            if (!d_manipMgr.isManipulating() && d_manipMgr.canManipulate())
            {
                IsectInfo ii = findHighlightHandle(t_tool);
                if (ii != null && d_manipMgr.getSelectedHandle() != null)
                {
                    d_manipMgr.begin(ii.isectPoint);
                    updateManip(t_tool);
                    t_tool.repaintSurface();
                }
            }
        }
        else if (e.getButton() == MouseEvent.BUTTON3)
        {
            // The right button ends any running manipulation without committing.
            endManip(t_tool, false);        
        }
    }

    @Override
    public void mouseReleased(CursorTool t_tool, MouseEvent e)
    {
        if (e.getButton() == MouseEvent.BUTTON1)
        {
            // A left release commits only if the manipulation changed something; otherwise the
            // manipulation stays running, so later moves still drive it.
            if (d_manipMgr.isManipulating() && d_manipMgr.isModified())
            {
                endManip(t_tool, true);
            }
        }
    }

    @Override
    public void mouseMoved(CursorTool t_tool, MouseEvent e)
    {
        modify(t_tool, e);
    }

    @Override
    public void mouseDragged(CursorTool t_tool, MouseEvent e)
    {
        modify(t_tool, e);
    }
    
    protected IsectInfo findHighlightHandle(CursorTool t_tool)
    {
        IsectInfo ii_handle = null;
        if (d_manipMgr.canManipulate())
        {
            DefaultFilter df = new DefaultFilter(IHandle.class);
            Collection<IsectInfo> iis = d_picker.pick(    new TaskProgress(),
                                                        GeomPicker.Mode.PICK,
                                                        t_tool.getP1().referenceSnapSc,
                                                        d_pickTol,
                                                        df);

            // With an orthographic camera, handles whose constraint conflicts with the view plane
            // are dropped; with any other camera the constraint is null and nothing is filtered.
            PlanarConstraint orthoc = (t_tool.getView().getCamera() instanceof OrthoCamera) ? new PlanarConstraint(t_tool.getView().getCamera().getViewPlane()) : null;
            List<IsectInfo> goodInfo = new ArrayList<>();
            // Only consider hits at the same point and of the same search type as the first one
            for (IsectInfo ii : iis)
            {
                Point3d ip = ii.isectPoint;

                // The first accepted hit sets the reference, and the scan stops at the first later
                // hit whose point differs by more than 1e-9 or whose search type differs.
                if (goodInfo.isEmpty() || (goodInfo.get(0).isectPoint.epsilonEquals(ip, 1e-9) && goodInfo.get(0).searchType == ii.searchType))
                {
                    IHandle h = (IHandle) ii.obj;
                    ISnapConstraint h_c = h.getConstraint(ii.isectPoint);

                    if (!ConstraintUtil.conflict(orthoc, h_c))
                    {
                        goodInfo.add(ii);
                    }
                }
                else
                {
                    break;
                }
            }

            // Line constraints sort before planar ones, and planar ones before any other kind.
            // Between two lines, the one whose direction has the smaller absolute dot product with
            // the view vector comes first, so dots of 0.1 and 0.9 put the first line ahead. The
            // sort is stable, so ties keep the picker's order.
            Collections.sort(goodInfo, new Comparator<IsectInfo>()
            {
                @Override
                public int compare(IsectInfo iia, IsectInfo iib)
                {
                    ISnapConstraint ca = ((IHandle) iia.obj).getConstraint(iia.isectPoint);
                    ISnapConstraint cb = ((IHandle) iib.obj).getConstraint(iib.isectPoint);
                    int ra = rank(ca);
                    int rb = rank(cb);
                    if (ra != rb)
                    {
                        return ra - rb;
                    }
                    
                    if (ca instanceof LineConstraint && cb instanceof LineConstraint)
                    {
                        LineConstraint la = (LineConstraint) ca;
                        LineConstraint lb = (LineConstraint) cb;
                        Vector3d vec_towardCam = Util3D.normalize(t_tool.getView().getCamera().getViewVector());
                        return Double.compare(Math.abs(la.dir.dot(vec_towardCam)),
                                                Math.abs(lb.dir.dot(vec_towardCam)));
                    }
                    
                    return 0;
                }

                private int rank(ISnapConstraint c)
                {
                    if (c instanceof LineConstraint)
                    {
                        return 0;
                    }
                    else if (c instanceof PlanarConstraint)
                    {
                        return 1;
                    }
                    else
                    {
                        return 2;
                    }
                }
            });

            ii_handle = goodInfo.isEmpty() ? null : goodInfo.get(0);
        }

        IHandle h = (ii_handle != null) ? (IHandle) ii_handle.obj : null;
        // The selection is set on every call, to null when nothing qualified or manipulation is
        // not allowed, so hovering over empty space clears it.
        d_manipMgr.setSelectedHandle(h);
        return ii_handle;
    }
    
    @Override
    public ISnapConstraint getSnapConstraint(CursorTool t_tool)
    {
        if (d_manipMgr.isManipulating())
        {
            ISnapConstraint cnst = d_manipMgr.getManipConstraint();

            // If the manipulation is planar, this is an orthographic camera, and the
            // view vector lies in the manipulation plane, intersect the manipulation
            // constraint with the plane through the start point facing the camera.
            if (cnst instanceof PlanarConstraint && t_tool.getView().getCamera() instanceof OrthoCamera)
            {
                Vector3d n_view = Util3D.normalize(t_tool.getView().getCamera().getViewVector());
                Vector3d n_manip = ((PlanarConstraint) cnst).plane.getNormal();
                if (Util3D.testPerpendicular(n_view, n_manip, 1e-9))
                {
                    PlanarConstraint camc = new PlanarConstraint(new Plane3d(n_view, d_manipMgr.getManipBegin()));
                    try
                    {
                        // If the two constraints do not intersect, the exception is caught and the
                        // original planar constraint is kept.
                        cnst = ConstraintUtil.intersect(cnst, camc);
                    }
                    catch (ConstraintUtil.NoIntersectionException ex) {}
                }
            }

            // Without a constraint, an orthographic view moves in the plane through
            // the start point facing the camera, unless the pick filter is required.
            if (cnst == null && t_tool.getView().getCamera() instanceof OrthoCamera)
            {
                // If the handle's snap mode has requiresFilter set, this fallback is skipped and
                // the constraint stays null.
                if (d_manipMgr.getSelectedHandle().getPickFilter() == null || !d_manipMgr.getSelectedHandle().getPickFilter().v1.requiresFilter)
                {
                    Vector3d n_view = Util3D.normalize(t_tool.getView().getCamera().getViewVector());
                    cnst = new PlanarConstraint(new Plane3d(n_view, d_manipMgr.getManipBegin()));
                }
            }

            return cnst;
        }
        
        return null;   
    }
    
    @Override
    public ISnapConstraint getDefaultConstraint(CursorTool t_tool)
    {
        if (d_manipMgr.isManipulating())
        {
            // The tool suggests a planar constraint through the point where the manipulation
            // began.
            return t_tool.suggestPlanarContraint(d_manipMgr.getManipBegin());
        }        
        
        return null;   
    }
    
    protected void modify(CursorTool t_tool, MouseEvent e)
    {
        if (d_manipMgr.isManipulating())
        {
            try
            {
                CursorTool.SnapInfo p1 = t_tool.getP1();
                if (p1.constrained.isEmpty())
                {
                    // An empty constrained list jumps to the catch, so neither modify nor
                    // updateManip runs, but the repaint below still happens.
                    throw new Exception();
                }

                Point3d pos = p1.constrained.getLast();
                d_manipMgr.modify(pos);
                updateManip(t_tool);
            }
            catch (Exception e2)
            {
                
            }

            t_tool.repaintSurface();
        }
        else
        {
            // When no manipulation is running, moving only refreshes which handle is selected
            // under the cursor.
            findHighlightHandle(t_tool);
        }
    }
    
    /**
     * Handles the value editor commit after a numeric entry.
     * @param valEditor - Value editor that has changed.
     * @param doCommit - Boolean true to incorporate result into handle modification.
     */
    @Override
    public void valueEditorChanged(ValueEditor valEditor, boolean doCommit)
    {
        // A distance entry moves that far from the begin point along the direction from begin to
        // last; a relative offset is added to the begin point; an absolute offset is taken as the
        // position itself. For example, begin (0,0,0), last (3,4,0) and distance 10 give (6,8,0).
        Point3d manipBegin = d_manipMgr.getManipBegin();
        
        // Typed values are converted with the controller's first length unit.
        Unit lenUnit = d_controller.getLengthUnits()[0];
        
        IOffset offs = ValueEditorUtil.getOffset(valEditor);
        Point3d newPos = null;

        if (offs instanceof IOffset.Distance)
        {
            IOffset.Distance ioDist = (IOffset.Distance) offs;
            Vector3d vec = Util3D.vector(manipBegin, d_manipMgr.getManipLast());
            // A zero vector is left unnormalized, so scaling keeps it zero and the target equals
            // the begin point, which the distance check below then ignores.
            if (vec.lengthSquared() > 0)
            {
                vec.normalize();
            }
            vec.scale(ioDist.dist.getValue(lenUnit));
            newPos = Util3D.add(manipBegin, vec);
        }
        else if (offs instanceof IOffset.DirOffset)
        {
            IOffset.DirOffset dirOffs = (IOffset.DirOffset) offs;
            if (dirOffs.relative)
            {
                newPos = Util3D.add(manipBegin, dirOffs.offset.getPoint3dValue(lenUnit));
            }
            else
            {
                newPos = dirOffs.offset.getPoint3dValue(lenUnit);
            }
        }

        if (newPos == null)
        {
            return;
        }

        // Snap to the manipulation constraint, if there is one.
        if (d_manipMgr.getManipConstraint() != null)
        {
            // The typed position is projected onto the constraint.
            newPos = d_manipMgr.getManipConstraint().snapPoint(newPos);

            // No point on the constraint; ignore the entry.
            if (newPos == null)
            {
                return;
            }
        }

        // A target within 1e-9 of the begin point is ignored, and the manipulation is left as it
        // was.
        if (theUtil.eq0(manipBegin.distance(newPos), 1e-9))
        {
            return;
        }

        try
        {
            // If modify throws, the stack trace is printed and the entry is dropped without
            // committing or repainting.
            d_manipMgr.modify(newPos);
        }
        catch (Exception e2)
        {
            e2.printStackTrace();
            return;
        }

        if (doCommit)
        {
            endManip(t_tool, true);
        }
        
        valEditor.getAttachedComponent().repaint();
    }
    
    @Override
    public void cancel(CursorTool t_tool)
    {
        endManip(t_tool, false);   
    }
    
    private void endManip(CursorTool t_tool, boolean commit)
    {
        // Ending clears the selected handle and the editor even when the change is not committed;
        // the stored tool is reset whether or not a manipulation was running.
        if (d_manipMgr.isManipulating())
        {
            d_manipMgr.end(commit);
            d_manipMgr.setSelectedHandle(null);     
            ValueEditor editor = getValueEditor(t_tool);
            editor.clear();
            editor.getAttachedComponent().repaint();
        }

        if (this.t_tool != null)
        {
            this.t_tool.reset();
        }
    }
    
    public ManipMgr getManipMgr()
    {
        return d_manipMgr;
    }
    
    /**
     * Checks to see if is in the process of performing a manipulation.
     */
    public boolean isManipulating()
    {
        return d_manipMgr.isManipulating();
    }
    
    @Override
    public String getStatusMessage(CursorTool t_tool)
    {
        if (d_manipMgr.isManipulating())
        {
            return getManipMsg(t_tool);
        }
        else
        {
            // When no manipulation is running, shows the last constrained point, or the reference
            // snap if the constrained list is empty.
            return t_tool.toString(t_tool.getP1().constrained.isEmpty() ? t_tool.getP1().referenceSnap : t_tool.getP1().constrained.getLast());
        }
    }

    /**
     * Gets the manipulation message to display in the status bar.
     */
    protected String getManipMsg(CursorTool t_tool)
    {
        return getValueEditor(t_tool).getStatusMessage();
    }
    
    protected void updateManip(CursorTool t_tool)
    {
        ValueEditor valEditor = getValueEditor(t_tool);
        
        Point3d pos1 = d_manipMgr.getManipBegin();
        Point3d pos2 = d_manipMgr.getManipLast();
        
        // The editor receives three forms of the same motion: the straight-line distance, the
        // absolute current position, and the vector from begin to current marked as relative.
        Unit lenUnit = t_tool.getModelView().getLengthUnits()[0];
        
        ValueEditorUtil.setOffset(valEditor, new IOffset.Distance(new UnitDouble(pos1.distance(pos2), lenUnit)), false);
        
        ValueEditorUtil.setOffset(valEditor, new IOffset.DirOffset(new UnitPoint3D(pos2, lenUnit), false), false);
        
        Vector3d vec = Util3D.vector(pos1, pos2);
        ValueEditorUtil.setOffset(valEditor, new IOffset.DirOffset(new UnitPoint3D(vec, lenUnit), true), false);
    }    
}
