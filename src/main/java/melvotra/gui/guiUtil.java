/*
 * Supplies shared Swing helpers: cached image and icon loading with optional resizing and grey
 * "disabled" variants, menu and toolbar construction from actions, material and image swatch
 * icons, error dialogs, temporary listener removal, and text fitting. Image requests from a
 * classpath path or from an in-memory image object both run through one private loader that keeps
 * a cache of weak references keyed by source, filter and size. A source is decoded and resized
 * once per request, then each requested filter is derived from it. Image-object conversions sit in
 * a second weak cache, so either cache may drop entries whenever nothing else holds the image.
 */
package melvotra.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.awt.event.KeyListener;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.WeakHashMap;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.GrayFilter;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JTabbedPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionListener;

import melvotra.Intl;
import melvotra.scene3d.geom.IMatAttrs;
import melvotra.scene3d.geom.IMaterial;
import melvotra.scene3d.geom.MatChannel;
import melvotra.scene3d.geom.Texture;
import melvotra.util.Pair;

public class guiUtil {
    public static final GrayFilter DISABLED_FILTER = new GrayFilter(true, 50);

    /**
     * Cache of finished images keyed by source, filter and requested size; values are weak so the
     * collector may clear them, and a cleared reference is treated as a miss. All access is
     * synchronized on this map.
     */
    private static final HashMap<ImageKey, WeakReference<Image>> s_images =
        new HashMap<ImageKey, WeakReference<Image>>();
    /**
     * Cache of conversions from the application's image objects to AWT images; both the key and
     * the value are held weakly, and access is synchronized on this map.
     */
    private static final WeakHashMap<melvotra.image.Image, WeakReference<BufferedImage>> s_imageCache =
        new WeakHashMap<melvotra.image.Image, WeakReference<BufferedImage>>();

    /**
     * Bit flags for shouldValidateChild; they are combined with OR, so passing 3 allows both
     * hidden and disabled children.
     */
    public static final int VALIDATE_HIDDEN = 1;
    public static final int VALIDATE_DISABLED = 2;

    /**
     * Loads at natural size with no filter; the single array slot is null when loading failed,
     * because the loader swallows errors.
     */
    public static Image loadImage(String filename) {
        return guiUtil.loadImages(filename, -1, -1, ImageFilter.NORMAL)[0];
    }

    public static Image[] loadImages(String filename, int width, int height, ImageFilter... filters)
    {
        // Wraps the path lookup as a retriever so path sources share the cache and filter logic
        // used for image objects.
        return loadImages(filename, new IImageRetriever<String>() {
            @Override
            public BufferedImage getImage(String input) throws IOException {
                return guiUtil.forceImageLoad(input);
            }
        }, width, height, filters);
    }

    /**
     * Returns one image per filter, in filter order; a negative width or height leaves that side
     * to follow the aspect ratio.
     */
    private static <T> Image[] loadImages(T input, IImageRetriever<T> retriever, int width, int height, ImageFilter... filters)
    {
        synchronized(s_images) {
            Image baseImage = null;
            Image[] images = new Image[filters.length];
            // Each filter slot is filled independently, so a failure in one slot leaves only that
            // slot null and the rest still load.
            for (int i = 0; i < filters.length; i++) {
                try {
                    ImageKey key = new ImageKey(input, filters[i], width, height);
                    WeakReference<Image> ref = s_images.get(key);
                    Image img = (ref != null) ? ref.get() : null;
                    if (img == null)
                    {
                        // The NORMAL image for this source and size is the base for every filter,
                        // so it is fetched or decoded at most once per call and reused for the
                        // other slots.
                        if (baseImage == null) {
                            ImageKey baseKey = new ImageKey(input, ImageFilter.NORMAL, width, height);
                            ref = s_images.get(baseKey);
                            baseImage = (ref != null) ? ref.get() : null;
                            if (baseImage == null) {
                                // The base is only put in the cache when NORMAL is one of the
                                // requested filters, because NORMAL filtering returns the same
                                // instance that is then stored under its key.
                                baseImage = resizeImage(retriever.getImage(input), width, height);
                            }
                        }
                        assert(baseImage != null);

                        img = filterImage(baseImage, key.filter);
                        s_images.put(key, new WeakReference<Image>(img));
                    }
                    images[i] = img;
                } catch (Exception ex) {
                    images[i] = null;
                }
            }
            return images;
        }
    }

    private static BufferedImage forceImageLoad(String filename) throws IOException {
        // A leading slash makes Class.getResource resolve the path from the classpath root instead
        // of relative to this class's package.
        if (!filename.startsWith("/")) {
            filename = "/" + filename;
        }
        URL url = guiUtil.class.getResource(filename);
        if (url == null) {
            throw new FileNotFoundException(filename);
        }
        // ImageIO.read may return null when no reader fits; resizeImage then throws, and the
        // loader catches that and stores a null slot.
        return ImageIO.read(url);
    }

    /**
     * Returns the source unchanged when neither dimension is positive or the positive ones already
     * match; otherwise it draws into a new ARGB image.
     */
    private static Image resizeImage(BufferedImage image, int width, int height) throws IOException
    {
        // do image resize
        int imgWidth = image.getWidth();
        int imgHeight = image.getHeight();
        if (((width > 0) && (imgWidth != width))
        ||  ((height > 0) && (imgHeight != height))) {
            // determine new width + height
            int newWidth;
            int newHeight;
            // With only one dimension given, the other keeps the source aspect ratio, e.g. a
            // 200x100 source with width 50 gives height round(100/200*50) = 25.
            if ((width <= 0) || (height <= 0)) {
                if (width > 0) {
                    newWidth = width;
                    newHeight = Math.round((float)imgHeight / (float)imgWidth * (float)newWidth);
                } else {
                    assert(height > 0);
                    newHeight = height;
                    newWidth = Math.round((float)imgWidth / (float)imgHeight * (float)newHeight);
                }
            } else {
                newWidth = width;
                newHeight = height;
            }

            // calculate image scale/translate
            double scaleX = (double) newWidth / (double) imgWidth;
            double scaleY = (double) newHeight / (double) imgHeight;
            // The smaller factor keeps the whole source visible; with both sizes given the result
            // is letterboxed instead of stretched.
            double scale = (scaleX < scaleY) ? scaleX : scaleY;
            // The transform scales first and then translates, so the centring offset is divided by
            // the scale to express it in source units, e.g. a 100x50 source into 40x40 uses scale
            // 0.4, and translateY is ((40 - 20) / 2) / 0.4 = 25 units, which is 10 output pixels.
            double translateX = ((newWidth - imgWidth * scale) / 2.0) / scale;
            double translateY = ((newHeight - imgHeight * scale) / 2.0) / scale;

            // resize
            BufferedImage newImage = new BufferedImage(newWidth, newHeight, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g2d = newImage.createGraphics();
            g2d.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);
            g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
            g2d.setColor(new Color(0, 0, 0, 0));
            g2d.fillRect(0, 0, imgWidth, imgHeight);
            AffineTransform tf = new AffineTransform();
            tf.scale(scale, scale);
            tf.translate(translateX, translateY);
            // The observer always returns true, so drawing does not wait for further image
            // updates; the source here is an already decoded BufferedImage.
            g2d.drawImage(image, tf, new ImageObserver() {
                @Override
                public boolean imageUpdate(Image img, int infoflags, int x, int y, int width, int height) {
                    return true;
                }
            });
            g2d.dispose();
            return newImage;
        }
        return image;
    }

    private static Image filterImage(Image image, ImageFilter filter)
    {
        // Only DISABLED changes the image, using Swing's standard disabled-image grey; every other
        // filter returns the input instance itself.
        if (filter == ImageFilter.DISABLED) {
            return GrayFilter.createDisabledImage(image);
        }
        return image;
    }

    public static ImageIcon loadTeciIcon(String filename) {
        return guiUtil.loadTeciIcon(filename, -1);
    }

    /**
     * Resolves the name under the bundled graphics folder; a positive height scales the icon with
     * its width following the aspect ratio, and the result is null when loading fails.
     */
    public static ImageIcon loadTeciIcon(String filename, int height) {
        return guiUtil.loadIcon("melvotra/gui/graphics/"+filename, height);
    }

    public static ImageIcon loadIcon(String filename) {
        return guiUtil.loadIcon(filename, -1);
    }

    public static ImageIcon loadIcon(String filename, int height) {
        Image image = guiUtil.loadImages(filename, -1, height, ImageFilter.NORMAL)[0];
        return (image == null) ? null : new ImageIcon(image);
    }

    public static Cursor createTeciCursor(String name, String filename, int hotX, int hotY)
    {
        return createCursor(name, "melvotra/gui/graphics/"+filename, hotX, hotY);
    }

    /**
     * The image is loaded unfiltered at natural size; any exception from the toolkit, including a
     * null image, falls back to the default cursor.
     */
    public static Cursor createCursor(String name, String filename, int hotX, int hotY)
    {
        Image image = loadImage(filename);

        try {
            return Toolkit.getDefaultToolkit().createCustomCursor(image, new Point(hotX,hotY), name);
        } catch (Exception ex) {}

        return Cursor.getDefaultCursor();
    }

    public static void addSelectableMenuItem(JMenu menu, SelectableAction item)
    {
        // The check-box item takes its text, icon and selected state from the action; initMenuItem
        // then adds the tooltip, the action as item listener and the disabled icon.
        menu.add(initMenuItem(new JCheckBoxMenuItem(item), item, null));
    }

    public static void addSelectableMenuItem(JPopupMenu menu, SelectableAction item)
    {
        menu.add(initMenuItem(new JCheckBoxMenuItem(item), item, null));
    }

    public static JToggleButton createToolbarToggleButton(SelectableAction item)
    {
        JToggleButton btn = new JToggleButton(item);
        initToolbarBtn(item, btn);
        // SelectableAction is registered as the item listener, so it is told when the toggle state
        // changes.
        btn.addItemListener(item);
        return btn;
    }

    public static JButton createToolbarButton(Action item)
    {
        JButton btn = new JButton(item);
        initToolbarBtn(item, btn);
        return btn;
    }

    /**
     * When the action has an icon the button shows only the icon, and the action's name becomes
     * the tooltip when the short description is null or blank.
     */
    private static void initToolbarBtn(Action item, AbstractButton btn)
    {
        Icon icon = (Icon) item.getValue(Action.SMALL_ICON);
        if (icon != null) {
            // have icon -- remove title + set tooltip
            btn.setText("");
            String tooltip = (String) item.getValue(Action.SHORT_DESCRIPTION);
            if ((tooltip == null) || (tooltip.trim().equals(""))) {
                btn.setToolTipText((String) item.getValue(Action.NAME));
            }
        }

        // A disabled icon is read from the action under the key "guiAction.DISABLED_ICON" and
        // applied only if the value really is an Icon.
        Object disabledIcon = item.getValue("guiAction.DISABLED_ICON");
        if (disabledIcon instanceof Icon) {
            btn.setDisabledIcon((Icon)disabledIcon);
        }
    }

    /**
     * Generic so callers get back the same menu item subtype they passed in; the group is optional
     * and may be null.
     */
    public static <T extends JMenuItem> T initMenuItem(T item, Action action, ButtonGroup group)
    {
        String tp = (String) action.getValue(Action.SHORT_DESCRIPTION);
        if ((tp != null) && (!tp.trim().isEmpty())) {
            item.setToolTipText(tp.trim());
        }

        // An action that is also an ItemListener hears selection changes of this item.
        if (action instanceof ItemListener) {
            item.addItemListener((ItemListener) action);
        }

        if (group != null) {
            group.add(item);
        }

        Object disabledIcon = action.getValue("guiAction.DISABLED_ICON");
        if (disabledIcon instanceof Icon) {
            item.setDisabledIcon((Icon)disabledIcon);
        }

        return item;
    }

    public static void addMEMenuItems(JMenu menu, SelectableAction...actions)
    {
        guiUtil.addMEMenuItems(menu, Arrays.asList(actions));
    }

    /**
     * Each call makes its own ButtonGroup, so the radio items added together are mutually
     * exclusive but independent of items from other calls.
     */
    public static void addMEMenuItems(JMenu menu, Collection<? extends SelectableAction> actions)
    {
        ButtonGroup bgroup = new ButtonGroup();
        for (SelectableAction action : actions) {
            menu.add(initMenuItem(new JRadioButtonMenuItem(action), action, bgroup));
        }
    }

    public static void addMEMenuItems(JPopupMenu menu, SelectableAction...actions)
    {
        guiUtil.addMEMenuItems(menu, Arrays.asList(actions));
    }

    public static void addMEMenuItems(JPopupMenu menu, Collection<? extends SelectableAction> actions)
    {
        ButtonGroup bgroup = new ButtonGroup();
        for (SelectableAction action : actions) {
            menu.add(initMenuItem(new JRadioButtonMenuItem(action), action, bgroup));
        }
    }

    /**
     * The toggle buttons share one ButtonGroup, so selecting one clears the others in this call.
     */
    public static void addMEToolbarItems(JToolBar toolbar, SelectableAction...actions)
    {
        ButtonGroup bgroup = new ButtonGroup();
        for (int i = 0; i < actions.length; i++) {
            JToggleButton btn = createToolbarToggleButton(actions[i]);
            toolbar.add(btn);
            bgroup.add(btn);
        }
    }

    /**
     * Returns null for null input; any other icon becomes a grey ImageIcon of the same size.
     */
    public static Icon createDisabledIcon(Icon icon)
    {
        if (icon == null) {
            return null;

        } else if (icon instanceof ImageIcon) {
            return new ImageIcon(GrayFilter.createDisabledImage(((ImageIcon)icon).getImage()));

        } else {
            // Icons without an image are painted into an ARGB buffer first, with a null component,
            // so the icon's paint code must cope without one.
            BufferedImage dummy = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
            Graphics g = dummy.getGraphics();
            icon.paintIcon(null, g, 0, 0);
            g.dispose();
            return new ImageIcon(GrayFilter.createDisabledImage(dummy));
        }
    }

    /**
     * Walks up the parent chain and returns the enclosing JTabbedPane with its direct child that
     * contains the given component, meaning that tab's content; null when there is no tabbed-pane
     * ancestor or the input is null.
     */
    public static Pair<JTabbedPane, Component> findTab(Component tabComp)
    {
        if (tabComp == null) return null;

        Component parent = tabComp.getParent();
        while ((parent != null) && (!(parent instanceof JTabbedPane))) {
            tabComp = parent;
            parent = tabComp.getParent();
        }

        if (parent instanceof JTabbedPane) {
            return new Pair<JTabbedPane, Component>((JTabbedPane)parent, tabComp);
        }
        return null;
    }

    /**
     * Fills a missing side from the other to make a square, e.g. (-1, 32) gives {32, 32}; at least
     * one side must be positive.
     */
    private static int[] getSquareDims(int width, int height) {
        assert((width > 0) || (height > 0));
        // fill in missing sizes
        int w2 = (width > 0) ? width : height;
        int h2 = (height > 0) ? height : width;
        return new int[] { w2, h2 };
    }

    /**
     * A diffuse texture goes through the cached image path and ignores the radius; otherwise a
     * colour swatch is built, and a null material gives a black placeholder icon.
     */
    public static Icon[] getIcons(IMaterial mat, int width, int height, int radius, ImageFilter... filters)
    {
        if (mat != null) {
            IMatAttrs attrs = mat.getAttributes();
            Texture tex = attrs.getTexture(MatChannel.DIFFUSE);
            if (tex != null) {
                return guiUtil.getIcons(tex.image, width, height, filters);
            }

            // draw the colour
            int[] dims = getSquareDims(width, height);
            Color col = attrs.getColor(MatChannel.DIFFUSE);
            if (col == null) {
                // A material without a diffuse colour gets a fully transparent swatch.
                col = new Color(0, 0, 0, 0);
            }
            ColorIcon icon = new ColorIcon(col, dims[0], dims[1], radius);
            Icon[] icons = new Icon[filters.length];
            // The same swatch instance fills every filter slot, so the DISABLED entry for a colour
            // material is not greyed.
            Arrays.fill(icons, icon);
            return icons;
        }
        // no material
        int[] dims = getSquareDims(width, height);
        Icon[] icons = new Icon[filters.length];
        Arrays.fill(icons, new NoIcon(Color.BLACK, dims[0], dims[1]));
        return icons;
    }

    public static Icon[] getIcons(melvotra.image.Image img, int width, int height, ImageFilter... filters)
    {
        if (img != null) {
            Image[] images = getImages(img, width, height, filters);
            Icon[] icons = new Icon[filters.length];
            // A slot whose image failed to load stays null, so callers must check each entry.
            for (int i = 0; i < images.length; i++) {
                Image image = images[i];
                icons[i] = (image == null) ? null : new ImageIcon(image);
            }
            return icons;
        }
        // no image
        int[] dims = getSquareDims(width, height);
        Icon[] icons = new Icon[filters.length];
        Arrays.fill(icons, new NoIcon(Color.BLACK, dims[0], dims[1]));
        return icons;
    }

    /**
     * Goes through the shared loader with the converted image as base, so resized and filtered
     * results are cached per image object, size and filter.
     */
    public static Image[] getImages(melvotra.image.Image img, int width, int height, ImageFilter... filters)
    {
        return loadImages(img, new IImageRetriever<melvotra.image.Image>() {
            @Override
            public BufferedImage getImage(melvotra.image.Image input) throws IOException {
                return guiUtil.getBufferedImage(input);
            }
        }, width, height, filters);
    }

    public static void paintComponent(Component comp, Graphics g, IMaterial mat)
    {
        // The clip rectangle sets both the icon size and its position, so a partial repaint builds
        // an icon sized to the dirty area.
        Rectangle bounds = g.getClipBounds();
        if (bounds == null) return;

        Icon[] icons = guiUtil.getIcons(mat, bounds.width, bounds.height, 0, ImageFilter.NORMAL, ImageFilter.DISABLED);
        // The DISABLED icon is used only when the component is disabled and that icon exists;
        // otherwise NORMAL is used, and nothing is painted if both are null.
        Icon icon = (!comp.isEnabled() && (icons[1] != null)) ? icons[1] : icons[0];
        if (icon != null) {
            icon.paintIcon(comp, g, bounds.x, bounds.y);
        }
    }

    public static void paintComponent(Component comp, Graphics g, melvotra.image.Image img)
    {
        Rectangle bounds = g.getClipBounds();
        if (bounds == null) return;

        Icon[] icons = guiUtil.getIcons(img, bounds.width, bounds.height, ImageFilter.NORMAL, ImageFilter.DISABLED);
        Icon icon = (!comp.isEnabled() && (icons[1] != null)) ? icons[1] : icons[0];
        if (icon != null) {
            icon.paintIcon(comp, g, bounds.x, bounds.y);
        }
    }

    public static void initButton(AbstractButton btn, IMaterial mat, int width, int height)
    {
        // Padding is the smaller of the left and bottom border insets on each side, e.g. a 32x32
        // swatch with insets of 4 asks for a 40x40 preferred size.
        Insets insets = btn.getBorder().getBorderInsets(btn);
        int padding = Math.min(insets.left, insets.bottom);
        btn.setPreferredSize(new Dimension(width+padding*2, height+padding*2));
        Icon[] icons = guiUtil.getIcons(mat, width, height, 0, ImageFilter.NORMAL, ImageFilter.DISABLED);
        btn.setIcon(icons[0]);
        btn.setDisabledIcon(icons[1]);
    }

    /**
     * Only the tooltip is set, to the image's file name, and it is cleared for a null image.
     */
    public static void initButton(AbstractButton btn, melvotra.image.Image img)
    {
        if (img != null) {
            btn.setToolTipText(img.getFilename());
        } else {
            btn.setToolTipText(null);
        }
    }

    /**
     * Converts the image object at most once while the result is still strongly held somewhere;
     * after the weak value is cleared the next call converts again.
     */
    public static BufferedImage getBufferedImage(melvotra.image.Image src)
    {
        synchronized(s_imageCache) {
            WeakReference<BufferedImage> ref = s_imageCache.get(src);
            BufferedImage img = (ref != null) ? ref.get() : null;
            if (img == null) {
                img = src.toBufferedImage();
                s_imageCache.put(src, new WeakReference<BufferedImage>(img));
            }
            return img;
        }
    }

    public static void showError(Application app, String prefix, String error, Throwable ex)
    {
        guiUtil.showError(app.getActiveFrame(), prefix, error, ex);
    }

    /**
     * A parent that is itself a Window owns the dialog directly; otherwise its window ancestor is
     * used.
     */
    public static void showError(Component parent, String prefix, String error, Throwable cause)
    {
        JOptionPane.showMessageDialog(
            (parent instanceof Window) ? (Window)parent : SwingUtilities.getWindowAncestor(parent),
            guiUtil.formatError(error, cause),
            prefix,
            JOptionPane.ERROR_MESSAGE
        );
    }

    /**
     * The cause must be non-null because it is used straight away; the stack trace goes to
     * standard error before the message is built.
     */
    public static String formatError(String error, Throwable cause)
    {
        // print debugging info
        cause.printStackTrace();

        // get most nested cause
        while (cause.getCause() != null) {
            cause = cause.getCause();
        }

        // format val
        String val = cause.getLocalizedMessage();
        if ((val != null) && (!val.isEmpty())) {
            val = cause.getClass().getSimpleName() + ": " + cause.getLocalizedMessage();
        } else {
            val = cause.getClass().getSimpleName();
        }
        // The format string goes through Intl.intl, so the translated text must keep its %s
        // placeholder.
        val = String.format(Intl.intl("Cause: %s"), val);
        // A non-empty error message goes on the first line with the cause line below it.
        if ((error != null) && (!error.isEmpty())) {
            return error + "\n" + val;
        }
        return val;
    }

    /**
     * Checks the component itself and then each ancestor, returning the manager of the first
     * guiFrame or guiDialog found, or null if none.
     */
    public static WaitCursorMgr getWaitMgr(Component comp)
    {
        while (comp != null) {
            if (comp instanceof guiFrame) {
                return ((guiFrame)comp).getWaitCursorMgr();

            } else if (comp instanceof guiDialog) {
                return ((guiDialog)comp).getWaitCursorMgr();
            }

            // next
            comp = comp.getParent();
        }
        return null;
    }

    /**
     * Removes listeners at once and returns an object whose restore puts them back; the most
     * specific type is chosen, and combo boxes keep their key listeners because their stripper
     * does not build on the default one.
     */
    public static IListenerStripper stripListeners(Component comp)
    {
        if (comp instanceof JComboBox) {
            return new ComboBoxListenerStripper((JComboBox)comp);
        } else if (comp instanceof AbstractButton) {
            return new ButtonListenerStripper((AbstractButton)comp);
        } else if (comp instanceof JList) {
            return new ListListenerStripper((JList)comp);
        }
        return new DefaultListenerStripper<Component>(comp);
    }

    /**
     * Cache key; equality needs the same filter constant, width, height and an equal resource, so
     * the resource must not be null.
     */
    private static class ImageKey {
        public final Object resource;
        public final ImageFilter filter;
        public final int width;
        public final int height;

        public ImageKey(Object resource, ImageFilter filter, int width, int height) {
            this.resource = resource;
            this.filter = filter;
            this.width = width;
            this.height = height;
        }

        @Override
        public boolean equals(Object obj)
        {
            return (obj == this)
                || (
                    (obj instanceof ImageKey)
                    && (((ImageKey)obj).filter == this.filter)
                    && (((ImageKey)obj).width == this.width)
                    && (((ImageKey)obj).height == this.height)
                    && (((ImageKey)obj).resource.equals(this.resource))
                    );
        }

        @Override
        public int hashCode()
        {
            // Java precedence adds the four values first and XORs the constant with the sum; this
            // stays consistent with equals because every part comes from a compared field.
            return 0xFAA344D ^ this.resource.hashCode() + width + height + filter.hashCode();
        }
    }

    public static ButtonGroup group(AbstractButton...buttons)
    {
        ButtonGroup bgroup = new ButtonGroup();
        for (AbstractButton b : buttons) {
            bgroup.add(b);
        }
        return bgroup;
    }

    /**
     * Only buttons already in the group get the listener; buttons added later do not.
     */
    public static void addItemListener(ButtonGroup bgroup, ItemListener listener) {
        Enumeration<AbstractButton> elems = bgroup.getElements();
        while (elems.hasMoreElements()) {
            elems.nextElement().addItemListener(listener);
        }
    }

    public static void removeItemListener(ButtonGroup bgroup, ItemListener listener) {
        Enumeration<AbstractButton> elems = bgroup.getElements();
        while (elems.hasMoreElements()) {
            elems.nextElement().removeItemListener(listener);
        }
    }

    public static <T extends Component> ComponentGroup2<T> group(Class<T> compType, T...comps)
    {
        return new ComponentGroup2<T>(comps);
    }

    public enum ImageFilter { NORMAL, DISABLED }

    /**
     * Removes all item and action listeners in the constructor; restore adds the same arrays back,
     * so it should run once, or the listeners would be registered twice.
     */
    private static class ComboBoxListenerStripper
        implements IListenerStripper
    {
        private final JComboBox d_cb;
        private final ItemListener[] d_listeners;
        private final ActionListener[] d_actionListeners;

        public ComboBoxListenerStripper(JComboBox cb)
        {
            d_cb = cb;

            d_listeners = cb.getItemListeners();
            for (ItemListener listener : d_listeners) {
                cb.removeItemListener(listener);
            }

            d_actionListeners = cb.getActionListeners();
            for (ActionListener listener : d_actionListeners) {
                cb.removeActionListener(listener);
            }
        }

        @Override
        public void restore()
        {
            for (ItemListener listener : d_listeners) {
                d_cb.addItemListener(listener);
            }
            for (ActionListener listener : d_actionListeners) {
                d_cb.addActionListener(listener);
            }
        }
    }

    /**
     * Builds on the key-listener stripper, so key listeners go first, then item and action
     * listeners; restore re-adds them in that order.
     */
    private static class ButtonListenerStripper
        extends DefaultListenerStripper<AbstractButton>
    {
        public final ActionListener[] d_actionListeners;
        public final ItemListener[] d_itemListeners;

        public ButtonListenerStripper(AbstractButton comp)
        {
            super(comp);

            d_itemListeners = comp.getItemListeners();
            for (ItemListener listener : d_itemListeners) {
                comp.removeItemListener(listener);
            }

            d_actionListeners = comp.getActionListeners();
            for (ActionListener listener : d_actionListeners) {
                comp.removeActionListener(listener);
            }
        }

        @Override
        public void restore()
        {
            super.restore();
            for (ItemListener listener : d_itemListeners) {
                getComponent().addItemListener(listener);
            }
            for (ActionListener listener : d_actionListeners) {
                getComponent().addActionListener(listener);
            }
        }
    }

    /**
     * Also removes list selection listeners, so selection changes made while stripped reach no
     * listener.
     */
    private static class ListListenerStripper
        extends DefaultListenerStripper<JList>
    {
        private final ListSelectionListener[] d_listSelListeners;

        public ListListenerStripper(JList comp)
        {
            super(comp);

            d_listSelListeners = comp.getListSelectionListeners();
            for (ListSelectionListener listener : d_listSelListeners) {
                comp.removeListSelectionListener(listener);
            }
        }

        @Override
        public void restore()
        {
            super.restore();
            for (ListSelectionListener listener : d_listSelListeners) {
                getComponent().addListSelectionListener(listener);
            }
        }
    }

    /**
     * Base stripper for any component; it removes key listeners only, and subclasses call
     * super.restore before re-adding their own.
     */
    private static class DefaultListenerStripper<T extends Component>
        implements IListenerStripper
    {
        private final T d_comp;
        private final KeyListener[] d_keyListeners;

        public DefaultListenerStripper(T comp)
        {
            d_comp = comp;

            // remove key listeners
            d_keyListeners = comp.getKeyListeners();
            for (KeyListener listener : d_keyListeners) {
                d_comp.removeKeyListener(listener);
            }
        }

        public T getComponent()
        {
            return d_comp;
        }

        @Override
        public void restore()
        {
            for (KeyListener listener : d_keyListeners) {
                d_comp.addKeyListener(listener);
            }
        }
    }

    public static String formatText(JComponent comp, String text)
    {
        Font font = comp.getFont();
        FontMetrics metrics = comp.getFontMetrics(font);
        // Available width is the preferred width minus the left and right insets, never below
        // zero.
        int width = Math.max(0, comp.getPreferredSize().width - comp.getInsets().left - comp.getInsets().right);
        return formatText(metrics, text, width);
    }

    /**
     * Returns the text unchanged if it fits, otherwise the longest prefix ending in an ellipsis
     * that fits, or an empty string when even the ellipsis alone is too wide.
     */
    public static String formatText(FontMetrics metrics, String text, int width)
    {
        // get the preferred width
        char[] ca = text.toCharArray();
        int fwidth = metrics.charsWidth(ca, 0, ca.length);
        if (fwidth <= width) return text;

        // cap char array at max chars to display
        int max;
        // max ends at the count of leading characters that fit; since the whole text did not fit,
        // max is below the length, so ca[max] is in range.
        for (max = 0; max < text.length(); max++) {
            if (metrics.charsWidth(ca, 0, max+1) > width) break;
        }

        // put an ellipsis at the end, moving it left until the text fits
        for (int i = max; i >= 0; i--) {
            ca[i] = '\u2026';
            if (metrics.charsWidth(ca, 0, i+1) <= width) {
                return new String(ca, 0, i+1);
            }
        }
        // all else is lost
        return "";
    }

    public static String escapeHTML(String val) {
        // The ampersand is replaced first so the entities added by later replacements are not
        // escaped again, e.g. "<a&b>" gives "&lt;a&amp;b&gt;".
        return val.replace("&", "&amp;")
                  .replace("<", "&lt;")
                  .replace(">", "&gt;")
                  .replace("\"", "&quot;");
    }

    public static boolean shouldValidateChild(Component child, int validateFlags)
    {
        // unless the flags allow them, skip hidden + disabled elements
        boolean valid =
            ((test(validateFlags, VALIDATE_HIDDEN)) || (child.isVisible()) || (child.getParent() instanceof JTabbedPane))
            && ((test(validateFlags, VALIDATE_DISABLED)) || (child.isEnabled()));
        return valid;
    }

    /**
     * True only when every bit of the mask is set in the flags.
     */
    private static boolean test(int flags, int mask) {
        return (flags & mask) == mask;
    }

    /**
     * Lets the shared loader fetch a base image from either a path or an image object while both
     * use the same cache and filters.
     */
    private interface IImageRetriever<T> {
        public BufferedImage getImage(T input) throws IOException;
    }
}
