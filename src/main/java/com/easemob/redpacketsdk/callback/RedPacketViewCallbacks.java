/*
 * Declares a generic red packet view contract whose view side shows info and keeps request errors
 * apart from action errors. Its action side requests by token, starts and stops, and submits,
 * confirms or cancels with a code and message.
 */
package com.easemob.redpacketsdk.callback;

import com.easemob.redpacketsdk.bean.RedPacketInfo;
import com.easemob.redpacketsdk.base.BaseCallback;

public interface RedPacketViewCallbacks {
  interface RedPacketViewCallback<V> extends BaseCallback<V> {
    void showRedPacketInfo(RedPacketInfo info);

    void onComplete();

    void onRequestError(String code, String message);

    void onActionError(String code, String message);
  }

  interface RedPacketActionCallback {
    void requestByToken(String token);

    void stop();

    void start();

    void submit(String code, String message);

    void confirm(String code, String message);

    void submitWithValue(String key, String title, String value);

    void cancel(String code, String message);
  }
}
