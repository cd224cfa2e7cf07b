/*
 * Tests for the teacher's exam results and leave approval screens against the seed server.
 * openExam logs in, waits for the two exams in the list, taps the one with the given title and
 * returns the parceled intent it started, which the tests check or launch. Score tests change rows
 * of the "scores" table before launching, then check order, colours and the "pushes" rows that
 * reminders create. The leave test approves a request and follows it into the processed tab that
 * processed finds.
 */
package com.talravio.school.teacher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.talravio.school.R;
import com.talravio.school.activity.teacher.ExamDetailActivity;
import com.talravio.school.activity.teacher.ExamDetailAllActivity;
import com.talravio.school.activity.teacher.ExamListActivity;
import com.talravio.school.activity.teacher.LeaveDetailActivity;
import com.talravio.school.activity.teacher.LeaveListActivity;
import com.talravio.school.entity.ExamEntity;
import com.talravio.school.view.IListView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class ExamLeaveTest extends TeacherTestBase {

	private Intent openExam(String title) throws Exception {
		loginTeacher("13800000001");
		ExamListActivity list = launch(new Intent(RuntimeEnvironment.getApplication(), ExamListActivity.class));
		IListView lv = list.findViewById(R.id.task_list_listview);
		// Both exams must be loaded before the titles are compared, or the loop would find no
		// rows.
		waitUntil(() -> lv.getAdapter().getCount() == 2);
		for (int i = 0; i < 2; i++) {
			if (title.equals(((TextView) row(lv, i).findViewById(R.id.exam_item_title)).getText().toString())) clickItem(lv, i);
		}
		return parceled(nextStarted(list));
	}

	@Test
	public void examListOpensTheSingleCourseOrTheFullTable() throws Exception {
		Intent single = openExam("语文单元测验");
		assertEquals(ExamDetailActivity.class.getName(), single.getComponent().getClassName());
		// The single-course screen gets the whole ExamEntity of exam 8 as a serializable extra.
		assertEquals("8", ((ExamEntity) single.getSerializableExtra("examEntity")).getId());
		assertEquals(ExamDetailAllActivity.class.getName(), openExam("期中考试").getComponent().getClassName());
	}

	@Test
	public void examScoresSortedFailsRedAndReminders() throws Exception {
		// Index 4 of exam 8's score rows belongs to 吴磊, and a decimal grade tests that sorting
		// handles it.
		server.where("scores", "e_id", "8").get(4).addProperty("grade", "55.5"); // 吴磊
		ExamDetailActivity a = launch(openExam("语文单元测验"));
		ListView lv = a.findViewById(R.id.exam_detail_lv);
		waitUntil(() -> lv.getAdapter().getCount() == 6);
		String[] grades = new String[6];
		for (int i = 0; i < 6; i++) grades[i] = ((TextView) row(lv, i).findViewById(R.id.exam_stu_item_exam)).getText().toString();
		// Grades are listed from highest to lowest, and 55.5 comes last.
		assertEquals("98 90 86 81 72 55.5", String.join(" ", grades));
		// 55.5 is drawn red while 72 is drawn gray.
		assertEquals(color(R.color.red_ff), textColor(row(lv, 5), R.id.exam_stu_item_exam));
		assertEquals(color(R.color.gray_1b), textColor(row(lv, 4), R.id.exam_stu_item_exam));
		// Row 1 already shows a reminder sent, from the seed data.
		assertEquals("已提醒", ((TextView) row(lv, 1).findViewById(R.id.exam_stu_item_send)).getText().toString());

		row(lv, 5).findViewById(R.id.exam_stu_item_send).performClick();
		waitForToast("提醒已发送");
		// One tap sends one push to that student and changes the row's label.
		assertEquals(1, server.where("pushes", "to_id", "105").size());
		assertEquals("已提醒", ((TextView) row(lv, 5).findViewById(R.id.exam_stu_item_send)).getText().toString());

		clickRight(a);
		// Reminding everyone brings exam 8's pushes to six, one per listed student. The right
		// button greys out afterwards.
		waitUntil(() -> server.where("pushes", "e_id", "8").size() == 6);
		waitUntil(() -> ((TextView) a.findViewById(R.id.rtv)).getCurrentTextColor() == color(R.color.gray_8a));
		assertEquals(1, server.where("pushes", "to_id", "101").size());
	}

	@Test
	public void fullScoreTableRanksByTotalAndRemindsAll() throws Exception {
		// Indexes into exam 7's score rows pick single subjects of single students, as the
		// trailing notes say.
		var scores = server.where("scores", "e_id", "7");
		scores.get(13).addProperty("grade", "75.5"); // 吴磊's maths
		scores.get(17).addProperty("grade", "缺考"); // 郑洁's English
		// The row is removed, so 孙浩 has no maths grade at all.
		server.table("scores").remove(scores.get(7)); // 孙浩 has no maths grade
		ExamDetailAllActivity a = launch(openExam("期中考试"));
		ListView lv = a.findViewById(R.id.exam_detail_lv);
		// Row 0 is the header, then one row per student.
		waitUntil(() -> lv.getAdapter().getCount() == 7);
		assertEquals("排名 姓名 语文 数学 英语 总分", cells(row(lv, 0)));
		assertEquals("1 周婷 96 91 93 280", cells(row(lv, 1)));
		assertEquals("4 吴磊 70 75.5 68 213.5", cells(row(lv, 4)));
		// A non-numeric grade is shown as it is and adds nothing: 88 + 84 = 172.
		assertEquals("5 郑洁 88 84 缺考 172", cells(row(lv, 5)));
		// A missing grade leaves an empty cell (hence the two spaces), and the total is 78 + 80 =
		// 158.
		assertEquals("6 孙浩 78  80 158", cells(row(lv, 6)));

		clickRight(a);
		waitForToast("提醒已发送");
		assertEquals(6, server.where("pushes", "e_id", "7").size());
	}

	/**
	 * Joins the texts of a row's cells with single spaces, so an empty cell shows as two spaces in
	 * a row.
	 */
	private static String cells(View row) {
		LinearLayout ll = row.findViewById(R.id.exam_stu_all_item_ll);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < ll.getChildCount(); i++) sb.append(i > 0 ? " " : "").append(((TextView) ll.getChildAt(i)).getText());
		return sb.toString();
	}

	@Test
	public void leaveApprovedMovesToProcessed() throws Exception {
		loginTeacher("13800000001");
		LeaveListActivity tabs = launch(new Intent(RuntimeEnvironment.getApplication(), LeaveListActivity.class));
		IListView pending = tabs.findViewById(R.id.leave_list_listview);
		waitUntil(() -> pending.getAdapter().getCount() == 1);
		assertEquals("陈小明", ((TextView) row(pending, 0).findViewById(R.id.leave_item_name)).getText().toString());
		clickItem(pending, 0);
		LeaveDetailActivity detail = launch(parceled(nextStarted(tabs)));
		assertEquals("病假", text(detail, R.id.leave_detail_type));

		click(detail, R.id.leave_detail_agree_ll);
		waitForToast("审批成功");
		// Approving sets the request's status to "2" on the server and closes the detail screen.
		assertEquals("2", server.find("vacates", "id", "1").get("status").getAsString());
		assertTrue(detail.isFinishing());
		// The pending list reloads without the approved request.
		waitUntil(() -> pending.getAdapter().getCount() == 0);

		click(tabs, R.id.leave_list_approved_ll);
		View frame = tabs.findViewById(R.id.leave_list_container);
		waitUntil(() -> processed(frame) != null && processed(frame).getAdapter().getCount() == 2);
		assertEquals("已同意", ((TextView) row(processed(frame), 0).findViewById(R.id.leave_item_status)).getText().toString());
	}

	/** The processed tab's list: the second list in the container once that tab was added. */
	private static IListView processed(View frame) {
		android.view.ViewGroup g = (android.view.ViewGroup) frame;
		// Returns null until the processed tab's view is the container's second child, so callers
		// can poll on it.
		return g.getChildCount() < 2 ? null : (IListView) g.getChildAt(1).findViewById(R.id.leave_list_listview);
	}
}
