/*
 * Immutable event carrying a required name, optional JSON data and an optional source used for
 * listener matching.
 */
package com.ralsalor.events;

import org.json.JSONObject;

import app.bridge2.NativeBridge;

public class PendingEvent {

  private final String name;
  private final JSONObject data;
  private final String source;

  public PendingEvent(String name, JSONObject data, String source) {
    // Only the name is required; data and source may be null.
    if (name == null)
      throw new RuntimeException(NativeBridge.get(5840));
    this.name = name;
    this.data = data;
    this.source = source;
  }

  /**
   * These getters are package-private, visible only within this package.
   */
  String getName() {
    return name;
  }

  JSONObject getData() {
    return data;
  }

  String getSource() {
    return source;
  }
}
