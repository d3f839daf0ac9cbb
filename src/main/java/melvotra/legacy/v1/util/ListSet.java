package melvotra.legacy.v1.util;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.LinkedHashSet;

/**
 * The form of melvotra.util.ListSet in files older than version 2: a list of distinct elements, read as an ordered set.
 */
@Deprecated
public class ListSet<E> extends ArrayList<E>
{
	static final long serialVersionUID = 1;

	private Object readResolve() throws ObjectStreamException
	{
		return new LinkedHashSet<E>(this);
	}
}
