package melvotra.gui;

import java.util.Collections;
import java.util.Comparator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

/**
 * A copy of a Properties' own entries (not its defaults) that is stored
 * with its keys in sorted order.
 */
public class OrderedProperties extends Properties {

    public OrderedProperties(Properties props) {
        putAll(props);
    }

    private Map<Object, Object> sorted() {
        Map<Object, Object> map = new TreeMap<>(Comparator.comparing(Object::toString));
        for (Map.Entry<Object, Object> e : super.entrySet())
            map.put(e.getKey(), e.getValue());
        return map;
    }

    @Override
    public Set<Map.Entry<Object, Object>> entrySet() {
        return Collections.unmodifiableSet(sorted().entrySet());
    }
}
