package melvotra.util;

/**
 * An undoable unit of work run by the {@link TaskManager}.
 */
public interface Task {
    /**
     * @return whether {@link #undo()} can reverse this task.
     */
    boolean canUndo();

    /**
     * @return an estimate of how long the task runs: 0 short, 1 medium (a wait
     *         cursor shows), 2 long.
     */
    int getEst();

    void run();

    void undo();
}
