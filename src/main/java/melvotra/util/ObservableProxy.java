package melvotra.util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Keeps observers for an owner and reports d_owner, not this proxy, as the source. Notification
 * needs both a pending change and no active pause.
 */
public class ObservableProxy implements IObservable {

    private final IObservable d_owner;

    private boolean d_changed;

    // Counts the number of times changes have been paused. When this is 0,
    // changes may propagate when they occur. If this is > 0, then changes
    // will *not* allow any change notifications. If this is < 0, it's a bug.
    private int d_pauseCounter;

    /**
     * Observers, either held directly or through weak references.
     */
    private List<Object> d_observers;

    /**
     * Create a new Observable for the given owner.
     * 
     * @param owner
     *            The object reported to observers as the source of changes.
     */
    public ObservableProxy(IObservable owner) {
        d_owner = owner;
        d_pauseCounter = 0;
        d_changed = false;
        d_observers = null;
    }

    @Override
    public synchronized void addObserver(IObserver o, boolean add_weak) {
        // There is no duplicate check: an observer added twice is notified twice and must be
        // deleted twice.
        Object obs = add_weak ? new WeakReference<IObserver>(o) : o;

        if (d_observers == null)
            d_observers = new ArrayList<Object>(5);
        d_observers.add(obs);
    }

    @Override
    public synchronized void deleteObserver(IObserver o) {
        if (d_observers != null) {
            // Remove the first entry that is o itself or a weak reference to o,
            // and any cleared weak references met before it.
            for (Iterator<Object> it = d_observers.iterator(); it.hasNext();) {
                Object obs = it.next();
                if (obs instanceof WeakReference<?>) {
                    Object my_o = ((WeakReference<?>) obs).get();
                    if (my_o == null) {
                        it.remove();
                    } else if (my_o == o) {
                        it.remove();
                        break;
                    }
                } else if (obs == o) {
                    it.remove();
                    break;
                }
            }
            // The list exists only while it has entries; null means no observers.
            if (d_observers.isEmpty())
                d_observers = null;
        }
    }

    public synchronized int countObservers() {
        // Cleared weak references still count until deleteObserver passes over them.
        return d_observers == null ? 0 : d_observers.size();
    }

    /**
     * Notify every observer that the owner has changed.
     */
    private synchronized void fireNotification(Object arg) {
        if (d_observers != null) {
            // Observers are called on a copy, so one that adds or deletes observers from update on
            // this thread does not disturb the loop. The lock is held during every update call.
            Object[] objs = d_observers.toArray(new Object[d_observers.size()]);

            // Notify each observer; cleared weak references are skipped.
            for (Object obs : objs) {
                if (obs instanceof WeakReference<?>) {
                    IObserver my_o = (IObserver) ((WeakReference<?>) obs).get();
                    if (my_o != null)
                        my_o.update(d_owner, arg);
                } else
                    ((IObserver) obs).update(d_owner, arg);
            }
        }
    }

    public void pause() {
        // Each pause needs a matching resume; notification waits until every pause is resumed.
        d_pauseCounter++;
    }

    public boolean resume() {
        d_pauseCounter--;
        assert d_pauseCounter >= 0;
        return tryFireNotification();
    }

    protected boolean tryFireNotification() {
        return tryFireNotification(null);
    }

    protected boolean tryFireNotification(Object arg) {
        // Only notify if no changes are paused.
        if (d_pauseCounter == 0 && d_changed) {
            fireNotification(arg);
            d_changed = false;

            return true;
        }
        return false;
    }

    /**
     * Mark whether the owner has changed and notify observers if possible.
     */
    public void setChanged(boolean changed) {
        // Passing false drops a pending change, so a later resume notifies nobody.
        d_changed = changed;
        tryFireNotification();
    }
}
