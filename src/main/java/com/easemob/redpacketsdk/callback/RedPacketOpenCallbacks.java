/*
 * Declares the open-red-packet contract. Its view side, generic in V, learns when opening
 * finishes, what it yielded or which error occurred. Its action side opens by token and handles
 * alerts, network and service events, and lifecycle steps.
 */
package com.easemob.redpacketsdk.callback;

import com.easemob.redpacketsdk.bean.RedPacketInfo;
import com.easemob.redpacketsdk.base.BaseCallback;

public interface RedPacketOpenCallbacks {
  interface OpenViewCallback<V> extends BaseCallback<V> {
    void onOpenFinished();

    void showOpenResult(RedPacketInfo info);

    void onOpenError(String key, String title);
  }

  interface OpenActionCallback {
    void open(String token);

    void showDetail(String title, String detail);

    void stop();

    void showAlert(String title, String detail);

    void handleNetwork(int netId, String nickNameFrom);

    void handleService(int netType, String serviceId);

    void refresh();

    void reset();

    void cancel();
  }
}
