package melvotra.legacy.v1.util;

import java.io.ObjectStreamException;
import java.util.LinkedHashMap;

/**
 * The form of melvotra.util.theLinkedHashMap in files older than version 2: a LinkedHashMap.
 */
@Deprecated
public class theLinkedHashMap<K, V> extends LinkedHashMap<K, V>
{
	static final long serialVersionUID = 1;

	private Object readResolve() throws ObjectStreamException
	{
		return new LinkedHashMap<K, V>(this);
	}
}
