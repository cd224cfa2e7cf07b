package com.talravio.school.push;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;

import cn.jpush.android.api.JPushInterface;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.hyphenate.EMCallBack;
import com.hyphenate.chat.EMClient;
import com.talravio.school.AppTestBase;
import com.talravio.school.activity.IM.fcm.EMFCMMSGService;
import com.talravio.school.activity.IM.fcm.EMFCMTokenRefreshService;
import com.talravio.school.entity.LoginBean;
import com.talravio.school.utils.JPushHelper;

import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

public class PushSwitchTest extends AppTestBase {

	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void teacherSwitchesSetTheAliasAndTheSchoolTag() {
		JPushInterface.alias = null;
		JPushInterface.tags.clear();
		// A teacher who logged in with both switches off, saved as the login screen leaves it.
		JsonObject row = server.find("teachers", "telphone", "13800000001");
		row.addProperty("is_attend_notify", "0");
		row.addProperty("is_school_notify", "0");
		JsonObject reply = new JsonObject();
		reply.add("user_info", row);
		LoginBean teacher = new Gson().fromJson(reply, LoginBean.class);
		teacher.setId(teacher.getUser_info().getId());
		teacher.setIs_attend_notify(teacher.getUser_info().getIs_attend_notify());
		teacher.setIs_school_notify(teacher.getUser_info().getIs_school_notify());
		teacher.setRole("2");

		// SettingActivity turns both on in user_info, then hands the bean to JPushHelper.
		teacher.getUser_info().setIs_attend_notify("1");
		JPushHelper.setAttendAlias(context, teacher);
		teacher.getUser_info().setIs_school_notify("1");
		JPushHelper.setSchoolTags(context, teacher);
		assertEquals("t5", JPushInterface.alias);
		assertEquals(Collections.singleton("school1"), JPushInterface.tags);
	}

	@Test
	public void parentSwitchesSetTheAliasAndTheTag() {
		JPushInterface.alias = null;
		JPushInterface.tags.clear();
		JsonObject row = server.find("parents", "telphone", "13000000001");
		row.addProperty("is_clock_notify", "0");
		row.addProperty("is_award_notify", "0");
		LoginBean parent = new Gson().fromJson(row, LoginBean.class);
		parent.setRole("1");

		// ParentMineFragment sets the flag on the bean, then hands it to JPushHelper.
		parent.setIs_clock_notify("1");
		JPushHelper.setClockAlias(context, parent);
		parent.setIs_award_notify("1");
		JPushHelper.setAwardTags(context, parent);
		assertEquals("p11", JPushInterface.alias);
		assertEquals(Collections.singleton("school1"), JPushInterface.tags);
	}

	@Test
	public void aRefreshedTokenReachesTheIm() {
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
		Map<String, String> tokens = ReflectionHelpers.getField(EMClient.getInstance(), "pushTokens");
		tokens.clear();

		Robolectric.buildService(EMFCMTokenRefreshService.class).create().get().onTokenRefresh();
		assertEquals(FirebaseInstanceId.getInstance().getToken(), tokens.get("13800000001"));
	}

	@Test
	public void anFcmDataMessageShowsTheImNotification() {
		Robolectric.buildService(EMFCMMSGService.class).create().get()
				.onMessageReceived(new RemoteMessage(Collections.singletonMap("alert", "王芳: 明天带作业本")));
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals("王芳: 明天带作业本", shadowOf(shadowOf(manager).getAllNotifications().get(0)).getContentText());
	}
}
