package melvotra.legacy.v12.util;

import java.io.ObjectStreamException;
import java.io.Serializable;

import melvotra.util.Predicates;

/**
 * The filter accepting everything, in files older than version 13.
 */
@Deprecated
public class AcceptAllFilter implements Serializable
{
	static final long serialVersionUID = 1;

	private Object readResolve() throws ObjectStreamException
	{
		return Predicates.alwaysTrue();
	}
}
