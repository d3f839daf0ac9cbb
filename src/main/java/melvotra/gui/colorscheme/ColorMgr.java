package melvotra.gui.colorscheme;

import java.awt.Color;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Set;

import melvotra.util.IdentityHashSet;
import melvotra.util.LinkedIdentityHashSet;

/**
 * A class for managing colors. This class keeps track of all of the different
 * color schemes that are available, and provides an interface to get the color
 * from the current scheme for a particular role. It also provides a means for
 * registering an object as being interested in being notified when the current
 * scheme changes so that it can update it's colors upon a change in scheme.
 * <p>
 * Usage:
 * 
 * <pre>
 * // This is how to change schemes
 * ColorMgr colorMgr = Application.getApp().getColorMgr();
 * colorMgr.setCurrentColorScheme(theScheme);
 * 
 * // This is how to register for changes.
 *  thisObject.addColorChangedListener (new ColorChangedListener() {
 *      public void colorChanged (ColorChangedEvent evt) {
 *          doSetColors();  // update using new scheme
 *      }
 *  });
 * 
 * // This is how to set the colors when the scheme changes
 *  private void doUseColors () {
 *      ColorMgr colorMgr = Application.getApp().getColorMgr();
 *      getSomeObject().setForeground (colorMgr.getColor ("ULBanner"));
 *  } 
 * 
 *  private void doSetDefaultColors () {
 *      getSomeObject().setForeground (Color.black);
 *  }
 * </pre>
 */
public class ColorMgr {
    /** The list of schemes */
    private Hashtable d_schemes;

    /** The current color scheme */
    private ColorScheme d_currScheme;

    /** List of listeners interested in the current scheme */
    private Set<ColorChangedListener> d_listeners;

    /** The root of the preference nodes for colors */
    private String d_prefix = "Colors";

    private static final String DEFAULT_PREFIX = "Colors";

    private static final String CURR_SCHEME_KEY = "DefaultScheme";

    /**
     * Create a new color scheme manager.
     */
    public ColorMgr() {
        d_schemes = new Hashtable();
        d_listeners = new LinkedIdentityHashSet<ColorChangedListener>();
    }

    private void putScheme(ColorScheme scheme) {
        d_schemes.put(scheme.getName(), scheme);
    }

    /**
     * Add a scheme to the list.
     * 
     * @param scheme
     *            the new scheme to add
     */
    public void addScheme(ColorScheme scheme) {
        putScheme(scheme);
    }

    /**
     * Remove a scheme from the list.
     * 
     * @param name
     *            the name of the scheme to remove.
     */
    public void removeScheme(String name) {
        d_schemes.remove(name);
        fireColorChangedEvent();
    }

    /**
     * Set the current scheme.
     * 
     * @param name
     *            the name of the new current scheme
     */
    public void setCurrentColorScheme(String name) {
        ColorScheme scheme = (ColorScheme) d_schemes.get(name);
        if (scheme != null) {
            d_currScheme = scheme;
            fireColorChangedEvent();
        }
    }

    /**
     * Set the current scheme. If the scheme was not in the list of available
     * schemes, add it.
     * 
     * @param scheme
     *            The new current scheme.
     */
    public void setCurrentColorScheme(ColorScheme scheme) {
        if (scheme != null) {
            putScheme(scheme);
            d_currScheme = scheme;
            fireColorChangedEvent();
        }
    }

    /**
     * Get the current scheme.
     * 
     * @return the current scheme
     */
    public ColorScheme getCurrentColorScheme() {
        return d_currScheme;
    }

    /**
     * Get a list of all of the available schemes
     * 
     * @return an array of all the names of the available schemes
     */
    public String[] getAvailableSchemes() {
        String names[] = new String[d_schemes.size()];
        int i = 0;
        Enumeration e = d_schemes.keys();
        while (e.hasMoreElements()) {
            names[i++] = (String) e.nextElement();
        }
        return names;
    }

    /**
     * Get the specified color from the current scheme.
     * 
     * @param name
     *            the name of the color to retrieve
     */
    public Color getColor(String name) {
        ColorScheme currScheme = getCurrentColorScheme();
        if (currScheme == null) {
            return null;
        } else {
            return currScheme.getColor(name);
        }
    }

    /**
     * Set a color in the current scheme.
     * 
     * @param name
     *            the (role) name of the color to set
     * @param color
     *            the new color value
     */
    public void setColor(String name, Color color) {
        ColorScheme currScheme = getCurrentColorScheme();
        if (currScheme != null) {
            currScheme.setColor(name, color);
            fireColorChangedEvent();
        }
    }

    /**
     * Change the prefix for storing preferences. The default for this is
     * "Colors".
     * 
     * @param prefix
     *            the new prefix
     */
    public void setPrefix(String prefix) {
        d_prefix = prefix;
    }

    // -----------------------------------------------------------------------
    /**
     * Add a color changed listener - one to be notified when the current color
     * scheme is changed by the user.
     * 
     * @param listener
     *            the listener to be notified
     */
    public void addColorChangedListener(ColorChangedListener listener) {
        d_listeners.add(listener);
    }

    public void removeColorChangedListener(ColorChangedListener listener) {
        d_listeners.remove(listener);
    }

    public Collection<ColorChangedListener> getListeners() {
        return Collections.unmodifiableCollection(d_listeners);
    }

    /** Fire a default color changed event */
    protected void fireColorChangedEvent() {
        ColorChangedEvent evt = new ColorChangedEvent();
        fireColorChangedEvent(evt);
    }

    /** Fire a specific color changed event */
    protected void fireColorChangedEvent(ColorChangedEvent evt) {
        for (ColorChangedListener listener : d_listeners) {
            listener.colorChanged(evt);
        }
    }

    // -----------------------------------------------------------------------
    /**
     * Load the color settings from the properties. The color settings are
     * stored under a node that is determined by the prefix (default "Colors").
     * There is an expected node (if there are any color schemes) for each color
     * scheme's name under the "Colors" node, and under each color scheme's node
     * there is one property/value pair for each color in the color scheme. The
     * names of the color roles are expected to not have dots ("."s) in them.
     * 
     * @param prefs
     *            the place to load the color settings from
     */
    public void load(Properties prefs) {
        Enumeration keys = prefs.keys();
        String prefix = d_prefix + ".";
        Set loadedSchemes = new IdentityHashSet();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            if (key.startsWith(prefix)) {
                int schemeStart = prefix.length();
                int schemeEnd = key.indexOf(".", schemeStart + 1);
                if (schemeEnd < 0)
                    continue;
                String schemeName = key.substring(schemeStart, schemeEnd);
                ColorScheme scheme = (ColorScheme) d_schemes.get(schemeName);
                if (loadedSchemes.contains(scheme)) {
                    // We've already been here
                    continue;
                }
                if (scheme == null) {
                    scheme = new ColorScheme(schemeName);
                }
                scheme.load(prefs, prefix + schemeName + ".");
                if (scheme.getColorNames().length > 0) {
                    putScheme(scheme);
                    loadedSchemes.add(scheme);
                    System.out.println("Added scheme: " + scheme.toString());
                }
            }
        }
        String currSchemeName = prefs.getProperty(d_prefix + "." + CURR_SCHEME_KEY);
        if (currSchemeName != null) {
            ColorScheme scheme = (ColorScheme) d_schemes.get(currSchemeName);
            if (scheme != null) {
                d_currScheme = scheme;
                fireColorChangedEvent();
            }
        }
    }

    /**
     * Store the current color settings into the preferences
     */
    public void store(Properties prefs) {
        // TODO: Store in a more orderly manner
        for (ColorScheme curr : (Collection<ColorScheme>) d_schemes.values()) {
            curr.store(prefs, d_prefix + ".");
        }
        if (d_currScheme != null) {
            prefs.setProperty(d_prefix + "." + CURR_SCHEME_KEY, d_currScheme.getName());
        }
    }

} // end of ColorMgr
