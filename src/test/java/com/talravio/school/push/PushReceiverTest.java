/*
 * Tests for the push receiver declared in the manifest, driven by broadcasts shaped like the push
 * service's. push sends an intent whose extra JSON carries a type and student 101 and returns the
 * next activity started. withHome registers a home activity in OActivityStack for the duration of
 * a body, because the screen a tapped push opens depends on which home is alive. A received friend
 * push must also raise a local broadcast.
 */
package com.talravio.school.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import cn.jpush.android.api.JPushInterface;

import com.talravio.school.AppTestBase;
import com.talravio.school.core.ui.OActivityStack;
import com.talravio.school.entity.JpushEntity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Pushes delivered to the manifest's receiver, as the push service sends them. The receiver and
 * the screens it opens are named, not linked: it joins the build with the home screens.
 */
public class PushReceiverTest extends AppTestBase {

	/**
	 * The prefix for activity class names, which the tests give as strings under the activity
	 * package.
	 */
	private static final String APP = "com.talravio.school.activity.";
	private final Application app = RuntimeEnvironment.getApplication();

	private Intent push(String action, String type) {
		Intent intent = new Intent(action);
		intent.putExtra(JPushInterface.EXTRA_NOTIFICATION_ID, 1);
		// Every push is for student 101, so the data handed to the opened screen can be checked
		// for that id.
		intent.putExtra(JPushInterface.EXTRA_EXTRA, "{\"type\":\"" + type + "\",\"stu_id\":\"101\"}");
		app.sendBroadcast(intent);
		waitUntil(() -> true);
		// Returns null if the receiver started no activity, which the assertions would then fail
		// on.
		return shadowOf(app).getNextStartedActivity();
	}

	/** A home screen of this class is alive while the body runs. */
	private void withHome(String home, Runnable body) throws Exception {
		// get() builds the activity without running its lifecycle. Only its presence in the stack
		// matters here.
		Activity activity = Robolectric.buildActivity(Class.forName(APP + home).asSubclass(Activity.class)).get();
		OActivityStack.create().addActivity(activity);
		try {
			body.run();
		} finally {
			// It is removed in finally so a failing body does not leave a home screen in the stack
			// for later cases.
			OActivityStack.create().removeActivity(activity);
		}
	}

	private void assertOpens(String type, String screen, int code) {
		Intent started = push(JPushInterface.ACTION_NOTIFICATION_OPENED, type);
		assertEquals(type, APP + screen, started.getComponent().getClassName());
		// The code is the push type the receiver derived from the type string, for example 4 for
		// "award" and 2 for "daka_later".
		assertEquals(code, started.getIntExtra("intent.push.type", -1));
		assertEquals(type, ((JpushEntity) started.getSerializableExtra("intent.push.data")).getType());
		// The receiver starts screens from a non-activity context, which Android allows only with
		// FLAG_ACTIVITY_NEW_TASK.
		assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}

	@Test
	public void tappingAPushOpensTheScreenItsTypeNames() throws Exception {
		withHome("parents.MainParentsActivity", () -> {
			assertOpens("award", "parents.ParentsNotifyActivity", 4);
			assertOpens("daka_later", "parents.ParentsNotifyActivity", 2);
			assertOpens("exam", "parents.ParentsExamListActivity", 12);
			assertOpens("school_notify", "parents.NotifyAllActivity", 6);
			assertOpens("vacate", "parents.LeaveAddListActivity", 11);
			assertOpens("friend", "IM.my.NewFriendsActivity", 13);
		});
		withHome("teacher.MainTeacherActivity", () -> {
			assertOpens("stu_daka_leave", "teacher.TeacherNotifyActivity", 9);
			assertOpens("school_notify", "teacher.TeacherNotifyActivity", 6);
			assertOpens("vacate", "teacher.TeacherNotifyActivity", 11);
			// A parent's push reaches no teacher screen: the splash takes it.
			assertOpens("award", "SplashActivity", 4);
		});
	}

	@Test
	public void withoutTheAppRunningATapGoesThroughTheSplash() {
		ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		// An empty process list makes the app look not running, so the tap must open the splash
		// while still passing the push type and data.
		shadowOf(am).setProcesses(new ArrayList<ActivityManager.RunningAppProcessInfo>());
		Intent started = push(JPushInterface.ACTION_NOTIFICATION_OPENED, "exam");
		assertEquals(APP + "SplashActivity", started.getComponent().getClassName());
		assertEquals(12, started.getIntExtra("intent.push.type", -1));
		assertEquals("101", ((JpushEntity) started.getSerializableExtra("intent.push.data")).getStu_id());
	}

	@Test
	public void aFriendInvitationIsBroadcastWhenItArrives() {
		final List<Intent> heard = new ArrayList<>();
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				heard.add(intent);
			}
		}, new IntentFilter("action_friend_invited"));
		// A received but not tapped push of another type raises no friend broadcast. Only "friend"
		// does.
		push(JPushInterface.ACTION_NOTIFICATION_RECEIVED, "exam");
		assertEquals(0, heard.size());
		push(JPushInterface.ACTION_NOTIFICATION_RECEIVED, "friend");
		assertEquals(1, heard.size());
	}
}
