/*
 * Splits the red packet info contract into a view callback that adds nothing to BaseCallback and
 * an action side that opens, receives or reports errors.
 */
package com.easemob.redpacketsdk.callback;

import com.easemob.redpacketsdk.bean.RedPacketInfo;
import com.easemob.redpacketsdk.base.BaseCallback;

public interface RedPacketInfoCallbacks {
  interface InfoViewCallback extends BaseCallback {

  }

  interface InfoActionCallback {
    void openRedPacket(RedPacketInfo info);

    void receiveRedPacket(RedPacketInfo info);

    void openRedPacketWithDescription(RedPacketInfo rdPacketInfo, String description);

    void handleError(String code, String msg);
  }
}
