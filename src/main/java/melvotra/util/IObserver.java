package melvotra.util;

/**
 * Told when an {@link IObservable} it watches changes.
 */
public interface IObserver {
  void update(IObservable src, Object arg);
}
