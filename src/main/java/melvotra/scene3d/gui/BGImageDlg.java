/*
 * Runs a modal dialog that places a raster image in model space in stages: choose an image file,
 * click an anchor point on the image and type its model coordinates, then click two points A and B
 * a known distance apart. A private builder holds every placement value. It sends a set of change
 * keys to two observers. The dialog mirrors those values into its fields and unlocks the next
 * stage. The embedded ImageEditor redraws the image, the point markers and the transformed origin.
 * Fields and point tools write only to the builder, and generateTransform turns the builder's
 * values into the BGImageXform that is returned.
 */
package melvotra.scene3d.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.concurrent.Semaphore;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import melvotra.Intl;
import melvotra.geometry.AABox;
import melvotra.geometry.Util2D;
import melvotra.geometry.Util3D;
import melvotra.geometry.objs.BGImageXform;
import melvotra.geometry.objs.GeomGroup;
import melvotra.geometry.objs.LineSeg;
import melvotra.geometry.objs.Point;
import melvotra.gui.GridBagHelper;
import melvotra.gui.GridBagUtil;
import melvotra.gui.LinkStatus;
import melvotra.gui.MultiLineLabel;
import melvotra.gui.Utils;
import melvotra.gui.Validateable;
import melvotra.gui.WaitCursorMgr;
import melvotra.gui.colorscheme.ColorChangedEvent;
import melvotra.gui.colorscheme.ColorChangedListener;
import melvotra.gui.colorscheme.ColorMgr;
import melvotra.gui.guiAction;
import melvotra.gui.guiCheckBox;
import melvotra.gui.guiDialog;
import melvotra.gui.guiIntField;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.gui.guiStatusBar;
import melvotra.gui.guiStatusMessage;
import melvotra.gui.guiTextField;
import melvotra.gui.guiUnitDoubleField;
import melvotra.gui.guiUtil;
import melvotra.gui.guiValueField;
import melvotra.gui.tool.Tool;
import melvotra.gui.tool.ToolManager;
import melvotra.image.Image;
import melvotra.io.FilenameManager;
import melvotra.scene3d.IntermediateGraphicsXfer;
import melvotra.scene3d.geom.DisplayGeom;
import melvotra.scene3d.geom.IDisplayProps;
import melvotra.scene3d.geom.IDisplayableGeomSrc;
import melvotra.scene3d.geom.IMaterial;
import melvotra.scene3d.geom.IPrimProps;
import melvotra.scene3d.geom.PropsBuilder;
import melvotra.scene3d.nativebuffered.AxesScene;
import melvotra.scene3d.nativebuffered.BasicRenderer;
import melvotra.scene3d.nativebuffered.ClearableBackground;
import melvotra.scene3d.nativebuffered.GeomDisplay;
import melvotra.scene3d.nativebuffered.INativeDisplayProps;
import melvotra.scene3d.nativebuffered.IRenderSurface;
import melvotra.scene3d.nativebuffered.ModelScene;
import melvotra.scene3d.nativebuffered.NativeImage;
import melvotra.scene3d.nativebuffered.NativeImageMgr;
import melvotra.scene3d.nativebuffered.NativeMaterial;
import melvotra.scene3d.nativebuffered.OriginDisp;
import melvotra.scene3d.nativebuffered.OrthoCamera;
import melvotra.scene3d.nativebuffered.OverlayLayout;
import melvotra.scene3d.nativebuffered.RasterObj;
import melvotra.scene3d.nativebuffered.RenderComponent;
import melvotra.scene3d.nativebuffered.StringRenderer;
import melvotra.scene3d.nativebuffered.TextRenderer;
import melvotra.scene3d.nativebuffered.View;
import melvotra.scene3d.navtools.AToolFunction;
import melvotra.scene3d.navtools.CursorTool;
import melvotra.scene3d.navtools.DragFunc;
import melvotra.scene3d.navtools.IToolController;
import melvotra.scene3d.navtools.ZoomBoxFunc;
import melvotra.scene3d.navtools.ZoomFunc;
import melvotra.scene3d.picking.GeomPicker;
import melvotra.units.UnitDouble;
import melvotra.units.UnitPoint3D;
import melvotra.util.DoubleVR;
import melvotra.util.Global;
import melvotra.util.IntVR;
import melvotra.util.Pair;
import melvotra.util.theObservable;
import melvotra.util.theUtil;

/**
 * Observes its own BGImageBuilder. Typical use is construct, setImage, doModal, then getImage
 * while the dialog still exists, because dispose clears the editor that getImage needs.
 */
public class BGImageDlg extends guiDialog implements Observer 
    {
    //==================================================
    // STATIC CLASS
    //==================================================
    public enum Colors
        { BACKGROUND, AXIS, AXIS_BOX, AXIS_TEXT, ORIGIN };

    /**
     * Both callers, editImage and loadImageFromChooser, leave everything unchanged when choose
     * returns null or load returns null. An IOException from load is shown to the user in an error
     * box and not rethrown.
     */
    public static interface IImageLoader
        {
        /** shows a file chooser dialog. The returned file is null if the user didn't choose anything */
        File choose(Component parent, File defaultFile);
        
        /** loads an image, and optionally a transform */
        Pair<Image,BGImageXform> load(File f) throws IOException;
        }
    
    /**
     * CREATE makes stepCompleted enable the controls one stage at a time. EDIT enables every
     * control at once and turns stepCompleted into a no-op. setImage falls back to CREATE whenever
     * it is given no transform.
     */
    public enum Mode {CREATE, EDIT};
    
    /**
     * Result of the dialog: the image, its placement transform, and an opacity between 0 and 1
     * that comes from the slider value divided by the slider maximum of 100.
     */
    public static class ImageInfo
        {
        public final Image image;
        public final BGImageXform xform;
        public final float opacity;
        public ImageInfo(Image image, BGImageXform xform, float opacity)
            {
            super();
            this.image = image;
            this.xform = xform;
            this.opacity = opacity;
            }
        }

    //==================================================
    // MEMBERS
    //==================================================
    private final IImageLoader d_loader;
    private final Unit d_displayUnit;    // requested unit of length, e.g. "centimeters"
    private Mode d_mode;
    
    /**
     * Holds every placement value and is shared with d_imageEditor. Both this dialog and the
     * editor register with it through addWeakObserver and react to the change keys it sends.
     */
    private final BGImageBuilder d_builder;
    
    /**
     * Acquired in the constructor and released in dispose. getImage replaces this image's
     * registration in it under the image's filename.
     */
    private IntermediateGraphicsXfer d_igx;
    
    private guiPanel d_imgFilenamePanel;
    private JLabel d_imgFilenameTitle;
    private guiTextField d_filenameFld;
    private JButton d_filenameBtn;
    
    private guiPanel d_anchorPanel;
    private JLabel d_anchorTitle;
    private MultiLineLabel d_anchorDesc;
    private guiUnitDoubleField d_modelX, d_modelY, d_modelZ;
    
    private guiPanel d_scalePanel;
    private JLabel d_scaleTitle;
    private MultiLineLabel d_scaleDesc;
    private guiUnitDoubleField d_distAB;
    private guiCheckBox d_abAngleCB;
    private guiUnitDoubleField d_abAngle;
    
    private guiPanel d_imagePanel;
    private ImageEditor d_imageEditor;

    /**
     * The slider (0 to 100) and the integer field mirror each other through two listeners. Only
     * the slider's listener writes the builder, so a typed value reaches the builder by way of the
     * slider.
     */
    private JSlider d_opacitySlider;
    private guiIntField d_opacityField;

    private final IRenderSurface d_parent;
    
    /**
     * Stage ids passed to stepCompleted, in wizard order. update() raises only the image,
     * anchor-image, point A and point B stages, and stepCompleted has cases only for those four.
     */
    private static final int STEP_IMAGE_SPECIFIED = 0;
    private static final int STEP_ANCHOR_IMAGE_SET = 1;
    private static final int STEP_ANCHOR_MODEL_SET = 2;
    private static final int STEP_SCALE_POINTA_SET = 3;
    private static final int STEP_SCALE_POINTB_SET = 4;
    private static final int STEP_SCALE_DISTAB_SET = 5;

    /**
     * Preference keys for the dialog size. doModal reads them before the dialog is shown and
     * writes them after it closes.
     */
    public static final String LastDlgWidthPref = "BGImageDlg.BGImageDlg.LastWidth";
    public static final String LastDlgHeightPref = "BGImageDlg.BGImageDlg.LastHeight";
    
    
    //==================================================
    // METHODS
    //==================================================
    public BGImageDlg(
        Window parent,
        IRenderSurface renderComp,
        ColorMgr colors,
        Map<Colors,String> colorMap,
        IImageLoader loader,
        Unit displayUnit,
        IntermediateGraphicsXfer igx
        )
        {
        // The builder is created before the editor, which takes it as an argument. The editor and
        // the opacity widgets must exist before the build methods run, because those methods read
        // the editor's toolbar buttons and place the slider and field.
        super(parent, Intl.intl("Configure Background Image"), guiDialog.OK|guiDialog.CANCEL);
        assert colorMap.size() == Colors.values().length;
        d_mode = Mode.CREATE;
        d_loader = loader;
        d_displayUnit = displayUnit;
        // The transfer object stays acquired for the life of the dialog. The matching release
        // happens in dispose.
        igx.acquire();
        d_igx = igx;
        
        d_builder = new BGImageBuilder();
        d_builder.addWeakObserver(this);
        d_parent = renderComp;
        d_imageEditor = new ImageEditor(renderComp, colors, colorMap, d_displayUnit, d_builder);
        // The preferred size is set before pack so that the packed dialog leaves room for a 600 by
        // 400 render area.
        d_imageEditor.getRenderComp().setPreferredSize(new Dimension(600, 400));
        
        d_opacitySlider = new JSlider(JSlider.HORIZONTAL, 0, 100, 100);
        
        d_opacityField = new guiIntField(100, IntVR.between(0, 100, true, true));
        d_opacityField.setColumns(3);
        d_opacityField.setHorizontalAlignment(JTextField.RIGHT);
        
        d_imgFilenamePanel = buildFileChooserPanel();
        // buildDialogPanel looks up the anchor, A and B toolbar buttons from d_imageEditor, so
        // d_imageEditor must be assigned before this call.
        final guiPanel dialogPanel = buildDialogPanel();
        d_imagePanel = buildImagePanel();

        Container c = getDialogPane();
        c.setLayout(new GridBagLayout());
        
        GridBagUtil.add(c, d_imgFilenamePanel, 1, 1, 2, 1, 11, 11, 0, 11, 2, 1.0, 0.0, 18);
        GridBagUtil.add(c, dialogPanel, 1, 2, 1, 1, 11, 11, 0, 0, 3, 0.0, 1.0, 18);
        GridBagUtil.add(c, d_imagePanel, 2, 2, 1, 1, 11, 11, 0, 11, 1, 1.0, 1.0, 18);
        
        // update listeners
        d_opacityField.getDocument().addDocumentListener(new DocumentListener()
            {
            private void update()
                {
                // Text that fails validation, such as 150, which is outside the 0 to 100 range,
                // leaves the slider where it is. Only valid text moves the slider.
                if (d_opacityField.validateData(false, false) == false)
                    return;
                int newOpacity = d_opacityField.getValue();
                d_opacitySlider.setValue(newOpacity);
                }
            
            @Override
            public void changedUpdate(DocumentEvent e)
                {update();}

            @Override
            public void insertUpdate(DocumentEvent e)
                {update();}

            @Override
            public void removeUpdate(DocumentEvent e)
                {update();}
            });
        
        d_opacitySlider.addChangeListener(new ChangeListener()
            {
            @Override
            public void stateChanged(ChangeEvent e)
                {
                // Echoes the slider value into the text field and pushes the opacity into the
                // builder. Setting the field fires its document listener, which sets the slider
                // back to the same value.
                final int newOpacity = d_opacitySlider.getValue();
                d_opacityField.setValue(newOpacity);
                // Scales to 0 to 1 using the slider maximum. For example, a slider at 40 gives 40
                // / 100 = 0.4f.
                final float scaledOpacity = ((float)newOpacity) / ((float)d_opacitySlider.getMaximum());
                d_builder.setOpacity(scaledOpacity);
                }
            });

        // The packed preferred size becomes the minimum size, so the user can enlarge the
        // resizable dialog but cannot shrink it below its initial layout.
        setDisposeAfterModal(false);
        setResizable(true);
        setMinimumSizeEnabled(true);
        this.pack();
        setMinimumSize(this.getPreferredSize());
        
        // Starts in CREATE state with no image, so every stage control and button 1 are disabled.
        // editImage then calls setImage again with the real values.
        setImage(Mode.CREATE, null, null, 1.0f);
        }
    
    /** Open/edit an image 
     * @param info info about the already-opened image or null if the user should choose an image file.
     * @return null if the user hit cancel, or an ImageInfo object for the resulting image. If the user edited
     *      a previous image, you should remove it from the scene */
    public static ImageInfo editImage(
        Window parent,
        IRenderSurface renderComp,
        ColorMgr colors,
        Map<Colors,String> colorMap,
        IImageLoader loader,
        Unit displayUnit,
        IntermediateGraphicsXfer igx,
        ImageInfo info
        )
        {
        // The mode is chosen before the branch below replaces info. As a result, a freshly loaded
        // image always goes through CREATE, even when the loader returned a transform.
        Mode mode = (info == null ? Mode.CREATE : Mode.EDIT);
         
        if (info == null)
            {
            // new dlg, let the user choose an image.
            File f = loader.choose(parent, null);
            if (f == null)
                return null;
            
            // A wait cursor is shown only when there is a parent window. The finally block ends it
            // on every path, including the early returns and the error path.
            final WaitCursorMgr wait = (parent != null ? new WaitCursorMgr(parent) : null);
            if (wait != null)
                wait.beginWaitCursor();
            try
                {
                // A null result from the loader is treated like a cancelled chooser: no dialog is
                // created and null is returned.
                Pair<Image,BGImageXform> xformedImage = loader.load(f);
                if (xformedImage == null)
                    return null;
                // A newly loaded image always starts fully opaque.
                info = new ImageInfo(xformedImage.v1, xformedImage.v2, 1.0f);
                }
            catch (IOException ex)
                {
                showLoadError(parent, ex);
                return null;
                }
            finally
                {
                if (wait != null)
                    wait.endWaitCursor();
                }
            }

        // The dialog is created only after an image is available, so cancelling the chooser or a
        // failed load never builds one.
        BGImageDlg dlg = new BGImageDlg(parent, renderComp, colors, colorMap, loader, displayUnit, igx);
        dlg.setImage(mode, info.image, info.xform, info.opacity);
        
        // getImage runs right after doModal returns OK, reading the builder's current values and
        // swapping the registration in igx. Any other result yields null.
        if (dlg.doModal() == guiDialog.OK)
            return dlg.getImage();
        return null;
        }
    
    private guiPanel buildFileChooserPanel()
        {
        guiPanel p = new guiPanel();
        GridBagHelper h = new GridBagHelper(p);
        
        // Section titles are recolored by showPanel to mark the current stage.
        d_imgFilenameTitle = new JLabel(Intl.intl("1. Choose image file:"));
        d_imgFilenameTitle.setFont(new Font("Sans Serif", Font.BOLD, 11));
        
        d_filenameFld = new guiTextField();
        // The field is read-only. update() fills it with the loaded image's filename whenever the
        // image changes.
        d_filenameFld.setEditable(false);
        
        final ImageIcon icon = guiUtil.loadTeciIcon("Open16.gif");
        d_filenameBtn = new JButton(icon);
        d_filenameBtn.addActionListener(new ActionListener()
            {
            @Override
            public void actionPerformed(ActionEvent e)
                {loadImageFromChooser();}
            });
        
        // Pads the button a few pixels beyond its icon; a 16 by 16 icon, for example, gives a 22
        // by 22 button.
        final int extra = 6;
        d_filenameBtn.setPreferredSize(new Dimension(icon.getIconWidth()+extra, icon.getIconHeight()+extra));
        
        h.addRow(d_imgFilenameTitle, d_filenameFld, 1.0, d_filenameBtn);
        
        return p;
        }
    
    private guiPanel buildDialogPanel()
        {
        final guiPanel p = new guiPanel();
        p.setLayout(new GridBagLayout());
        
        // anchor panel
        d_anchorPanel = new guiPanel(new GridBagLayout());
        // Row counter for the anchor section. Each add uses the current row and then increments
        // it, so rows follow the order of the calls.
        int ai = 1;
        
        d_anchorTitle = new JLabel(Intl.intl("2. Set Anchor Point:"));
        d_anchorTitle.setFont(new Font("Sans Serif", Font.BOLD, 11));
        GridBagUtil.add(d_anchorPanel, d_anchorTitle, 1, ai++, 1, 1, 0, 0, 0, 0, 2, 1.0, 0.0, 18);
        
        // Puts the anchor tool button's own text into the instructions, so the quoted button name
        // always matches what that button shows.
        d_anchorDesc = new MultiLineLabel(String.format(Intl.intl("The Anchor Point is a reference point that determines where to place "
                    + "the image in the model.  To set it, make sure the button, \"%s,\" is selected below, and click on the "
                    + "image at the desired anchor location.  Then enter the coordinates for the corresponding point in the model."),
                    d_imageEditor.getToolManager().getToolbarButton(d_imageEditor.getAnchorTool()).getText()));
        GridBagUtil.add(d_anchorPanel, d_anchorDesc, 1, ai++, 2, 1, 6, 11, 0, 0, 2, 1.0, 0.0, 18);
        
        // Uses the same button object that the tool manager owns, so enabling it in stepCompleted
        // or setImage also affects this copy in the form.
        GridBagUtil.add(d_anchorPanel, d_imageEditor.getToolManager().getToolbarButton(d_imageEditor.getAnchorTool()), 1, ai++, 1, 1, 6, 12, 0, 0, 0, 0.0, 0.0, 17);

        d_modelX = new guiUnitDoubleField(0.0, d_displayUnit);
        d_modelY = new guiUnitDoubleField(0.0, d_displayUnit);
        d_modelZ = new guiUnitDoubleField(0.0, d_displayUnit);
        // The distance starts at 1.0 in the display unit and is limited by DoubleVR.above(0.0,
        // false). The angle field, created next, is always in degrees.
        d_distAB = new guiUnitDoubleField(1.0, DoubleVR.above(0.0, false), d_displayUnit);
        d_abAngleCB = new guiCheckBox(Intl.intl("A->B angle:"));
        d_abAngle = new guiUnitDoubleField(0.0, NonSI.DEGREE_ANGLE);
        d_abAngle.aliasValue(null, "");
        
        // whenever a field is committed, update the props
        new FldListener(d_distAB)
            {@Override protected void updateToProps()
                {d_builder.setABDistModel(d_distAB.getValue());}
            };
            
        // A committed angle reaches the builder only while the checkbox is selected. Otherwise the
        // builder keeps deriving the angle from A and B.
        new FldListener(d_abAngle)
            {@Override protected void updateToProps()
                {if (d_abAngleCB.isSelected())
                    d_builder.setABAngle(d_abAngle.getValue());}
            };
            
        // All three coordinate fields share one listener, so a single UnitPoint3D is pushed only
        // when X, Y and Z all validate.
        new FldListener(d_modelX, d_modelY, d_modelZ)
            {@Override protected void updateToProps()
                {d_builder.setAnchorModel(new UnitPoint3D(
                    d_modelX.getValue(),
                    d_modelY.getValue(),
                    d_modelZ.getValue()));}
            };
        
        GridBagUtil.add(d_anchorPanel, new ComponentPair(new JLabel(Intl.intl("Model X:")), d_modelX, true), 1, ai++, 1, 1, 6, 12, 0, 0, 0, 1.0, 0.0, 18);
        GridBagUtil.add(d_anchorPanel, new ComponentPair(new JLabel(Intl.intl("Model Y:")), d_modelY, true), 1, ai++, 1, 1, 6, 12, 0, 0, 0, 1.0, 0.0, 18);
        GridBagUtil.add(d_anchorPanel, new ComponentPair(new JLabel(Intl.intl("Model Z:")), d_modelZ, true), 1, ai++, 1, 1, 6, 12, 0, 0, 0, 1.0, 0.0, 18);
        
        // scale panel
        d_scalePanel = new guiPanel(new GridBagLayout());
        int si = 1;
        
        d_scaleTitle = new JLabel(Intl.intl("3. Set Scale:"));
        d_scaleTitle.setFont(new Font("Sans Serif", Font.BOLD, 11));
        // Row counter for the scale section, used the same way as the anchor section's counter.
        GridBagUtil.add(d_scalePanel, d_scaleTitle, 1, si++, 1, 1, 11, 0, 0, 0);
        
        d_scaleDesc = new MultiLineLabel(Intl.intl("The Scale determines how big the image will appear in the model.  To set the scale, "
                    + "find two points in the image that are a known distance apart, and use the buttons, \"Choose Point A\" "
                    + "and \"Choose Point B\" to set the two points.  Then specify their separation in model coordinates below."));
        GridBagUtil.add(d_scalePanel, d_scaleDesc, 1, si++, 2, 1, 6, 11, 0, 0, 2, 1.0, 0.0, 18);
        
        final guiPanel aPanel = new guiPanel(new GridBagLayout());
        GridBagUtil.add(aPanel, d_imageEditor.getToolManager().getToolbarButton(d_imageEditor.getAPointTool()),
            0, 0, 1, 1, 6, 0, 0, 0, 0, 0.0, 0.0, 17);
        GridBagUtil.add(d_scalePanel, aPanel, 1, si++, 2, 1, 6, 12, 0, 0, 0, 0.0, 0.0, 18);
        GridBagUtil.add(d_scalePanel, d_imageEditor.getToolManager().getToolbarButton(d_imageEditor.getBPointTool()),
            1, si++, 1, 1, 6, 12, 0, 0, 0, 0.0, 0.0, 17);
        
        GridBagUtil.add(d_scalePanel, new ComponentPair(new JLabel(Intl.intl("Dist. A to B:")), d_distAB, true), 1, si++, 1, 1, 6, 12, 0, 0, 0, 1.0, 0.0, 18);
        
        LinkStatus.link(d_abAngleCB, new Component[] {d_abAngle});
        GridBagUtil.add(d_scalePanel, new ComponentPair(d_abAngleCB, d_abAngle, true), 1, si, 1, 1, 6, 12, 0, 0, 0, 1.0, 0.0, 18);

        // Unchecking shows the angle computed from A and B, then clears the builder's explicit
        // angle. Checking only moves focus to the field; nothing is written until the field is
        // committed.
        d_abAngleCB.addItemListener(new ItemListener()
            {
            public void itemStateChanged(ItemEvent e)
                {
                if (d_abAngleCB.isSelected() == false)
                    {
                    // use the default, auto-computed angle (based on 2 points)
                    updateABAngleFromProps();
                    d_builder.setABAngle(null);
                    }
                else
                    d_abAngle.requestFocus();
                }
            });
        
        int pi = 1;
        GridBagUtil.add(p, d_anchorPanel, 1, pi++, 1, 1, 0, 0, 0, 0, 2, 1.0, 0.0, 18);
        GridBagUtil.add(p, d_scalePanel, 1, pi++, 1, 1, 0, 0, 0, 0, 0, 1.0, 0.0, 18);
        
        // Glue on a far-down row sits below both sections and takes up spare vertical space,
        // keeping the sections at the top.
        GridBagUtil.add(p, Box.createVerticalGlue(), 1, 99, 1, 1, 0, 0, 0, 0, 1, 1.0, 1.0, 18);
        
        return p;
        }
    
    private guiPanel buildImagePanel()
        {
        // Layout: the navigation toolbar above the render component, the status bar below it, and
        // the opacity row along the bottom of the whole panel.
        final guiPanel p = new guiPanel(new BorderLayout());
        
        final guiPanel imagePanel = new guiPanel();
        imagePanel.setLayout(new BorderLayout());
        imagePanel.setBorder(BorderFactory.createLineBorder(Color.BLACK));
        
        final guiPanel editView = new guiPanel(new BorderLayout());
        editView.add(d_imageEditor.getEditToolbar(), BorderLayout.NORTH);
        
        editView.add(d_imageEditor.getRenderComp(), BorderLayout.CENTER);
        
        final guiPanel statusPanel = new guiPanel(new BorderLayout());
        statusPanel.add(d_imageEditor.getStatusBar(), BorderLayout.SOUTH);
        
        imagePanel.add(editView, BorderLayout.CENTER);
        imagePanel.add(statusPanel, BorderLayout.SOUTH);
        
        final guiPanel sliderPanel = new guiPanel(new GridBagLayout());
        GridBagUtil.add(sliderPanel, new guiLabel(Intl.intl("Image Brightness (Opacity)") + ": "), 0, 0, 1, 1, 6, 6, 0, 6, 0, 0.0, 0.0, 17);
        GridBagUtil.add(sliderPanel, d_opacitySlider, 1, 0, 1, 1, 6, 0, 0, 6, 2, 1.0, 0.0, 17);
        GridBagUtil.add(sliderPanel, d_opacityField, 2, 0, 1, 1, 6, 0, 0, 6, 0, 0.0, 0.0, 17);
        GridBagUtil.add(sliderPanel, new guiLabel("%"), 3, 0, 1, 1, 6, 0, 0, 6, 0, 0.0, 0.0, 17);
        
        p.add(imagePanel, BorderLayout.CENTER);
        p.add(sliderPanel, BorderLayout.SOUTH);
        
        return p;
        }

    /**
     * Mirrors builder changes into the form and advances the wizard. args is the builder's
     * change-key set, so several keys can arrive in one call after a paused batch.
     */
    public void update(Observable o, Object args)
        {
        Set<Object> changes = (Set<Object>)args;
        
        if (changes.contains(BGImageBuilder.IMAGE_CHANGED))
            {
            // The filename field shows the image's filename; it shows null text when the image is
            // null.
            d_filenameFld.setText(d_builder.getName());
            }
        // A moved point updates the angle field only while no explicit angle is set. An angle the
        // user typed is left as it is.
        if ((changes.contains(BGImageBuilder.A_CHANGED) || changes.contains(BGImageBuilder.B_CHANGED)) && d_builder.getABAngle() == null)
            updateABAngleFromProps();
        
        if (changes.contains(BGImageBuilder.AB_ANGLE_CHANGED))
            {
            UnitDouble abAngle = d_builder.getABAngle();
            // The checkbox reflects whether the builder holds an explicit angle. When it does not,
            // the field shows the derived value instead.
            d_abAngleCB.setSelected(abAngle != null);
            if (abAngle != null)
                d_abAngle.setValue(abAngle);
            else
                updateABAngleFromProps();
            }
        
        if (changes.contains(BGImageBuilder.ANCHOR_MODEL_CHANGED))
            {
            UnitPoint3D modelAnchor = d_builder.getAnchorModel();
            // Each coordinate is set as a UnitDouble carrying its own unit. Setting a field does
            // not fire the key or focus listeners, so it does not write back to the builder.
            d_modelX.setValue(modelAnchor.xu());
            d_modelY.setValue(modelAnchor.yu());
            d_modelZ.setValue(modelAnchor.zu());
            }
        if (changes.contains(BGImageBuilder.OPACITY_CHANGED))
            {
            // Converts the 0 to 1 opacity back to a percentage, so 0.4f becomes 40. Setting the
            // field then moves the slider through its document listener.
            d_opacityField.setValue(Math.round(d_builder.getOpacity() * 100));
            }
        
        // Only the first matching branch runs. If one batch carries committed anchor, A and B
        // changes, only the anchor stage advances in that call.
        if (changes.contains(BGImageBuilder.ANCHOR_IMAGE_CHANGED) && d_builder.isAnchorImageCommitted())
            {
            stepCompleted(STEP_ANCHOR_IMAGE_SET);
            }
        else if (changes.contains(BGImageBuilder.B_CHANGED) && d_builder.isBCommitted())
            {
            stepCompleted(STEP_SCALE_POINTB_SET);
            }
        else if (changes.contains(BGImageBuilder.A_CHANGED) && d_builder.isACommitted())
            {
            stepCompleted(STEP_SCALE_POINTA_SET);
            }

        if (changes.contains(BGImageBuilder.AB_DIST_CHANGED))
            {
            d_distAB.setValue(d_builder.getDistABModel());
            }
        // The image stage is handled last. In a batch that also commits a point, the anchor tool
        // ends up as the current tool.
        if (changes.contains(BGImageBuilder.IMAGE_CHANGED) && d_builder.getImage() != null)
            stepCompleted(STEP_IMAGE_SPECIFIED);
        }
    
    /** updates the A->B angle field to point based on the current A and B points */
    private void updateABAngleFromProps()
        {
        // Derives the displayed angle from A toward B, measured against the +X direction. The
        // result is in radians and is converted to degrees, so π/2 shows as 90.
        Point2d aPoint = d_builder.getAImage();
        Point2d bPoint = d_builder.getBImage();
        if (aPoint != null && bPoint != null)
            {
            Vector2d AB = Util2D.vectorN(aPoint, bPoint);
            Vector2d horiz = new Vector2d(1.0, 0.0);
            double angle = Util2D.angle(horiz, AB);
            d_abAngle.setValue(new UnitDouble(angle, SI.RADIAN).convert(NonSI.DEGREE_ANGLE));
            }
        else
            {
            // With either point missing there is no derived angle, and the field is set to null.
            d_abAngle.setValue(null);
            }
        }

    /**
     * Enables the controls for the stage after the one just finished and selects its tool, guiding
     * the user through image, anchor, A, B and then distance.
     */
    private void stepCompleted(int step)
        {
        // In EDIT mode every control is already enabled, so there is nothing to unlock.
        if (d_mode == Mode.EDIT)
            return;
        
        switch (step)
            {
        case STEP_IMAGE_SPECIFIED:
            showPanel(d_anchorPanel, true);
            d_imageEditor.getToolManager().getToolbarButton(d_imageEditor.getAnchorTool()).setEnabled(true);
            // Makes the anchor tool current, so the user's next click on the image sets the
            // anchor.
            d_imageEditor.getToolManager().setCurrentTool(d_imageEditor.getAnchorTool());
            d_modelX.setEnabled(true);
            d_modelY.setEnabled(true);
            d_modelZ.setEnabled(true);
            d_modelX.requestFocus();
            break;
        
        case STEP_ANCHOR_IMAGE_SET:
            d_imageEditor.getToolManager().getToolbarButton(d_imageEditor.getAPointTool()).setEnabled(true);
            d_imageEditor.getToolManager().setCurrentTool(d_imageEditor.getAPointTool());
            break;
            
        case STEP_SCALE_POINTA_SET:
            d_imageEditor.getToolManager().getToolbarButton(d_imageEditor.getBPointTool()).setEnabled(true);
            d_imageEditor.getToolManager().setCurrentTool(d_imageEditor.getBPointTool());
            // Focus moves to the B button so keyboard users land on the next stage.
            d_imageEditor.getToolManager().getToolbarButton(d_imageEditor.getBPointTool()).requestFocus();
            break;
            
        case STEP_SCALE_POINTB_SET:
            d_distAB.setEnabled(true);
            d_distAB.requestFocus();
            
            d_abAngleCB.setEnabled(true);
            // The angle field follows the checkbox, so an unchecked box keeps the derived angle
            // read-only.
            d_abAngle.setEnabled(d_abAngleCB.isSelected());
            // Button 1 stays disabled in CREATE mode until point B has been committed, so the
            // dialog cannot be confirmed before a scale has been given.
            getButton(1).setEnabled(true);
            break;
            }
        }
    
    /**
     * Highlights one section title in blue and sets the others to black. Passing on = false, or a
     * panel other than these three, changes nothing.
     */
    private void showPanel(guiPanel p, boolean on)
        {
        if (p == d_imgFilenamePanel && on)
            {
            d_imgFilenameTitle.setForeground(Color.BLUE);
            d_scaleTitle.setForeground(Color.BLACK);
            d_scaleDesc.setForeground(Color.BLACK);
            d_anchorTitle.setForeground(Color.BLACK);
            d_anchorDesc.setForeground(Color.BLACK);
            }
        else if (p == d_anchorPanel && on)
            {
            d_imgFilenameTitle.setForeground(Color.BLACK);
            d_scaleTitle.setForeground(Color.BLACK);
            d_scaleDesc.setForeground(Color.BLACK);
            d_anchorTitle.setForeground(Color.BLUE);
            d_anchorDesc.setForeground(Color.BLUE);
            }
        else if (p == d_scalePanel && on)
            {
            d_imgFilenameTitle.setForeground(Color.BLACK);
            d_scaleTitle.setForeground(Color.BLUE);
            d_scaleDesc.setForeground(Color.BLUE);
            d_anchorTitle.setForeground(Color.BLACK);
            d_anchorDesc.setForeground(Color.BLACK);
            }
        }
    
    /** presets the model Z of the anchor point (model X and Y are set to 0) */
    public void setZLocation(UnitDouble d)
        {
        d_modelZ.setValue(d);
        // Resets model X and Y to 0 in the builder as well. The X and Y fields catch up through
        // the ANCHOR_MODEL_CHANGED notification in update(), which also rewrites Z.
        d_builder.setAnchorModel(new UnitPoint3D(0.0, 0.0, d.getValueNoUnit(), d.getUnit()));
        }

    @Override
    public void dispose()
        {
        // After this call d_imageEditor is null, so getImage and pack must not run afterwards. igx
        // is released exactly once here.
        d_igx.release();
        d_imageEditor = null;
        super.dispose();
        }
    
    @Override
    public int doModal()
        {
        // The saved width and height are restored before showing, and the possibly resized size is
        // stored after the dialog closes.
        loadPreferredSize(LastDlgWidthPref, LastDlgHeightPref);
        
        final int ret = super.doModal();
        // For result 1 the dialog is not disposed here, so the caller can still call getImage.
        if (ret != 1)
            dispose();
        
        savePreferredSize(LastDlgWidthPref, LastDlgHeightPref);
        return ret;
        }

    @Override
    public void pack()
        {
        // The camera is reset only after pack, because resetCamera reads the render component's
        // width and height, which are known only once the layout is done.
        super.pack();
        // we wait until pack() to initially reset the cam because we didn't know the window
        // size beforehand.
        d_imageEditor.resetCamera();
        }
    
    public void setImage(Mode mode, Image image, BGImageXform xform, float opacity)
        {
        // Without a transform there is nothing to edit, so the dialog walks the CREATE stages even
        // when EDIT was requested.
        d_mode = (xform == null ? Mode.CREATE : mode);
        if (d_mode == Mode.CREATE)
            {
            // CREATE mode locks every stage control and button 1. Only the file chooser is active,
            // and its title is highlighted.
            d_modelX.setEnabled(false);
            d_modelY.setEnabled(false);
            d_modelZ.setEnabled(false);
            d_imageEditor.getToolManager().getToolbarButton(d_imageEditor.getAnchorTool()).setEnabled(false);
            d_imageEditor.getToolManager().getToolbarButton(d_imageEditor.getAPointTool()).setEnabled(false);
            d_imageEditor.getToolManager().getToolbarButton(d_imageEditor.getBPointTool()).setEnabled(false);
            d_distAB.setEnabled(false);
            d_abAngleCB.setEnabled(false);
            d_abAngle.setEnabled(false);
            
            showPanel(d_imgFilenamePanel, true);
            getButton(1).setEnabled(false);
            }
        else
            {
            // EDIT mode unlocks everything at once. The angle field still follows the checkbox
            // state.
            d_modelX.setEnabled(true);
            d_modelY.setEnabled(true);
            d_modelZ.setEnabled(true);
            d_imageEditor.getToolManager().getToolbarButton(d_imageEditor.getAnchorTool()).setEnabled(true);
            d_imageEditor.getToolManager().getToolbarButton(d_imageEditor.getAPointTool()).setEnabled(true);
            d_imageEditor.getToolManager().getToolbarButton(d_imageEditor.getBPointTool()).setEnabled(true);
            d_distAB.setEnabled(true);
            d_abAngleCB.setEnabled(true);
            d_abAngle.setEnabled(d_abAngleCB.isSelected());
            
            showPanel(d_imgFilenamePanel, true);
            getButton(1).setEnabled(true);
            }
       
        // Groups image, transform and opacity inside pause and resume, so observers can receive
        // several keys in one update. The opacity is always written, even when image and transform
        // are null.
        d_builder.pause();
        if (image != null)
            d_builder.setImage(image);
        if (xform != null)
            d_builder.setTransform(xform);
        d_builder.setOpacity(opacity);
        d_builder.resume();
        }

    public ImageInfo getImage()
        {
        // The image is unregistered under its filename before the editor's raster is registered
        // under the same name, so one name never has two entries.
        if (d_builder.getImage() != null)
            d_igx.unregisterGraphics(d_builder.getName());
        d_imageEditor.registerGraphics(d_igx);
        // save returns null when no image has been loaded. Otherwise it bundles the image, a
        // transform from generateTransform and the opacity.
        return d_builder.save();
        }
    
    private void loadImageFromChooser()
        {
        // The chooser starts at the current image's file, or at none if nothing is loaded yet.
        File f = d_loader.choose(this, d_builder.getFile());
        if (f == null)
            return;
        
        try
            {
            loadImage(f);
            }
        catch (IOException e)
            {
            showLoadError(this, e);
            }
        }
    
    private void loadImage(File f) throws IOException
        {
        // The finally block ends the wait cursor even when the method throws or returns early.
        beginWaitCursor();
        try
            {
            // A missing file becomes a FileNotFoundException carrying the absolute path, which the
            // caller shows as the error text.
            if (f.exists() == false)
                throw new FileNotFoundException(f.getAbsolutePath());
            final File oldFile = d_builder.getFile();
            // Choosing the file that is already loaded does nothing, which keeps any placement
            // made so far.
            if (oldFile != null && FilenameManager.equal(oldFile, f))
                return;
            
            final Pair<Image,BGImageXform> xformedImg = d_loader.load(f);
            if (xformedImg == null)
                return;
            
            // A loader transform, when present, is applied in the same batch as the image, so
            // observers see the image and its points together.
            d_builder.pause();
            d_builder.setImage(xformedImg.v1);
            if (xformedImg.v2 != null)
                d_builder.setTransform(xformedImg.v2);
            d_builder.resume();
            }
        finally
            {
            endWaitCursor();
            }
        }
    
    private static void showLoadError(Component parent, IOException e)
        {
        // The message pairs the exception type with its localized message, for example
        // "FileNotFoundException: " followed by the path.
        JOptionPane.showMessageDialog(parent,
            String.format("%s: %s", e.getClass().getSimpleName(), e.getLocalizedMessage()),
            Intl.intl("Image Error"),
            JOptionPane.ERROR_MESSAGE);
        }
    
    
    //==================================================
    // STATIC METHODS
    //==================================================
    private static BGImageXform generateTransform(
        Point2d anchorImage,
        UnitPoint3D anchorModel,
        Point2d aImage, Point2d bImage,
        UnitDouble abDistModel,
        UnitDouble abAngle)
        {
        // Lengths are converted to meters and angles to radians, so the transform is independent
        // of the display unit.
        final Unit unit = SI.METER;
        final Unit angleUnit = SI.RADIAN;
        
        // Requires both anchors. updateOrigin checks them before calling; the builder's defaults
        // are non-null.
        assert (anchorImage != null && anchorModel != null);
        Point3d defaultAnchorModel = anchorModel.getPoint3dValue(unit);
        // Without A, B or a distance, a placeholder scale is used: A at (0,0), B at (1,0),
        // distance 1.0 and angle 0, with the anchor still applied.
        if (aImage == null || bImage == null || abDistModel == null)
            {
            return new BGImageXform(anchorImage, defaultAnchorModel, new Point2d(0.0, 0.0), new Point2d(1.0, 0.0), 1.0, 0.0);
            }
        // default A-B angle = B minus A, relative to +X axis
        double distAB = abDistModel.getValue(unit);
        // With no explicit angle, the angle of the vector from A to B against +X is used. An
        // explicit angle replaces it as given.
        if (abAngle == null)
            {
            Vector2d aToB = Util2D.vector(aImage, bImage);
            Vector2d dx = new Vector2d(1.0, 0.0);
            double defaultABAngle = Util2D.angle(dx, aToB);
            return new BGImageXform(anchorImage, defaultAnchorModel, aImage, bImage, distAB, defaultABAngle);
            }
        else
            {
            return new BGImageXform(anchorImage, defaultAnchorModel, aImage, bImage, distAB, abAngle.getValue(angleUnit));
            }
        }
    
    
    //==================================================
    // INNER CLASSES
    //==================================================
    private abstract static class FldListener implements KeyListener, FocusListener
        {
        /**
         * The fields this listener watches. They are validated together and committed as a group
         * by updateToProps.
         */
        private guiValueField[] d_fields;
        
        protected abstract void updateToProps();
        
        /**
         * The constructor registers this object on every field, which keeps it alive without any
         * other reference.
         */
        public FldListener(guiValueField... f)
            {
            d_fields = f;
            addAsListener();
            }
        
        private void addAsListener()
            {
            for (guiValueField f : d_fields)
                {
                f.addKeyListener(this);
                f.addFocusListener(this);
                }
            }
        
        private void removeAsListener()
            {
            for (guiValueField f : d_fields)
                {
                f.removeKeyListener(this);
                f.removeFocusListener(this);
                }
            }
        
        private void update(boolean beep)
            {
            // Stops at the first field that fails validation, so a partly invalid group never
            // reaches the builder. The beep argument decides whether that check gives feedback.
            for (guiValueField f : d_fields)
                {
                if (f.validateData(beep, beep) == false)
                    return;
                }
            
            updateToProps();
            }

        // KeyListener
        public void keyPressed(KeyEvent e)
            {
            // Only the Enter key commits. A successful or failed commit is followed by selecting
            // the full text of each field, ready for retyping.
            if (e.getKeyChar() != '\n')
                return;
            update(true);
            for (guiValueField f : d_fields)
                {
                // Each field's whole text is selected, from 0 to its document length.
                f.setSelectionStart(0);
                f.setSelectionEnd(f.getDocument().getLength());
                }
            e.consume();
            }
        public void keyTyped(KeyEvent e)
            {
            }
        public void keyReleased(KeyEvent e)
            {
            }
 
        // FocusListener
        public void focusGained(FocusEvent e)
            {
            }
        public void focusLost(FocusEvent e)
            {
            // Temporary focus changes, and focus leaving to no component, do not commit. Switching
            // fields inside the dialog does commit.
            if (e.isTemporary())
                return;
            if (e.getOppositeComponent() == null)
                return;
            
            // The field that lost focus is validated with feedback first; the whole group is then
            // checked quietly before committing.
            if (!(e.getSource() instanceof Validateable) || ((Validateable)e.getSource()).validateData(true, true) == false)
                return;
            update(false);
            }
        }
    
    /** builds up the properties of a BGImage */
    private static class BGImageBuilder extends theObservable
        {
        /**
         * The fields are public because setProperty writes them by name through Class.getField,
         * which finds only public fields. Renaming a field means changing the string in its
         * setter.
         */
        public Image d_image;
        
        public Point2d d_anchorImage;
        /**
         * The committed flags separate a point still being pressed or dragged (false) from one set
         * by mouse release (true). Only committed points get a marker or advance the wizard.
         */
        public boolean d_anchorCommitted;
        public UnitPoint3D d_anchorModel;

        public Point2d d_aImage;
        public boolean d_aCommitted;
        public Point2d d_bImage;
        public boolean d_bCommitted;
        public UnitDouble d_distABModel;
        public UnitDouble d_abAngle;  // if this is null, derive it from A and B.
        
        public float d_opacity;
        
        /**
         * Change keys gathered since the last successful notification. The insertion-ordered set
         * stores each key once, however many times it is raised.
         */
        private Set<Object> d_changes;
        /**
         * A single permit, taken with tryAcquire. A setter reached while another setter holds it
         * returns at once and changes nothing.
         */
        private Semaphore d_lock;
        
        public BGImageBuilder()
            {
            super();
            d_image = null;

            // default anchor = origin.
            d_anchorImage = new Point2d(0.0, 0.0);
            d_anchorCommitted = false;
            // The default model anchor is the origin in meters; setTransform also stores the model
            // anchor in meters.
            d_anchorModel = new UnitPoint3D(0.0, 0.0, 0.0, SI.METER);

            // default scale = 0-1 = 1.0 meter.
            d_aImage = null;
            d_aCommitted = false;
            
            d_bImage = null;
            d_bCommitted = false;
            
            // The default scale is 1.0 meter between A and B, used once both points exist.
            d_distABModel = new UnitDouble(1.0, SI.METER);
            d_abAngle = null;
            
            d_opacity = 1.0f;

            d_changes = new LinkedHashSet();
            d_lock = new Semaphore(1);
            }

        protected boolean lock()
            {
            return d_lock.tryAcquire();
            }

        protected void unlock()
            {
            d_lock.release();
            }
        
        /**
         * Marks the observable as changed and tries to notify at once. Keys added while a
         * notification is held back stay in d_changes for the next one.
         */
        protected void changed(Object ... keys)
            {
            for (Object k : keys)
                d_changes.add(k);
            setChanged();
            tryFireNotification();
            }
        
        @Override
        protected boolean tryFireNotification(Object val)
            {
            // Observers always receive the accumulated key set. The set is cleared only when the
            // base class reports that it fired, so no key is lost.
            if (super.tryFireNotification(d_changes))
                {
                d_changes.clear();
                return true;
                }
            return false;
            }
        
        /**
         * Keys are plain string constants that observers test with contains on the received set.
         */
        public static final Object IMAGE_CHANGED = "IMAGE_CHANGED";
        public void setImage(Image image)
            {
            if (lock() == false)
                return;

            d_image = image;
            changed(IMAGE_CHANGED);
            
            unlock();
            }
        
        public static final Object A_CHANGED = "A_CHANGED";
        public static final Object B_CHANGED = "B_CHANGED";
        public static final Object AB_DIST_CHANGED = "AB_DIST_CHANGED";
        public static final Object AB_ANGLE_CHANGED = "AB_ANGLE_CHANGED";
        public static final Object ANCHOR_IMAGE_CHANGED = "ANCHOR_IMAGE_CHANGED";
        public static final Object ANCHOR_MODEL_CHANGED = "ANCHOR_MODEL_CHANGED";
        public static final Object OPACITY_CHANGED = "OPACITY_CHANGED";
        
        /**
         * Copies a stored transform back into the builder as one batch. Null points and NaN
         * distance or angle are skipped, so those values keep their current state.
         */
        public void setTransform(BGImageXform xform)
            {
            pause();
            if (xform.anchorImage != null)
                setAnchorImage(xform.anchorImage, true);
            if (xform.anchorModel != null)
                setAnchorModel(new UnitPoint3D(xform.anchorModel, SI.METER));
            
            if (xform.aImage != null)
                setAImage(xform.aImage, true);
            if (xform.bImage != null)
                setBImage(xform.bImage, true);
            
            if (Double.isNaN(xform.distABModel) == false)
                setABDistModel(new UnitDouble(xform.distABModel, SI.METER));
            // An angle is restored only when both A and B exist. If it is within 0.000001 of the
            // angle derived from them, null is stored, so the checkbox stays clear and the angle
            // keeps following A and B.
            if (Double.isNaN(xform.abAngle) == false)
                {
                // we set the ab angle only if the point exist and are different from what we would auto-compute.
                if (xform.aImage != null && xform.bImage != null)
                    {
                    double computedAngle = Util2D.angle(new Vector2d(1, 0), Util2D.vector(xform.aImage, xform.bImage));
                    setABAngle(theUtil.eq(xform.abAngle, computedAngle, 0.000001) ? null : new UnitDouble(xform.abAngle, SI.RADIAN));
                    }
                 }
            resume();
            }
        
        /**
         * Returns null until an image is loaded; the transform is built from the current values at
         * the time of the call.
         */
        public ImageInfo save()
            {
            if (d_image == null)
                return null;
            BGImageXform xform = generateTransform(d_anchorImage, d_anchorModel, d_aImage, d_bImage, d_distABModel, d_abAngle);
            return new ImageInfo(d_image, xform, d_opacity);
            }
        
        public Image getImage()
            {
            return d_image;
            }

        public String getName()
            {
            return d_image != null ? d_image.getFilename() : null;
            }

        public File getFile()
            {
            // The File is built from the image's filename string each time and is null when no
            // image is loaded.
            return d_image != null ? new File(d_image.getFilename()) : null;
            }

        /**
         * Writes the named public field by reflection and raises the event. A wrong name or wrong
         * type prints a stack trace, raises no event, and still releases the lock in finally.
         */
        private void setProperty(String fieldName, Object val, Object event)
            {
            if (lock() == false)
                return;
            try
                {
                BGImageBuilder.class.getField(fieldName).set(this, val);
                changed(event);
                }
            catch (Exception e)
                {
                e.printStackTrace();
                }
            finally
                {
                unlock();
                }
            }
        
        public void setOpacity(float d)
            {
            setProperty("d_opacity", d, OPACITY_CHANGED);
            }
        
        public float getOpacity()
            {
            return d_opacity;
            }
        
        public void setAnchorModel(UnitPoint3D anchorModel)
            {
            setProperty("d_anchorModel", anchorModel, ANCHOR_MODEL_CHANGED);
            }
        
        public UnitPoint3D getAnchorModel()
            {
            return d_anchorModel;
            }
        
        public void setAnchorImage(Point2d p, boolean committed)
            {
            // The point and its committed flag change together under one key. Pressing or dragging
            // sends uncommitted points, and release sends the committed one.
            if (lock() == false)
                return;

            d_anchorImage = p;
            d_anchorCommitted = committed;
            changed(ANCHOR_IMAGE_CHANGED);
            
            unlock();
            }
        
        public Point2d getAnchorImage()
            {
            return d_anchorImage;
            }
        
        public boolean isAnchorImageCommitted()
            {
            return d_anchorCommitted;
            }
        
        public void setABDistModel(UnitDouble d)
            {
            setProperty("d_distABModel", d, AB_DIST_CHANGED);
            }
        
        public UnitDouble getDistABModel()
            {
            return d_distABModel;
            }
        
        public void setABAngle(UnitDouble d)
            {
            setProperty("d_abAngle", d, AB_ANGLE_CHANGED);
            }
        
        public UnitDouble getABAngle()
            {
            return d_abAngle;
            }
        
        public void setAImage(Point2d p, boolean committed)
            {
            if (lock() == false)
                return;

            d_aImage = p;
            d_aCommitted = committed;
            changed(A_CHANGED);
            
            unlock();
            }
        
        public Point2d getAImage()
            {
            return d_aImage;
            }
        
        public boolean isACommitted()
            {
            return d_aCommitted;
            }
        
        public void setBImage(Point2d p, boolean committed)
            {
            if (lock() == false)
                return;

            d_bImage = p;
            d_bCommitted = committed;
            changed(B_CHANGED);
            
            unlock();
            }
        
        public Point2d getBImage()
            {
            return d_bImage;
            }
        
        public boolean isBCommitted()
            {
            return d_bCommitted;
            }
        }
    
    private class ComponentPair extends guiPanel
        {
        public ComponentPair(Component a, Component b, boolean fillX)
            {
            this.setLayout(new GridBagLayout());
            if (fillX)
                {
                GridBagUtil.add(this, a, 1, 1, 1, 1, 0, 0, 0, 6, 3, 0.0, 1.0, 17);
                GridBagUtil.add(this, b, 2, 1, 1, 1, 0, 0, 0, 0, 3, 0.0, 1.0, 13);
                }
            else
                {
                GridBagUtil.add(this, a, 1, 1, 1, 1, 0, 0, 0, 6, 3, 0.0, 1.0, 17);
                GridBagUtil.add(this, b, 2, 1, 1, 1, 0, 0, 0, 0, 1, 1.0, 1.0, 17);
                }
            }
        }
    
    /**
     * Draws the image and the editing markers over a shared orthographic camera, and owns the
     * point tools and navigation tools. It observes the same builder as the dialog and redraws
     * whenever the builder changes.
     */
    public static class ImageEditor implements ColorChangedListener, IToolController, Observer
        {
        //================================================
        // STATIC
        //================================================
        public static final Color COMMITTED_COLOR = new Color(0.8f, 0.1f, 0.3f, 1.0f);
        public static final Color EDITING_COLOR = Color.BLUE;

        
        //================================================
        // MEMBERS
        //================================================
        private final BGImageBuilder d_builder;
        
        private final Unit d_displayLenUnit;

        private final ClearableBackground d_background;

        private final AxesScene d_axes;
        
        private final ModelScene d_imageScene;
        private final ModelScene d_toolScene;
        
        private final RenderComponent d_renderComp;
        
        private final View d_mainView;
        
        private final BasicRenderer d_toolLayer;
         
        private final OriginDisp d_origin;
        
        private final OrthoCamera d_camera;
                
        private final ColorMgr d_colors;
        private final Map<Colors,String> d_colorMap;
        
        private final ToolManager d_tools;

        private final AnchorTool d_anchorTool;
        private final APointTool d_aPointTool;
        private final BPointTool d_bPointTool;
        private final CursorTool d_dragTool;
        private final CursorTool d_zoomTool;
        private final CursorTool d_zoomBoxTool;
        
        private final StringRenderer d_anchorRenderer;
        private final StringRenderer d_aRenderer;
        private final StringRenderer d_bRenderer;
        private final StringRenderer d_distRenderer;
        private final StringRenderer d_toolTextRenderer;
        
        private final GeomDisplay d_toolDisplay;
        
        private final JToolBar d_editToolbar;
        
        private final guiStatusBar d_statusBar;
        private final guiStatusMessage d_statusMessage;

        private final ResetAction d_resetAction = new ResetAction();
        
        /**
         * The raster that draws the image. Its color alpha carries the opacity, and it is also
         * what registerGraphics hands to the transfer object.
         */
        private RasterObj d_imageDisplay = new RasterObj();

        /** receives notifications when the user changes one of the various image-editing points. */
        public static interface EditPointSetListener
            {
            /**
             * Edit-event ids passed to the PointTool constructors for the anchor, A and B tools.
             */
            public static final int EDIT_POINT_ANCHOR = 0;
            public static final int EDIT_POINT_A = 1;
            public static final int EDIT_POINT_B = 2;
            
            public void editPointSet(int editedValue, Point2d value);
            }

        //================================================
        // METHODS
        //================================================
        public ImageEditor(
            IRenderSurface parent,
            ColorMgr colors,
            final Map<Colors,String> colorMap,
            final Unit displayUnit,
            final BGImageBuilder builder
            )
            {
            super();
            
            d_builder = builder;
            d_displayLenUnit = displayUnit;
            d_builder.addWeakObserver(this);
            
            d_background = new ClearableBackground(true, true);
            d_axes = new AxesScene();
            d_imageScene = new ModelScene();
            d_toolScene = new ModelScene();
            
            d_colors = colors;
            d_colorMap = colorMap;
            
            d_renderComp = new RenderComponent(parent);
            
            d_mainView = new View(d_renderComp, d_imageScene);
            
            d_toolLayer = new BasicRenderer();
            
            d_origin = new OriginDisp();
            
            // Both scenes turn off lighting and depth testing, so the flat image and the markers
            // at z = 0 draw without shading or depth clipping.
            d_imageScene.getDrawProps().setLightingEnabled(false);
            d_imageScene.getDrawProps().setDepthTestEnabled(false);
            d_imageScene.forceImmediate(true);
            
            d_toolScene.getDrawProps().setLightingEnabled(false);
            d_toolScene.getDrawProps().setDepthTestEnabled(false);
            d_toolScene.forceImmediate(true);
            
            // we'll reset this to get a nicer default as soon as we know the size of our component.
            // default - facing xy plane
            Point3d center = new Point3d(0, 0, 0);
            Vector3d up = new Vector3d(0, 1, 0);
            Point3d p = new Point3d(0, 0, 1);
            double angle = 0;
            double distToCenter = 2.0;
            double frustumHeight = 10.0;
            d_camera = new OrthoCamera(p, center, up, angle, distToCenter, frustumHeight);
            
            // One text renderer is shared by all five labels; each StringRenderer gives it its own
            // string and color.
            TextRenderer fontRenderer = new TextRenderer();
            fontRenderer.setFontSize(12.0f);
            fontRenderer.setCamera(d_camera);
            fontRenderer.setPadding(new int[] {4, 4, 4, 4});
            fontRenderer.setFontColor(Color.WHITE);
            fontRenderer.setRenderType(TextRenderer.RENDERTYPE_PIXMAP);
            
            d_anchorRenderer = newStringRenderer(fontRenderer, "", COMMITTED_COLOR);
            d_aRenderer = newStringRenderer(fontRenderer, "A", COMMITTED_COLOR);
            d_bRenderer = newStringRenderer(fontRenderer, "B", COMMITTED_COLOR);
            d_distRenderer = newStringRenderer(fontRenderer, "", COMMITTED_COLOR);
            d_toolTextRenderer = newStringRenderer(fontRenderer, "", EDITING_COLOR);
            
            // the status bar and message
            d_statusBar = new guiStatusBar();
            d_statusBar.setLabelBorder(guiStatusBar.BEVEL_BORDER);
            
            d_statusMessage = new guiStatusMessage();
            d_statusBar.setStatusMessage(d_statusMessage);
            
            // the tool manager
            d_tools = new ToolManager(d_renderComp);
            
            // Registration order fixes each tool's label and tooltip; the dialog takes the anchor,
            // A and B buttons from this manager to place them in its form.
            d_anchorTool = new AnchorTool();
            d_tools.addTool(d_anchorTool, Intl.intl("Choose Anchor Point"), "Set the Anchor Point", null);
            
            d_aPointTool = new APointTool();
            d_tools.addTool(d_aPointTool, Intl.intl("Choose Point A"), "Set Point A", null);
            
            d_bPointTool = new BPointTool();
            d_tools.addTool(d_bPointTool, Intl.intl("Choose Point B"), "Set Point B", null);
            
            // standard View-control tools
            DragFunc dragFunc = new DragFunc();
            d_dragTool = new CursorTool(this, dragFunc);
            d_tools.addTool(d_dragTool, "Drag", Intl.intl("Pan View"), guiUtil.loadTeciIcon("drag16.gif"));

            ZoomFunc zoomFunc = new ZoomFunc();
            d_zoomTool = new CursorTool(this, zoomFunc);
            d_tools.addTool(d_zoomTool, "Zoom", Intl.intl("Zoom"), guiUtil.loadTeciIcon("Zoom16.gif"));
        
            ZoomBoxFunc zoomBoxFunc = new ZoomBoxFunc();
            d_zoomBoxTool = new CursorTool(this, zoomBoxFunc);
            d_tools.addTool(d_zoomBoxTool, "Zoom Box", Intl.intl("Zoom Box"), guiUtil.loadTeciIcon("zoombox16.gif"));
            
            // Any tool switch reattaches the current cursor tool to the view and the tool layer.
            d_tools.addToolChangeListener(new ToolManager.ToolChangeListener()
                {
                public void toolWillChanged(Tool oldTool, Tool newTool)
                    {
                    updateCurrentTool();
                    }
                });
            
            // Marker geometry is read from a ConstGeomSrc that updateDisplays replaces wholesale.
            IDisplayableGeomSrc displayableGeom = new ConstGeomSrc();
            
            INativeDisplayProps displayProps = new INativeDisplayProps()
                {
                @Override
                public double getCurveError()
                    {return 0.0;}
                @Override
                public NativeMaterial getNativeMat(IMaterial key)
                    {return null;}
                @Override
                public double getFaceError()
                    {return 0.0;}
                };
            d_toolDisplay = new GeomDisplay(displayProps, displayableGeom);
            // Panning is the starting tool, so clicks do nothing to the placement until a point
            // tool is chosen.
            d_tools.setCurrentTool(d_dragTool);
            
            // set up the scene
            d_imageScene.setCamera(d_camera);
            d_toolScene.setCamera(d_camera);
            d_axes.setBaseCamera(d_camera);
            d_imageScene.addObjects(d_imageDisplay);
            d_toolScene.addObjects(d_toolDisplay,
                d_anchorRenderer,
                d_aRenderer,
                d_bRenderer,
                d_distRenderer);
            
            // setup the view layout
            OverlayLayout mainOverlay = new OverlayLayout();
            mainOverlay.add(d_background);
            mainOverlay.add(new BasicRenderer(d_imageScene));
            mainOverlay.add(new BasicRenderer(d_camera, d_origin, d_toolScene));
            mainOverlay.add(d_axes,
                13,
                0.15f,
                0.15f);
            
            mainOverlay.add(new BasicRenderer(d_camera, d_toolTextRenderer));
            mainOverlay.add(d_toolLayer);
            d_renderComp.getRootPanel().setLayoutManager(mainOverlay);
            updateCurrentTool();
            
            d_editToolbar = createEditToolbar();

            // Initial sync from the builder, since no notification has arrived yet to draw the
            // colors, the origin and the markers.
            updateColors();
            updateOrigin();
            updateDisplays();
            }
        
        @Override
        public GeomPicker getSnapper()
            {return null;}
        
        @Override
        public ModelScene[] getToolScenes()
            {return new ModelScene[2];}
        
        private static StringRenderer newStringRenderer(TextRenderer fontRenderer, String s, Color c)
            {
            StringRenderer ret = new StringRenderer();
            ret.setRenderer(fontRenderer);
            ret.setString(s);
            ret.setColor(c);
            return ret;
            }

        public ColorMgr getColors()
            {
            return d_colors;
            }
        
        public Component getRenderComp()
            {
            return d_renderComp;
            }
        
        public guiStatusMessage getStatusMessage()
            {
            return d_statusMessage;
            }
        
        private JToolBar createEditToolbar()
            {
            JToolBar toolbar = new JToolBar();
            toolbar.add(d_tools.getToolbarButton(d_dragTool));
            toolbar.add(d_tools.getToolbarButton(d_zoomTool));
            toolbar.add(d_tools.getToolbarButton(d_zoomBoxTool));
            toolbar.add(d_resetAction);
            
            Utils.noToolBarFocus(toolbar);
            
            toolbar.setMinimumSize(new Dimension(0, 0));
            return toolbar;
            }
    
        @Override
        protected void finalize() throws Throwable
            {
            // for debugging leaks
            System.out.println("finalizing image editor");
            System.out.flush();
            super.finalize();
            }
        
        @Override
        public void colorChanged(ColorChangedEvent ev)
            {
            updateColors();
            d_renderComp.repaint();
            }
        
        public void updateColors()
            {
            // Every color is looked up through the map's name for that key, so a missing map entry
            // passes a null name to ColorMgr.
            Color bg = d_colors.getColor(d_colorMap.get(Colors.BACKGROUND));
            d_background.setColor(bg);
            
            // The axes backdrop reuses the background's RGB with alpha fixed at 0.9. Only the
            // first three components of bgc are used.
            float[] bgc = bg.getComponents(new float[4]);
            Color ct = new Color(bgc[0], bgc[1], bgc[2], 0.9f);
            d_axes.setBackgroundColor(ct);
            d_axes.setAxisColor(d_colors.getColor(d_colorMap.get(Colors.AXIS)));
            d_axes.setBoxColor(d_colors.getColor(d_colorMap.get(Colors.AXIS_BOX)));
            d_axes.setTextColor(d_colors.getColor(d_colorMap.get(Colors.AXIS_TEXT)));
            d_origin.setColor(d_colors.getColor(d_colorMap.get(Colors.ORIGIN)));
            }

        /**
         * Changes are collected into two flags first, so the marker geometry and the origin are
         * rebuilt at most once per notification, however many keys arrived.
         */
        public void update(Observable o, Object arg)
            {
            Set<Object> changes = (Set<Object>)arg;
            
            boolean displaysChanged = false;
            boolean originChanged = false;
            
            if (changes.contains(BGImageBuilder.IMAGE_CHANGED))
                {
                Image image = d_builder.getImage();
                // A null image clears the raster, and the camera is refit to whatever the raster
                // now bounds.
                NativeImage nimg = (image == null ? null : NativeImageMgr.getImage(image));
                d_imageDisplay.setImage(nimg);
                resetCamera();
                }
 
            if (changes.contains(BGImageBuilder.ANCHOR_MODEL_CHANGED))
                {
                // Marking the tool's native data dirty lets it redraw after its point or label
                // text changed.
                d_anchorTool.markNativeDirty();
                originChanged = true;
                displaysChanged = true;
                }
            if (changes.contains(BGImageBuilder.ANCHOR_IMAGE_CHANGED))
                {
                d_anchorTool.markNativeDirty();
                originChanged = true;
                displaysChanged = true;
                }
            if (changes.contains(BGImageBuilder.A_CHANGED))
                {
                d_aPointTool.markNativeDirty();
                originChanged = true;
                displaysChanged = true;
                }
            if (changes.contains(BGImageBuilder.B_CHANGED))
                {
                d_bPointTool.markNativeDirty();
                originChanged = true;
                displaysChanged = true;
                }
            // The angle affects only the origin's transform and draws no marker.
            if (changes.contains(BGImageBuilder.AB_ANGLE_CHANGED))
                {
                originChanged = true;
                }
            // The distance changes the A to B label text as well as the transform, so both get
            // updated.
            if (changes.contains(BGImageBuilder.AB_DIST_CHANGED))
                {
                originChanged = true;
                displaysChanged = true;
                }
            if (changes.contains(BGImageBuilder.OPACITY_CHANGED))
                {
                // Opacity becomes the alpha of a white tint, so an opacity of 0.4f draws the image
                // at 40% alpha with no color shift.
                d_imageDisplay.setColor(new Color(1.0f, 1.0f, 1.0f, d_builder.getOpacity()));
                }
            
            if (displaysChanged)
                updateDisplays();
            if (originChanged)
                updateOrigin();
            
            d_mainView.getSurface().repaint();
            }
        
        /**
         * Rebuilds all marker geometry from the builder. Each geometry added to geoms has its
         * style added to props in the same order, so the two lists stay aligned.
         */
        private void updateDisplays()
            {
            Color newColor = COMMITTED_COLOR;
            List geoms = new ArrayList();
            PropsBuilder props = new PropsBuilder();
            
            // Anchor, A and B markers and labels appear only once committed, so a point being
            // dragged shows only the floating tool label.
            d_anchorRenderer.setVisible(d_builder.isAnchorImageCommitted());
            if (d_builder.isAnchorImageCommitted())
                {
                Point2d imagePoint = d_builder.getAnchorImage();
                geoms.add(new Point(new Point3d(imagePoint.x, imagePoint.y, 0.0)));
                props.add(new IPrimProps.Vertex(newColor, 5.0));
                String s = d_anchorTool.toString();
                d_anchorRenderer.setString(s);
                d_anchorRenderer.setLocation(new Point3d(imagePoint.x, imagePoint.y, 0.0), null);
                }

            d_aRenderer.setVisible(d_builder.isACommitted());
            if (d_builder.isACommitted())
                {
                Point2d imagePoint = d_builder.getAImage();
                geoms.add(new Point(new Point3d(imagePoint.x, imagePoint.y, 0.0)));
                props.add(new IPrimProps.Vertex(newColor, 5.0));
                d_aRenderer.setLocation(new Point3d(imagePoint.x, imagePoint.y, 0.0), null);
                }

            d_bRenderer.setVisible(d_builder.isBCommitted());
            if (d_builder.isBCommitted())
                {
                Point2d imagePoint = d_builder.getBImage();
                geoms.add(new Point(new Point3d(imagePoint.x, imagePoint.y, 0.0)));
                props.add(new IPrimProps.Vertex(newColor, 5.0));
                d_bRenderer.setLocation(new Point3d(imagePoint.x, imagePoint.y, 0.0), null);
                }
            
            // The A to B line and its distance label need only both points to exist, so they
            // follow a point while it is still being dragged.
            d_distRenderer.setVisible((d_builder.getAImage() != null && d_builder.getBImage() != null));
            if (d_builder.getAImage() != null && d_builder.getBImage() != null)
                {
                Point2d p1 = d_builder.getAImage();
                Point2d p2 = d_builder.getBImage();
                
                LineSeg ab = new LineSeg(new Point3d(p1.x, p1.y, 0.0), new Point3d(p2.x, p2.y, 0.0));
                geoms.add(ab);
                props.add(new IPrimProps.Edge(newColor, 3.0, IPrimProps.DEF_STIPPLE, 0));
                
                d_distRenderer.setString(d_builder.getDistABModel().toString());
                // The distance label sits at the midpoint of the segment.
                d_distRenderer.setLocation(Util3D.getMidPoint(ab.p1, ab.p2), null);
                }

            GeomGroup newGeoms = new GeomGroup(geoms);
            DisplayGeom newDisplay = new DisplayGeom(newGeoms, props.finalizeProps());

            // The new geometry replaces the cached one, and update makes the display re-read it.
            ConstGeomSrc cache = (ConstGeomSrc)d_toolDisplay.getSource();
            cache.setGeom(newDisplay);
            d_toolDisplay.update();
            }
        
        private void updateOrigin()
            {
            Matrix4d m;
            // The origin marker uses the inverse of the image placement matrix; with either anchor
            // missing it falls back to identity.
            if (d_builder.getAnchorImage() != null && d_builder.getAnchorModel() != null)
                {
                BGImageXform xform = generateTransform(d_builder.getAnchorImage(), d_builder.getAnchorModel(),
                    d_builder.getAImage(), d_builder.getBImage(), d_builder.getDistABModel(), d_builder.getABAngle());
                m = xform.toMatrix();
                m.invert();
                }
            else
                {
                m = new Matrix4d();
                m.setIdentity();
                }
            d_origin.setTransform(m);
            }
        
        /** registers the current image for inclusion in any exported images. */
        public void registerGraphics(IntermediateGraphicsXfer igx)
            {
            // A null transfer object is ignored. The raster is registered under the image's
            // filename.
            if (igx != null)
                igx.registerGraphics(d_builder.getName(), d_imageDisplay);
            }
        
        public ToolManager getToolManager()
            {
            return d_tools;
            }

        public guiStatusBar getStatusBar()
            {
            return d_statusBar;
            }
        
        public JToolBar getEditToolbar()
            {
            return d_editToolbar;
            }
        
        public AnchorTool getAnchorTool()
            {
            return d_anchorTool;
            }
        
        public APointTool getAPointTool()
            {
            return d_aPointTool;
            }
        
        public BPointTool getBPointTool()
            {
            return d_bPointTool;
            }
        
        /** resets the camera to show the entire image (leaves some "padding" space around the image) */
        public void resetCamera()
            {
            // Fits the camera to the image's bounding box with 5.0 of padding, using the current
            // component size, which is why the dialog calls this only after pack.
            AABox content = d_imageDisplay.getBoundingBox();
            final double padding = 5.0;
            d_camera.reset(d_camera.ensureValidForReset(content, padding), d_renderComp.getWidth(), d_renderComp.getHeight());
            }
        
        private void updateCurrentTool()
            {
            // Only cursor tools can be hosted. The view is attached and the tool becomes the only
            // content of the tool layer; any other tool leaves the layer unchanged.
            Tool currentTool = d_tools.getCurrentTool();
            if (currentTool instanceof CursorTool)
                {
                CursorTool cursor = (CursorTool)currentTool;
                cursor.setView(d_mainView);
                d_toolLayer.clear();
                d_toolLayer.add(cursor);
                }
            }

        public Unit[] getLengthUnits()
            {
            // lengths aren't really well defined - we can get length
            // in terms of image pixels, and length in terms of model units.
            return new Unit[] {Unit.ONE, Unit.ONE};
            }
        
        
        //================================================
        // INNER CLASSES
        //================================================
        private class ResetAction extends guiAction
            {
            public ResetAction()
                {
                super(Intl.intl("Reset View"), guiUtil.loadTeciIcon("ZoomFit16.gif"));
                putValue(SHORT_DESCRIPTION, Intl.intl("Reset View"));
                putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke('r'));
                putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke('R'));
                }
            
            @Override
            public void actionPerformed(ActionEvent e)
                {
                resetCamera();
                d_renderComp.repaint();
                }
            }

        
        /**
         * Base for tools that set one image point from mouse input. Subclasses say which builder
         * point they read and write, and the label they show.
         */
        private abstract class PointTool extends CursorTool
            {
            private int d_editEvent;
            private String d_text;

            public PointTool(int editEvent, String toString)
                {
                super(ImageEditor.this, new ToolFunc());
                d_text = "";
                d_editEvent = editEvent;
                d_text = toString;
                }
            
            protected abstract Point2d getPoint();
            protected abstract void setPoint(Point2d p, boolean commit);

            @Override
            public String toString()
                {
                return d_text;
                }
            
            @Override
            protected String getStatusMessage()
                {
                StringBuilder b = new StringBuilder();
                b.append(Intl.intl("Image Position")).append(": (");
                // Reports the snapped mouse position in image coordinates, which are the same
                // coordinates stored for the anchor, A and B.
                b.append(Global.format(getP1().referenceSnap.x)).append(",");
                b.append(Global.format(getP1().referenceSnap.y)).append(")");
                return b.toString();
                }
            
            protected void updateDisplay(Point3d value)
                {
                // The floating label uses toString, so the anchor tool's label also shows its
                // model coordinates.
                String text = toString();
                d_toolTextRenderer.setString(text);
                d_toolTextRenderer.setLocation(new Point3d(value.x, value.y, 0.0), null);
                }
            
            protected void updatePoint(Point3d value, boolean commit)
                {
                // The builder is written first; the floating label then moves to the same point
                // whether or not the write was accepted.
                setPoint(new Point2d(value.x, value.y), commit);
                updateDisplay(value);
                }
            }
        
        private class APointTool extends PointTool
            {
            public APointTool()
                {
                super(EditPointSetListener.EDIT_POINT_A, "A");
                }
            
    
            @Override
            protected void setPoint(Point2d p, boolean commit)
                {
                // A position equal to B's current point is not written, so A and B cannot become
                // the same point through this tool.
                if (p.equals(d_bPointTool.getPoint()))
                    {
                    // must not be allowed to set A = B
                    }
                else
                    d_builder.setAImage(p, commit);
                }
            
            @Override
            protected Point2d getPoint()
                {
                return d_builder.getAImage();
                }
            
            @Override
            protected String getStatusMessage()
                {
                // Warns while A and B coincide instead of showing the position, since a zero A to
                // B length gives no scale.
                if (d_builder.getAImage() != null && d_builder.getBImage() != null && d_builder.getAImage().equals(d_builder.getBImage()))
                    {
                    return Intl.intl("Setting A and B to the same location causes an undefined scale factor.");
                    }
                
                return super.getStatusMessage();
                }
            }
        
        private class BPointTool extends PointTool
            {
            public BPointTool()
                {
                super(EditPointSetListener.EDIT_POINT_B, "B");
                }
            
            @Override
            protected void setPoint(Point2d p, boolean commit)
                {
                if (p.equals(d_aPointTool.getPoint()))
                    {
                    }
                // Writes B to the builder together with the commit flag.
                d_builder.setBImage(p, commit);
                }
            
            @Override
            protected Point2d getPoint()
                {
                return d_builder.getBImage();
                }
            
            @Override
            protected String getStatusMessage()
                {
                // Same coincidence warning as the A tool, so either tool shows it.
                if (d_builder.getAImage() != null && d_builder.getBImage() != null && d_builder.getAImage().equals(d_builder.getBImage()))
                    {
                    return Intl.intl("Setting A and B to the same location causes an undefined scale factor.");
                    }
                
                return super.getStatusMessage();
                }
            }

        private class AnchorTool extends PointTool
            {
            public AnchorTool()
                {
                super(EditPointSetListener.EDIT_POINT_ANCHOR, Intl.intl("Anchor"));
                }
            
            @Override
            protected void setPoint(Point2d p, boolean commit)
                {
                d_builder.setAnchorImage(p, commit);
                }
            
            @Override
            protected Point2d getPoint()
                {
                return d_builder.getAnchorImage();
                }
            
            @Override
            public String toString()
                {
                // Appends the model anchor converted to the display unit, for example "Anchor
                // (100, 200, 0)" plus the unit name for a 1 m, 2 m anchor shown in centimeters.
                String modelPointString = "";
                if (d_builder.getAnchorModel() != null)
                    {
                    UnitPoint3D p = d_builder.getAnchorModel().convert(d_displayLenUnit);
                    String unit = p.getUnit().toString();
                    String xs = Global.format(p.x());
                    String ys = Global.format(p.y());
                    String zs = Global.format(p.z());
                    modelPointString = String.format("(%s, %s, %s) %s", xs, ys, zs, unit);
                    
                    return super.toString() + " " + modelPointString;
                    }
                
                return super.toString();
                }
            }
    
        
        /**
         * Maps mouse gestures to point updates. Press and drag send uncommitted positions and
         * release sends the committed one, so only releasing advances the wizard. Moving updates
         * only the label.
         */
        private class ToolFunc extends AToolFunction<PointTool>
            {
            @Override
            public Cursor getCursor(PointTool tool)
                {return null;}

            @Override
            public void mouseEntered(PointTool tool, MouseEvent ev)
                {
                // The floating label is shown only while the mouse is over the render component.
                d_toolTextRenderer.setVisible(true);
                }
            
            @Override
            public void mouseExited(PointTool tool, MouseEvent ev)
                {
                d_toolTextRenderer.setVisible(false);
                }
            
            @Override
            public void mousePressed(PointTool tool, MouseEvent e)
                {
                // Press uses the snapped start point P0; drag and release use the current point
                // P1.
                tool.updatePoint(tool.getP0().referenceSnap, false);
                }
    
            @Override
            public void mouseReleased(PointTool tool, MouseEvent e)
                {
                tool.updatePoint(tool.getP1().referenceSnap, true);
                }
    
            @Override
            public void mouseDragged(PointTool tool, MouseEvent e)
                {
                tool.updatePoint(tool.getP1().referenceSnap, false);
                }

            @Override
            public void mouseMoved(PointTool tool, MouseEvent e)
                {
                tool.updateDisplay(tool.getP1().referenceSnap);
                }
            }
        
        /**
         * Fixed geometry holder for the tool display. It starts as DisplayGeom.EMPTY and is
         * replaced by updateDisplays.
         */
        private static class ConstGeomSrc implements IDisplayableGeomSrc
            {
            private boolean d_visible;
            private DisplayGeom d_geom;
            
            public ConstGeomSrc()
                {
                d_visible = true;
                d_geom = DisplayGeom.EMPTY;
                }

            @Override
            public DisplayGeom getDisplayGeom(IDisplayProps props)
                {return d_geom;}

            @Override
            public AABox getBounds()
                {return d_geom.geom.getBoundingBox(new AABox());}
            
            public void setGeom(DisplayGeom geom)
                {d_geom = geom;}

            @Override
            public boolean isVisible()
                {return d_visible;}

            @Override
            public void setVisible(boolean visible)
                {d_visible = visible;}
            }
        }

    }
