package melvotra.gui.colorscheme;

import java.awt.Color;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

/**
 * A named set of colors, one per role.  Stored in Properties as
 * "&lt;prefix&gt;&lt;scheme&gt;.&lt;role&gt;=r,g,b,a".
 */
public class ColorScheme {
    private final String d_name;
    private final Map<String, Color> d_colors = new LinkedHashMap<>();

    public ColorScheme(String name) {
        d_name = name;
    }

    public String getName() {
        return d_name;
    }

    /** @return the color of a role, or null if the scheme has none */
    public Color getColor(String role) {
        return d_colors.get(role);
    }

    public void setColor(String role, Color color) {
        d_colors.put(role, color);
    }

    public String[] getColorNames() {
        return d_colors.keySet().toArray(new String[d_colors.size()]);
    }

    /**
     * Loads the colors stored under prefix (which ends with the scheme's
     * name and a dot).  Values that are not colors are skipped.
     */
    public void load(Properties props, String prefix) {
        Enumeration<?> keys = props.propertyNames();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            if (!key.startsWith(prefix))
                continue;
            String role = key.substring(prefix.length());
            Color color = parseColor(props.getProperty(key));
            if (!role.isEmpty() && role.indexOf('.') < 0 && color != null)
                d_colors.put(role, color);
        }
    }

    /** Stores the colors under prefix + the scheme's name + ".". */
    public void store(Properties props, String prefix) {
        for (Map.Entry<String, Color> e : d_colors.entrySet()) {
            Color c = e.getValue();
            props.setProperty(prefix + d_name + "." + e.getKey(),
                    c.getRed() + "," + c.getGreen() + "," + c.getBlue() + "," + c.getAlpha());
        }
    }

    private static Color parseColor(String text) {
        String[] parts = text.split(",");
        if (parts.length < 3 || parts.length > 4)
            return null;
        try {
            int[] rgba = {0, 0, 0, 255};
            for (int i = 0; i < parts.length; i++)
                rgba[i] = Integer.parseInt(parts[i].trim());
            return new Color(rgba[0], rgba[1], rgba[2], rgba[3]);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    @Override
    public String toString() {
        return d_name;
    }
}
