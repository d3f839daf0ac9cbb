package melvotra.gui.colorscheme;

import java.awt.Color;
import java.awt.GridBagLayout;
import java.awt.Window;

import javax.swing.JColorChooser;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.colorchooser.AbstractColorChooserPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import melvotra.Intl;
import melvotra.gui.GridBagUtil;
import melvotra.gui.guiDialog;
import melvotra.util.ColorPool;

/**
 * A dialog for choosing a color. Implemented with <code>JColorChooser</code>.
 * 
 */
@SuppressWarnings("serial")
public class SimpleColorChooser extends guiDialog {
    /**
     * Bit flag; options may be OR-ed, and testOption requires every bit of opt to be set.
     */
    public static final int OPT_EXCLUDE_ALPHA = 1;
    private final JColorChooser d_chooser;
    private final int d_options;
    /**
     * One component shared by every dialog built with shared=true.
     */
    private static JColorChooser s_chooser; // lazily created

    /**
     * Create a new color chooser that uses the shared chooser component.
     * 
     * @param owner
     *            the window that owns this dialog
     * @param title
     *            the dialog's title
     * @param options -
     *            one of the OPT_xxx options.
     */
    public SimpleColorChooser(Window owner, String title, int options) {
        this(owner, title, true, options);
    }

    /**
     * Create a new color chooser.
     * 
     * @param owner
     *            the window that owns this dialog
     * @param title
     *            the dialog's title
     * @param shared
     *            whether to use the shared chooser component
     * @param options
     *            one of the OPT_xxx options
     */
    public SimpleColorChooser(Window owner, String title, boolean shared, int options) {
        super(owner, title, guiDialog.OK | guiDialog.CANCEL);
        d_options = options;
        d_chooser = getChooser(shared);
        // The panels are reparented into this dialog's tabs, so only the latest dialog built on
        // the shared chooser displays them.
        AbstractColorChooserPanel[] panels = d_chooser.getChooserPanels();
        JTabbedPane tabs = new JTabbedPane();
        // The last panel is the DoubleRGBChooser added by createChooser. Indices 0 and 3 depend on
        // the look and feel's default panel order and need at least four panels.
        tabs.add("RGB", panels[panels.length - 1]);
        tabs.add(Intl.intl("Palette"), panels[0]);
        tabs.add(Intl.intl("Sliders"), panels[3]);
        getDialogPane().setLayout(new GridBagLayout());
        int y = 0;
        // Pre-increment places the first row at y=1.
        GridBagUtil.add(getDialogPane(), tabs, 0, ++y, 2, 1, 0, 0, 11, 0);
        GridBagUtil.add(getDialogPane(), d_chooser.getPreviewPanel(), 0, ++y, 1, 1, 0, 0, 0,
                        0, 0, 1.0, 1.0, 10);
    }

    private static boolean testOption(int options, int opt) {
        return (options & opt) == opt;
    }

    /**
     * Run this dialog modally.
     */
    public int doModal() {
        return super.doModal();
    }

    /**
     * Get the color that was selected.
     * 
     * @return the selected color
     */
    public Color getColor() {
        Color color = d_chooser.getColor();
        // Only the RGB components are read here; alpha comes from getAlpha.
        float[] rgba = new float[3];
        color.getRGBColorComponents(rgba);
        double alpha = 1.0;
        // With OPT_EXCLUDE_ALPHA the result is always fully opaque.
        if (!testOption(d_options, OPT_EXCLUDE_ALPHA)) {
            alpha = color.getAlpha() / 255.0;
        }
        return ColorPool.get(new Color(rgba[0], rgba[1], rgba[2], (float) alpha));
    }

    /**
     * Set the selected color. This is useful if the user wants to be able to
     * change the color, but would like to start with a more reasonable value.
     * 
     * @param color
     *            the initially selected color
     */
    public void setColor(Color color) {
        d_chooser.setColor(color);
        float[] rgba = new float[4];
        color.getComponents(rgba);
    }

    private static JColorChooser getChooser(boolean shared) {
        if (!shared)
            return createChooser();
        if (null == s_chooser) {
            s_chooser = createChooser();
            // Registered once, on the shared chooser only, so only shared choosers record
            // ColorHistory. The owning dialog is looked up so its alpha option applies; outside
            // any dialog the raw color is recorded.
            s_chooser.getSelectionModel().addChangeListener(new ChangeListener() {
                public void stateChanged(ChangeEvent e) {
                    SimpleColorChooser owner = (SimpleColorChooser) SwingUtilities
                            .getAncestorOfClass(SimpleColorChooser.class, s_chooser);
                    ColorHistory.add(owner != null ? owner.getColor() : s_chooser.getColor());
                }
            });
        }
        return s_chooser;
    }

    private static JColorChooser createChooser() {
        JColorChooser jcc = new JColorChooser();
        jcc.addChooserPanel(new DoubleRGBChooser());
        return jcc;
    }
} // end of SimpleColorChooser
