package melvotra.geometry.search;

/** test of a search volume against a search region */
public interface ITest<T> {
	/**
	 * Returns how vol lies against the region this test searches.
	 */
	Containment test(T vol);
}
