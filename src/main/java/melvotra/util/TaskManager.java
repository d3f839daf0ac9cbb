/*
 * Keeps an undo stack and a redo stack of described tasks. Each task is run or undone through a
 * handler picked by its getEst value. Observers are notified after every exec, undo and redo, so
 * they can refresh things like the labels from describeUndo and describeRedo. Undo moves the top
 * entry to the redo stack, and redo moves it back by running it again.
 */
package melvotra.util;

import java.util.Observable;
import java.util.Stack;

import melvotra.Intl;
import melvotra.gui.Application;

/**
 * Task manager.
 */
public class TaskManager extends Observable {

    /**
     * The top is the most recent undoable task; the stack is emptied whenever a task that cannot
     * be undone is executed.
     */
    private final Stack<DescribedTask> d_undo;
    private final Stack<DescribedTask> d_redo;

    /**
     * Creates a TaskManager with initially empty undo and redo stacks.
     */
    public TaskManager() {
        this.d_undo = new Stack<>();
        this.d_redo = new Stack<>();
    }

    /**
     * Falls back to the bare localized label when the stack is empty or the top task has no
     * description.
     */
    public String describeUndo() {
        if(!d_undo.isEmpty() && d_undo.peek().desc != null)
            return String.format(Intl.intl("Undo %s"), d_undo.peek().desc);
        else
            return Intl.intl("Undo");
    }
    
    public String describeRedo() {
        if(!d_redo.isEmpty() && d_redo.peek().desc != null)
            return String.format(Intl.intl("Redo %s"), d_redo.peek().desc);
        else
            return Intl.intl("Redo");
    }

    public void clearHistory() {
        d_undo.clear();
        d_redo.clear();
    }

    public void clearRedoHistory() {
        d_redo.clear();
    }

    public void clearUndoHistory() {
        d_undo.clear();
    }

    public void exec(Task task, String desc) {
        exec(new DescribedTask(task, desc), false);
    }

    private void exec(DescribedTask task, boolean isRedo) {
        // A fresh task starts a new branch of history, so previously undone tasks can no longer be
        // redone; redo skips this to keep its remaining entries.
        if(!isRedo)
                d_redo.clear();
        // A task without undo support ends the chain, so nothing older may be undone past it.
        if(task.task.canUndo())
            d_undo.push(task);
        else
            d_undo.clear();

        // Estimates 0, 1 and 2 select runShort, runMed and runLong; only the medium path brackets
        // the run with the wait cursor.
        switch(task.task.getEst()) {
        case 0: runShort(task.task); break;
        case 1: runMed(task.task);   break;
        case 2: runLong(task.task);  break;
        default: assert(false);
        }

        setChanged();
        notifyObservers();
    }

    private void runShort(Task task) {
        task.run();
    }

    private void runMed(Task task) {
        Application.getApp().beginWaitCursor();
        task.run();
        Application.getApp().endWaitCursor();
    }

    private void runLong(Task task) {
        task.run();
    }

    private void undoShort(Task task) {
        task.undo();
    }

    private void undoMed(Task task) {
        Application.getApp().beginWaitCursor();
        task.undo();
        Application.getApp().endWaitCursor();
    }

    private void undoLong(Task task) {
        task.undo();
    }

    public boolean canUndo() {
        return !d_undo.empty();
    }

    /**
     * Undoes the top task on the undo list and puts it on the redo list.
     */
    public void undo() {
        assert(canUndo());

        DescribedTask task = d_undo.pop();
        assert(task.task.canUndo());

        d_redo.push(task);

        switch(task.task.getEst()) {
        case 0: undoShort(task.task); break;
        case 1: undoMed(task.task);   break;
        case 2: undoLong(task.task);  break;
        default: assert(false);
        }

        setChanged();
        notifyObservers();
    }

    public boolean canRedo() {
        return !d_redo.empty();
    }

    /**
     * Redoes the top task on the redo list and puts it on the undo list.
     */
    public void redo() {
        assert(canRedo());

        DescribedTask task = d_redo.pop();
        // Running through exec with isRedo set pushes the task back onto the undo stack without
        // clearing the rest of the redo stack.
        exec(task, true);
    }

    private static class DescribedTask {
        public final Task task;
        public final String desc;

        public DescribedTask(Task task, String desc) {
            this.task = task;
            this.desc = desc;
        }
    }
}
