// Stand-in for the cloud messaging SDK's FirebaseInstanceIdService: a service the app extends to
// hear that the device's push token changed. Nothing calls it here by itself.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
