package melvotra.util;

import java.util.Observable;

/**
 * An {@link Observable} that its owner can mark as changed from outside, so an
 * object can hold one rather than extend Observable.
 */
public class ObservableMediator extends Observable {
  /**
   * Widens Observable's protected setChanged to public so the holding object can mark it.
   */
  @Override
  public synchronized void setChanged() {
    super.setChanged();
  }
}
