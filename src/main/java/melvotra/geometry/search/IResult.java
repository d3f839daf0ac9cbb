package melvotra.geometry.search;

/** receives the items a search found, with how they were found */
public interface IResult<T> {
	void mark(T item, Containment c);
}
