/*
 * Keeps one shared list of at most 16 colours, newest first; adding a colour already present moves
 * it to the front, and null is ignored.
 */
package melvotra.gui.colorscheme;

import java.awt.Color;
import java.util.LinkedList;

/**
 * The colors most recently chosen, newest first.
 */
public class ColorHistory {
    private static final int MAX_COLORS = 16;
    private static final LinkedList<Color> s_colors = new LinkedList<>();

    public static synchronized void add(Color color) {
        if (color == null)
            return;
        s_colors.remove(color);
        s_colors.addFirst(color);
        while (s_colors.size() > MAX_COLORS)
            s_colors.removeLast();
    }
}
