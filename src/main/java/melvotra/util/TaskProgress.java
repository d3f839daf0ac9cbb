package melvotra.util;

import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Provides messages, progress, and cancellation for a task.
 */
public class TaskProgress {
    /** The message: private for thread safety */
    private String d_message;

    /** The max progress: private for thread safety */
    private int d_max;

    /** The current progress: private for thread safety */
    private int d_current;

    /** Is the task running: private for thread safety */
    private final AtomicBoolean d_running;

    public TaskProgress() {
        this.d_running = new AtomicBoolean(true);
        this.d_max = 100;
        this.d_current = -1;
        this.d_message = "";
    }

    public synchronized boolean isIndeterminate() {
        return d_current == -1;
    }

    public synchronized void setIndeterminate(boolean val) {
        d_current = val ? -1 : 0;
    }

    /**
     * @return an int[] where progress[0] is the current progress and progress[1] is the max progress
     */
    public synchronized int[] getProgress() {
        if(d_current == -1)
            return null;
        else
            return new int[] {d_current, d_max};
    }

    public synchronized void setMax(int max) {
        d_max = max;
    }

    public synchronized void setProgress(int current) {
        d_current = current;
    }

    /**
     * Sets progress = 0, max = arg.
     */
    public synchronized void reset(int max) {
        d_running.set(true);
        d_max = max;
        d_current = 0;
    }

    public synchronized void reset() {
        d_running.set(true);
        d_max = 100;
        d_current = -1;
    }

    public synchronized String getMessage() {
        return d_message;
    }

    public synchronized void setMessage(String message) {
        d_message = message;
    }

    public void cancel() {
        d_running.set(false);
    }

    public boolean isRunning() {
        return d_running.get();
    }

    public void check() throws CancellationException {
        if(!isRunning())
            throw new CancellationException();
    }
}
