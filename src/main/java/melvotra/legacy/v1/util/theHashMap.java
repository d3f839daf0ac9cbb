package melvotra.legacy.v1.util;

import java.io.ObjectStreamException;
import java.util.HashMap;

/**
 * The form of melvotra.util.theHashMap in files older than version 2: a HashMap.
 */
@Deprecated
public class theHashMap<K, V> extends HashMap<K, V>
{
	static final long serialVersionUID = 1;

	private Object readResolve() throws ObjectStreamException
	{
		return new HashMap<K, V>(this);
	}
}
