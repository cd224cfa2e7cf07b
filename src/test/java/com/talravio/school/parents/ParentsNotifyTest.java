package com.talravio.school.parents;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.talravio.school.R;
import com.talravio.school.activity.parents.ParentsNotifyActivity;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** A child's attendance by month and awards by day, as the growth page's "more" entries open them. */
public class ParentsNotifyTest extends ChildScreensTestBase {

	private Activity open(String phone, int flag) throws Exception {
		loginParent(phone);
		return launch(new Intent(RuntimeEnvironment.getApplication(), ParentsNotifyActivity.class)
				.putExtra("intent_position", 0).putExtra("intent_flag", flag));
	}

	@Test
	public void attendanceOfAMonth() throws Exception {
		server.table("signs").clear();
		LocalDateTime today = LocalDate.now().atTime(7, 50);
		sign("1", today);
		sign("1", today.plusHours(9));
		sign("2", today.plusMinutes(22)).addProperty("remark", "看病");
		sign("3", today.plusHours(3));
		sign("1", today.minusYears(1));
		Activity a = open("13000000001", 1);
		ListView days = a.findViewById(R.id.parents_notify_sign_listview);
		waitUntil(() -> "2".equals(text(a, R.id.sign_normal_num_tv)) && days.getAdapter().getCount() == 1);
		assertEquals("1", text(a, R.id.sign_late_num_tv));
		assertEquals("1", text(a, R.id.sign_early_num_tv));
		assertEquals(2, inner(days).getAdapter().getCount());

		click(a, R.id.sign_late_num_tv);
		waitUntil(() -> inner(days).getAdapter().getCount() == 1);
		assertEquals("08:12", rowText(inner(days), 0, R.id.notify_sign_item_time));
		assertEquals("看病", rowText(inner(days), 0, R.id.notify_sign_item_remark));

		// The same month a year ago holds the one older clock-in.
		pickDate(a, R.id.parents_notify_date_iv, LocalDate.now().minusYears(1)).findViewById(R.id.set).performClick();
		waitUntil(() -> "0".equals(text(a, R.id.sign_late_num_tv)));
		assertEquals("1", text(a, R.id.sign_normal_num_tv));
	}

	@Test
	public void awardsOfADay() throws Exception {
		Activity a = open("13000000001", 0);
		ListView days = a.findViewById(R.id.parents_notify_award_listview);
		waitUntil(() -> days.getAdapter().getCount() == 1);
		assertEquals("5", text(a, R.id.parents_notify_award_sum_starts_tv));
		assertEquals("2", text(a, R.id.parents_notify_award_today_starts_tv));
		View award = inner(days).getAdapter().getView(0, null, inner(days));
		assertEquals("李强", rowText(inner(days), 0, R.id.notify_award_item_teacher_name));
		assertEquals("作业认真", rowText(inner(days), 0, R.id.notify_award_item_remark));
		assertEquals(2, ((LinearLayout) award.findViewById(R.id.notify_award_item_start_ll)).getChildCount());

		pickDate(a, R.id.parents_notify_date_iv, LocalDate.now().minusDays(2)).findViewById(R.id.set).performClick();
		waitUntil(() -> "3".equals(text(a, R.id.parents_notify_award_today_starts_tv)));
		assertEquals("5", text(a, R.id.parents_notify_award_sum_starts_tv));
		assertEquals("王芳", rowText(inner(days), 0, R.id.notify_award_item_teacher_name));
	}

	@Test
	public void withNoChildBoundTheParentIsOfferedToBindOne() throws Exception {
		Activity a = open("13000000003", 0);
		waitUntil(() -> ShadowDialog.getLatestDialog() != null);
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_common_ok).performClick();
		assertEquals("com.talravio.school.activity.parents.BindChildActivity",
				nextStarted(a).getComponent().getClassName());

		// Once a child is bound elsewhere, the screen shows that child's awards.
		JsonObject binding = new JsonObject();
		binding.addProperty("sp_id", "504");
		binding.addProperty("stu_id", "101");
		binding.addProperty("p_id", "13");
		server.table("stu_patr").add(binding);
		loginParent("13000000003");
		a.sendBroadcast(new Intent("com.talravio.school.parents.bind.child.broadcast"));
		waitUntil(() -> "5".equals(text(a, R.id.parents_notify_award_sum_starts_tv)));
		assertEquals("陈小明", text(a, R.id.parents_notify_kids_tv));
	}

	private JsonObject sign(String type, LocalDateTime at) {
		JsonObject g = new JsonObject();
		g.addProperty("stu_id", "101");
		g.addProperty("type", type);
		g.addProperty("remark", "");
		g.addProperty("createdtime", "" + at.atZone(ZoneId.systemDefault()).toEpochSecond());
		server.table("signs").add(g);
		return g;
	}

	/** The records list of the first day. */
	private static ListView inner(ListView days) {
		return days.getAdapter().getView(0, null, days).findViewById(R.id.parents_notify_sign_item_listview);
	}
}
