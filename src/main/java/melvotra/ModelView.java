/*
 * Builds the main window's 3D view of a TeciDoc from five render layers stacked in an
 * OverlayLayout: a clearable background, the background-image scene, the model scene, an unlit
 * tool scene without depth test, and the active cursor tool's own layer. The three scenes share
 * one orthographic camera. As the document's IDisplayMgr it keeps a GeomDisplay per object plus a
 * set of objects taken out of the scene. As IPickRoot it hands the GeomPicker the document's
 * entities and the current handles. Selection sets the ManipMgr source; handle events redraw the
 * handle points and write committed drags back through TeciDoc.setGeom.
 */
package melvotra;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import melvotra.geometry.AABox;
import melvotra.geometry.ConvexHull;
import melvotra.geometry.manip.IHandle;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.search.Containment;
import melvotra.geometry.search.IResult;
import melvotra.geometry.search.ITest;
import melvotra.gui.Application;
import melvotra.gui.CommandAction;
import melvotra.gui.View;
import melvotra.gui.colorscheme.ColorMgr;
import melvotra.gui.colorscheme.ColorScheme;
import melvotra.gui.guiStatusMessage;
import melvotra.gui.guiUtil;
import melvotra.gui.tool.Tool;
import melvotra.gui.tool.ToolManager;
import melvotra.image.Image;
import melvotra.io.FileSystem;
import melvotra.scene3d.IDisplayMgr;
import melvotra.scene3d.IntermediateGraphicsXfer;
import melvotra.scene3d.SceneColors;
import melvotra.scene3d.geom.DisplayGeom;
import melvotra.scene3d.geom.IDisplayableGeomSrc;
import melvotra.scene3d.geom.IPrimProps;
import melvotra.scene3d.gui.BGImageDlg;
import melvotra.scene3d.manip.IManipListener;
import melvotra.scene3d.manip.ManipEvent;
import melvotra.scene3d.manip.ManipMgr;
import melvotra.scene3d.nativebuffered.BasicRenderer;
import melvotra.scene3d.nativebuffered.ClearableBackground;
import melvotra.scene3d.nativebuffered.DefNativeDisplayProps;
import melvotra.scene3d.nativebuffered.GenericActor;
import melvotra.scene3d.nativebuffered.GeomDisplay;
import melvotra.scene3d.nativebuffered.IRenderComponent;
import melvotra.scene3d.nativebuffered.ModelScene;
import melvotra.scene3d.nativebuffered.OrthoCamera;
import melvotra.scene3d.nativebuffered.OverlayLayout;
import melvotra.scene3d.nativebuffered.RasterObj;
import melvotra.scene3d.nativebuffered.RenderComponent;
import melvotra.scene3d.navtools.CompositeFunc;
import melvotra.scene3d.navtools.CursorTool;
import melvotra.scene3d.navtools.DragFunc;
import melvotra.scene3d.navtools.ISelector;
import melvotra.scene3d.navtools.IToolController;
import melvotra.scene3d.navtools.ManipFunc;
import melvotra.scene3d.navtools.RoamFunc;
import melvotra.scene3d.navtools.ZoomBoxFunc;
import melvotra.scene3d.navtools.ZoomFunc;
import melvotra.scene3d.picking.DefaultFilter;
import melvotra.scene3d.picking.GeomPicker;
import melvotra.scene3d.picking.IBoxCollector;
import melvotra.scene3d.picking.IIsectCollector;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.scene3d.picking.IPickConfig;
import melvotra.scene3d.picking.IPickRoot;
import melvotra.scene3d.picking.IPickable;
import melvotra.scene3d.picking.IsectInfo;
import melvotra.units.ConstantUnitSrc;
import melvotra.util.IdentityHashSet;
import melvotra.util.LinkedIdentityHashMap;
import melvotra.util.Pair;
import melvotra.util.TaskProgress;

/**
 * The main window's 3D view of the document: the document's geometry shown
 * through a camera, the navigation and handle tools, picking and snapping over
 * the document, and the background image.
 */
public class ModelView implements View, IToolController, IPickRoot, IPickConfig, IDisplayMgr<Object>,
        ISelector<CursorTool>, IManipListener {
    /**
     * Keys into d_colors; createColorScheme gives each its colour, and the first five also go to
     * the background-image dialog through createBGColorMap.
     */
    private static final String BACKGROUND_COLOR = "Scene.Background";
    private static final String AXIS_COLOR = "Scene.Axis";
    private static final String AXIS_BOX_COLOR = "Scene.AxisBox";
    private static final String AXIS_TEXT_COLOR = "Scene.AxisText";
    private static final String ORIGIN_COLOR = "Scene.Origin";
    private static final String HANDLE_COLOR = "Scene.Handle";
    private static final String SELECTED_HANDLE_COLOR = "Scene.SelectedHandle";

    /** Opens the background-image dialog of the active ModelView. */
    public static final CommandAction BG_IMAGE_CMD = new CommandAction(Intl.intl("Background Image..."), "") {
        // Acts only when the active view is a ModelView; for any other view the command does
        // nothing.
        @Override
        public void actionPerformed(ActionEvent evt) {
            super.actionPerformed(evt);
            View v = Application.getApp().getActiveView();
            if (v instanceof ModelView) {
                ((ModelView) v).editBackgroundImage();
            }
        }
    };

    /**
     * fitView looks along (-1, 1, -1) with Z up; the starting camera at (1, -1, 1) aimed at the
     * origin looks the same way, so fitting keeps the first orientation.
     */
    private static final Vector3d VIEW_DIR = new Vector3d(-1, 1, -1);
    private static final Vector3d VIEW_UP = new Vector3d(0, 0, 1);

    private final TeciDoc d_doc;
    private final guiStatusMessage d_status;
    private final ColorMgr d_colors = new ColorMgr();
    /**
     * Index 0 is the unit for handle manipulation (the ConstantUnitSrc below), index 1 the unit
     * given to the background-image dialog; getLengthUnits returns this array itself.
     */
    private final Unit[] d_lengthUnits = { SI.METER, SI.METER };

    private final RenderComponent d_renderComp = new RenderComponent();
    private final OrthoCamera d_camera;
    private final ModelScene d_scene = new ModelScene();
    private final ModelScene d_bgScene = new ModelScene();
    private final ModelScene d_toolScene = new ModelScene();
    private final BasicRenderer d_toolLayer = new BasicRenderer();
    private final GenericActor d_handleDisplay = new GenericActor();
    /** the layout's layers: the renderer drops each one the Java side lets go */
    private final IRenderComponent[] d_layers;
    private final melvotra.scene3d.nativebuffered.View d_view;
    private final DefNativeDisplayProps d_dispProps = new DefNativeDisplayProps();
    /**
     * One GeomDisplay per object passed to addDisplays; setSelected and updateDisplays check for a
     * missing entry before using one.
     */
    private final Map<Object, GeomDisplay> d_displays = new LinkedIdentityHashMap<Object, GeomDisplay>();
    /**
     * Objects taken out of the scene by removeFromScene; isVisible reports them hidden until
     * addToScene or removeDisplays drops them.
     */
    private final Set<Object> d_hidden = new IdentityHashSet<Object>();

    private final GeomPicker d_picker;
    private final ManipMgr d_manipMgr;
    private final ToolManager d_tools;
    private final CursorTool d_editTool, d_roamTool, d_panTool, d_zoomTool, d_zoomBoxTool;
    private final RoamFunc<CursorTool> d_roam = new RoamFunc<CursorTool>(this);
    private final JPanel d_panel = new JPanel(new BorderLayout());

    /**
     * Shared with the background-image dialog, which fills it, and read back by filename in
     * editBackgroundImage.
     */
    private final IntermediateGraphicsXfer d_igx = new IntermediateGraphicsXfer();
    /**
     * The last accepted image settings, handed back to the dialog on the next edit.
     */
    private BGImageDlg.ImageInfo d_bgImage;
    private Object d_selected;
    /**
     * Stays false until the first fitView, so the resize listener fits the camera once the
     * component has a real size.
     */
    private boolean d_fitted;

    public ModelView(TeciDoc doc, guiStatusMessage status) {
        d_doc = doc;
        d_status = status;
        // The scheme must be set before the background colour is read below.
        d_colors.setCurrentColorScheme(createColorScheme());

        // All three scenes get this camera, so the background image, the model and the tool
        // graphics move together.
        d_camera = new OrthoCamera(new Point3d(1, -1, 1), new Point3d(0, 0, 0), VIEW_UP, 0.1, 100, 10);
        d_scene.setCamera(d_camera);
        d_bgScene.setCamera(d_camera);
        d_bgScene.getDrawProps().setLightingEnabled(false);
        d_toolScene.setCamera(d_camera);
        d_toolScene.getDrawProps().setLightingEnabled(false);
        // With no depth test the tool scene, which holds the handle points, draws over the model.
        d_toolScene.getDrawProps().setDepthTestEnabled(false);
        d_handleDisplay.setPointSize(7.0);

        ClearableBackground background = new ClearableBackground(true, true);
        background.setColor(d_colors.getColor(BACKGROUND_COLOR));
        // The layers go into the OverlayLayout in this order, from the background up to the active
        // tool's layer.
        d_layers = new IRenderComponent[] { background, new BasicRenderer(d_bgScene), new BasicRenderer(d_scene),
                new BasicRenderer(d_camera, d_toolScene), d_toolLayer };
        OverlayLayout layout = new OverlayLayout();
        for (IRenderComponent c : d_layers) {
            layout.add(c);
        }
        d_renderComp.getRootPanel().setLayoutManager(layout);
        d_view = new melvotra.scene3d.nativebuffered.View(d_renderComp, d_scene);

        d_picker = new GeomPicker(this, d_view);
        // The view listens to its own ManipMgr so manipChanged sees every handle event.
        d_manipMgr = new ManipMgr(this);
        d_manipMgr.addListener(this);

        ManipFunc manip = new ManipFunc(this, d_manipMgr, d_picker, CursorTool.SNAP_PIXEL_TOL,
                new ConstantUnitSrc(d_lengthUnits[0])) {
            /** a click that grabs no handle selects */
            @Override
            public void mouseReleased(CursorTool tool, MouseEvent e) {
                // The state is taken before super handles the release, so the test reflects
                // whether a drag was under way when the button came up, whatever super changes.
                boolean manipulating = isManipulating();
                super.mouseReleased(tool, e);
                // Only a left-button release that stayed within the pixel tolerance counts as a
                // click and selects.
                if (!manipulating && e.getButton() == MouseEvent.BUTTON1 && !tool.aboveTolerance(CursorTool.TOLMODE_X_OR_Y)) {
                    select(tool, e);
                }
            }
        };
        d_editTool = new CursorTool(this, new CompositeFunc<CursorTool>(manip, new DragFunc<CursorTool>(),
                new ZoomFunc<CursorTool>()));
        d_roamTool = new CursorTool(this, d_roam);
        d_panTool = new CursorTool(this, new DragFunc<CursorTool>());
        d_zoomTool = new CursorTool(this, new ZoomFunc<CursorTool>());
        d_zoomBoxTool = new CursorTool(this, new ZoomBoxFunc<CursorTool>());

        d_tools = new ToolManager(d_renderComp);
        d_tools.addTool(d_editTool, Intl.intl("Edit"),
                Intl.intl("Select and drag handles (middle button pans, right button zooms)"), null);
        d_tools.addTool(d_roamTool, Intl.intl("Roam"), Intl.intl("Walk through the model"), RoamFunc.ICON);
        d_tools.addTool(d_panTool, Intl.intl("Drag"), Intl.intl("Pan View"), guiUtil.loadTeciIcon("drag16.gif"));
        d_tools.addTool(d_zoomTool, Intl.intl("Zoom"), Intl.intl("Zoom"), guiUtil.loadTeciIcon("Zoom16.gif"));
        d_tools.addTool(d_zoomBoxTool, Intl.intl("Zoom Box"), Intl.intl("Zoom Box"),
                guiUtil.loadTeciIcon("zoombox16.gif"));
        // Every cursor tool needs the view before it is used.
        for (CursorTool t : getCursorTools()) {
            t.setView(d_view);
        }
        d_tools.addToolChangeListener(new ToolManager.ToolChangeListener() {
            @Override
            public void toolWillChanged(Tool oldTool, Tool newTool) {
                // The tool layer is cleared and gets only the new cursor tool, so just the current
                // tool draws there; roam bounds are refreshed on the switch to roam.
                d_toolLayer.clear();
                if (newTool == d_roamTool) {
                    updateRoamBounds();
                }
                if (newTool instanceof CursorTool) {
                    d_toolLayer.add((CursorTool) newTool);
                }
            }
        });

        JToolBar toolbar = new JToolBar();
        for (CursorTool t : getCursorTools()) {
            toolbar.add(d_tools.getToolbarButton(t));
        }
        toolbar.add(new AbstractAction(Intl.intl("Fit"), guiUtil.loadTeciIcon("ZoomFit16.gif")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                fitView();
            }
        });
        d_panel.add(toolbar, BorderLayout.NORTH);
        d_panel.add(d_renderComp, BorderLayout.CENTER);

        d_renderComp.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                // Before the component is laid out its size is zero, so fitting waits for the
                // first resize with a real width and height and happens only once.
                if (!d_fitted && d_renderComp.getWidth() > 0 && d_renderComp.getHeight() > 0) {
                    fitView();
                }
            }
        });

        // setDisplayMgr at once calls addDisplays for the entities already in the document, so it
        // comes after scenes, picker and tools exist.
        d_doc.setDisplayMgr(this);
        d_tools.setCurrentTool(d_editTool);
    }

    private static ColorScheme createColorScheme() {
        ColorScheme s = new ColorScheme("Default");
        s.setColor(BACKGROUND_COLOR, new Color(60, 60, 70));
        s.setColor(AXIS_COLOR, Color.WHITE);
        s.setColor(AXIS_BOX_COLOR, Color.GRAY);
        s.setColor(AXIS_TEXT_COLOR, Color.WHITE);
        s.setColor(ORIGIN_COLOR, Color.RED);
        s.setColor(HANDLE_COLOR, Color.CYAN);
        s.setColor(SELECTED_HANDLE_COLOR, Color.ORANGE);
        s.setColor(SceneColors.TOOL_GUIDES_COLOR, Color.YELLOW);
        s.setColor(SceneColors.TOOL_COLOR, Color.WHITE);
        s.setColor(SceneColors.SNAP_POINT_COLOR, Color.GREEN);
        return s;
    }

    private CursorTool[] getCursorTools() {
        // A new array each call; its order sets the toolbar's button order.
        return new CursorTool[] { d_editTool, d_roamTool, d_panTool, d_zoomTool, d_zoomBoxTool };
    }

    /** The 3D view with its toolbar above it. */
    public JComponent getComponent() {
        return d_panel;
    }

    public melvotra.scene3d.nativebuffered.View getView() {
        return d_view;
    }

    public ManipMgr getManipMgr() {
        return d_manipMgr;
    }

    /** Points the camera at the whole document. */
    public void fitView() {
        // TeciDoc.getBounds yields an empty box when no entity is visible; ensureValidSize is
        // applied before the box reaches the camera.
        AABox bounds = d_doc.getBounds().ensureValidSize(10.0, 1e-6);
        d_camera.reset(VIEW_DIR, VIEW_UP, bounds, d_renderComp.getWidth(), d_renderComp.getHeight());
        d_fitted = true;
        d_renderComp.render();
    }

    // -------------------------------------------------------------------------
    // selection and handles

    @Override
    public void select(CursorTool tool, MouseEvent e) {
        // The click is converted to view-screen coordinates and picked with the filter limited to
        // TeciDoc.Entity, so handles are never selected here; the first hit wins and no hit clears
        // the selection.
        Point2d sc = d_view.windowScreenToViewScreen(e.getPoint());
        Collection<IsectInfo> hits = d_picker.pick(new TaskProgress(), GeomPicker.Mode.PICK, sc,
                CursorTool.SNAP_PIXEL_TOL, new DefaultFilter(TeciDoc.Entity.class));
        setSelected(hits.isEmpty() ? null : hits.iterator().next().obj);
    }

    /** Selects an entity (null for none); a manipulatable one gets its handles. */
    public void setSelected(Object obj) {
        // Re-selecting the same object, or any call during a handle drag, changes nothing.
        if (obj == d_selected || d_manipMgr.isManipulating()) {
            return;
        }
        // The old display loses its highlight before the new one gets it.
        if (d_displays.get(d_selected) != null) {
            d_displays.get(d_selected).setSelected(false);
        }
        d_selected = obj;
        if (d_displays.get(obj) != null) {
            d_displays.get(obj).setSelected(true);
        }
        TeciDoc.Entity e = obj instanceof TeciDoc.Entity ? (TeciDoc.Entity) obj : null;
        // Only an entity ManipMgr can manipulate becomes its source; anything else, null included,
        // gives it a null source.
        d_manipMgr.setSource(e != null && ManipMgr.canManipulate(e) ? e : null);
        d_renderComp.render();
    }

    @Override
    public void manipChanged(ManipEvent e) {
        // Only a committed end that brings new geometry is written to the document; the cast holds
        // because setSelected only ever makes a TeciDoc.Entity the source.
        if (e.getType() == ManipEvent.Type.MANIP_ENDED && e.isCommitted() && e.getNewGeom() != null) {
            TeciDoc.Entity source = (TeciDoc.Entity) d_manipMgr.getCurrentManipObj();
            d_doc.setGeom(source, e.getNewGeom());
            // The source goes back to ManipMgr after the document holds the new geometry.
            d_manipMgr.updateSource(source);
        }
        // Every manipulation event, cancelled or not, rebuilds the handle points.
        updateHandleDisplay();
    }

    private void updateHandleDisplay() {
        // Rebuilt from scratch; the selected handle gets its own colour, and an empty result takes
        // the actor out of the tool scene.
        d_handleDisplay.resetData();
        for (IHandle h : d_manipMgr.getCurrentHandles()) {
            String color = h == d_manipMgr.getSelectedHandle() ? SELECTED_HANDLE_COLOR : HANDLE_COLOR;
            d_handleDisplay.addPoint(center(h.getGeom()), d_colors.getColor(color));
        }
        d_handleDisplay.finalizeData();
        if (d_handleDisplay.isEmpty()) {
            d_toolScene.removeObjects(d_handleDisplay);
        } else {
            d_toolScene.addObjects(d_handleDisplay);
        }
        d_renderComp.render();
    }

    private static Point3d center(IGeom g) {
        // Midpoint of the bounding box, e.g. min (0,0,0) and max (2,4,6) give (1,2,3).
        AABox b = g.getBoundingBox(new AABox());
        Point3d c = b.getMin();
        c.interpolate(b.getMax(), 0.5);
        return c;
    }

    // -------------------------------------------------------------------------
    // background image

    public void editBackgroundImage() {
        BGImageDlg.ImageInfo info = BGImageDlg.editImage(SwingUtilities.getWindowAncestor(d_renderComp), d_renderComp,
                d_colors, createBGColorMap(), new ImageLoader(), d_lengthUnits[1], d_igx, d_bgImage);
        // A null result means the dialog was cancelled; the current image stays.
        if (info == null) {
            return;
        }
        d_bgImage = info;
        RasterObj raster = d_igx.getGraphics(info.image.getFilename());
        // The scene is cleared and given the new transform even when no raster is found for the
        // file, which leaves the background empty.
        d_bgScene.removeAllObjects();
        d_bgScene.setTransform(info.xform.toMatrix());
        if (raster != null) {
            // Opacity rides in the alpha of a white tint.
            raster.setColor(new Color(1f, 1f, 1f, info.opacity));
            d_bgScene.addObjects(raster);
        }
        d_renderComp.render();
    }

    private static Map<BGImageDlg.Colors, String> createBGColorMap() {
        // Maps the dialog's colour roles to this view's colour keys.
        Map<BGImageDlg.Colors, String> m = new EnumMap<BGImageDlg.Colors, String>(BGImageDlg.Colors.class);
        m.put(BGImageDlg.Colors.BACKGROUND, BACKGROUND_COLOR);
        m.put(BGImageDlg.Colors.AXIS, AXIS_COLOR);
        m.put(BGImageDlg.Colors.AXIS_BOX, AXIS_BOX_COLOR);
        m.put(BGImageDlg.Colors.AXIS_TEXT, AXIS_TEXT_COLOR);
        m.put(BGImageDlg.Colors.ORIGIN, ORIGIN_COLOR);
        return m;
    }

    /** Chooses image files and loads them with no placement. */
    private static class ImageLoader implements BGImageDlg.IImageLoader {
        @Override
        public File choose(Component parent, File defaultFile) {
            JFileChooser chooser = new JFileChooser(defaultFile);
            chooser.setDialogTitle(Intl.intl("Choose Background Image"));
            // Null when the chooser is cancelled.
            return chooser.showOpenDialog(parent) == JFileChooser.APPROVE_OPTION ? chooser.getSelectedFile() : null;
        }

        @Override
        public Pair<Image, melvotra.geometry.objs.BGImageXform> load(File f) throws IOException {
            // Anything that is not an existing file fails before loading.
            if (!f.isFile()) {
                throw new IOException(String.format(Intl.intl("No such file: %s"), f));
            }
            Image image = Image.load(f.getPath(), FileSystem.INSTANCE.getStreamSrc(f.getPath(), 0));
            // A zero width is taken as an image that could not be read.
            if (image.getWidth() == 0) {
                throw new IOException(String.format(Intl.intl("Not a readable image: %s"), f));
            }
            // A null transform leaves placement to the dialog.
            return new Pair<Image, melvotra.geometry.objs.BGImageXform>(image, null);
        }
    }

    // -------------------------------------------------------------------------
    // IToolController

    @Override
    public Component getRenderComp() {
        return d_renderComp;
    }

    @Override
    public ModelScene[] getToolScenes() {
        // A new array each call holding only the tool scene.
        return new ModelScene[] { d_toolScene };
    }

    @Override
    public ColorMgr getColors() {
        return d_colors;
    }

    @Override
    public guiStatusMessage getStatusMessage() {
        return d_status;
    }

    @Override
    public GeomPicker getSnapper() {
        return d_picker;
    }

    @Override
    public Unit[] getLengthUnits() {
        return d_lengthUnits;
    }

    // -------------------------------------------------------------------------
    // IDisplayMgr: a GeomDisplay per document entity (and per manipulated clone), its materials registered

    @Override
    public void addDisplays(Collection<? extends Object> objs) {
        for (Object o : objs) {
            // Each object must be an IDisplayableGeomSrc or the cast throws; materials are
            // registered before its GeomDisplay is built, and null props or null materials are
            // skipped.
            DisplayGeom dg = ((IDisplayableGeomSrc) o).getDisplayGeom(d_dispProps);
            for (IPrimProps p : dg.props.flatten(dg.geom.getNumPrims(7))) {
                if (p != null && p.getMaterial() != null) {
                    d_dispProps.registerMat(p.getMaterial());
                }
            }
            GeomDisplay d = new GeomDisplay(d_dispProps, (IDisplayableGeomSrc) o);
            d_displays.put(o, d);
            d_scene.addObjects(d);
        }
        // Adding geometry changes the document's size, so roam bounds are refreshed.
        updateRoamBounds();
        d_renderComp.render();
    }

    /** Roam walks at a pace set by the document's size. */
    private void updateRoamBounds() {
        // An empty document gives roam no bounds.
        d_roam.setModelBounds(d_doc.getEntities().isEmpty() ? null : d_doc.getBounds());
    }

    @Override
    public void removeDisplays(Collection<? extends Object> objs) {
        for (Object o : objs) {
            GeomDisplay d = d_displays.remove(o);
            // The object is also dropped from the hidden set, and a removed selection is cleared.
            d_hidden.remove(o);
            if (d != null) {
                d_scene.removeObjects(d);
            }
            if (o == d_selected) {
                setSelected(null);
            }
        }
        d_renderComp.render();
    }

    @Override
    public void updateDisplays(Collection<? extends Object> objs) {
        for (Object o : objs) {
            GeomDisplay d = d_displays.get(o);
            // Objects with no display are skipped.
            if (d != null) {
                d.update();
            }
        }
        d_renderComp.render();
    }

    @Override
    public void addToScene(Collection<? extends Object> objs) {
        for (Object o : objs) {
            d_hidden.remove(o);
            d_scene.addObjects(d_displays.get(o));
        }
        d_renderComp.render();
    }

    @Override
    public void removeFromScene(Collection<? extends Object> objs) {
        for (Object o : objs) {
            d_hidden.add(o);
            d_scene.removeObjects(d_displays.get(o));
        }
        d_renderComp.render();
    }

    // -------------------------------------------------------------------------
    // IPickRoot over the document's entities and the handles of the manipulated one

    @Override
    public IPickConfig[] getPickConfigs() {
        return new IPickConfig[] { this };
    }

    @Override
    public ConvexHull getClippingRegion() {
        return new ConvexHull();
    }

    @Override
    public void find(IPickConfig config, ITest<AABox> bt, IResult<IPickable> res) {
        // The list is rebuilt on each call from the current entities and handles, so picking
        // follows the latest drag.
        List<Pickable> all = new ArrayList<Pickable>();
        for (TeciDoc.Entity e : d_doc.getEntities()) {
            all.add(new Pickable(e, e.getGeom()));
        }
        for (IHandle h : d_manipMgr.getCurrentHandles()) {
            all.add(new Pickable(h, h.getGeom()));
        }
        for (Pickable p : all) {
            // Only objects whose bounding box passes the box test are marked, with the containment
            // the test returned.
            Containment c = bt.test(p.d_geom.getBoundingBox(new AABox()));
            // neither the entity being edited nor the handle being dragged is a target of the drag
            if (c.positive && !d_manipMgr.isManipulating(p.d_obj)
                    && !(d_manipMgr.isManipulating() && p.d_obj == d_manipMgr.getSelectedHandle())) {
                res.mark(p, c);
            }
        }
    }

    @Override
    public void pickPoints(IPickable target, IIsectCollector collector, IIsectFilter filter, Point3d rayOrigin,
            Point3d rayPt, Vector3d rayAxis, ITest<AABox> additionalFilter) {
        if (accepts(target, filter)) {
            target.pickPoints(collector, filter, rayOrigin, rayPt, rayAxis, additionalFilter);
        }
    }

    @Override
    public void pickBox(IPickable target, IBoxCollector collector, IIsectFilter filter, ConvexHull hull) {
        if (accepts(target, filter)) {
            target.pickBox(collector, filter, hull);
        }
    }

    private static boolean accepts(IPickable target, IIsectFilter filter) {
        // Targets come from find, so each is a Pickable; both the object's type and the object
        // itself must pass the filter.
        Object obj = ((Pickable) target).d_obj;
        return filter.acceptPickObjType(obj.getClass()) && filter.acceptPickObject(obj);
    }

    @Override
    public boolean isVisible(Object obj) {
        // Objects that are not IDisplayableGeomSrc count as visible; others must be visible
        // themselves and not taken out of the scene.
        if (obj instanceof IDisplayableGeomSrc) {
            return ((IDisplayableGeomSrc) obj).isVisible() && !d_hidden.contains(obj);
        }
        return true;
    }

    @Override
    public boolean isWireframe(Object obj) {
        return false;
    }

    /** handles are drawn over everything, so nothing hides them */
    @Override
    public boolean isOcclusionTarget(Object obj) {
        return !(obj instanceof IHandle);
    }

    @Override
    public boolean isOcclusionSource(Object obj) {
        // Only visible entities can hide other objects.
        return obj instanceof TeciDoc.Entity && isVisible(obj);
    }

    /** handles first, then entities in document order */
    @Override
    public int compare(Object a, Object b) {
        return Integer.compare(rank(a), rank(b));
    }

    private int rank(Object o) {
        // Handles rank -1, entities by document position, e.g. a handle against the third entity
        // compares -1 with 2 and comes first; an object not in the document also gets -1.
        return o instanceof IHandle ? -1 : d_doc.getEntities().indexOf(o);
    }

    /** A pickable piece of geometry standing for obj (an entity or a handle). */
    private static class Pickable implements IPickable {
        final Object d_obj;
        final IGeom d_geom;

        Pickable(Object obj, IGeom geom) {
            d_obj = obj;
            d_geom = geom;
        }

        @Override
        public void pickPoints(IIsectCollector collector, IIsectFilter filter, Point3d rayOrigin, Point3d rayPt,
                Vector3d rayAxis, ITest<AABox> additionalFilter) {
            d_geom.pickPoints(collector, filter, d_obj, rayOrigin, rayPt, rayAxis, additionalFilter);
        }

        @Override
        public void pickBox(IBoxCollector collector, IIsectFilter filter, ConvexHull hull) {
            // The owner is collected when its geometry meets the hull.
            if (d_geom.intersectsBox(d_obj, filter, hull)) {
                collector.add(d_obj);
            }
        }

        @Override
        public void getAll(IBoxCollector collector, IIsectFilter filter) {
            // Collected without any geometry test.
            collector.add(d_obj);
        }
    }
}
