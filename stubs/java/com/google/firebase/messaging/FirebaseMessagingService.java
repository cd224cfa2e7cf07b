// Stand-in for the cloud messaging SDK's FirebaseMessagingService: a service the app extends to
// handle a pushed message. Nothing is pushed here by itself.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
