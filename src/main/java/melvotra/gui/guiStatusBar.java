package melvotra.gui;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;

/**
 * A status bar panel with several message panes.
 */
public class guiStatusBar extends JPanel implements guiStatusMessageListener {
    public static Border BEVEL_BORDER = BorderFactory.createBevelBorder(BevelBorder.LOWERED);
    public static final Border EMPTY_BORDER = BorderFactory.createEmptyBorder(3, 3, 3, 3);
    public static final double SEPARATOR_HEIGHT_SCALE = 1.1;
    private ArrayList<JComponent> d_labels;
    private int d_paneHeight;
    private int d_nextX;
    private Border d_border = EMPTY_BORDER;
    private guiStatusMessage d_message;

    /**
     * Construct a status bar with one message label.
     */
    public guiStatusBar() {
        super(new GridBagLayout());
        // One pane that stretches with weight 1.
        final double[] sizes = {-1};
        init(sizes);
    }

    /**
     * Construct a status bar with one message label.  The width specifiers are ignored.
     *
     * @param initialPaneWidthXs list of width specifiers (unused).
     */
    public guiStatusBar(final String[] initialPaneWidthXs) {
        super(new GridBagLayout());
        final double[] sizes = {-1};
        init(sizes);
    }

    /**
     * Construct a status bar with as many message labels as initial pane sizes in the list.  See {@link #addPane} for
     * the widthX argument format.
     *
     * @param initialPaneWidthXs list of initial pane sizes.
     */
    public guiStatusBar(final double[] initialPaneWidthXs) {
        super(new GridBagLayout());
        init(initialPaneWidthXs);
    }

    private void init(final double[] initialPaneSizeXs) {
        d_labels = new ArrayList<>();
        d_nextX = 0;
        // determine pane height from a default label
        JLabel label = new JLabel(" ");
        d_paneHeight = (int) label.getPreferredSize().getHeight();
        // add one pane per width specifier
        for (int i = 0; i < initialPaneSizeXs.length; i++) {
            // The first pane reuses the measuring label. A fresh label is created for each later
            // pane.
            addPane(label, initialPaneSizeXs[i]);
            label = new JLabel(" ");
        }
    }

    /**
     * Add a pane to the status bar.
     *
     * @param comp   component to add.
     * @param widthX pane width specifier.  If {@code widthX} is less than zero, the pane will stretch horizontally to
     *               accommodate window resizes according to the weight {@code -widthX}.  If {@code WidthX} equals or
     *               greater than zero, the pane will be assigned an absolute width of {@code widthX} pixels.
     * @return the index of the newly added pane.
     */
    public int addPane(final JComponent comp, final double widthX) {
        final int widthX1;
        final double weightX;
        // Children alternate as pane, separator, pane, so pane i is child 2i and its separator is
        // child 2i-1.
        int index = d_labels.size();
        if (index > 0) {
            addSeparator();
        }

        d_labels.add(comp);
        final Border b = comp.getBorder();
        // The current label border goes outside any border the component already has.
        comp.setBorder(BorderFactory.createCompoundBorder(d_border, b));

        // Example: panes of -1 and -2 share extra width 1:2. A non-negative width is fixed in
        // pixels, with any fraction dropped.
        if (widthX < 0) {
            widthX1 = GridBagConstraints.BOTH;
            weightX = -widthX;
        } else {
            widthX1 = GridBagConstraints.VERTICAL;
            weightX = 0;
            comp.setPreferredSize(new Dimension((int) widthX, d_paneHeight));
        }
        GridBagUtil.add(this, comp, d_nextX++, 0, 1, 1, 0, 0, 0, 0, widthX1, weightX, 1.0);

        return index;
    }

    public boolean removePane(final JComponent comp) {
        final int index = d_labels.indexOf(comp);
        if (index == -1) {
            return false;
        }
        return removePane(index);
    }

    public boolean removePane(final int index) {
        if (index < 0 || index >= d_labels.size()) {
            return false;
        }

        final JComponent comp = d_labels.remove(index);
        remove(comp);

        if (index != 0) {
            // Removes the separator before the pane, e.g. pane 2 drops child 3.
            final int sepIndex = 2 * index - 1;
            assert (getComponent(sepIndex) instanceof JSeparator);
            remove(sepIndex);
        } else if (!d_labels.isEmpty()) {
            assert (getComponent(0) instanceof JSeparator);
            remove(0);
        }
        return true;
    }

    protected void addSeparator() {
        final JSeparator sep = new JSeparator(JSeparator.VERTICAL) {
            @Override
            public Dimension getPreferredSize() {
                // 10% taller than a pane, e.g. height 20 gives 22.
                return new Dimension(super.getPreferredSize().width, (int) Math.round(d_paneHeight * SEPARATOR_HEIGHT_SCALE));
            }
        };
        GridBagUtil.add(guiStatusBar.this, sep, d_nextX++, 0, 1, 1, 0, 0, 0, 0, GridBagConstraints.NONE, 0.0, 0.0,
                        GridBagConstraints.SOUTH);
    }

    public void setLabelBorder(final Border b) {
        // Panes added later get b wrapped around their own border. Existing panes get b alone in
        // place of their current border.
        d_border = b;
        for (final JComponent comp : d_labels) {
            comp.setBorder(b);
        }
    }

    public void setStatusMessage(final guiStatusMessage message) {
        final JButton test = new JButton();
        test.addActionListener(null);

        // Detaching first leaves only one message source feeding this bar.
        if (d_message != null) {
            d_message.removeStatusListener(this);
        }

        d_message = message;

        if (d_message != null) {
            d_message.addStatusListener(this);
        }
    }

    public guiStatusMessage getStatusMessage() {
        return d_message;
    }

    public void setMessage(final String s) {
        setMessage(0, s);
    }

    /**
     * docIndex must name an existing pane, or ArrayList.get throws. For a component that is not a
     * JLabel, the text becomes its name.
     */
    public void setMessage(final int docIndex, String s) {
        if ((s == null) || s.equals("")) {
            s = " ";
        }

        final JComponent comp = d_labels.get(docIndex);
        if (comp instanceof JLabel) {
            ((JLabel) comp).setText(s);
        } else {
            comp.setName(s);
        }
    }

    public void clearMessages() {
        for (int i = 0; i < d_labels.size(); i++) {
            setMessage(i, "");
        }
    }

    @Override
    public void statusMessageChanged(final String oldMessage, final String newMessage) {
        setMessage(newMessage);
    }
}
