package melvotra.util;

/**
 * An ITransformer transforms objects from one type to other objects of another
 * (or the same) type.
 * 
 * @param <OType>
 *            The type of object to which transformations are applied.
 * @param <TType>
 *            The type of objects resulting from a transformation.
 */
public interface ITransformer<OType, TType> {
    public TType transform(OType oData);
}
