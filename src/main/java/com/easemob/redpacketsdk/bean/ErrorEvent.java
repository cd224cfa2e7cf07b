/*
 * Immutable record of one tracked failure: all five fields are final strings set once by the
 * constructor, including time, which is held as text rather than a number.
 */
package com.easemob.redpacketsdk.bean;

/**
 * One tracked failure: event name, request url, time in milliseconds, message and tracking info.
 */
public class ErrorEvent {
  public final String name;
  public final String url;
  public final String time;
  public final String message;
  public final String trackingInfo;

  public ErrorEvent(String name, String url, String time, String message, String trackingInfo) {
    this.name = name;
    this.url = url;
    this.time = time;
    this.message = message;
    this.trackingInfo = trackingInfo;
  }
}
