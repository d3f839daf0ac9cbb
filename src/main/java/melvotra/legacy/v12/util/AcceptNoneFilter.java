package melvotra.legacy.v12.util;

import java.io.ObjectStreamException;
import java.io.Serializable;

import melvotra.util.Predicates;

/**
 * The filter accepting nothing, in files older than version 13.
 */
@Deprecated
public class AcceptNoneFilter implements Serializable
{
	static final long serialVersionUID = 1;

	private Object readResolve() throws ObjectStreamException
	{
		return Predicates.alwaysFalse();
	}
}
