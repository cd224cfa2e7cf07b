/*
 * Static helper that cannot be instantiated and writes messages at Android's debug log level.
 */
package com.easemob.redpacketsdk.utils;

import android.util.Log;

public final class AppLogger {
  private AppLogger() {
  }

  public static void log(String tag, String msg) {
    Log.d(tag, msg);
  }
}
