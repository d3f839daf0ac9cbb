package melvotra.units;

/**
 * Interface used to identify element of {@link IUnitSrc} which is
 * a properly determined class of units, e.g. length, etc.
 * 
 * Purely a type marker
 *
 */
public interface IUnitType extends IUnitSrc
{
}
