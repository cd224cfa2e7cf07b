/*
 * Tests for IM push handling through Firebase. A refreshed Firebase token must be registered with
 * the IM client under the logged-in user, and a Firebase data message must be shown as a
 * notification whose text is the message's "alert" value.
 */
package com.talravio.school.push;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.hyphenate.EMCallBack;
import com.hyphenate.chat.EMClient;
import com.talravio.school.AppTestBase;
import com.talravio.school.activity.IM.fcm.EMFCMMSGService;
import com.talravio.school.activity.IM.fcm.EMFCMTokenRefreshService;

import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

public class PushSwitchTest extends AppTestBase {

	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void aRefreshedTokenReachesTheIm() {
		// The callbacks are empty, and the test waits instead on the client's current user.
		EMClient.getInstance().login("13800000001", "13800000001", new EMCallBack() {
			@Override
			public void onSuccess() {
			}

			@Override
			public void onError(int code, String error) {
			}

			@Override
			public void onProgress(int progress, String status) {
			}
		});
		waitUntil(() -> "13800000001".equals(EMClient.getInstance().getCurrentUser()));
		// pushTokens is a private field of the IM client, read by reflection and cleared so that
		// only the refresh below can fill it.
		Map<String, String> tokens = ReflectionHelpers.getField(EMClient.getInstance(), "pushTokens");
		tokens.clear();

		// The service is created and its refresh called directly. The token must be stored under
		// the logged-in user's name.
		Robolectric.buildService(EMFCMTokenRefreshService.class).create().get().onTokenRefresh();
		assertEquals(FirebaseInstanceId.getInstance().getToken(), tokens.get("13800000001"));
	}

	@Test
	public void anFcmDataMessageShowsTheImNotification() {
		Robolectric.buildService(EMFCMMSGService.class).create().get()
				.onMessageReceived(new RemoteMessage(Collections.singletonMap("alert", "王芳: 明天带作业本")));
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// The first notification posted carries the alert text unchanged as its content.
		assertEquals("王芳: 明天带作业本", shadowOf(shadowOf(manager).getAllNotifications().get(0)).getContentText());
	}
}
