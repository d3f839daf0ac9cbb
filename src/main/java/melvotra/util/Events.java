/*
 * Records which objects were added, removed or changed, grouped into one EventChannel per exact
 * runtime class, and tells the registered observers once a change is recorded while nothing is
 * paused. Each new channel is also indexed under every superclass and interface of its class, so
 * getEvents(type) can gather the modified channels of all subtypes of a type. pause and resume
 * nest through a counter, and a notification fires only when the outermost resume brings the depth
 * back to zero. Changes that observers make while they are being told go into a nested Events and
 * are then replayed, which triggers a follow-up notification.
 */
package melvotra.util;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

public class Events {

  public static final Object EVT_GENERAL = "Events.EVT_GENERAL";

  private final Set<IEventObserver> d_observers;

  /**
   * LinkedHashMap keeps channels in the order their classes were first recorded, which is the
   * order getChannels and the dispatch loop see.
   */
  private final Map<Class, EventChannel> d_typeChannelMap;

  /**
   * Maps each class or interface to the channels of every recorded class assignable to it, the
   * class itself included; filled only by associateSuperclassesWithChannel.
   */
  private final Map<Class, Set<EventChannel>> d_superclassChannelMap;

  /**
   * Pause depth; d_lastListeningPos is the depth at which listening was last switched on, and
   * while the depth is above it, listening stays off.
   */
  private int d_pauseCounter = 0;

  /**
   * When false, every added, removed and changed call returns false without recording anything.
   */
  private boolean d_listening = true;

  private int d_lastListeningPos = 0;

  /**
   * Set when any recording call reports a change, cleared once all observers have been told.
   */
  private boolean d_changed = false;

  private boolean d_identityObjHashes;

  /**
   * Returned by getEvents when no channel matches, so callers get an empty record rather than
   * null.
   */
  private static final IEventRecord EMPTY_EVENT_REC = new AEventRec<Object>()
  {

    public boolean hasChanged() {
      return false;
    }

    @SuppressWarnings("unchecked")
    @Override
    public Set getAddedObjs() {
      return Collections.emptySet();
    }

    @SuppressWarnings("unchecked")
    @Override
    public Set getRemovedObjs() {
      return Collections.emptySet();
    }

    @SuppressWarnings("unchecked")
    @Override
    public Set getChanges() {
      return Collections.emptySet();
    }

    @SuppressWarnings("unchecked")
    @Override
    public Set getChangedObjs(Object... keys) {
      return Collections.emptySet();
    }

    @Override
    public Set<Object> getChangedObjs(Predicate<Object> filter) {
      return Collections.emptySet();
    }

    @Override
    public void getChanges(Object obj, @SuppressWarnings("rawtypes") Collection col) {
      return;
    }

    @Override
    public boolean isChanged(Object object) {
      return false;
    }

    @Override
    public boolean containsChange(Object evt) {
      return false;
    }
  };

  public Events() {this(true);}

  public Events(boolean identityHashset) {
    this.d_observers = new WeakHashSet<IEventObserver>();
    this.d_typeChannelMap = new LinkedHashMap<Class, EventChannel>();
    this.d_superclassChannelMap = new HashMap<Class, Set<EventChannel>>();

    d_identityObjHashes = identityHashset;
  }

  public boolean isListening() {
    return d_listening;
  }

  /**
   * Add an event observer.
   */
  public void addObserver(IEventObserver observer) {
    d_observers.add(observer);
  }

  public void removeObserver(IEventObserver observer) {
    d_observers.remove(observer);
  }

  /**
   * Clears ALL observers.
   *
   */
  public void clearObservers() {
    d_observers.clear();
  }

  public Set<IEventObserver> getObservers() {
    return d_observers;
  }

  /**
   * Clear past changes
   */
  public void resetEvents() {
    // Only drops recorded channels; the pause depth, listening flag and pending d_changed flag are
    // left as they are.
    d_typeChannelMap.clear();
    d_superclassChannelMap.clear();
  }

  public boolean isChannelAffected(Class type) {
    return isAffected(type);
  }

  public boolean isAffected(Class<?> type) {
    return !getAffectedChannels(type).isEmpty();
  }

  /**
   * Keeps the modified channels registered under type, then removes every channel registered under
   * any excluded type, modified or not. Example: with Integer and Double recorded, (Number.class,
   * Integer.class) leaves only the Double channel, if it is modified.
   */
  public <T> Set<EventChannel<? extends T>> getAffectedChannels(Class<T> type, Class... exclTypes) {
    Set<EventChannel<? extends T>> channels = new LinkedIdentityHashSet<>();
    Set<EventChannel> subTypeChannels = d_superclassChannelMap.get(type);
    if (subTypeChannels != null) {
      for (EventChannel channel : subTypeChannels) {
        if (channel.isModified()) {
          channels.add(channel);
        }
      }
    }
    for (Class exclType : exclTypes) {
      subTypeChannels = d_superclassChannelMap.get(exclType);
      if (subTypeChannels != null) {
        channels.removeAll(subTypeChannels);
      }
    }
    return channels;
  }

  public <T> IEventRecord<T> getEvents(Class<T> type, Class... exclTypes) {
    Set<EventChannel<? extends T>> channels = getAffectedChannels(type, exclTypes);
    if (channels.isEmpty()) {
      return EMPTY_EVENT_REC;
    }
    else if (channels.size() == 1) {
      // A single channel is itself used as the record; two or more are merged in a
      // CompositeEvtRec.
      return (IEventRecord) channels.iterator().next();
    }
    else {
      return new CompositeEvtRec<T>(channels);
    }
  }

  /**
   * Pause all listening events. Must be followed by a {@link #resume()} call to
   * wake observers. This convenience keeps recording changes while paused.
   */
  public void pause() {
    pause(true);
  }

  /**
   * Pause all listening events. Must be followed by a {@link #resume()} call to
   * wake observers.
   */
  public void pause(boolean listen) {
    // The depth rises even when listening is already off, so every pause needs exactly one
    // matching resume.
    d_pauseCounter++;

    // short-circuit the long-pause
    if (!d_listening) {
      return;
    }

    d_listening = listen;
    if (d_listening) {
      d_lastListeningPos = d_pauseCounter;
    }
  }

  /**
   * Resume from pause and notify observers if necessary.
   */
  public boolean resume() {
    assert d_pauseCounter > 0;

    // Depth above the last listening level means a pause(false) level is being left. Example:
    // pause(true), then pause(false) gives depth 2 and level 1; the first resume drops the depth
    // to 1 and restores listening without firing.
    if (d_pauseCounter > d_lastListeningPos) {
      d_pauseCounter--;
      if (d_pauseCounter == d_lastListeningPos) {
        d_listening = true;
      }
      return false;
    }
    else {
      // Both values fall together so the enclosing level still counts as listening; a notification
      // can only fire once the depth reaches zero.
      d_pauseCounter--;
      d_lastListeningPos--;
      return tryFireNotification();
    }
  }

  /**
   * @return <code>true</code> if the next {@link #resume()} is about to send
   *         notification to the observers
   */
  public boolean willFireOnResume() {
    // Only the outermost resume, at depth one, can fire, and only if a change is pending.
    return d_pauseCounter == 1 && d_changed;
  }

  /**
   * True while observers are being told; recording calls then go to d_nested, and re-entrant calls
   * to tryFireNotification return false.
   */
  private boolean d_tryFireLock = false;

  /** Changes recorded while the observers are being told. */
  private Events d_nested;

  /**
   *
   * @returns whether there was a notification fired
   */
  private boolean tryFireNotification() {
    if (d_pauseCounter == 0 && d_changed) {
      if (d_tryFireLock) {
        return false;
      }
      d_tryFireLock = true;
      // A fresh nested record for each round holds only what observers change during that round.
      d_nested = new Events(d_identityObjHashes);
      fireNotification();
      // Channels are told of the dispatch only after every observer has run.
      for (EventChannel channel : d_typeChannelMap.values()) {
        channel.eventDispatched();
      }
      // Cleared before the replay so that d_changed becomes true again only if the nested record
      // held changes.
      d_changed = false;
      d_tryFireLock = false;
      // the observers are told of their own changes in the next notification
      pause();
      // The lock is already off, so the replay records into this instance's own channels, and
      // resume then fires again; this repeats until observers stop making changes.
      for (EventChannel channel : d_nested.getChannels()) {
        added(channel.getAddedObjs());
        removed(channel.getRemovedObjs());
        for (Object evt : channel.getChanges()) {
          changed(channel.getChangedObjs(evt), evt);
        }
      }
      resume();
      return true;
    }
    else {
      return false;
    }
  }

  /**
   * Observers are told in the iteration order of d_observers, and each one receives this instance
   * to query through getEvents.
   */
  protected void fireNotification() {
    for (IEventObserver observer : d_observers) {
      observer.update(this);
    }
  }

  /**
   * This collection should not be modified.
   */
  public Collection<EventChannel> getChannels() {
    return d_typeChannelMap.values();
  }

  // ____________ CHANGE INTERFACE ____________

  public boolean added(Object object) {
    if (!d_listening) {
      return false;
    }
    return tryChange(getSpecificChannel(object).added(object));
  }

  public boolean added(Object... arr) {
    if (!d_listening) {
      return false;
    }
    boolean changed = false;
    for (Object obj : arr) {
      // Does not stop at the first change: every element is recorded, and the batch makes at most
      // one call to tryChange.
      if (getSpecificChannel(obj).added(obj)) {
        changed = true;
      }
    }
    return tryChange(changed);
  }

  public boolean added(Collection<? extends Object> objects) {
    if (!d_listening) {
      return false;
    }
    boolean changed = false;
    for (Object obj : objects) {
      changed |= getSpecificChannel(obj).added(obj);
    }
    return tryChange(changed);
  }

  public boolean removed(Object object) {
    if (!d_listening) {
      return false;
    }
    return tryChange(getSpecificChannel(object).removed(object));
  }

  public boolean removed(Object... arr) {
    if (!d_listening) {
      return false;
    }
    boolean changed = false;
    for (Object obj : arr) {
      if (getSpecificChannel(obj).removed(obj)) {
        changed = true;
      }
    }
    return tryChange(changed);
  }

  public boolean removed(Collection<? extends Object> objects) {
    if (!d_listening) {
      return false;
    }
    boolean changed = false;
    for (Object obj : objects) {
      if (getSpecificChannel(obj).removed(obj)) {
        changed = true;
      }
    }
    return tryChange(changed);
  }

  /**
   * The evts are the event keys stored against the object, later read back through getChanges and
   * getChangedObjs.
   */
  public boolean changed(Object object, Object... evts) {
    if (!d_listening) {
      return false;
    }
    return tryChange(getSpecificChannel(object).changed(object, evts));
  }

  public boolean changed(Collection<? extends Object> objects, Object... evts) {
    if (!d_listening) {
      return false;
    }
    boolean changed = false;
    for (Object obj : objects) {
      changed |= getSpecificChannel(obj).changed(obj, evts);
    }
    return tryChange(changed);
  }

  /**
   * While observers are being told, the channel comes from the nested record. Otherwise the lookup
   * is keyed by exact runtime class, so a null object fails at getClass.
   */
  private EventChannel getSpecificChannel(Object obj) {
    if (d_tryFireLock) {
      return d_nested.getSpecificChannel(obj);
    }
    Class<?> cls = obj.getClass();
    EventChannel channel = d_typeChannelMap.get(cls);
    if (channel == null) {
      channel = new EventChannel(cls, d_identityObjHashes);
      d_typeChannelMap.put(cls, channel);
      associateSuperclassesWithChannel(cls, channel);
    }
    return channel;
  }

  /**
   * Registers the channel under superCls, then recurses up the superclass chain and into each
   * interface. An interface reached along several paths only adds the same channel again to an
   * identity set. Example: an Integer channel ends up under Integer, Number, Object and
   * Comparable, among others.
   */
  private void associateSuperclassesWithChannel(Class superCls, EventChannel channel) {
    if (superCls == null) {
      // superclasses below Object and interfaces return null
      return;
    }

    Set<EventChannel> channels = d_superclassChannelMap.get(superCls);
    if (channels == null) {
      channels = new LinkedIdentityHashSet<EventChannel>();
      d_superclassChannelMap.put(superCls, channels);
    }
    channels.add(channel);

    associateSuperclassesWithChannel(superCls.getSuperclass(), channel);

    for (Class superIface : superCls.getInterfaces()) {
      associateSuperclassesWithChannel(superIface, channel);
    }
  }

  /**
   * Returns true only when a notification actually fired; a change recorded while paused returns
   * false.
   */
  private boolean tryChange(boolean changed) {
    if (changed) {
      d_changed = true;
      return tryFireNotification();
    }
    else {
      return false;
    }
  }
}
