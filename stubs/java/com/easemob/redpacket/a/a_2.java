// Stand-in for the red-packet UI library's handler of the "refresh_group_money_action" command
// message: it tells the app's screens, by a local broadcast of that action, to refresh.
package com.easemob.redpacket.a;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMMessage;

public class a_2 {

    public static void a(EMMessage message) {
        Context context = EMClient.getInstance().getContext();
        if (context != null) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("refresh_group_money_action"));
        }
    }
}
