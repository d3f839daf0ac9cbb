package melvotra.units;

import org.jscience.physics.units.Unit;

import melvotra.util.IObservable;

/**
 * Supplies a unit that may change (a user's display unit, say); observers are
 * told when it does.
 */
public interface IUnitSrc extends IObservable
{
  Unit getUnit();
}
