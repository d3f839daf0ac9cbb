package melvotra.gui.colorscheme;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Observer;

import javax.swing.JButton;

import melvotra.Intl;
import melvotra.gui.Application;
import melvotra.gui.Modifiable;
import melvotra.gui.guiDialog;
import melvotra.util.ColorPool;

/**
 * A button that displays a color, and when clicked, brings up a chooser
 * dialog.
 * 
 */
public class ColorButton extends JButton implements Modifiable {
    private SimpleColorChooser d_chooser;
    private Color d_color;
    private boolean d_modified = false;
    private final List d_observers; // TODO: Use IObservable
    private final int d_options;

    public ColorButton() {
        this(0);
    }

    public ColorButton(int options) {
        super("MMM");
        d_options = options;
        // Until setColor is called, the swatch shows the button's own background.
        d_color = getBackground();
        d_observers = new LinkedList();
        addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                editColor();
            }
        });
    }

    /**
     * Pop up the chooser dialog, and set the button's color according to the
     * user's selection.
     */
    public void editColor() {
        // One dialog is built on first click and reused, so its options stay those given at
        // construction.
        if (d_chooser == null)
            d_chooser = new SimpleColorChooser(Application.getApp().getActiveFrame(),
                                               Intl.intl("Color"), d_options);
        // A null color starts the chooser at white.
        Color color = d_color == null ? Color.WHITE : d_color;
        d_chooser.setColor(color);
        // Only OK changes the color and notifies observers; Cancel leaves the color and the
        // modified flag untouched.
        if (d_chooser.doModal() == guiDialog.OK) {
            setColor(d_chooser.getColor());
            yell();
        }
    }

    /**
     * Set this button's color. This marks the button as modified.
     * 
     * @param color
     *            the new color
     */
    public void setColor(Color color) {
        // Marks the button modified even when the color is unchanged, and notifies no observers;
        // only editColor calls yell.
        d_color = color;
        d_modified = true;
        repaint();
    }

    /**
     * Get this button's current color.
     * 
     * @return the current color
     */
    public Color getColor() {
        return d_color;
    }

    /**
     * Paint the button itself, showing the current color.
     * 
     */
    public void paintComponent(Graphics g) {
        super.paintComponent(g);
        // With no color, the button paints as a plain button.
        if (d_color == null)
            return;
        Rectangle r = getVisibleRect();
        final int PAD = 6;
        final int VPAD = 5;
        // Subtracting one more than both margins lets the 1-pixel outline fit. A 60-pixel-wide
        // button gives width 47, and the outline spans x 6..53, leaving 6 pixels on the right.
        r.width -= 2 * PAD + 1;
        r.height -= 2 * VPAD + 1;
        Color fillColor;
        // The swatch is always painted opaque, so alpha is not visible on the button.
        if (d_color.getAlpha() == 255) {
            fillColor = d_color;
        } else {
            // HACK: Hard-coded opaque alpha
            fillColor = ColorPool.get(new Color(d_color.getRed(), d_color.getGreen(), d_color
                    .getBlue(), 255));
        }
        g.setColor(fillColor);
        g.fillRect(PAD, VPAD, r.width, r.height);
        g.setColor(Color.black);
        g.drawRect(PAD, VPAD, r.width, r.height);
    }

    /**
     * Query whether the value changed since last reset.
     * 
     * @return whether value changed since reset
     */
    public boolean isModified() {
        return d_modified;
    }

    /**
     * Set whether value has been modified.
     * 
     * @param modified
     *            the modification state
     */
    public void setModified(boolean modified) {
        d_modified = modified;
    }

    // for loosely-coupled "listeners"

    public void yell() {
        // Observers must not add or remove observers from update, since the list is iterated
        // directly.
        for (Iterator iter = d_observers.iterator(); iter.hasNext();) {
            Observer observer = (Observer) iter.next();
            observer.update(null, null);
        }
    }

    public void addObserver(Observer observer) {
        d_observers.add(observer);
    }

    public void deleteObserver(Observer observer) {
        d_observers.remove(observer);
    }
}
// end of ColorButton.java
