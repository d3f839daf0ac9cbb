package melvotra.legacy.v1.util;

import java.io.ObjectStreamException;
import java.util.LinkedHashSet;

/**
 * The form of melvotra.util.theLinkedHashSet in files older than version 2: a LinkedHashSet.
 */
@Deprecated
public class theLinkedHashSet<E> extends LinkedHashSet<E>
{
	static final long serialVersionUID = 1;

	private Object readResolve() throws ObjectStreamException
	{
		return new LinkedHashSet<E>(this);
	}
}
