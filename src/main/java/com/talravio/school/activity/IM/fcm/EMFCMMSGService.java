/*
 * Receives Firebase Cloud Messaging pushes and shows the data payload's "alert" entry as a local
 * notification through ImMessageNotifier.
 */
package com.talravio.school.activity.IM.fcm;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.talravio.school.activity.IM.notification.ImMessageNotifier;

/**
 * Implement FirebaseMessagingService to handle message
 */

public class EMFCMMSGService extends FirebaseMessagingService {

	public EMFCMMSGService() {
	}

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
	    super.onMessageReceived(remoteMessage);
		// Pushes with an empty data map are ignored. If the map has no "alert" key, text is null
		// and is still logged and passed to showNotification.
		if (remoteMessage.getData().size() > 0) {
			String text = remoteMessage.getData().get("alert");
			Log.i("EMFCMMSGService", "onMessageReceived: "+text);
			ImMessageNotifier.getInstance(this).showNotification(text);
		}
	}
}
