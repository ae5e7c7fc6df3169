/*
 * Routes named events to registered listeners over two separate channels, primary and secondary,
 * each with its own listener list and queue of undelivered events. A dispatched event goes to
 * every matching listener in its channel; if none matches it is queued, and a later addListener in
 * that channel delivers and removes the queued events its entry matches. Each delivery runs on a
 * new thread. Public methods synchronize on the singleton, so registration and dispatch do not
 * interleave.
 */
package com.ralsalor.events;

import java.util.ArrayList;
import java.util.Iterator;

import com.ralsalor.bridge.EventListener;

public class EventRegistry {

  private static EventRegistry instance = null;
  private ArrayList<ListenerEntry> primaryListeners = new ArrayList<>();
  private ArrayList<ListenerEntry> secondaryListeners = new ArrayList<>();
  private ArrayList<PendingEvent> primaryPendingEvents = new ArrayList<>();
  private ArrayList<PendingEvent> secondaryPendingEvents = new ArrayList<>();

  private EventRegistry() {
  }

  /**
   * Returns a snapshot copy for dispatch to iterate.
   */
  private synchronized ArrayList<ListenerEntry> getSecondaryListeners() {
    return new ArrayList<ListenerEntry>(secondaryListeners);
  }

  private synchronized ArrayList<ListenerEntry> getPrimaryListeners() {
    return new ArrayList<ListenerEntry>(primaryListeners);
  }

  public static synchronized EventRegistry getInstance() {
    if (instance == null)
      instance = new EventRegistry();
    return instance;
  }

  /**
   * Compares by identity and removes every entry for the listener, whatever its key; queued events
   * are left alone.
   */
  private void removeFromList(EventListener listener, ArrayList<ListenerEntry> list) {
    Iterator<ListenerEntry> itr = list.iterator();
    while (itr.hasNext())
      if (itr.next().getListener() == listener)
        itr.remove();
  }

  /**
   * Every matching listener receives the event; it is queued only when none matches.
   */
  private void dispatch(PendingEvent event, ArrayList<ListenerEntry> listeners, ArrayList<PendingEvent> pendingEvents) {
    boolean dispatched = false;

    for (ListenerEntry candidate : listeners)
      if (matches(candidate, event)) {
        deliver(event, candidate.getListener());
        dispatched = true;
      }
    if (!dispatched)
      pendingEvents.add(event);
  }

  private void deliver(final PendingEvent event, final EventListener listener) {
    Thread eventThread = new Thread(new Runnable() {
      @Override
      public void run() {
        listener.onEvent(event.getName(), event.getData());
      }
    });
    // the listener runs on its own thread, so a slow one holds up neither dispatch nor registration
    eventThread.start();
  }

  /**
   * A null key matches only events with a null source, and a non-null key only an equal source, so
   * a keyed listener never receives null-source events such as those from fireEvent.
   */
  private boolean matches(ListenerEntry candidate, PendingEvent event) {
    if (candidate == null || candidate.getListener() == null || event == null)
      return false;

    String candidateKey = candidate.getKey();
    String source = event.getSource();

    if (candidateKey == null && source == null)
      return true;
    else if (candidateKey != null)
      return candidateKey.equals(source);
    else
      return false;
  }

  /**
   * Each queued event goes to the first matching listener registered after it and leaves the
   * queue, so later listeners do not see it.
   */
  private void flushQueued(ArrayList<PendingEvent> pendingEvents, final ListenerEntry entry) {
    Iterator<PendingEvent> itr = pendingEvents.iterator();
    while (itr.hasNext()) {
      PendingEvent event = itr.next();
      if (matches(entry, event)) {
        itr.remove();
        deliver(event, entry.getListener());
      }
    }
  }

  /**
   * Adding the same listener twice creates two entries, and each matching event is then delivered
   * twice.
   */
  public synchronized void addListener(EventListener listener, boolean primary, String key) {
    ListenerEntry entry = new ListenerEntry(listener, key);

    if (primary) {
      primaryListeners.add(entry);
      flushQueued(primaryPendingEvents, entry);
    } else {
      secondaryListeners.add(entry);
      flushQueued(secondaryPendingEvents, entry);
    }
  }

  public synchronized void removeListener(EventListener listener, boolean primary) {
    if (primary)
      removeFromList(listener, primaryListeners);
    else
      removeFromList(listener, secondaryListeners);
  }

  public synchronized void dispatchPrimary(PendingEvent event) {
    dispatch(event, getPrimaryListeners(), primaryPendingEvents);
  }

  public synchronized void dispatchSecondary(PendingEvent event) {
    dispatch(event, getSecondaryListeners(), secondaryPendingEvents);
  }
}
