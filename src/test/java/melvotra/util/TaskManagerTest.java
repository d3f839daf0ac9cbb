/*
 * Each task appends to a shared log, and its undo removes the last entry, so TaskManager has to
 * undo in reverse order of exec. The test walks undo, redo and a new exec through that log.
 */
package melvotra.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class TaskManagerTest {
  private static Task append(final List<String> log, final String item) {
    return new Task() {
      public boolean canUndo() {
        return true;
      }

      public int getEst() {
        return 0;
      }

      public void run() {
        log.add(item);
      }

      public void undo() {
        log.remove(log.size() - 1);
      }
    };
  }

  @Test
  public void undoAndRedo() {
    List<String> log = new ArrayList<>();
    TaskManager tm = new TaskManager();
    tm.exec(append(log, "a"), "add a");
    tm.exec(append(log, "b"), "add b");
    // describeUndo puts "Undo" before the newest task's description.
    assertEquals("Undo add b", tm.describeUndo());

    tm.undo();
    assertEquals("[a]", log.toString());
    assertEquals("Redo add b", tm.describeRedo());
    tm.undo();
    assertEquals("[]", log.toString());
    assertFalse(tm.canUndo());

    tm.redo();
    assertEquals("[a]", log.toString());
    // b still awaits redo.
    assertTrue(tm.canRedo());

    // a new task drops what could be redone
    tm.exec(append(log, "c"), "add c");
    assertFalse(tm.canRedo());
    assertEquals("[a, c]", log.toString());
  }
}
