package melvotra.geometry;

/** a volume that can be searched for, known to a search by its bounds */
public interface ISearchVol {
	/** adds the bounds of this volume to out and returns out */
	AABox getBoundingBox(AABox out);
}
