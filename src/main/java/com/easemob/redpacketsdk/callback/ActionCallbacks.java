/*
 * Pairs a view callback type that adds nothing to BaseCallback with a listener that starts and
 * handles codes.
 */
package com.easemob.redpacketsdk.callback;

import com.easemob.redpacketsdk.base.BaseCallback;

public interface ActionCallbacks {
  interface ActionViewCallback  extends BaseCallback {
  }

  interface ActionListener {
    void start();
    void handleCode(String code, String srcId);
  }
}
