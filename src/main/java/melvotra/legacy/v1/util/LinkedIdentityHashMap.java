package melvotra.legacy.v1.util;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * The form of melvotra.util.LinkedIdentityHashMap in files older than version 2: its keys and
 * their values in order, as two lists.
 */
@Deprecated
public class LinkedIdentityHashMap<K, V> implements Serializable
{
	static final long serialVersionUID = 1;

	private ArrayList<K> d_keys;
	private ArrayList<V> d_values;

	private Object readResolve() throws ObjectStreamException
	{
		melvotra.util.LinkedIdentityHashMap<K, V> map = new melvotra.util.LinkedIdentityHashMap<K, V>();
		for (int i = 0; i < d_keys.size(); i++)
			map.put(d_keys.get(i), d_values.get(i));
		return map;
	}
}
