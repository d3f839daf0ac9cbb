/*
 * Turns mouse and key input on a 3D render component into snapped world points, and draws guide
 * graphics for them. Each enter, move and drag goes through updateMovement: a PointSnapper picks
 * near the cursor, snapConstraint projects the hit (or the bare cursor) through the locked, set
 * and default constraints, and setSnap stores the resulting SnapInfo in d_p1 (and in d_p0 on a
 * press). updateDisplay3d then rebuilds the guide actors in the first tool scene, and
 * writeNativeData serializes the cursor state for the native renderer. Handlers bracket their work
 * with pauseRepaint/resumeRepaint, which dereference d_view, so setView must run before any input
 * arrives. An optional IToolFunction receives every event and can override the cursor, snap mode,
 * constraints and drawability.
 */
package melvotra.scene3d.navtools;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.text.NumberFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.function.Predicate;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.Unit;

import melvotra.geometry.Box3d;
import melvotra.geometry.ConvexHull;
import melvotra.geometry.Inter3D;
import melvotra.geometry.Plane3d;
import melvotra.geometry.Util3D;
import melvotra.geometry.objs.GeomUtil;
import melvotra.gui.colorscheme.ColorMgr;
import melvotra.gui.guiUtil;
import melvotra.gui.tool.IToolListener;
import melvotra.gui.tool.Tool;
import melvotra.gui.tool.ToolAdapter;
import melvotra.io.nativexfer.INativeStream;
import melvotra.io.nativexfer.NativelyMirroredHelper;
import melvotra.scene3d.SceneColors;
import melvotra.scene3d.nativebuffered.Camera;
import melvotra.scene3d.nativebuffered.GenericActor;
import melvotra.scene3d.nativebuffered.IRenderable;
import melvotra.scene3d.nativebuffered.ModelScene;
import melvotra.scene3d.nativebuffered.OrthoCamera;
import melvotra.scene3d.nativebuffered.RenderComponent;
import melvotra.scene3d.nativebuffered.View;
import melvotra.scene3d.picking.CompositeIsectFilter;
import melvotra.scene3d.picking.ConstraintUtil;
import melvotra.scene3d.picking.DefaultFilter;
import melvotra.scene3d.picking.GeomPicker;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.scene3d.picking.ISnapConstraint;
import melvotra.scene3d.picking.IsectInfo;
import melvotra.scene3d.picking.LineConstraint;
import melvotra.scene3d.picking.PlanarConstraint;
import melvotra.units.UnitDouble;
import melvotra.util.FilteredCollection;
import melvotra.util.Pair;
import melvotra.util.TaskProgress;
import melvotra.util.theUtil;

/**
 * A tool that takes point input with snapping and draws guide graphics while
 * points are being selected. It is activated when the tool is started and
 * deactivated when finished or cancelled; mouse and key input is forwarded to
 * the optional tool function.
 */
public class CursorTool extends ToolAdapter implements Tool, IRenderable {
   /**
    * Tolerance modes for aboveTolerance: X_OR_Y passes when either axis moved PIXEL_TOL pixels,
    * X_AND_Y needs both axes, and any other value makes aboveTolerance return true.
    */
   public static final int TOLMODE_X_OR_Y = 0;
   public static final int TOLMODE_X_AND_Y = 1;

   /**
    * PIXEL_TOL is the screen-pixel distance used for drag detection; SNAP_PIXEL_TOL is the pick
    * radius in pixels passed to GeomPicker and converted to world length by getTolWorld.
    */
   public static final double PIXEL_TOL = 2;
   public static final double SNAP_PIXEL_TOL = 10;

   private static final int CURSOR_SIZE = 4;

   /**
    * Escape cancels in keyPressed, a held Alt makes isSnapEnabled false, and a held Shift makes
    * updateLockedConstraint freeze the current constraint.
    */
   public static final int CANCEL_KEY = KeyEvent.VK_ESCAPE;
   public static final int FINISH_KEY = KeyEvent.VK_ENTER;
   public static final int DISABLE_SNAP_KEY = KeyEvent.VK_ALT;
   public static final int MODIFIER_KEY = KeyEvent.VK_CONTROL;
   public static final int CONSTRAIN_KEY = KeyEvent.VK_SHIFT;

   /**
    * Substituted when the pointer is hidden and no other cursor is supplied; updateMouseProps
    * recognises it by identity.
    */
   private static final Cursor INVIS_CURSOR =
      guiUtil.createTeciCursor("Blank", "blank16.gif", 0, 0);

   /**
    * Optional; when null, every forwarding step is skipped and the defaults of this class apply.
    */
   private IToolFunction d_toolFunc;

   /**
    * Explicit snap mode and filter from setSnapInfo; when non-null it takes precedence over the
    * tool function in getSnapInfo.
    */
   private Pair<SnapMode, IIsectFilter> d_snapInfo;
   /**
    * Explicit constraint from setSnapConstraint; when non-null it takes precedence over the tool
    * function in getSnapConstraint.
    */
   private ISnapConstraint d_setConstraint;
   /**
    * A pending snap future paired with the snapper that can cancel it. While it is set,
    * writeNativeData reports the raw cursor position, and a completion task applies its result
    * only if v1 still matches that task's future.
    */
   private Pair<Future<SnapResult>, PointSnapper> d_snapTask;

   /**
    * d_p0 holds the snap captured at the last mouse press and d_p1 the latest snap; each is
    * replaced wholesale because SnapInfo is immutable.
    */
   private SnapInfo d_p0;
   private SnapInfo d_p1;

   /**
    * Constraint frozen while Shift is held. snapConstraint applies it before the set constraint,
    * updateDisplay3d draws it with a thicker line, and the pick filter rejects snaps that conflict
    * with it.
    */
   private ISnapConstraint d_lockedConstraint;

   /**
    * Set by enter, move and drag and cleared by exit; it feeds isDrawable.
    */
   private boolean d_mouseIn;

   private boolean d_active = false;
   private boolean d_cancelOnRightClick = true;
   /**
    * Key codes and mouse buttons currently down. updatePressedModifiers rebuilds the modifier keys
    * and buttons from each event's mask, and key press/release also add or remove the exact key
    * code.
    */
   private Set<Integer>/*<KeyEvent VK*/ d_pressedKeys = new HashSet<Integer>(4);
   private Set<Integer>/*<MouseEvent BTN#*/ d_pressedBtns = new HashSet<Integer>(3);

   private final IToolController d_mv;

   private final List<IToolListener> d_toolListeners = new ArrayList<IToolListener>();

   private View d_view;
   private Cursor d_toolCursor;

   private boolean d_pointerVisible = true;
   private boolean d_guidesVisible = true;

   /**
    * Static, so one formatter is shared by every instance; it uses the default locale's number
    * format.
    */
   private static NumberFormat d_numFormat = NumberFormat.getNumberInstance();

   /**
    * Installs the Alt key dispatcher while the tool is active and its component has focus.
    */
   private final AltDisabler d_altDisabler = new AltDisabler();

   /**
    * When true, consumeKeyEvent's default makes the key handlers consume their events.
    */
   private boolean d_consumeEvents;

   /**
    * The snap actor is reused and refilled on each update; constraint line actors are recreated on
    * each update and swapped in the tool scene.
    */
   private final GenericActor d_snapDisplay3d;
   private final List<GenericActor> d_constraintDisplays;

   /**
    * Default implementation shows guides only if there is a tool function that
    * indicates to show. Override for default behavior specific to the tool.
    */
   protected boolean showDragGuides() {
      return d_toolFunc != null ? d_toolFunc.showDragGuides(this) : false;
   }

   /**
    * Default implementation allows zooming about a point unless a tool function
    * indicates otherwise. Override for default behavior specific to the tool.
    */
   protected boolean enableZoomAboutPoint() {
      return d_toolFunc != null ? d_toolFunc.enableZoomAboutPoint(this) : true;
   }

   /**
    * Built in the field initializer, which runs before the constructor body, so createPeer can be
    * called on its first line.
    */
   private NativelyMirroredHelper d_nativeHelper = new NativelyMirroredHelper(this);

   /**
    * Null tool function, use default implementation of derived tool for actions
    */
   public CursorTool(IToolController mv) {
      this(mv, null);
   }

   public CursorTool(IToolController mv, IToolFunction toolMgr) {
      this(mv, toolMgr, false);
   }

   /**
    * With deferInit true, init is not run here, so nativeConstructed waits for a later init call,
    * for example after a subclass has set up its own state.
    */
   public CursorTool(IToolController mv, IToolFunction toolFunc, boolean deferInit) {
      d_nativeHelper.createPeer();

      d_mv = mv;

      d_toolFunc = toolFunc;

      d_snapDisplay3d = new GenericActor();
      d_constraintDisplays = new ArrayList<GenericActor>();

      d_snapInfo = null;

      // Both points share one default SnapInfo, so getP0 and getP1 return non-null values before
      // any input arrives.
      d_p0 = d_p1 = new SnapInfo();

      d_consumeEvents = false;

      d_toolCursor = null;
      // Runs before any view is set; with d_toolCursor still null it picks between the tool
      // function's cursor and the invisible cursor.
      updateMouseProps();
      updateStatusMessage(" ");

      if(!deferInit) {
         init();
      }
   }

   /**
    * Registers native construction under CursorTool.class; an overriding subclass can pass its own
    * class through nativeConstructed.
    */
   protected void init() {
      nativeConstructed(CursorTool.class);
   }

   @Override public void dispose() {
   }

   @Override public void addToolListener(IToolListener l) {
      d_toolListeners.add(l);
   }

   @Override public void removeToolListener(IToolListener l) {
      d_toolListeners.remove(l);
   }

   /**
    * Iterates a copy so a listener can remove itself inside toolEnded without breaking the loop.
    */
   private void notifyFinished(boolean aborted) {
      for(IToolListener l : new ArrayList<IToolListener>(d_toolListeners)) {
         l.toolEnded(this, aborted);
      }
   }

   public IToolFunction getFunction() {
      return d_toolFunc;
   }

   public void setConsumeEvents(boolean consume) {
      d_consumeEvents = consume;
   }

   /**
    * Only stores the cursor; showToolCursor applies it. The invisible cursor is treated as "none"
    * so it can be undone. Example: with no tool function and the pointer hidden, null becomes
    * INVIS_CURSOR; after setPointerVisible(true), getCursor returns INVIS_CURSOR, which is mapped
    * back to null and restores the default cursor.
    */
   public void updateMouseProps() {
      Cursor c = getCursor();
      if(c == INVIS_CURSOR) {
         c = null;
      }
      if(c == null && !d_pointerVisible) {
         setToolCursor(INVIS_CURSOR);
      } else {
         setToolCursor(c);
      }
   }

   /**
    * Optionally allow the tool function to set the mouse cursor.
    */
   protected Cursor getCursor() {
      return d_toolFunc != null ? d_toolFunc.getCursor(this) : d_toolCursor;
   }

   protected boolean repaintDuringMove(MouseEvent e) {
      return isDrawable();
   }

   protected boolean repaintDuringDrag(MouseEvent e) {
      return isDrawable();
   }

   public void setPointerVisible(boolean visible) {
      d_pointerVisible = visible;
      updateMouseProps();
   }

   public boolean isPointerVisible() {
      return d_pointerVisible;
   }

   public void setGuidesVisible(boolean visible) {
      d_guidesVisible = visible;
      markNativeDirty();
   }

   public boolean areGuidesVisible() {
      return d_guidesVisible;
   }

   public void setView(View v) {
      d_view = v;
   }

   public View getView() {
      return d_view;
   }

   public Component getAttachedComponent() {
      return d_mv.getRenderComp();
   }

   public ColorMgr getColors() {
      return d_mv.getColors();
   }

   protected void setToolCursor(Cursor cursor) {
      d_toolCursor = cursor;
   }

   protected Cursor getToolCursor() {
      return d_toolCursor;
   }

   public void setCancelOnRightClick(boolean val) {
      d_cancelOnRightClick = val;
   }

   public boolean getCancelOnRightClick() {
      return d_cancelOnRightClick;
   }

   /**
    * Projects the point to the screen and reads the depth buffer at that pixel. The point counts
    * as visible when its depth matches within 1e-4 or is smaller. Components that are not a
    * RenderComponent treat every point as visible.
    */
   protected boolean isPointVisible(Point3d p) {
      if(getAttachedComponent() instanceof RenderComponent) {
         RenderComponent c = (RenderComponent) getAttachedComponent();

         Point3d sc = getView().worldToScreen(p);

         float z = c.getZValue((int) sc.x, (int) sc.y);

         return Math.abs(sc.z - z) < 1e-4 || sc.z < z;
      }
      return true;
   }

   /**
    * The ray begins at the point's screen position unprojected at screen depth 0 and runs along
    * the camera view vector at pos, normalized. Results are written into the caller's objects.
    */
   protected void getPickRay(Point3d pos, Point3d ptOut, Vector3d dirOut) {
      Camera camera = getView().getCamera();

      Point3d sc = getView().worldToScreen(pos);
      ptOut.set(sc);
      ptOut.z = 0;

      ptOut.set(getView().screenToWorld(ptOut));

      dirOut.set(camera.getViewVector(pos));
      dirOut.normalize();
   }

   public Ray getPickRay(Point3d pos) {
      Ray ray = new Ray();
      getPickRay(pos, ray.begin, ray.dir);

      return ray;
   }

   /**
    * Ray through the latest reference snap in d_p1.
    */
   public Ray getPickRay() {
      return getPickRay(getP1().referenceSnap);
   }

   /**
    * Converts from the first length unit (model) to the second (display) and appends the display
    * unit's name.
    */
   public String toString(double val) {
      Unit[] u = d_mv.getLengthUnits();
      double v = UnitDouble.convert(val, u[0], u[1]);

      return d_numFormat.format(v) + " " + u[1];
   }

   public String toString(Point3d pt) {
      return pointToString(pt, "(", ", ", ")");
   }

   public String pointToString(Point3d pt, String head, String sep, String tail) {
      Unit[] u = d_mv.getLengthUnits();
      Unit toU = u[1];

      double x = UnitDouble.convert(pt.x, u[0], toU);
      double y = UnitDouble.convert(pt.y, u[0], toU);
      double z = UnitDouble.convert(pt.z, u[0], toU);

      return head + format(x) + sep + format(y) + sep + format(z) + tail + " " + toU;
   }

   public String format(double val) {
      return d_numFormat.format(val);
   }

   public Set<Integer> getPressedButtons() {
      return d_pressedBtns;
   }

   /**
    * True only when every bit of the mask is set in flags.
    */
   protected static boolean testBit(int flags, int bit) {
      return (flags & bit) == bit;
   }

   /**
    * Rebuilds the button and modifier sets from the extended modifier mask, so a press or release
    * missed while another component had the events is corrected on the next event. Keys other than
    * Alt, Shift, Ctrl and Meta are left unchanged.
    */
   protected void updatePressedModifiers(InputEvent e) {
      final int ex_mods = e.getModifiersEx();

      //@formatter:off
      int[][] btnTests = { {MouseEvent.BUTTON1_DOWN_MASK, MouseEvent.BUTTON1},
                           {MouseEvent.BUTTON2_DOWN_MASK, MouseEvent.BUTTON2},
                           {MouseEvent.BUTTON3_DOWN_MASK, MouseEvent.BUTTON3} };
      //@formatter:on

      for(int[] test : btnTests) {
         if(testBit(ex_mods, test[0])) {
            d_pressedBtns.add(test[1]);
         } else {
            d_pressedBtns.remove(test[1]);
         }
      }

      //@formatter:off
      int[][] modTest = { {InputEvent.ALT_DOWN_MASK, DISABLE_SNAP_KEY},
                          {InputEvent.SHIFT_DOWN_MASK, CONSTRAIN_KEY},
                          {InputEvent.CTRL_DOWN_MASK, MODIFIER_KEY},
                          {InputEvent.META_DOWN_MASK, KeyEvent.VK_META} };
      //@formatter:on

      for(int[] test : modTest) {
         if(testBit(ex_mods, test[0])) {
            d_pressedKeys.add(test[1]);
         } else {
            d_pressedKeys.remove(test[1]);
         }
      }
   }

   /**
    * Does not pick at the press location: the last hover snap in d_p1 becomes both p0 and p1, so
    * the drag starts from what the user last saw highlighted.
    */
   @Override final public void mousePressed(MouseEvent e) {
      cancelSnapTask();
      pauseRepaint();
      updatePressedModifiers(e);

      setSnap(d_p1, true);

      if(d_toolFunc != null) {
         d_toolFunc.mousePressed(this, e);
      }

      resumeRepaint();
   }

   public boolean isActive() {
      return d_active;
   }

   /**
    * Returns a position in component coordinates, taken from the event or from the global pointer
    * offset by the component's screen origin. Returns null when the component is not showing,
    * because getLocationOnScreen requires a showing component, or when the position lies outside
    * its bounds.
    */
   protected Point getComponentMousePos(final MouseEvent e) {
      if(!getAttachedComponent().isShowing()) {
         return null;
      }

      Point cloc = getAttachedComponent().getLocationOnScreen();
      Dimension sz = getAttachedComponent().getSize();

      Point pos;
      if(e != null) {
         pos = e.getPoint();
      } else {
         Point mouseScr = MouseInfo.getPointerInfo().getLocation();
         pos = new Point(mouseScr.x - cloc.x, mouseScr.y - cloc.y);
      }

      if(pos.x >= 0 && pos.y >= 0 && pos.x < sz.width && pos.y < sz.height) {
         return pos;
      }

      return null;
   }

   /**
    * The cursor is shown and a synthetic enter/move is run first, so the snap and guides are
    * current before the tool function's activate. The focus request is queued to run after the
    * current event finishes.
    */
   @Override public void activate() {
      pauseRepaint();
      showToolCursor();
      checkMouseIn();

      d_active = true;

      if(d_toolFunc != null) {
         d_toolFunc.activate(this);
      }

      d_altDisabler.activate();

      resumeRepaint();

      EventQueue.invokeLater(new Runnable() {
         @Override public void run() {
            getAttachedComponent().requestFocusInWindow();
         }
      });
   }

   /**
    * Synthesizes an event with id 0 and no modifiers so updateMovement computes a snap at the
    * current pointer position; returns false when the pointer is outside.
    */
   protected boolean checkMouseIn() {
      Point pos = getComponentMousePos(null);
      if(pos != null) {
         MouseEvent e =
            new MouseEvent(getAttachedComponent(), 0, 0, 0,
                           pos.x, pos.y, 0, false);

         mouseEntered(e);
         mouseMoved(e);

         return true;
      }
      return false;
   }

   /**
    * Mirrors activate: a synthetic exit is sent while the pointer is over the component so the
    * tool function sees the exit before deactivate; reset then clears the snap state and guides.
    */
   @Override public void deactivate() {
      pauseRepaint();

      d_altDisabler.deactivate();

      restoreSystemCursor();

      final Point mouseWindow =
         getAttachedComponent().getMousePosition();
      if(mouseWindow != null) {
         MouseEvent e =
            new MouseEvent(getAttachedComponent(), 0, 0, 0,
                           mouseWindow.x, mouseWindow.y, 0, false);
         mouseExited(e);
      }

      d_active = false;

      if(d_toolFunc != null) {
         d_toolFunc.deactivate(this);
      }

      reset();
      resumeRepaint();
   }

   /**
    * Reports the end with aborted=true, whereas finish reports false; neither calls deactivate
    * here.
    */
   @Override public void cancel() {
      if(d_toolFunc != null) {
         d_toolFunc.cancel(this);
      }

      notifyFinished(true);
   }

   public void finish() {
      notifyFinished(false);
   }

   /**
    * Requires d_view to be set: unlike repaintSurface, there is no null check.
    */
   public void pauseRepaint() {
      d_view.getSurface().pauseRender();
   }

   public void resumeRepaint() {
      d_view.getSurface().resumeRender();
   }

   public void resumeRepaint(boolean immediateRepaint) {
      d_view.getSurface().resumeRender(immediateRepaint);
   }

   @Override public void repaintSurface() {
      if(d_view != null) {
         getView().getSurface().render();
      }
   }

   /**
    * Keeps the last timestamp and reference positions but drops the hits and the constrained
    * chain, and makes p0 and p1 the same object again.
    */
   public void reset() {
      cancelSnapTask();

      // The empty constrained list leaves the deque empty, so isSnapped reports false.
      d_p0 = d_p1 = new SnapInfo(d_p1.timestamp, d_p1.referenceSnapSc,
                                 d_p1.referenceSnap, Collections.EMPTY_LIST,
                                 Collections.EMPTY_LIST);

      updateDisplay3d(d_p1);

      d_lockedConstraint = null;
   }

   /**
    * Modifiers are refreshed first, so the released right button is already gone from the set.
    * Cancel happens only if no other button is still held and right-click cancel is enabled.
    */
   @Override final public void mouseReleased(MouseEvent e) {
      cancelSnapTask();
      pauseRepaint();
      updateStatusMessage();

      updatePressedModifiers(e);
      if(isDrawable()) {
         repaintSurface();
      }

      if(d_toolFunc != null) {
         d_toolFunc.mouseReleased(this, e);
      }

      if(e.getButton() == MouseEvent.BUTTON3 && getCancelOnRightClick() &&
         !isDragging()) {
         cancel();
      }

      markNativeDirty();
      resumeRepaint();
   }

   @Override final public void mouseClicked(MouseEvent e) {
   }

   @Override final public void mouseDragged(final MouseEvent e) {
      d_mouseIn = true;

      updateMovement(e, new Runnable() {
         @Override public void run() {
            if(d_toolFunc != null) {
               d_toolFunc.mouseDragged(CursorTool.this, e);
            }
         }
      });
   }

   /**
    * Captured at the moment Shift is first seen from the first constraint of the current p1, and
    * kept until Shift is released; it stays null if p1 had no constraint hit.
    */
   protected void updateLockedConstraint() {
      if(d_pressedKeys.contains(CONSTRAIN_KEY)) {
         if(d_lockedConstraint == null) {
            d_lockedConstraint = getFirstConstraint(d_p1);
         }
      } else {
         d_lockedConstraint = null;
      }
   }

   /**
    * Unlike dragAboveTolerance, this ignores the time between the two points.
    */
   protected boolean wasDragged(int tolMode) {
      return aboveTolerance(tolMode);
   }

   @Override final public void mouseMoved(final MouseEvent e) {
      d_mouseIn = true;

      updateMovement(e, new Runnable() {
         @Override public void run() {
            if(d_toolFunc != null) {
               d_toolFunc.mouseMoved(CursorTool.this, e);
            }
         }
      });
   }

   @Override final public void mouseWheelMoved(MouseWheelEvent e) {
      updatePressedModifiers(e);
      if(d_toolFunc != null) {
         d_toolFunc.mouseWheelMoved(this, e);
      }
   }

   /**
    * Cancellation goes through the snapper's TaskProgress.
    */
   protected void cancelSnapTask() {
      if(d_snapTask != null) {
         d_snapTask.v2.cancel();
         d_snapTask = null;
      }
   }

   /**
    * Picks synchronously on the calling thread. The event point is converted to view screen
    * coordinates, PointSnapper.call picks, snapConstraint projects, and setSnap stores the result
    * in p1; the callback then sees the updated p1. An exception is printed and skips the callback,
    * but repaint is still resumed.
    */
   private void updateMovement(MouseEvent e, Runnable r) {
      pauseRepaint();

      updateLockedConstraint();

      cancelSnapTask();

      final Point2d sc = getView().windowScreenToViewScreen(e.getPoint());
      PointSnapper pick = new PointSnapper(this, sc);
      try {
         setSnap(snapConstraint(sc, pick.call()), false);
         r.run();
      } catch(Exception ex) {
         ex.printStackTrace();
      }

      resumeRepaint();
   }

   /**
    * Waits for the future off the event thread, then applies the result on the event thread only
    * if d_snapTask still holds this same future, so a result that was cancelled or replaced by a
    * newer task is dropped. A CancellationException wrapped as the cause is ignored silently.
    */
   private Runnable getCompleteTask(final Point2d p1,
                                    final Future<SnapResult> snapTask,
                                    final Runnable r) {
      return new Runnable() {
         @Override public void run() {
            final SnapResult result;

            try {
               result = snapTask.get();
            } catch(ExecutionException ex) {
               if(!(ex.getCause() instanceof CancellationException)) {
                  ex.printStackTrace();
               }
               return;
            } catch(Throwable ex) {
               ex.printStackTrace();
               return;
            }

            EventQueue.invokeLater(new Runnable() {
               @Override public void run() {
                  if(d_snapTask != null && snapTask == d_snapTask.v1) {
                     d_snapTask = null;

                     pauseRepaint();
                     setSnap(snapConstraint(p1, result), false);
                     r.run();
                     resumeRepaint();
                  }
               }
            });
         }
      };
   }

   /**
    * Central state update: stores p1 (and p0 on a press), rebuilds the guides, marks the native
    * state dirty, repaints when drawable and refreshes the status message.
    */
   private void setSnap(SnapInfo snap, boolean updateP0) {
      if(updateP0) {
         d_p0 = snap;
      }

      d_p1 = snap;

      updateDisplay3d(d_p1);

      markNativeDirty();

      if(isDrawable()) {
         repaintSurface();
      }

      updateStatusMessage();
   }

   public void updateStatusMessage() {
      if(d_mv.getStatusMessage() != null) {
         d_mv.getStatusMessage().setMessage(getStatusMessage());
      }
   }

   protected void updateStatusMessage(String msg) {
      if(d_mv.getStatusMessage() != null) {
         d_mv.getStatusMessage().setMessage(msg);
      }
   }

   /**
    * Returns an empty string when there is no tool function or it returns null.
    */
   protected String getStatusMessage() {
      String msg = d_toolFunc != null ? d_toolFunc.getStatusMessage(this) : null;
      return msg == null ? "" : msg;
   }

   @Override final public void mouseEntered(final MouseEvent e) {
      d_mouseIn = true;

      updateMovement(e, new Runnable() {
         @Override public void run() {
            if(d_toolFunc != null) {
               d_toolFunc.mouseEntered(CursorTool.this, e);
            }
         }
      });

      showToolCursor();
   }

   /**
    * isDrawable is read before d_mouseIn is cleared, so the surface repaints once to erase the
    * guides even though the tool is no longer drawable.
    */
   @Override final public void mouseExited(MouseEvent e) {
      cancelSnapTask();
      boolean drawable = isDrawable();
      pauseRepaint();

      d_mouseIn = false;
      updatePressedModifiers(e);
      if(d_toolFunc != null) {
         d_toolFunc.mouseExited(this, e);
      }

      updateStatusMessage(" ");

      showToolCursor();

      markNativeDirty();

      if(drawable) {
         repaintSurface();
      }

      resumeRepaint();
   }

   /**
    * Whether more than 200 ms passed between the two points and they are
    * separated beyond the drag tolerance.
    * @return boolean
    */
   public boolean dragAboveTolerance(int tolMode) {
      // Example: points 150 ms apart give false whatever their distance. The default SnapInfo
      // timestamp is Long.MAX_VALUE, so a fresh p1 minus an untouched default p0 is negative and
      // also gives false.
      if(d_p1.timestamp - d_p0.timestamp <= 200) {
         return false;
      }

      return aboveTolerance(tolMode);
   }

   /**
    * Determines if two points are separated by at least the drag tolerance
    * in both X and Y or either X or Y.
    */
   public boolean aboveTolerance(int tolMode) {
      return aboveTolerance(tolMode, getP0().referenceSnapSc, getP1().referenceSnapSc);
   }

   /**
    * Example: dx=3, dy=1 with PIXEL_TOL 2 gives false for TOLMODE_X_AND_Y and true for
    * TOLMODE_X_OR_Y.
    */
   public static boolean aboveTolerance(int tolMode, Point2d sc0, Point2d sc1) {
      double dx = Math.abs(sc0.x - sc1.x);
      double dy = Math.abs(sc0.y - sc1.y);

      if(tolMode == TOLMODE_X_AND_Y) {
         return dx >= CursorTool.PIXEL_TOL && dy >= CursorTool.PIXEL_TOL;
      } else if(tolMode == TOLMODE_X_OR_Y) {
         return dx >= CursorTool.PIXEL_TOL || dy >= CursorTool.PIXEL_TOL;
      } else {
         return true;
      }
   }

   public IToolController getModelView() {
      return d_mv;
   }

   /**
    * World length of the snap pixel tolerance at the current view scale.
    */
   public double getTolWorld() {
      return d_view.screenToWorld(SNAP_PIXEL_TOL);
   }

   public boolean isDragging(int button) {
      return d_pressedBtns.contains(button);
   }

   public boolean isDragging() {
      return !d_pressedBtns.isEmpty();
   }

   public boolean isKeyPressed(int key) {
      return d_pressedKeys.contains(key);
   }

   public Set<Integer> getPressedKeys() {
      return d_pressedKeys;
   }

   protected boolean consumeKeyEvent(KeyEvent e) {
      return d_consumeEvents;
   }

   /**
    * Escape cancels before the key is recorded, and the tool function's keyPressed still runs
    * afterwards. Adding the exact key code after the mask refresh makes non-modifier keys tracked
    * too.
    */
   @Override public void keyPressed(KeyEvent e) {
      pauseRepaint();

      if(consumeKeyEvent(e)) {
         e.consume();
      }

      switch(e.getKeyCode()) {
      case KeyEvent.VK_ESCAPE: //abort
         cancel();
         break;
      }

      updatePressedModifiers(e);
      d_pressedKeys.add(e.getKeyCode());

      updateStatusMessage();
      if(d_toolFunc != null) {
         d_toolFunc.keyPressed(this, e);
      }
      resumeRepaint();
   }

   @Override public void keyTyped(KeyEvent e) {
      if(consumeKeyEvent(e)) {
         e.consume();
      }
   }

   /**
    * The exact key code is removed after the mask refresh, so the released key is dropped whatever
    * the mask reported.
    */
   @Override public void keyReleased(KeyEvent e) {
      pauseRepaint();

      if(consumeKeyEvent(e)) {
         e.consume();
      }

      updatePressedModifiers(e);
      d_pressedKeys.remove(e.getKeyCode());

      updateStatusMessage();
      if(d_toolFunc != null) {
         d_toolFunc.keyReleased(this, e);
      }
      resumeRepaint();
   }

   public boolean isMouseIn() {
      return d_mouseIn;
   }

   /**
    * Applies the stored cursor; with null, AWT shows the parent's cursor.
    */
   public void showToolCursor() {
      getAttachedComponent().setCursor(d_toolCursor);
   }

   protected void restoreSystemCursor() {
      getAttachedComponent().setCursor(null);
   }

   /**
    * Determines if a tool needs to be redrawn.
    *
    * True while dragging or with the mouse in, provided the tool function,
    * if there is one, agrees.
    */
   protected boolean isDrawable() {
      return (isDragging() || d_mouseIn) &&
         (d_toolFunc == null || d_toolFunc.isDrawable(this));
   }

   private void write(INativeStream str, Point2d p) {
      str.writeDoubles(p.x, p.y);
   }

   private void write(INativeStream str, Point3d p) {
      str.writeDoubles(p.x, p.y, p.z);
   }

   /**
    * Fields are written without tags, so their order is the format: drawable flag, p0 screen
    * position, current screen position and snapped flag, three RGBA colors (guides, tool, snap
    * point), then guide visibility, drag-guide flag and dragging flag.
    */
   @Override public void writeNativeData(INativeStream str) {
      str.writeBoolean(isDrawable());

      // Write Intially Selected Point
      {
         write(str, getP0().referenceSnapSc);
      }

      //Write Snap Info
      {
         // While a snap task is pending, the raw cursor screen position is written and reported as
         // not snapped.
         if(d_snapTask != null) {
            PointSnapper task = d_snapTask.v2;
            write(str, task.d_viewScr);
            str.writeBoolean(false);
         } else {
            SnapInfo snap = getP1();

            write(str, snap.referenceSnapSc);
            str.writeBoolean(snap.isSnapped());
         }
      }

      // getComponents fills red, green, blue and alpha as floats from 0 to 1.
      str.writeFloats(getColors().getColor(SceneColors.TOOL_GUIDES_COLOR).getComponents(
         new float[4]));
      str.writeFloats(getColors().getColor(SceneColors.TOOL_COLOR).getComponents(
         new float[4]));
      str.writeFloats(getColors().getColor(SceneColors.SNAP_POINT_COLOR).getComponents(
         new float[4]));
      str.writeBooleans(areGuidesVisible(), showDragGuides(), isDragging());
   }

   @Override public Class resolveNativeClass() {
      return CursorTool.class;
   }

   @Override public void markNativeClean() {
      d_nativeHelper.markNativeClean();
   }

   public void markNativeDirty() {
      d_nativeHelper.markNativeDirty();
   }

   protected void nativeConstructed(Class c) {
      d_nativeHelper.nativeConstructed(c);
   }

   @Override public Integer getKey() {
      return d_nativeHelper.getKey();
   }

   /**
    * Returns the origin when no view is set.
    */
   public Point2d toScreen(Point3d p) {
      Point3d sc = getView() != null ? getView().worldToScreen(p) : new Point3d();
      return new Point2d(sc.x, sc.y);
   }

   public SnapInfo getP0() {
      return d_p0;
   }

   public SnapInfo getP1() {
      return d_p1;
   }

   @Deprecated
   protected final void snapP0(MouseEvent e) {
   }

   @Deprecated
   protected final void snapP1(MouseEvent e) {
   }

   /**
    * Immutable snapshot of one snap: creation time, the reference point in screen and world
    * coordinates, the raw hits, and the chain of constrained positions whose last element is the
    * final position.
    */
   public static class SnapInfo {
      public final long timestamp;
      public final Point3d referenceSnap;
      public final Point2d referenceSnapSc;
      public final Collection<IsectInfo> snaps;
      public final Deque<Point3d> constrained;

      /**
       * Timestamp Long.MAX_VALUE with an origin reference, no hits and a chain holding one fresh
       * origin point, which the main constructor collapses to refPos itself.
       */
      public SnapInfo() {
         this(Long.MAX_VALUE, new Point2d(), new Point3d(), Collections.EMPTY_LIST,
              new Point3d());
      }

      public SnapInfo(long time, Point2d refScr, Point3d refPos,
                      Collection<IsectInfo> hits, Point3d... constrained) {
         this(time, refScr, refPos, hits, Arrays.asList(constrained));
      }

      /**
       * Copies the chain into a new deque but stores hits as given. If the last chain point
       * epsilon-equals refPos, the chain becomes just the refPos instance, so isSnapped can
       * compare by identity. Example: a chain [(0,0,0) copy] with refPos (0,0,0) becomes [refPos];
       * an empty chain stays empty.
       */
      public SnapInfo(long time, Point2d refScr, Point3d refPos,
                      Collection<IsectInfo> hits, Collection<Point3d> constrained) {
         timestamp = time;

         this.constrained = new ArrayDeque<Point3d>(constrained);

         if(!(this.constrained.isEmpty() ||
              !this.constrained.getLast().epsilonEquals(refPos, 1e-9))) {
            this.constrained.clear();
            this.constrained.push(refPos);
         }

         referenceSnapSc = refScr;
         referenceSnap = refPos;
         snaps = hits;
      }

      /**
       * Snapped when the chain is non-empty and either its last point is a different object from
       * referenceSnap, meaning a constraint moved it, or there were hits. Identity works because
       * the constructor collapses an equal last point to referenceSnap.
       */
      public boolean isSnapped() {
         return !constrained.isEmpty() &&
            (constrained.getLast() != referenceSnap || !snaps.isEmpty());
      }
   }

   /**
    * Captures the snapper, view, filters and snap mode from the tool at construction, so call
    * reads no tool state afterwards; cancel reaches it through the progress object.
    */
   private static class PointSnapper implements Callable<SnapResult> {

      private final GeomPicker d_snapper;
      private final View d_view;
      private final Point2d d_viewScr;
      private final IIsectFilter d_constraintFilter;
      private final Pair<SnapMode, IIsectFilter> d_snapInfo;
      private final TaskProgress d_progress;

      public PointSnapper(CursorTool tool, Point2d screenPos) {
         d_viewScr = screenPos;
         d_snapper = tool.getSnapper();
         d_view = tool.getView();
         d_constraintFilter = tool.getConstraintSnapFilter();
         d_snapInfo = tool.getSnapInfo();

         d_progress = new TaskProgress();
      }

      public void cancel() {
         d_progress.cancel();
      }

      /**
       * ONE_PASS does one pick with the combined filter into searchedInfos. TWO_PASS picks with
       * only the constraint filter into snappedInfos, then repicks at the first hit's screen
       * position with a 0.5 pixel tolerance and the combined filter. ANY picks once and both
       * fields share that collection. Other modes, such as the NONE returned when snapping is off,
       * leave both fields empty.
       */
      @Override public SnapResult call() throws Exception {
         SnapResult result = new SnapResult();

         IIsectFilter constraint =
            d_constraintFilter != null ? d_constraintFilter : GeomPicker.ACCEPT_ALL;

         // Uses a composite of the constraint filter and the mode's filter when both exist;
         // otherwise uses the mode's filter alone, which may be null.
         IIsectFilter useFilt =
            d_constraintFilter != null && d_snapInfo.v2 != null ?
            new CompositeIsectFilter(d_constraintFilter, d_snapInfo.v2) :
            d_snapInfo.v2;

         switch(d_snapInfo.v1) {
         case FILTERED_ONE_PASS:
            assert d_snapInfo.v2 != null;

            result.searchedInfos = d_snapper.pick(d_progress, GeomPicker.Mode.SNAP,
                                                  d_viewScr, SNAP_PIXEL_TOL, useFilt);
            break;
         case FILTERED_TWO_PASS:
            result.snappedInfos = d_snapper.pick(d_progress, GeomPicker.Mode.SNAP,
                                                 d_viewScr, SNAP_PIXEL_TOL, constraint);
            if(!result.snappedInfos.isEmpty()) {
               assert d_snapInfo.v2 != null;

               IsectInfo ii =
                  result.snappedInfos.iterator().next();
               Point3d sc = d_view.worldToScreen(ii.isectPoint);

               //snap filter at the snapped point with a small tolerance
               result.searchedInfos = d_snapper.pick(d_progress, GeomPicker.Mode.SNAP,
                  new Point2d(sc.x, sc.y), .5, useFilt);
            }
            break;
         case ANY:
            result.snappedInfos = result.searchedInfos =
               d_snapper.pick(d_progress, GeomPicker.Mode.SNAP, d_viewScr,
               SNAP_PIXEL_TOL, constraint);
            break;
         }

         return result;
      }
   }

   /**
    * Both fields default to the shared empty list, so callers iterate without null checks.
    */
   protected static class SnapResult {
      public Collection<IsectInfo> snappedInfos = Collections.EMPTY_LIST;
      public Collection<IsectInfo> searchedInfos = Collections.EMPTY_LIST;
   }

   /**
    * Thrown when a constraint returns null for a ray or point; snapConstraint catches it to fall
    * back.
    */
   protected static class ConstraintException extends Exception {
   }

   /**
    * The no-argument constructor gives zeroed members that getPickRay fills in.
    */
   public static class Ray {
      public final Point3d begin;
      public final Vector3d dir;

      public Ray() {
         begin = new Point3d();
         dir = new Vector3d();
      }

      public Ray(Point3d b, Vector3d d) {
         begin = b;
         dir = d;
      }
   }

   /**
    * Appends the line parameter t where the line meets the plane; NaN results are skipped.
    */
   protected void isect(Point3d pick, Vector3d dir, Plane3d p, List<Double> tIsect) {
      double t = Inter3D.linePlaneIntersectionT(pick, dir, p, 1e-9);

      if(Double.isNaN(t)) {
         return;
      }

      tIsect.add(t);
   }

   /**
    * Collects t values at side planes 2–5. An odd count means the line leaves through the front or
    * back, so the front plane and then the back plane are added until the count is even; if it
    * stays odd, returns null. The sorted values are paired as neighbours, and the first
    * non-degenerate segment whose midpoint lies inside the hull of the four side planes is
    * returned. Example: t values 2 and 5 give midpoint t=3.5; if that point is inside, the segment
    * from t=2 to t=5 is returned. With no intersections, returns null.
    */
   protected Point3d[] clipInfLine(Box3d clipBox, Point3d pick, Vector3d dir) {
      int PLANE_FRONT = 0;
      int PLANE_BACK = 1;

      int[] sidePlanes =
         new int[] { 2, 3, 4, 5 };

      List<Double> tIsects = new ArrayList<Double>();
      for(int pl : sidePlanes) {
         isect(pick, dir, clipBox.getPlanes()[pl], tIsects);
      }
      if(tIsects.size() % 2 == 1) { //line is coming or going from front or back
         isect(pick, dir, clipBox.getPlanes()[PLANE_FRONT], tIsects);
         if(tIsects.size() % 2 == 1) { //now segment is only within front/back
            isect(pick, dir, clipBox.getPlanes()[PLANE_BACK], tIsects);
            if(tIsects.size() % 2 == 1) {
               return null;
            }
         }
      }

      ConvexHull hull =
         new ConvexHull(
                        clipBox.getPlanes()[sidePlanes[0]],
                        clipBox.getPlanes()[sidePlanes[1]],
                        clipBox.getPlanes()[sidePlanes[2]],
                                        clipBox.getPlanes()[sidePlanes[3]]);

      Collections.sort(tIsects);

      for(int t = 0; t < tIsects.size() - 1; t++) {
         double tBegin = tIsects.get(t);
         double tEnd = tIsects.get(t + 1);

         if(theUtil.eq(tBegin, tEnd, 1e-9)) {
            continue; //make sure we are looking at an actual line segment
         }

         Point3d begin = Util3D.linePoint(pick, dir, tBegin);
         Point3d end = Util3D.linePoint(pick, dir, tEnd);
         Point3d mid = Util3D.getMidPoint(begin, end);

         if(hull.contains(mid, 1e-9)) {
            return new Point3d[] { begin, end };
         }
      }
      return null;
   }

   /**
    * Returns the top hit itself if it is a constraint. Otherwise it searches all hits, unwrapping
    * a FilteredCollection, for a constraint at the top hit's screen position that still passes the
    * filter, such as a line under a snapped point. Returns null when there are no hits or no
    * match.
    */
   protected ISnapConstraint getFirstConstraint(SnapInfo snap) {
      Iterator<IsectInfo> entIt = snap.snaps.iterator();

      if(!entIt.hasNext()) {
         return null;
      }

      IsectInfo head = entIt.next();

      if(head.obj instanceof ISnapConstraint) {
         return (ISnapConstraint) head.obj;
      }

      Point2d headSc = toScreen(head.isectPoint);

      Predicate<IsectInfo> filter = null;
      Collection<IsectInfo> found = snap.snaps;

      if(found instanceof FilteredCollection) {
         FilteredCollection filtered = (FilteredCollection) found;
         filter = filtered.getFilter();
         found = filtered.getUnfiltered();
      }

      //get the first constraint hit at the same screen position as the top-most hit
      top: for(IsectInfo isect : found) {
         if(!(isect.obj instanceof ISnapConstraint)
            || !toScreen(isect.isectPoint).epsilonEquals(headSc, 1e-9)) {
            continue top;
         }

         if(filter != null && !filter.test(isect)) {
            continue top;
         }

         return (ISnapConstraint) isect.obj;
      }

      return null;
   }

   /**
    * Draws dashed guide lines for the locked constraint and the first hit constraint when they are
    * LineConstraints, clipped to the view frustum box, which is built lazily once per call. The
    * snap actor is then refilled with the constrained chain, and all actors are swapped into the
    * first tool scene. If that scene is null, the actors are rebuilt but not shown.
    */
   protected void updateDisplay3d(SnapInfo snap) {
      //update constraint lines
      Color pt = getColors().getColor(SceneColors.TOOL_GUIDES_COLOR);

      List<GenericActor> oldConstraints =
         new ArrayList<GenericActor>(d_constraintDisplays);

      d_constraintDisplays.clear();

      ISnapConstraint[] cons =
         new ISnapConstraint[] { d_lockedConstraint, getFirstConstraint(snap) };

      Box3d clip = null;

      for(ISnapConstraint c : cons) {
         if(!(c instanceof LineConstraint)) {
            continue;
         }

         if(clip == null) {
            int width = getView().getSurface().getWidth();
            int height = getView().getSurface().getHeight();

            clip =
               getView().toFrustum(new Point2d(0, 0), new Point2d(width, height));
         }

         LineConstraint line =
            (LineConstraint) c;

         Point3d[] seg = clipInfLine(clip, line.p, line.dir);
         if(seg == null) {
            continue;
         }

         GenericActor a = new GenericActor();

         a.setLineStipplePattern(1, (short) 0xF0F0);
         // The locked constraint is drawn twice as wide as the hover constraint.
         a.setLineWidth(
                        c == d_lockedConstraint ? 2.0 :
                        1.0);
         a.setEdgeColor(pt);

         a.resetData();

         a.addLine(seg[0], seg[1]);

         a.finalizeData();

         d_constraintDisplays.add(a);
      }

      //update snap point(s)
      boolean wasNew = d_snapDisplay3d.isEmpty();
      d_snapDisplay3d.setLineStipplePattern(1, (short) 0xFF00);
      d_snapDisplay3d.setLineWidth(2.0);
      d_snapDisplay3d.setEdgeColor(pt);

      d_snapDisplay3d.setPointSize(5.0);
      d_snapDisplay3d.setVertexColor(pt);

      d_snapDisplay3d.resetData();

      // Draws the chain as linked segments. Example: reference R and chain [A, B] give lines R–A
      // and A–B and points A and B. A chain equal to [R] draws nothing.
      if(snap.isSnapped()) {
         Point3d last = snap.referenceSnap;

         for(Point3d p : snap.constrained) {
            if(p.epsilonEquals(last, 1e-9)) {
               continue;
            }

            d_snapDisplay3d.addLine(last, p);
            d_snapDisplay3d.addPoint(p);

            last = p;
         }
      }

      d_snapDisplay3d.finalizeData();

      ModelScene scn = d_mv.getToolScenes()[0];

      if(scn != null) {
         scn.removeObjects(oldConstraints);
         scn.addObjects(d_constraintDisplays);

         if(!d_snapDisplay3d.isEmpty()) {
            scn.addObjects(d_snapDisplay3d);
         } else {
            scn.removeObjects(d_snapDisplay3d);
         }

         // Repaints only when constraint lines were removed or added, or the snap actor changed
         // between empty and non-empty; wasNew was captured before the refill.
         if(!oldConstraints.isEmpty() || !d_constraintDisplays.isEmpty() ||
            wasNew != d_snapDisplay3d.isEmpty()) {
            repaintSurface();
         }
      }
   }

   /**
    * The start point is the first searched hit, else the first snapped hit; without a hit, it is
    * the cursor unprojected at screen depth 0. The locked constraint and then the set constraint
    * are applied in turn, and each result is appended to the chain. Without a hit, the ray through
    * p0 is snapped and p0 moves to the ray-side point; orthographic views snap a ray through the
    * hit, and perspective views snap the hit point directly.
    */
   private SnapInfo snapConstraint(Point2d sc0, SnapResult result) {
      Collection<IsectInfo> snaps = result.snappedInfos;
      Collection<IsectInfo> searched = result.searchedInfos;
      Iterator<IsectInfo> entIt =
         (searched.isEmpty() ? snaps : searched).iterator();

      Point3d pickPt = entIt.hasNext() ? entIt.next().isectPoint : null;
      Point3d p0 =
         pickPt != null ? pickPt :
         getView().screenToWorld(new Point3d(sc0.x, sc0.y, 0));

      List<Point3d> constrained = new ArrayList<Point3d>();

      try {
         for(ISnapConstraint c : Arrays.asList(d_lockedConstraint, getSnapConstraint())) {
            if(c == null) {
               continue;
            }

            if(pickPt == null) {
               Pair<Point3d, Point3d> constraint = constrain(c, getPickRay(p0));
               p0 = constraint.v1;
               searched = Collections.EMPTY_LIST;

               pickPt = constraint.v2;
            } else if(getView().getCamera() instanceof OrthoCamera) {
               pickPt =
                  constrain(c, getPickRay(pickPt)).v2;
            } else {
               pickPt =
                  constrain(c, pickPt);
            }

            constrained.add(pickPt);
         }
      } catch(ConstraintException ex) {
         // Any failing constraint yields a snap with the unmoved reference and an empty chain, so
         // isSnapped depends only on the chain and reports false.
         return new SnapInfo(System.currentTimeMillis(), toScreen(p0), p0, searched);
      }

      if(pickPt == null) {
         // Example: no hit, no constraints and the default z=0 plane: the cursor ray lands at
         // (x,y,0), which becomes the chain's only point, and the hits are dropped.
         try {
            Pair<Point3d, Point3d> projected = constrain(getDefaultConstraint(),
               getPickRay(p0));
            p0 = projected.v1;
            searched = Collections.EMPTY_LIST;
            pickPt = projected.v2;
         } catch(ConstraintException ex) {
            pickPt = p0; //just move to the unconstrained screen location
         }
      }

      if(constrained.isEmpty()) { //if no constraints did not move
         constrained.add(pickPt);
      }

      return new SnapInfo(System.currentTimeMillis(), toScreen(p0), p0, searched,
                          constrained);
   }

   /**
    * A null constraint returns ray.begin as both values. Otherwise snapConstraint uses v1 as the
    * new reference point and v2 as the snapped position.
    */
   protected Pair<Point3d, Point3d> constrain(ISnapConstraint constraint, Ray ray)
      throws ConstraintException {
      if(constraint == null) {
         //no movement
         return new Pair<Point3d, Point3d>(ray.begin, ray.begin);
      } else {
         Pair<Point3d, Point3d> constraint_pos = constraint.snapRay(ray.begin, ray.dir);

         if(constraint_pos == null) {
            throw new ConstraintException();
         }

         return constraint_pos;
      }
   }

   /**
    * Used to project a cursor's position from a screen xy to the constraint.
    * @param constraint ISnapConstraint
    * @param projCoord Point3d
    * @return Point3d
    * @throws ConstraintException if the constraint cannot snap the point
    */
   protected Point3d constrain(ISnapConstraint constraint, Point3d projCoord)
      throws ConstraintException {
      if(constraint == null) {
         return projCoord; //no movement
      } else {
         Point3d projPos = constraint.snapPoint(projCoord);

         if(projPos == null) {
            throw new ConstraintException();
         }

         return projPos;
      }
   }

   public GeomPicker getSnapper() {
      return getModelView().getSnapper();
   }

   /**
    * Rejects picked constraint objects that ConstraintUtil.conflict reports against the set or
    * locked constraint, and accepts every other object. Returns null when neither constraint
    * exists, so PointSnapper falls back to GeomPicker.ACCEPT_ALL.
    */
   private IIsectFilter getConstraintSnapFilter() {
      final ISnapConstraint set = getSnapConstraint();

      //filter so that items on constraint can be snapped to
      final List<ISnapConstraint> constraints = new ArrayList<ISnapConstraint>(2);
      if(set != null) {
         constraints.add(set);
      }

      if(d_lockedConstraint != null) {
         constraints.add(d_lockedConstraint);
      }

      if(!constraints.isEmpty()) {
         return new DefaultFilter() {
            @Override public boolean acceptPickObject(Object obj) {
               if(obj instanceof ISnapConstraint) {
                  for(ISnapConstraint cs : constraints) {
                     if(ConstraintUtil.conflict(cs, (ISnapConstraint) obj)) {
                        return false;
                     }
                  }
               }

               return true;
            }
         };
      }

      return null;
   }

   protected boolean isSnapEnabled() {
      return !d_pressedKeys.contains(DISABLE_SNAP_KEY);
   }

   /**
    * Snapping off (Alt held) or no snapper gives NONE. Otherwise the explicit setSnapInfo value is
    * used, then the tool function's value, else NONE.
    */
   protected Pair<SnapMode, IIsectFilter> getSnapInfo() {
      if(isSnapEnabled() && getSnapper() != null) {
         if(d_snapInfo != null) {
            return d_snapInfo;
         } else if(d_toolFunc != null) {
            return d_toolFunc.getSnapInfo(this);
         }
         return new Pair<SnapMode, IIsectFilter>(SnapMode.NONE, null);
      } else {
         return new Pair<SnapMode, IIsectFilter>(SnapMode.NONE, null);
      }
   }

   public void setSnapInfo(SnapMode m, IIsectFilter filt) {
      d_snapInfo = new Pair<SnapMode, IIsectFilter>(m, filt);
   }

   public void setSnapConstraint(ISnapConstraint con) {
      d_setConstraint = con;
   }

   public ISnapConstraint getSnapConstraint() {
      if(d_setConstraint != null) {
         return d_setConstraint;
      } else if(d_toolFunc != null) {
         return d_toolFunc.getSnapConstraint(this);
      }
      return null;
   }

   /**
    * The tool function's constraint wins when non-null. Otherwise the plane passes through the
    * origin and faces the viewer (negated view vector) for an orthographic camera, or is the XY
    * plane with normal +Z for a perspective camera.
    */
   public ISnapConstraint getDefaultConstraint() {
      if(d_toolFunc != null) {
         ISnapConstraint res = d_toolFunc.getDefaultConstraint(this);
         if(res != null) {
            return res;
         }
      }

      Vector3d nrml;

      if(getView().getCamera() instanceof OrthoCamera) {
         nrml =
            new Vector3d(getView().getCamera().getViewVector());
         nrml.normalize();
         nrml.negate();
      } else {
         nrml =
            new Vector3d(0, 0, 1);
      }

      return new PlanarConstraint(new Plane3d(nrml, new Point3d(0, 0, 0)));
   }

   /**
    * Default planar constraint proposal
    * @param pt Point3d
    * @return PlanarConstraint
    */
   public PlanarConstraint suggestPlanarContraint(Point3d pt) {
      // An orthographic camera gives a plane through pt facing the viewer. A perspective camera
      // gives a plane through pt whose normal is the world axis closest to the reversed view
      // direction at pt, so the plane is axis-aligned.
      Vector3d nrml;

      if(getView().getCamera() instanceof OrthoCamera) {
         nrml =
            Util3D.normalize(getView().getCamera().getViewVector());

         nrml.negate(); //set plane along view
      } else {
         Vector3d cross =
            Util3D.normalize(getView().getCamera().getViewVector(pt));

         cross.negate(); //treat as ray from camera

         Vector3d closestAxis = GeomUtil.getClosestAxis(cross);

         //place cursor on plane normal to cross but most aligned
         //to a world axis

         nrml = closestAxis;
      }

      return new PlanarConstraint(new Plane3d(nrml, pt));
   }

   protected boolean isAltMenuAccessEnabled() {
      if(d_toolFunc != null) {
         return d_toolFunc.isAltMenuAccessEnabled();
      }
      return true;
   }

   /**
    * While the component has focus and the tool function disables Alt menu access, Alt key events
    * are redispatched straight to the render component. Returning true tells KeyboardFocusManager
    * the event was handled, so it takes no further dispatch action.
    */
   private class AltDisabler implements FocusListener {

      private final KeyEventDispatcher altDisabler = new KeyEventDispatcher() {
         @Override public boolean dispatchKeyEvent(KeyEvent e) {
            if(e.getKeyCode() == KeyEvent.VK_ALT && !isAltMenuAccessEnabled()) {
               KeyboardFocusManager.getCurrentKeyboardFocusManager().redispatchEvent(
                  getAttachedComponent(), e);
               return true;
            }

            return false;
         }
      };

      public void activate() {
         getAttachedComponent().addFocusListener(this);
         // focusGained will not fire if the component already has focus, so the dispatcher is
         // attached at once.
         if(getAttachedComponent().isFocusOwner()) {
            attach();
         }
      }

      @Override public void focusGained(FocusEvent e) {
         attach();
      }

      protected void attach() {
         KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(
            altDisabler);
      }

      /**
       * Removing a dispatcher that is not registered does nothing in AWT, so detaching
       * unconditionally is harmless.
       */
      public void deactivate() {
         getAttachedComponent().removeFocusListener(this);
         detach();
      }

      @Override public void focusLost(FocusEvent e) {
         detach();
      }

      public void detach() {
         KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(
            altDisabler);
      }
   }

}
