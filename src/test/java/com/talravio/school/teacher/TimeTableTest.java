/*
 * Tests that the class and personal timetables place each course by period and weekday, and
 * highlight the current lesson in today's column. A @Before step moves the default time zone so
 * that today falls on a weekday, and @After restores it. schedule() replaces the server's periods
 * and today's row for class 21, so the end times alone decide which lesson is current. In each
 * list, row 0 is the weekday header and rows 1 onward are the periods.
 */
package com.talravio.school.teacher;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.talravio.school.R;
import com.talravio.school.activity.teacher.TimeTableActivity;
import com.talravio.school.activity.teacher.TimeTableMyActivity;
import com.talravio.school.core.util.DateUtil;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class TimeTableTest extends TeacherTestBase {

	/**
	 * Saved before any change, so that restoreZone can put it back for later tests.
	 */
	private final TimeZone zone = TimeZone.getDefault();
	/** Today's column (Monday = 1). */
	private int column;

	/** The timetables hold Monday to Friday only: the default zone is moved (at most a day) so that today is one of them. */
	@Before
	public void onAWeekday() {
		DateUtil.formatDate(0); // its formats keep the zone they were made in
		// Tries GMT first, then the two offsets furthest from it, and keeps the first zone whose
		// current day is Monday to Friday.
		for (String id : new String[] {"GMT", "GMT-23:59", "GMT+23:59"}) {
			int day = Calendar.getInstance(TimeZone.getTimeZone(id)).get(Calendar.DAY_OF_WEEK);
			if (day != Calendar.SATURDAY && day != Calendar.SUNDAY) {
				TimeZone.setDefault(TimeZone.getTimeZone(id));
				// DAY_OF_WEEK counts Sunday as 1, so Monday (2) becomes column 1 and Friday (6)
				// column 5.
				column = day - 1;
				return;
			}
		}
	}

	@After
	public void restoreZone() {
		TimeZone.setDefault(zone);
	}

	/** Periods ending at the given times today ("24:00" = midnight tonight); class 21 has lessons today only. */
	private void schedule(String courses, String... ends) {
		server.table("periods").clear();
		for (int i = 0; i < ends.length; i++) {
			server.table("periods").add(com.google.gson.JsonParser.parseString("{\"ct_id\":\"" + (i + 1) + "\",\"sequence\":\"" + (i + 1)
					+ "\",\"start_time\":\"00:00\",\"end_time\":\"" + ends[i] + "\"}").getAsJsonObject());
		}
		server.table("timetable").clear();
		server.table("timetable").add(com.google.gson.JsonParser.parseString("{\"cg_id\":\"21\",\"week\":\"" + column
				+ "\",\"courses\":\"" + courses + "\"}").getAsJsonObject());
	}

	private TimeTableActivity open() throws Exception {
		loginTeacher("13800000001");
		TimeTableActivity a = launch(new Intent(RuntimeEnvironment.getApplication(), TimeTableActivity.class));
		ListView lv = a.findViewById(R.id.timetable_lv);
		// More than one row means the periods arrived after the header row.
		waitUntil(() -> lv.getAdapter().getCount() > 1);
		return a;
	}

	/**
	 * Returns child column of a row's item layout. The header row has Monday at child 1, so a
	 * child's index equals its weekday number.
	 */
	private static View cell(ListView lv, int row, int column) {
		return ((LinearLayout) row(lv, row).findViewById(R.id.exam_stu_all_item_ll)).getChildAt(column);
	}

	private static String cellText(ListView lv, int row, int column) {
		View c = cell(lv, row, column);
		return ((TextView) c.findViewById(R.id.course_name_tv)).getText() + "/" + ((TextView) c.findViewById(R.id.teacher_name_tv)).getText();
	}

	/** The rows whose cell in today's column is shown as the current lesson. */
	private String highlighted(ListView lv) {
		StringBuilder sb = new StringBuilder();
		for (int r = 1; r < lv.getAdapter().getCount(); r++) {
			if (textColor(cell(lv, r, column), R.id.course_name_tv) == color(R.color.white)) sb.append(r);
		}
		return sb.toString();
	}

	@Test
	public void classAndMyTimetableHighlightTheCurrentLesson() throws Exception {
		// Period 1 ended at midnight this morning while periods 2 and 3 end at midnight tonight,
		// so period 2 is the first not yet over and is the one highlighted.
		schedule("3 3 4", "00:00", "24:00", "24:00");
		TimeTableActivity a = open();
		ListView lv = a.findViewById(R.id.timetable_lv);
		assertEquals(4, lv.getAdapter().getCount());
		assertEquals("周一", ((TextView) ((LinearLayout) row(lv, 0)).getChildAt(1)).getText().toString());
		assertEquals("语文/王芳", cellText(lv, 2, column));
		assertEquals("数学/李强", cellText(lv, 3, column));
		assertEquals("2", highlighted(lv));

		clickRight(a);
		Intent started = nextStarted(a);
		assertEquals(TimeTableMyActivity.class.getName(), started.getComponent().getClassName());
		// The started intent carries the rows. parceled() hands the screen copies of them, as a
		// device would.
		TimeTableMyActivity my = launch(parceled(started));
		ListView mine = my.findViewById(R.id.timetable_lv);
		assertEquals("三年级一班/语文", cellText(mine, 2, column));
		// This teacher has no lesson in period 3, so both of its texts are empty.
		assertEquals("/", cellText(mine, 3, column));
		assertEquals("2", highlighted(mine));

		// opened without rows, it fetches them
		ListView fetched = launch(new Intent(RuntimeEnvironment.getApplication(), TimeTableMyActivity.class)).findViewById(R.id.timetable_lv);
		waitUntil(() -> fetched.getAdapter().getCount() == 4);
		assertEquals("三年级一班/语文", cellText(fetched, 2, column));
	}

	@Test
	public void beforeTheFirstPeriodEndsTheNextLessonTodayIsCurrent() throws Exception {
		// Periods 1 and 2 carry 0 and only period 3 names a course, so while period 1 is still
		// running the highlight lands on row 3.
		schedule("0 0 5", "24:00", "24:00", "24:00");
		ListView lv = open().findViewById(R.id.timetable_lv);
		assertEquals("3", highlighted(lv));
	}
}
