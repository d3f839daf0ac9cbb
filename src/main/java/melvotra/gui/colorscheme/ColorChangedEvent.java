package melvotra.gui.colorscheme;

/**
 * Sent to ColorChangedListeners when the current color scheme or one of its
 * colors changes.
 */
public class ColorChangedEvent {
}
