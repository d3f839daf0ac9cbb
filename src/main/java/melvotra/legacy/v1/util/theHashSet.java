package melvotra.legacy.v1.util;

import java.io.ObjectStreamException;
import java.util.HashSet;

/**
 * The form of melvotra.util.theHashSet in files older than version 2: a HashSet.
 */
@Deprecated
public class theHashSet<E> extends HashSet<E>
{
	static final long serialVersionUID = 1;

	private Object readResolve() throws ObjectStreamException
	{
		return new HashSet<E>(this);
	}
}
