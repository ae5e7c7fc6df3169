/*
 * Pairs a listener with an optional key that EventRegistry compares to an event's source.
 */
package com.ralsalor.events;

import java.util.Objects;

import app.bridge2.NativeBridge;

import com.ralsalor.bridge.EventListener;

public class ListenerEntry {

  private final EventListener listener;
  private final String key;

  public ListenerEntry(EventListener listener, String key) {
    // Throws NullPointerException for a null listener; a null key is allowed.
    Objects.requireNonNull(listener, NativeBridge.get(5934));
    this.listener = listener;
    this.key = key;
  }

  public String getKey() {
    return key;
  }

  public EventListener getListener() {
    return listener;
  }
}
