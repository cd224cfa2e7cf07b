/*
 * Runs when Firebase issues a new instance token and forwards that token to the chat server
 * through EMClient.sendFCMTokenToServer, so pushes keep reaching this device.
 */
package com.talravio.school.activity.IM.fcm;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.hyphenate.chat.EMClient;

/**
 * FirebaseInstanceIdService is for communicating with FCM servers
 * @see {@link EMClient#sendFCMTokenToServer(String)}
 */

public class EMFCMTokenRefreshService extends FirebaseInstanceIdService {
    public EMFCMTokenRefreshService() {
    }

    @Override
    public void onTokenRefresh() {
        super.onTokenRefresh();
        // onTokenRefresh takes no argument, so the new token is fetched from FirebaseInstanceId
        // before it is logged and sent.
        String refreshToken = FirebaseInstanceId.getInstance().getToken();
        Log.i("FCMTokenRefreshService", "onTokenRefresh: " + refreshToken);
        EMClient.getInstance().sendFCMTokenToServer(refreshToken);
    }
}
