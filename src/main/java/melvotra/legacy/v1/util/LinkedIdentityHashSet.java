package melvotra.legacy.v1.util;

import java.io.ObjectStreamException;
import java.util.ArrayList;

/**
 * The form of melvotra.util.LinkedIdentityHashSet in files older than version 2: its elements in order.
 */
@Deprecated
public class LinkedIdentityHashSet<E> extends ArrayList<E>
{
	static final long serialVersionUID = 1;

	private Object readResolve() throws ObjectStreamException
	{
		melvotra.util.LinkedIdentityHashSet<E> set = new melvotra.util.LinkedIdentityHashSet<E>();
		set.addAll(this);
		return set;
	}
}
