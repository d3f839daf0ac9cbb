package melvotra.geometry.search;

import java.util.Collection;

/** search result that adds every found item to a collection */
public class CollResult<T> implements IResult<T> {
	private final Collection<? super T> d_coll;

	public CollResult(Collection<? super T> coll) {
		d_coll = coll;
	}

	@Override
	public void mark(T item, Containment c) {
		d_coll.add(item);
	}
}
