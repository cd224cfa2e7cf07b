/*
 * Lazily created singleton holding a mutable header map and a tracking string that starts empty.
 */
package com.easemob.redpacketsdk.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds the headers sent with every request and the tracking info attached to error events.
 */
public class ConfigManager {
  private static ConfigManager instance;
  private final Map<String, String> headers = new HashMap<>();
  private String trackingInfo = "";

  public static synchronized ConfigManager getInstance() {
    if (instance == null) {
      instance = new ConfigManager();
    }
    return instance;
  }

  /** Never null; callers add headers to the map returned. */
  public Map<String, String> getHeaders() {
    // Returns the live map rather than a copy, so headers a caller adds are seen by every later
    // reader.
    return headers;
  }

  public String getTrackingInfo() {
    return trackingInfo;
  }
}
