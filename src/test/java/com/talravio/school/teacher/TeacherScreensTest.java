/*
 * Robolectric tests for the teacher's profile tab, avatar upload, notice list, attendance tab and
 * settings. Each test logs in a seeded teacher, then either hosts a fragment or launches an
 * activity and drives it with taps. Results are checked in three places: the views, the test
 * server's tables, and the alias, tags and stopped flag recorded by the push stub. Screens that
 * get started are read one by one from the application shadow's queue of started intents.
 */
package com.talravio.school.teacher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;

import cn.jpush.android.api.JPushInterface;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;
import com.talravio.school.R;
import com.talravio.school.activity.teacher.SignFragment;
import com.talravio.school.activity.teacher.TeacherNotifyActivity;
import com.talravio.school.base.BaseApplication;
import com.talravio.school.core.http.HttpConfig;
import com.talravio.school.core.util.DateUtil;
import com.talravio.school.entity.LoginBean;
import com.talravio.school.utils.PhotoUtils;
import com.talravio.school.view.DatePick2.DateDialog;

import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public class TeacherScreensTest extends TeacherTestBase {

	/**
	 * The Robolectric application. Its shadow records started activities and popups, and it
	 * provides the clipboard service checked below.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Formats today plus offset days as year年month月day日 without zero padding. Calendar months
	 * start at 0, hence the +1, and add() carries across month ends, so an offset of -2 on the 1st
	 * gives a day of the previous month.
	 */
	private static String day(int offset) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, offset);
		return c.get(Calendar.YEAR) + "年" + (c.get(Calendar.MONTH) + 1) + "月" + c.get(Calendar.DAY_OF_MONTH) + "日";
	}

	/**
	 * Pops the next started intent. Each call consumes one intent, so calls must match taps one
	 * for one.
	 */
	private String started() {
		return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
	}

	/**
	 * Reads the login the application keeps under APP_USER_KEY. The logout test expects it to be
	 * null once logout completes.
	 */
	private LoginBean savedLogin() {
		return (LoginBean) ((BaseApplication) app).getUserInfo(app).getSerializable("APP_USER_KEY");
	}

	@Test
	public void meShowsTheProfileCopiesTheInvitationCodeAndOpensEachEntry() throws Exception {
		loginTeacher("13800000001");
		View root = host("TeacherMyFragment", null).getView();
		assertEquals("王芳", text(root, R.id.my_name_tv));
		assertEquals("三年级一班", text(root, R.id.my_grade_tv));
		assertEquals("ABC123", text(root, R.id.teacher_my_invite_code));
		// The copy button puts the invitation code on the clipboard and confirms it with a toast.
		root.findViewById(R.id.teacher_my_copy_code).performClick();
		ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("ABC123", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals("已复制到剪贴板", ShadowToast.getTextOfLatestToast());

		// entries and screens are parallel arrays: tapping entries[i] must start screens[i].
		int[] entries = {R.id.teacher_my_score_ll, R.id.teacher_my_timetable_ll, R.id.teacher_my_approve_ll,
				R.id.teacher_my_duty_ll, R.id.teacher_my_task_ll, R.id.teacher_my_setting_ll};
		String[] screens = {"ExamListActivity", "TimeTableActivity", "LeaveListActivity", "DutyActivity",
				"TaskListActivity", "SettingActivity"};
		for (int i = 0; i < entries.length; i++) {
			root.findViewById(entries[i]).performClick();
			assertEquals(TEACHER + screens[i], started());
		}
	}

	@Test
	public void anAvatarFromTheCameraIsCroppedUploadedAndKept() throws Exception {
		loginTeacher("13800000001");
		Fragment me = host("TeacherMyFragment", null);
		me.getView().findViewById(R.id.my_head_img).performClick();
		PopupWindow popup = shadowOf(app).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		// Choosing the camera starts an image-capture intent with request code 101, which the tab
		// later receives back.
		popup.getContentView().findViewById(R.id.pup_camera).performClick();
		ShadowActivity home = shadowOf(me.getActivity());
		ShadowActivity.IntentForResult camera = home.getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		assertEquals(101, camera.requestCode);

		// the home screen hands the camera's and the crop's results to this tab
		me.onActivityResult(101, Activity.RESULT_OK, null);
		// A camera result for 101 leads straight to the crop, started with request code 102.
		assertEquals(102, home.getNextStartedActivityForResult().requestCode);
		// Writes a small PNG at the crop's output path, because no crop activity runs here. This
		// gives the handling of 102 a picture to upload.
		try (FileOutputStream out = new FileOutputStream(PhotoUtils.getCropUri().getPath())) {
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		me.onActivityResult(102, Activity.RESULT_OK, null); // the crop wrote its output file and returns no intent
		// The server keeps this same object in its table, so the waits below see its image field
		// change when the upload lands.
		JsonObject teacher = server.find("teachers", "id", "5");
		waitUntil(() -> teacher.get("image").getAsString().startsWith(server.address() + "/uploads/"));
		// The login saved on the device must also switch to the new image URL.
		waitUntil(() -> teacher.get("image").getAsString().equals(savedLogin().getImage()));
		assertEquals(3, server.uploads.size()); // the seed's two pictures and this one
	}

	@Test
	public void noticesAreListedNewestFirstFilteredByDateAndLeadToApprovals() throws Exception {
		loginTeacher("13800000001");
		ActivityController<TeacherNotifyActivity> screen = Robolectric.buildActivity(TeacherNotifyActivity.class).setup();
		Activity notices = screen.get();
		ListView list = notices.findViewById(R.id.teacher_notify_school_listview);
		// Waits for the five notices the first load returns.
		waitUntil(() -> list.getAdapter().getCount() == 5);
		// Row 1 is an approval reminder, and its button opens the leave list.
		View approval = row(list, 1);
		assertEquals("审批提醒", text(approval, R.id.notify_all_item_type_tv));
		approval.findViewById(R.id.notify_all_item_click_tv).performClick();
		assertEquals(TEACHER + "LeaveListActivity", started());

		// createdtime is the current time in seconds, so once the list is ordered newest first
		// this six-line notice ends up at row 0.
		JsonObject newer = new JsonObject();
		newer.addProperty("id", "7");
		newer.addProperty("s_id", "1");
		newer.addProperty("type", "1");
		newer.addProperty("remark", "开学典礼\n时间：周一\n地点：操场\n着装：校服\n佩戴红领巾\n家长可观礼");
		newer.addProperty("createdtime", String.valueOf(System.currentTimeMillis() / 1000));
		server.table("notices").add(newer);
		pull(notices.findViewById(R.id.teacher_notify_school_scrollview), false);
		waitUntil(() -> list.getAdapter().getCount() == 6);
		// The oldest seeded notice moves down to the last row.
		assertEquals("本周五下午举行家长会，请各位家长准时参加。", text(row(list, 5), R.id.notify_all_item_remark_tv));
		// the six-line notice, laid out on screen, is cut to five lines with a link to the full text
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		View longest = list.getChildAt(0);
		assertEquals("查看全文", text(longest, R.id.notify_all_item_click_tv));
		longest.findViewById(R.id.notify_all_item_click_tv).performClick();
		Intent full = shadowOf(app).getNextStartedActivity();
		// The full text goes to the parents' notice detail screen as the content extra, unchanged.
		assertEquals("com.talravio.school.activity.parents.NotifyDetailActivity", full.getComponent().getClassName());
		assertEquals(newer.get("remark").getAsString(), full.getStringExtra("content"));

		// the calendar: yesterday's two notices
		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DAY_OF_MONTH, -1);
		click(notices, R.id.teacher_notify_date_ll);
		// setDate selects yesterday. Its month is 1-based, hence the +1 on Calendar.MONTH.
		DateDialog calendar = (DateDialog) ShadowDialog.getLatestDialog();
		calendar.setDate(yesterday.get(Calendar.YEAR), yesterday.get(Calendar.MONTH) + 1, yesterday.get(Calendar.DAY_OF_MONTH));
		// The date is confirmed by tapping the second child of the dialog's content layout, so
		// this step depends on that layout's order.
		ViewGroup content = (ViewGroup) ((ViewGroup) calendar.findViewById(android.R.id.content)).getChildAt(0);
		content.getChildAt(1).performClick();
		// Yesterday has two notices.
		waitUntil(() -> list.getAdapter().getCount() == 2);

		// the attendance tab follows the day; a school notice's push brings both tabs back to today
		click(notices, R.id.teacher_notify_students_sign_ll);
		waitUntil(() -> DateUtil.formatChineseMonthDay(yesterday.getTimeInMillis()).equals(text(notices, R.id.teacher_notify_sign_date)));
		click(notices, R.id.teacher_notify_school_ll);
		// newIntent delivers the push extras to the running screen instead of starting a second
		// one.
		screen.newIntent(new Intent().putExtra("intent.push.type", 6));
		waitUntil(() -> DateUtil.formatChineseMonthDay(System.currentTimeMillis()).equals(text(notices, R.id.teacher_notify_sign_date)));
	}

	@Test
	public void attendanceCountsTheDayListsEachKindAndFollowsTheDate() throws Exception {
		loginTeacher("13800000001");
		Bundle args = new Bundle();
		// The day is passed as the timeStr argument in the format day() builds.
		args.putString("timeStr", day(0));
		SignFragment sign = (SignFragment) host("SignFragment", args);
		View root = sign.getView();
		ListView list = root.findViewById(R.id.teacher_notify_students_sign_listview);
		// Today's seed gives these tallies: 6 students in total, 5 normal, 2 late and 1 early.
		// Before any tally is tapped, the list holds three rows.
		waitUntil(() -> "6".equals(text(root, R.id.students_sum)));
		assertEquals("5", text(root, R.id.students_sign_normal_num));
		assertEquals("2", text(root, R.id.students_sign_late_num));
		assertEquals("1", text(root, R.id.students_sign_early_num));
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("孙浩", text(row(list, 0), R.id.notify_sign_item_name_tv));
		assertEquals("07:55", text(row(list, 0), R.id.notify_sign_item_time_tv));

		// Tapping the late tally narrows the list to its two rows.
		root.findViewById(R.id.students_sign_late_ll).performClick();
		waitUntil(() -> list.getAdapter().getCount() == 2);
		assertEquals("吴磊", text(row(list, 0), R.id.notify_sign_item_name_tv));

		// setDate reloads the tab for two days ago, where the seed has one normal and one late
		// sign-in.
		sign.setDate(day(-2));
		waitUntil(() -> "1".equals(text(root, R.id.students_sign_normal_num)));
		assertEquals("1", text(root, R.id.students_sign_late_num));
		assertEquals("2017001", text(row(list, 0), R.id.notify_sign_item_stu_id_tv));

		// a reply without the sign list, then the next refresh
		HttpServer bare = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		bare.createContext("/", ex -> {
			byte[] body = "{\"status\":\"success\",\"data\":{}}".getBytes("UTF-8");
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		bare.start();
		// serverAddress is global, so it must be pointed back at the test server below; otherwise
		// later requests would keep going to this stopped server.
		HttpConfig.serverAddress = "http://127.0.0.1:" + bare.getAddress().getPort();
		sign.setDate(day(-1));
		// A reply with no sign list resets the total to 0 instead of keeping the previous day's
		// figures.
		waitUntil(() -> "0".equals(text(root, R.id.students_sum)));
		bare.stop(0);
		HttpConfig.serverAddress = server.address();
		// Returning to today shows that the tab recovers on the next normal reply.
		sign.setDate(day(0));
		waitUntil(() -> "6".equals(text(root, R.id.students_sum)));
	}

	@Test
	public void settingsSwitchSchoolNoticesOnTheServerAndInPushThenLogOut() throws Exception {
		loginTeacher("13800000001");
		// Acts as if the school tag was already registered with push.
		JPushInterface.tags.add("school1");
		Activity settings = launch(new Intent().setClassName(app, TEACHER + "SettingActivity"));
		// Switching school notices off stores 0 on teacher 5's row and clears every push tag.
		click(settings, R.id.my_notify_school_switch_img);
		waitForToast("已关闭");
		assertEquals("0", server.find("teachers", "id", "5").get("is_school_notify").getAsString());
		assertTrue(JPushInterface.tags.isEmpty());
		// When off, the switch shows the my_choose_default drawable.
		assertEquals(R.drawable.my_choose_default, shadowOf(((ImageView) settings.findViewById(
				R.id.my_notify_school_switch_img)).getDrawable()).getCreatedFromResId());
		// Switching on again stores 1 and puts the school1 tag back.
		click(settings, R.id.my_notify_school_switch_img);
		waitForToast("已开启");
		assertEquals("1", server.find("teachers", "id", "5").get("is_school_notify").getAsString());
		assertTrue(JPushInterface.tags.contains("school1"));

		click(settings, R.id.my_about_us_ll);
		assertEquals("com.talravio.school.activity.AboutUsActivity", started());
		click(settings, R.id.my_version_ll);
		assertEquals("com.talravio.school.activity.VersionActivity", started());
		// Logging out needs the dialog's OK. It then clears the saved login, starts the entry
		// screen and stops push.
		click(settings, R.id.my_login_out_tv);
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_common_ok).performClick();
		waitUntil(() -> savedLogin() == null);
		assertEquals("com.talravio.school.activity.EnterActivity", started());
		assertTrue(JPushInterface.stopped);
	}

	@Test
	public void attendancePushTurnedOnSetsTheTeachersAlias() throws Exception {
		// The second seeded teacher, whose row has id 6.
		loginTeacher("13800000002");
		// Cleared first, so the assertion proves the switch is what set the alias.
		JPushInterface.alias = null;
		Activity settings = launch(new Intent().setClassName(app, TEACHER + "SettingActivity"));
		click(settings, R.id.my_notify_sign_switch_img);
		waitForToast("已开启");
		assertEquals("1", server.find("teachers", "id", "6").get("is_attend_notify").getAsString());
		// For teacher 6 the expected alias is t6.
		assertEquals("t6", JPushInterface.alias);
	}
}
