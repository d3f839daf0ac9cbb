package melvotra.util;

/**
 * Something that tells its {@link IObserver}s when it changes.
 */
public interface IObservable {
  /**
   * @param weak
   *          if true, the observer is held by a weak reference only.
   */
  void addObserver(IObserver obs, boolean weak);

  void deleteObserver(IObserver obs);
}
