/*
 * Tests the parent's leave requests: the list with its status and its entry to a new request, a
 * sick leave filed end to end, and the order in which the form refuses incomplete or inconsistent
 * input. The local pickDate confirms the dialog right away. seconds gives the epoch seconds that
 * the server row is expected to hold for a date.
 */
package com.talravio.school.parents;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.talravio.school.R;
import com.talravio.school.activity.parents.LeaveAddActivity;
import com.talravio.school.activity.parents.LeaveAddListActivity;
import com.talravio.school.view.DatePick.widget.WheelView;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class LeaveTest extends ParentsTestBase {

	/**
	 * Unlike the helper that returns the dialog, this one presses set, so the screen reacts to the
	 * date at once.
	 */
	static void pickDate(Activity a, int row, LocalDate d) {
		click(a, row);
		Dialog dlg = ShadowDialog.getLatestDialog();
		((WheelView) dlg.findViewById(R.id.new_year)).setCurrentItem(d.getYear() - 1950);
		((WheelView) dlg.findViewById(R.id.new_month)).setCurrentItem(d.getMonthValue() - 1);
		((WheelView) dlg.findViewById(R.id.new_day)).setCurrentItem(d.getDayOfMonth() - 1);
		dlg.findViewById(R.id.set).performClick();
	}

	static long seconds(LocalDate d) {
		// Local midnight in epoch seconds, which is what start_time and end_time should hold.
		return d.atStartOfDay(ZoneId.systemDefault()).toEpochSecond();
	}

	@Test
	public void leaveListShowsStatusAndOpensANewRequest() throws Exception {
		loginParent("13000000001");
		LeaveAddListActivity a = open(LeaveAddListActivity.class);
		ListView lv = a.findViewById(R.id.leave_list_listview);
		waitUntil(() -> lv.getAdapter().getCount() == 1);
		TextView status = lv.getAdapter().getView(0, null, lv).findViewById(R.id.leave_item_status);
		assertEquals(a.getString(R.string.leave_status_wait_approve), status.getText().toString());

		click(a, R.id.riv);
		ShadowActivity.IntentForResult add = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(LeaveAddActivity.class.getName(), add.intent.getComponent().getClassName());
		// The new request is started for a result with request code 10.
		assertEquals(10, add.requestCode);
	}

	@Test
	public void aSickLeaveIsFiledWithItsDayCount() throws Exception {
		loginParent("13000000001");
		LeaveAddActivity a = open(LeaveAddActivity.class);
		assertEquals("陈小明", text(a, R.id.leave_add_name));
		click(a, R.id.leave_add_name_ll);
		// In the child picker, row 1 is the second child, 107, as the server row shows below. In
		// the type picker, row 1 is stored as type "2".
		pick(1);
		click(a, R.id.leave_add_type_ll);
		pick(1);
		// Tomorrow to the day after next counts both ends. For example, the 10th to the 12th gives
		// 3 days.
		LocalDate start = LocalDate.now().plusDays(1), end = start.plusDays(2);
		pickDate(a, R.id.leave_add_start_time_ll, start);
		pickDate(a, R.id.leave_add_end_time_ll, end);
		assertEquals("3", text(a, R.id.leave_add_num));
		((EditText) a.findViewById(R.id.leave_add_reason)).setText("发烧");
		click(a, R.id.leave_add_submit);
		// Submitting finishes the screen after the server answers, so the test waits for that.
		waitUntil(a::isFinishing);

		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		List<JsonObject> mine = server.where("vacates", "stu_id", "107");
		assertEquals(1, mine.size());
		JsonObject v = mine.get(0);
		assertEquals("2", v.get("type").getAsString());
		assertEquals("3", v.get("day").getAsString());
		assertEquals("发烧", v.get("remark").getAsString());
		assertEquals(seconds(start), v.get("start_time").getAsLong());
		assertEquals(seconds(end), v.get("end_time").getAsLong());
	}

	@Test
	public void leaveChecksRefuseMissingFieldsAndWrongDates() throws Exception {
		loginParent("13000000001");
		LeaveAddActivity a = open(LeaveAddActivity.class);
		// The form checks in a fixed order (type, start time, then the dates, then the reason) and
		// shows one toast per submit.
		click(a, R.id.leave_add_submit);
		assertEquals(a.getString(R.string.add_leave_choose_type), ShadowToast.getTextOfLatestToast());
		click(a, R.id.leave_add_type_ll);
		pick(0);
		click(a, R.id.leave_add_submit);
		assertEquals(a.getString(R.string.add_leave_choose_start_time), ShadowToast.getTextOfLatestToast());

		// A start before today is refused, and the start field stays empty.
		pickDate(a, R.id.leave_add_start_time_ll, LocalDate.now().minusDays(1));
		assertEquals(a.getString(R.string.add_leave_toast_more_current_time), ShadowToast.getTextOfLatestToast());
		assertEquals("", text(a, R.id.leave_add_start_time));

		// Across the end of February of next year: both ends count.
		LocalDate start = LocalDate.of(LocalDate.now().getYear() + 1, 2, 26), end = LocalDate.of(start.getYear(), 3, 2);
		pickDate(a, R.id.leave_add_start_time_ll, start);
		// An end before the start is refused.
		pickDate(a, R.id.leave_add_end_time_ll, start.minusDays(1));
		assertEquals(a.getString(R.string.add_leave_toast_more_start_time), ShadowToast.getTextOfLatestToast());
		pickDate(a, R.id.leave_add_end_time_ll, end);
		// The count is DAYS.between plus one. In a common year, 26 Feb to 2 Mar is 4 days apart
		// and counts 5. In a leap year it is 5 apart and counts 6.
		assertEquals(String.valueOf(ChronoUnit.DAYS.between(start, end) + 1), text(a, R.id.leave_add_num));

		// A start moved past the chosen end is refused.
		pickDate(a, R.id.leave_add_start_time_ll, end.plusDays(1));
		assertEquals(a.getString(R.string.add_leave_toast_less_finish_time), ShadowToast.getTextOfLatestToast());
		click(a, R.id.leave_add_submit);
		assertEquals(a.getString(R.string.add_leave_reason), ShadowToast.getTextOfLatestToast());
		// No refused submit reached the server: the vacates table ends with two rows.
		assertEquals(2, server.table("vacates").size());
	}
}
