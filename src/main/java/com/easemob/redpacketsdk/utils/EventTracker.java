/*
 * Lazily created singleton that builds ErrorEvent records, collects them in a public list and
 * remembers the latest request time in milliseconds.
 */
package com.easemob.redpacketsdk.utils;

import com.easemob.redpacketsdk.bean.ErrorEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the error events and the time the latest request was built.
 */
public class EventTracker {
  private static EventTracker instance;
  public final List<ErrorEvent> events = new ArrayList<>();
  private long requestTime;

  public static synchronized EventTracker getInstance() {
    if (instance == null) {
      instance = new EventTracker();
    }
    return instance;
  }

  public void recordRequestTime(long timeMs) {
    requestTime = timeMs;
  }

  /**
   * Only constructs the event; nothing is stored until it is passed to addEvent.
   */
  public ErrorEvent createEvent(String name, String url, String time, String message, String trackingInfo) {
    return new ErrorEvent(name, url, time, message, trackingInfo);
  }

  /**
   * Appends are serialised on the tracker instance; code that uses the public list directly takes
   * no lock.
   */
  public synchronized void addEvent(ErrorEvent event) {
    events.add(event);
  }
}
