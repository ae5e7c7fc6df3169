package com.ralsalor.bridge;

import org.json.JSONObject;

/**
 * EventListener
 *
 * Interface that needs to be implemented, and registered using addListener, in order to receive notification on certain
 * events
 */
public interface EventListener {

  /**
   * Notifies the client of an event.
   *
   * @param eventName
   *     is the name of the event
   * @param data
   *     optional data passed with the event
   */
  void onEvent(String eventName, JSONObject data);
}
