/*
 * Tests the parent growth fragment: today's sign slots and star counts for the chosen child,
 * switching to the second child, and the entries that open the other parent pages with that
 * child's position. A second test follows a parent with no child from the growth page through
 * BindChildActivity and back. Expected values come from the fake server's tables, and sign adds
 * rows to them before the fragment reloads.
 */
package com.talravio.school.parents;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.talravio.school.R;
import com.talravio.school.activity.parents.BindChildActivity;
import com.talravio.school.entity.GrowEntity;

import java.time.LocalDate;
import java.time.ZoneId;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class GrowTest extends ParentsTestBase {

	/**
	 * Reads from the fragment's root view, so the fragment must already have its view, as host
	 * provides.
	 */
	static String t(Fragment f, int id) {
		return ((TextView) f.getView().findViewById(id)).getText().toString();
	}

	/**
	 * Clicks, then takes the next intent the hosting activity started off the shadow's queue. It
	 * returns null when the click started nothing.
	 */
	static Intent tap(Fragment f, int id) {
		f.getView().findViewById(id).performClick();
		return shadowOf(f.getActivity()).getNextStartedActivity();
	}

	void sign(String stuId, String type, int hour, int minute) {
		// Epoch seconds for today at hour:minute in the local zone, stored as a string. For
		// example, sign("107", "2", 8, 20) records a sign at 08:20 today.
		long at = LocalDate.now().atTime(hour, minute).atZone(ZoneId.systemDefault()).toEpochSecond();
		JsonObject g = new JsonObject();
		g.addProperty("stu_id", stuId);
		g.addProperty("type", type);
		g.addProperty("createdtime", String.valueOf(at));
		server.table("signs").add(g);
	}

	@Test
	public void growthShowsTheChildsDayAndOpensItsPages() throws Exception {
		loginParent("13000000001");
		Fragment f = host("ParentsGrowFragment");
		// The fragment loads asynchronously, so the test waits on the first sign time before
		// reading any other field.
		waitUntil(() -> "07:50".equals(t(f, R.id.parents_grow_first_sign_time_tv)));
		assertEquals("陈小明", t(f, R.id.parents_grow_kids_tv));
		assertEquals(f.getString(R.string.sign_status_normal), t(f, R.id.parents_grow_first_sign_type));
		assertEquals("--:--", t(f, R.id.parents_grow_two_sign_time_tv));
		assertEquals(f.getString(R.string.not_sign), t(f, R.id.parents_grow_two_sign_type));
		assertEquals("(08:00-11:30)", t(f, R.id.parents_grow_time_am_tv));
		assertEquals("(13:30-16:30)", t(f, R.id.parents_grow_time_pm_tv));
		int total = 0, today = 0;
		// Mirrors the fragment's star counts. total adds every award's "starts" for student 101,
		// and today adds only awards with createdtime at or after local midnight. For example, 3
		// stars yesterday and 2 this morning give total 5 and today 2.
		long midnight = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toEpochSecond();
		for (JsonObject a : server.where("awards", "stu_id", "101")) {
			total += a.get("starts").getAsInt();
			if (a.get("createdtime").getAsLong() >= midnight) today += a.get("starts").getAsInt();
		}
		assertEquals(String.valueOf(total), t(f, R.id.parents_grow_sum_starts_tv));
		assertEquals(String.valueOf(today), t(f, R.id.parents_grow_today_starts_tv));

		// The second child: a late arrival and an early leave today.
		sign("107", "2", 8, 20);
		sign("107", "3", 15, 0);
		// The child switcher uses its own list, switch_class_pop_lv, not the kids_pop_lv that pick
		// reads, so it is driven directly here.
		f.getView().findViewById(R.id.parents_grow_kids_ll).performClick();
		ListView kids = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.switch_class_pop_lv);
		kids.performItemClick(kids.getAdapter().getView(1, null, kids), 1, 1);
		// The third slot is the last field asserted, so the test waits on it before checking the
		// others.
		waitUntil(() -> f.getString(R.string.sign_status_early).equals(t(f, R.id.parents_grow_three_sign_type)));
		assertEquals("陈小亮", t(f, R.id.parents_grow_kids_tv));
		assertEquals(f.getString(R.string.sign_status_late), t(f, R.id.parents_grow_two_sign_type));
		assertEquals("15:00", t(f, R.id.parents_grow_three_sign_time_tv));

		// pages[i] is what entries[i] opens. The award and sign "more" entries both open
		// ParentsNotifyActivity, and only intent_flag tells them apart: i - 3 gives 0 for awards
		// and 1 for signs.
		String[] pages = {"ParentsTaskListActivity", "ParentsExamListActivity", "ParentsTimeTableActivity", "ParentsNotifyActivity", "ParentsNotifyActivity"};
		int[] entries = {R.id.parents_grow_task_ll, R.id.parents_grow_score_ll, R.id.parents_grow_timetable_ll, R.id.parents_grow_award_more_ll, R.id.parents_grow_sign_more_ll};
		for (int i = 0; i < entries.length; i++) {
			Intent page = tap(f, entries[i]);
			assertEquals("com.talravio.school.activity.parents." + pages[i], page.getComponent().getClassName());
			// Position 1 is the second child, who is still the one selected.
			assertEquals(1, page.getIntExtra("intent_position", -1));
			if (i >= 3) {
				assertEquals(i - 3, page.getIntExtra("intent_flag", -1));
				GrowEntity shown = (GrowEntity) page.getSerializableExtra("growEntity");
				// The GrowEntity extra carries the same star total the fragment shows.
				assertEquals(t(f, R.id.parents_grow_sum_starts_tv), shown.getAward().get(0).getTotal_starts());
			}
		}
		assertEquals("com.talravio.school.activity.parents.NotifyAllActivity", tap(f, R.id.parents_grow_notify_iv).getComponent().getClassName());
	}

	@Test
	public void withoutAChildGrowthOffersBindingAndShowsTheBoundChild() throws Exception {
		loginParent("13000000003");
		Fragment f = host("ParentsGrowFragment");
		assertEquals(f.getString(R.string.grow_not_bind_child), t(f, R.id.parents_grow_kids_tv));
		// With no child bound, an entry first asks through a dialog. Confirming it starts
		// BindChildActivity instead of the page.
		f.getView().findViewById(R.id.parents_grow_score_ll).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_common_ok).performClick();
		Intent bind = shadowOf(f.getActivity()).getNextStartedActivity();
		assertEquals(BindChildActivity.class.getName(), bind.getComponent().getClassName());

		// The captured intent is launched as a real screen, so the binding runs through its own
		// search and bind requests.
		BindChildActivity b = launch(bind);
		((TextView) b.findViewById(R.id.bind_child_search_et)).setText("郑洁");
		click(b, R.id.bind_child_search_tv);
		ListView lv = b.findViewById(R.id.bind_child_listview);
		waitUntil(() -> lv.getAdapter().getCount() == 1);
		lv.getAdapter().getView(0, null, lv).findViewById(R.id.search_item_bind_tv).performClick();
		// The test never refreshes the fragment itself: the bound child's name has to arrive on
		// the growth page after the bind.
		waitUntil(() -> "郑洁".equals(t(f, R.id.parents_grow_kids_tv)));
	}
}
