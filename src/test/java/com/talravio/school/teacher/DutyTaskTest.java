/*
 * Tests for the teacher's duty roster and homework screens against the seed server. openRoster
 * logs a teacher in and polls until the roster's add tile starts the student picker. launchPicker
 * takes that started intent, keeps it for the later result and launches the picker itself. Results
 * go back by receiveResult with parceled intents, and rosterOf reads the server's "duty" table to
 * check what was saved. The homework tests open the form, pick classes through its dialog and set
 * a deadline by turning the year wheel.
 */
package com.talravio.school.teacher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.talravio.school.R;
import com.talravio.school.activity.teacher.DutyActivity;
import com.talravio.school.activity.teacher.DutyAddActivity;
import com.talravio.school.activity.teacher.TaskAddActivity;
import com.talravio.school.activity.teacher.TaskListActivity;
import com.talravio.school.view.DatePick.widget.WheelView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class DutyTaskTest extends TeacherTestBase {

	private DutyActivity openRoster(String tel) throws Exception {
		loginTeacher(tel);
		DutyActivity duty = launch(new Intent(RuntimeEnvironment.getApplication(), DutyActivity.class));
		GridView week1 = duty.findViewById(R.id.duty_week1_gv);
		// The tap is repeated on each poll until the students have loaded and the tap actually
		// starts the picker.
		waitUntil(() -> picker(duty, week1));
		return duty;
	}

	/** Taps week 1's "+" tile; true once the students have loaded and the picker was started. */
	private static boolean picker(DutyActivity duty, GridView week1) {
		// The last tile of week 1 is the "+" tile.
		row(week1, week1.getAdapter().getCount() - 1).findViewById(R.id.duty_item_add_icon_iv).performClick();
		// It peeks instead of taking, so the started intent is still queued when launchPicker
		// takes it.
		return shadowOf(duty).peekNextStartedActivityForResult() != null;
	}

	private static DutyAddActivity launchPicker(DutyActivity duty, Intent[] started) {
		// started works as an out parameter, and the caller later needs this intent to deliver the
		// picker's result.
		started[0] = shadowOf(duty).getNextStartedActivityForResult().intent;
		assertEquals(DutyAddActivity.class.getName(), started[0].getComponent().getClassName());
		return launch(parceled(started[0]));
	}

	private List<String> rosterOf(String cg, String week) {
		List<String> ids = new ArrayList<>();
		// Collects stu_id in table order for rows of class cg whose week matches. Both values are
		// compared as strings.
		for (JsonObject d : server.where("duty", "cg_id", cg)) if (week.equals(d.get("week").getAsString())) ids.add(d.get("stu_id").getAsString());
		return ids;
	}

	@Test
	public void dutyRosterAddThroughPickerDeleteInManageMode() throws Exception {
		// This teacher's class 22 has six students and none on duty, so all six remain.
		DutyActivity duty = openRoster("13800000003");
		Intent[] started = new Intent[1];
		DutyAddActivity pick = launchPicker(duty, started);
		assertEquals("全班共6人", text(pick, R.id.duty_add_sum_stu_tv));
		assertEquals("6", text(pick, R.id.duty_add_remain_tv));
		clickRight(pick);
		// Confirming with nobody picked is refused with a toast, and the picker stays open.
		waitForToast("请选择值日学生");
		GridView students = pick.findViewById(R.id.duty_add_gridview);
		clickItem(students, 0);
		clickItem(students, 1);
		// Picking two of six leaves 4.
		assertEquals("4", text(pick, R.id.duty_add_remain_tv));
		clickRight(pick);
		assertTrue(pick.isFinishing());
		// The picker's result is copied through parceled before delivery, as a real return would
		// pass it.
		shadowOf(duty).receiveResult(started[0], shadowOf(pick).getResultCode(), parceled(shadowOf(pick).getResultIntent()));
		waitForToast("操作成功");
		assertEquals(List.of("107", "108"), rosterOf("22", "1"));

		GridView week1 = duty.findViewById(R.id.duty_week1_gv);
		clickRight(duty); // manage
		assertEquals(android.view.View.VISIBLE, row(week1, 0).findViewById(R.id.duty_item_delete_iv).getVisibility());
		row(week1, 0).findViewById(R.id.duty_item_delete_iv).performClick();
		// After deleting the first student, week 1 shows the other student and the "+" tile.
		assertEquals(2, week1.getAdapter().getCount());
		clickRight(duty); // done: submits
		// The change reaches the server only when "done" is tapped, leaving 108 alone on week 1.
		waitUntil(() -> rosterOf("22", "1").equals(List.of("108")));
	}

	@Test
	public void pickerCountsRemainingAndSkipsStudentsOfOtherWeeks() throws Exception {
		DutyActivity duty = openRoster("13800000001"); // class 21: two students in week 1, one in each other week
		DutyAddActivity pick = launchPicker(duty, new Intent[1]);
		// Class 21's six students all have a week, so none remain at the start.
		assertEquals("0", text(pick, R.id.duty_add_remain_tv));
		GridView students = pick.findViewById(R.id.duty_add_gridview);
		clickItem(students, 2); // 孙浩, on week 2
		// A student on another week is not picked, so the count does not move.
		assertEquals("0", text(pick, R.id.duty_add_remain_tv));
		clickItem(students, 0); // 陈小明, on this week: unpicked
		assertEquals("1", text(pick, R.id.duty_add_remain_tv));
	}

	@Test
	public void aRefusedSaveReloadsTheRosterWithoutDoublingIt() throws Exception {
		DutyActivity duty = openRoster("13800000001");
		// Moving student 106 out of class 21 makes the server refuse the roster save with that
		// student's name.
		server.find("students", "id", "106").addProperty("cg_id", "22"); // 郑洁, on week 5, moved to another class
		clickRight(duty);
		clickRight(duty); // done: the save is refused and the roster reloaded
		waitForToast("郑洁不在该班级");
		waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
		// Two week 1 students and the "+" tile make 3. A reload that appended to the old list
		// would show more.
		assertEquals(3, ((GridView) duty.findViewById(R.id.duty_week1_gv)).getAdapter().getCount());
	}

	@Test
	public void homeworkListAndPublish() throws Exception {
		loginTeacher("13800000001");
		TaskListActivity list = launch(new Intent(RuntimeEnvironment.getApplication(), TaskListActivity.class));
		ListView lv = list.findViewById(R.id.task_list_listview);
		// This teacher has one homework before publishing.
		waitUntil(() -> lv.getAdapter().getCount() == 1);
		assertEquals("背诵课文第三课", ((android.widget.TextView) row(lv, 0).findViewById(R.id.task_item_content)).getText().toString());
		click(list, R.id.riv);
		Intent started = shadowOf(list).getNextStartedActivityForResult().intent;
		TaskAddActivity add = launch(parceled(started));

		click(add, R.id.task_add_class);
		Dialog classes = ShadowDialog.getLatestDialog();
		ListView classList = classes.findViewById(R.id.class_pop_lv);
		row(classList, 0).findViewById(R.id.class_item_name).performClick();
		row(classList, 1).findViewById(R.id.class_item_name).performClick();
		classes.findViewById(R.id.set).performClick();
		// The chosen classes are joined with " 、" in pick order, and the subject fills in as 语文.
		assertEquals("三年级一班 、三年级二班", text(add, R.id.task_add_class));
		assertEquals("语文", text(add, R.id.task_add_subject));
		// Seconds since the epoch, to match the server's end_time.
		long before = System.currentTimeMillis() / 1000;
		pickDeadline(add, 1);
		((EditText) add.findViewById(R.id.task_add_task_content)).setText("预习第四课");
		click(add, R.id.task_add_submit);
		waitForToast("作业发布成功");
		List<JsonObject> rows = server.where("homework", "remark", "预习第四课");
		// One homework row is written per chosen class, so two classes give two rows.
		assertEquals(2, rows.size());
		assertTrue(Long.parseLong(rows.get(0).get("end_time").getAsString()) > before);
		assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());

		shadowOf(list).receiveResult(started, Activity.RESULT_OK, null);
		// The returned RESULT_OK makes the list reload with the two new rows, giving 3.
		waitUntil(() -> lv.getAdapter().getCount() == 3);
	}

	/** Opens the deadline picker, moves the year by years from this one and confirms. */
	private static Dialog pickDeadline(TaskAddActivity add, int years) {
		click(add, R.id.task_add_finish_time);
		Dialog d = ShadowDialog.getLatestDialog();
		((WheelView) d.findViewById(R.id.new_year)).setCurrentItem(Calendar.getInstance().get(Calendar.YEAR) + years - 1950);
		d.findViewById(R.id.set).performClick();
		return d;
	}

	@Test
	public void homeworkFormRefusesMissingFieldsAndPastDeadline() throws Exception {
		loginTeacher("13800000001");
		TaskAddActivity add = launch(new Intent(RuntimeEnvironment.getApplication(), TaskAddActivity.class));
		// Submitting empty checks the class first, then the deadline, then the content, one toast
		// at a time.
		click(add, R.id.task_add_submit);
		waitForToast("请选择班级");
		click(add, R.id.task_add_class);
		Dialog classes = ShadowDialog.getLatestDialog();
		row(classes.findViewById(R.id.class_pop_lv), 0).findViewById(R.id.class_item_name).performClick();
		classes.findViewById(R.id.set).performClick();
		click(add, R.id.task_add_submit);
		waitForToast("请选择截止时间");
		Dialog past = pickDeadline(add, -1);
		waitForToast("所选时间须晚于当前时间");
		// A past year is refused with a toast, leaving the dialog open and the field empty, so it
		// is cancelled by hand.
		assertTrue(past.isShowing());
		assertEquals("", text(add, R.id.task_add_finish_time));
		past.cancel();
		pickDeadline(add, 1);
		click(add, R.id.task_add_submit);
		waitForToast("请输入作业内容");
		// Nothing was published, so the table still holds the seed's three rows.
		assertEquals(3, server.table("homework").size());
	}
}
