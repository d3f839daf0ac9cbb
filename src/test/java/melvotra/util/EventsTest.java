/*
 * Tests how Events batches notifications to observers. While paused, added and changed return
 * false and their events are recorded. On resume, observers get one update whose record, queried
 * by class, lists additions, changes of a given type and untyped changes. After each update the
 * record is emptied, and a change made inside an update arrives in a separate later notification.
 */
package melvotra.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class EventsTest {
  /**
   * Any object serves as a change type; this one is passed to changed and to the record's type
   * queries.
   */
  private static final Object MOVED = "moved";

  private static class Thing {
    private final String d_name;

    Thing(String name) {
      d_name = name;
    }

    @Override
    public String toString() {
      return d_name;
    }
  }

  /**
   * A subclass, so b appearing under getEvents(Thing.class) shows that records include subclass
   * instances.
   */
  private static class Part extends Thing {
    Part(String name) {
      super(name);
    }
  }

  @Test
  public void changesWhilePausedReportedOnResume() {
    Events events = new Events();
    final List<String> reports = new ArrayList<>();
    IEventObserver observer = new IEventObserver() {
      @Override
      public void update(Events evts) {
        IEventRecord<Thing> rec = evts.getEvents(Thing.class);
        reports.add("added " + rec.getAddedObjs() + " moved " + rec.getChangedObjs(MOVED)
            + " other " + rec.getChangedNotOfType(MOVED));
      }
    };
    events.addObserver(observer);

    Thing a = new Thing("a");
    Part b = new Part("b");
    Thing c = new Thing("c");
    events.pause();
    assertFalse(events.added(a));
    assertFalse(events.changed(b, MOVED));
    // No type is given, so c is reported by getChangedNotOfType(MOVED) rather than by
    // getChangedObjs.
    assertFalse(events.changed(c));
    assertFalse(events.changed(a, MOVED)); // a change to an added object is no news
    assertTrue(reports.isEmpty());

    assertTrue(events.resume());
    assertEquals(1, reports.size());
    assertEquals("added [a] moved [b] other [c]", reports.get(0));

    // once told, the record starts afresh
    assertTrue(events.changed(a, MOVED));
    assertEquals("added [] moved [a] other []", reports.get(1));
  }

  @Test
  public void changesRecordedWhileObserversAreToldComeInTheNextNotification() {
    final Events events = new Events();
    final Thing a = new Thing("a");
    final Thing b = new Thing("b");
    final List<String> reports = new ArrayList<>();
    events.addObserver(new IEventObserver() {
      @Override
      public void update(Events evts) {
        IEventRecord<Thing> rec = evts.getEvents(Thing.class);
        reports.add("added " + rec.getAddedObjs() + " moved " + rec.getChangedObjs(MOVED));
        // Acting only on the update that lists a keeps the nested change from being made again in
        // its own follow-up notification.
        if (rec.getAddedObjs().contains(a)) {
          evts.changed(b, MOVED);
        }
      }
    });

    assertTrue(events.added(a));
    assertEquals(Arrays.asList("added [a] moved []", "added [] moved [b]"), reports);
  }
}
