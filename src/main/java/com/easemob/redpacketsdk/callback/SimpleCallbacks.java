/*
 * Pairs a view callback type that adds nothing to BaseCallback with an action side that requests
 * and submits.
 */
package com.easemob.redpacketsdk.callback;

import com.easemob.redpacketsdk.base.BaseCallback;

public interface SimpleCallbacks {
  interface SimpleViewCallback extends BaseCallback {

  }

  interface SimpleActionCallback {
    void request(String token);

    void submit(String key, String description);
  }
}
