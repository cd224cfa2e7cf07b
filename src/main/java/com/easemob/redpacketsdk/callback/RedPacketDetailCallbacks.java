/*
 * Declares the contract for a red packet detail screen as two nested interfaces. The view side,
 * generic in V through BaseCallback, receives display updates such as status, detail, remark and
 * contact. The action side offers requests, lifecycle steps and handlers for status, error,
 * failure, version, message and notice codes.
 */
package com.easemob.redpacketsdk.callback;

import com.easemob.redpacketsdk.bean.RedPacketInfo;
import com.easemob.redpacketsdk.base.BaseCallback;

public interface RedPacketDetailCallbacks {
  interface DetailViewCallback<V> extends BaseCallback<V> {
    void onDismiss();

    void onComplete();

    void onCancel();

    void showStatus(String status);

    void showRedPacketDetail(RedPacketInfo info);

    void showRemark(String remark);

    void showContact(String tokenToContact, String toUserNick);
  }

  interface DetailActionCallback {
    void stop();

    void requestDetail(String token);

    void updateTitle(String title);

    void refresh();

    void reset();

    void handleStatus(int code, String message);

    void handleError(int code, String message);

    void handleFailure(int code, String message);

    void handleVersion(int version, String toJson);

    void handleMessage(int id, String msg);

    void handleNotice(int id, String msg);

    void showMessage(String message);

    void handleDescription(String key, String description);
  }
}
