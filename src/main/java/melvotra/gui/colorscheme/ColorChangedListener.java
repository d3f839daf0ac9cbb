package melvotra.gui.colorscheme;

/**
 * Notified by ColorMgr when the colors change.
 */
public interface ColorChangedListener {
    void colorChanged(ColorChangedEvent evt);
}
