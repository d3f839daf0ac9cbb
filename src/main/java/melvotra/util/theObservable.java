package melvotra.util;

import java.lang.ref.WeakReference;
import java.util.Observable;
import java.util.Observer;

/**
 * An {@link Observable} whose notifications can be paused: changes made while
 * paused are told once, on the last {@link #resume()}.
 */
public class theObservable extends Observable {
  private int d_pauseCounter = 0;

  public void pause() {
    d_pauseCounter++;
  }

  /**
   * @return whether observers were notified.
   */
  public boolean resume() {
    d_pauseCounter--;
    assert d_pauseCounter >= 0;
    return tryFireNotification();
  }

  /**
   * Notify the observers if there is a change and nothing is paused.
   *
   * @return whether observers were notified.
   */
  public boolean tryFireNotification() {
    return tryFireNotification(null);
  }

  protected boolean tryFireNotification(Object arg) {
    if (d_pauseCounter == 0 && hasChanged()) {
      notifyObservers(arg);
      return true;
    }
    return false;
  }

  /**
   * Add an observer held by a weak reference only; it is dropped once it has
   * been collected.
   */
  public void addWeakObserver(Observer obs) {
    addObserver(new WeakObserver(obs));
  }

  private static final class WeakObserver implements Observer {
    private final WeakReference<Observer> d_ref;

    WeakObserver(Observer obs) {
      d_ref = new WeakReference<Observer>(obs);
    }

    @Override
    public void update(Observable o, Object arg) {
      Observer obs = d_ref.get();
      if (obs == null)
        o.deleteObserver(this);
      else
        obs.update(o, arg);
    }
  }
}
