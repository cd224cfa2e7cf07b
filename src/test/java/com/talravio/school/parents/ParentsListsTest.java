/*
 * Tests the three child pages that the growth page opens: homework, exam results and timetable.
 * Each is launched with intent_position for the first child and then switched to the second
 * through the shared picker. Expected rows come from the fake server's tables. The last test
 * replaces the periods and timetable tables to check that today's column is highlighted.
 */
package com.talravio.school.parents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.talravio.school.R;
import com.talravio.school.activity.parents.ParentsExamListActivity;
import com.talravio.school.activity.parents.ParentsTaskListActivity;
import com.talravio.school.activity.parents.ParentsTimeTableActivity;
import com.talravio.school.view.HorizontalListView;

import java.time.LocalDate;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** A parent's homework, exam results and timetable of a child, as the growth page opens them. */
public class ParentsListsTest extends ChildScreensTestBase {

	private Activity open(Class<?> screen) throws Exception {
		loginParent("13000000001");
		// Position 0 is the first bound child of parent 13000000001.
		return launch(new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("intent_position", 0));
	}

	@Test
	public void homeworkOfEachChild() throws Exception {
		Activity a = open(ParentsTaskListActivity.class);
		ListView list = a.findViewById(R.id.task_list_listview);
		// The first child has two homework rows.
		waitUntil(() -> list.getAdapter().getCount() == 2);
		assertEquals("完成练习册第12页", rowText(list, 0, R.id.task_item_content));
		assertEquals("李强", rowText(list, 0, R.id.task_item_cls));
		assertEquals("数学", rowText(list, 0, R.id.task_item_profession));

		click(a, R.id.parents_task_list_kids_ll);
		pick(1);
		waitUntil(() -> list.getAdapter().getCount() == 1);
		assertEquals("陈小亮", text(a, R.id.parents_task_list_kids_tv));
		assertEquals("抄写单词表", rowText(list, 0, R.id.task_item_content));

		// Logging in again replaces the saved parent, and the screen is launched with no
		// intent_position extra. It lists nothing.
		loginParent("13000000003"); // no child bound
		Activity none = launch(new Intent(RuntimeEnvironment.getApplication(), ParentsTaskListActivity.class));
		assertEquals(0, ((ListView) none.findViewById(R.id.task_list_listview)).getAdapter().getCount());
	}

	@Test
	public void examResultsGroupedByExamAndFilteredByCourse() throws Exception {
		Activity a = open(ParentsExamListActivity.class);
		ListView list = a.findViewById(R.id.exam_list_listview);
		waitUntil(() -> list.getAdapter().getCount() == 2);
		// Newest first: the Chinese quiz alone, then the mid-term's three course rows as one exam.
		assertEquals("语文单元测验", rowText(list, 0, R.id.exam_item_title));
		assertEquals("90", rowText(list, 0, R.id.single_score_tv));
		View midTerm = list.getAdapter().getView(1, null, list);
		assertEquals(View.VISIBLE, midTerm.findViewById(R.id.parents_exam_item_all_ll).getVisibility());
		// The mid-term row sums its course scores to 275 and shows the class rank.
		assertEquals("275", ((TextView) midTerm.findViewById(R.id.all_sum_score_tv)).getText().toString());
		assertEquals("2", ((TextView) midTerm.findViewById(R.id.all_class_rank_tv)).getText().toString());
		assertEquals(3, ((HorizontalListView) midTerm.findViewById(R.id.parents_exam_item_course_lv)).getAdapter().getCount());

		// Courses: all, 语文, 数学, 英语, 体育, unified.
		click(a, R.id.parents_exam_list_course_filter_iv);
		// Index 3 in that order is 英语, so only English results remain.
		pick(3);
		waitUntil(() -> list.getAdapter().getCount() == 1);
		assertEquals("英语", rowText(list, 0, R.id.single_subject_tv));
		assertEquals("95", rowText(list, 0, R.id.single_score_tv));

		click(a, R.id.parents_exam_list_kids_ll);
		pick(1);
		// Switching the child keeps the English filter, so the second child's English quiz is
		// listed.
		waitUntil(() -> "英语单元测验".equals(rowText(list, 0, R.id.exam_item_title)));
		assertEquals("94", rowText(list, 0, R.id.single_score_tv));

		// No child chosen (-1): nothing is asked for, and the screen says so.
		Activity none = launch(new Intent(RuntimeEnvironment.getApplication(), ParentsExamListActivity.class).putExtra("intent_position", -1));
		// With position -1 the child label shows the "not bound" text.
		assertEquals(none.getString(R.string.toast_not_bind_kids), text(none, R.id.parents_exam_list_kids_tv));
	}

	@Test
	public void timetableOfEachChild() throws Exception {
		Activity a = open(ParentsTimeTableActivity.class);
		ListView list = a.findViewById(R.id.timetable_lv);
		// The rows are a header plus one row per period, so seven rows means six periods. The
		// one-period table below gives two rows.
		waitUntil(() -> list.getAdapter().getCount() == 7);
		assertEquals("语文 王芳", cell(list, 1, 1));
		assertEquals("英语 张敏", cell(list, 3, 1));

		click(a, R.id.parents_timetable_list_kids_ll);
		pick(1);
		waitUntil(() -> "数学 李强".equals(cell(list, 1, 1)));
	}

	@Test
	public void theCurrentLessonIsTodaysColumn() throws Exception {
		// One lesson period lasting all day, with a lesson only today (on Monday at weekends).
		int today = LocalDate.now().getDayOfWeek().getValue();
		server.table("periods").clear();
		server.table("periods").add(obj("ct_id", "1", "sequence", "1", "start_time", "00:00", "end_time", "24:00"));
		server.table("timetable").clear();
		server.table("timetable").add(obj("cg_id", "21", "week", "" + (today <= 5 ? today : 1), "courses", "3"));
		Activity a = open(ParentsTimeTableActivity.class);
		ListView list = a.findViewById(R.id.timetable_lv);
		// A header plus the single period.
		waitUntil(() -> list.getAdapter().getCount() == 2);
		ViewGroup row = (ViewGroup) list.getAdapter().getView(1, null, list).findViewById(R.id.exam_stu_all_item_ll);
		int white = ContextCompat.getColor(a, R.color.white);
		for (int day = 1; day <= 5; day++) {
			TextView course = row.getChildAt(day).findViewById(R.id.course_name_tv);
			// Only the column for today is drawn in white. At weekends, today is 6 or 7, so no
			// column is white.
			assertEquals("day " + day, day == today, course.getCurrentTextColor() == white);
		}
		// At weekends the course check is skipped, since no column is today's.
		assertTrue(today > 5 || "语文".equals(((TextView) row.getChildAt(today).findViewById(R.id.course_name_tv)).getText()));
	}

	private static String cell(ListView list, int period, int day) {
		// Within a period row, child `day` is that weekday's cell, so day 1 is Monday and child 0
		// is not a day.
		View c = ((ViewGroup) list.getAdapter().getView(period, null, list).findViewById(R.id.exam_stu_all_item_ll)).getChildAt(day);
		return ((TextView) c.findViewById(R.id.course_name_tv)).getText() + " " + ((TextView) c.findViewById(R.id.teacher_name_tv)).getText();
	}

	private static JsonObject obj(String... kv) {
		JsonObject o = new JsonObject();
		// The arguments are read as key, value pairs. An odd count leaves a key without a value,
		// and kv[i + 1] then throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < kv.length; i += 2) o.addProperty(kv[i], kv[i + 1]);
		return o;
	}
}
