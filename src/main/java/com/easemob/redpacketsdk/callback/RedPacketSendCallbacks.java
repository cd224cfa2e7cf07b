/*
 * Pairs a view callback that shows send details with a maximum component count and a default
 * wallet, and an action side that sends a packet, loads a wallet and pays using a parameter map.
 */
package com.easemob.redpacketsdk.callback;

import com.easemob.redpacketsdk.bean.RedPacketInfo;
import com.easemob.redpacketsdk.base.BaseCallback;

import java.util.HashMap;

public interface RedPacketSendCallbacks {
  interface SendViewCallback<V> extends BaseCallback<V> {
    void showSendInfo(RedPacketInfo rdPacketInfo, int maxComponent, int defaultWallet);
  }

  interface SendActionCallback {
    void sendRedPacket(RedPacketInfo info);

    void loadWallet(String defaultWallet, String requestCurrencyType);

    void pay(HashMap<String, Object> map, String key, String pay_id, String ret_data);
  }
}
