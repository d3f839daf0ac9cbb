/*
 * Stores property values in a map keyed by each property's key and falls back to the property's
 * default when no value is stored. The map starts as the shared empty map and is replaced by a
 * private HashMap on the first set. It returns to the empty map once removals leave it empty.
 * Clone copies that map so copies do not share entries.
 */
package melvotra.util;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * A simple, non-thread-safe implementation of IPropertySet.
 */
public class PropertySet implements IPropertySet, Serializable, Cloneable {
    static final long serialVersionUID = 1L;

    /**
     * The empty map is used as a marker, tested by identity, and must never be written to.
     */
    private Map<Object, Object> d_props = Collections.emptyMap();

    public Map<Object, Object> getMap() {
        return d_props;
    }

    @Override
    public PropertySet clone() {
        try {
            PropertySet theClone = (PropertySet) super.clone();

            // Without a new map, super.clone would leave both objects sharing and changing one
            // HashMap; the values themselves are not copied.
            theClone.d_props = d_props == Collections.emptyMap() ? Collections.emptyMap()
                    : new HashMap<Object, Object>(d_props);

            return theClone;
        } catch (CloneNotSupportedException e) {
            assert false;
            return null;
        }
    }

    @Override
    public <T> void set(Prop<T> prop, T val) {
        if (d_props == Collections.emptyMap())
            d_props = new HashMap<Object, Object>();
        d_props.put(prop.key, val);
    }

    @Override
    public <T> void remove(Prop<T> prop) {
        d_props.remove(prop.key);
        if (d_props.isEmpty())
            d_props = Collections.emptyMap();
    }

    /**
     * Presence is tested with containsKey rather than a null check, so a stored null is returned
     * as null instead of the default.
     */
    @SuppressWarnings("unchecked")
    @Override
    public <T> T get(Prop<T> prop) {
        if (!d_props.containsKey(prop.key))
            return prop.defVal;
        return (T) d_props.get(prop.key);
    }

    public <T> boolean isDefined(Prop<T> prop) {
        return d_props.containsKey(prop.key);
    }
}
