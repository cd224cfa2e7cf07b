/*
 * Pairs a view callback type that adds nothing to BaseCallback with an action side that sends
 * tokens or values.
 */
package com.easemob.redpacketsdk.callback;

import com.easemob.redpacketsdk.base.BaseCallback;

public interface StringCallbacks {
  interface StringViewCallback extends BaseCallback {

  }

  interface StringActionCallback {
    void sendToken(String token);
    void send(String worth, String rpId);
  }
}
