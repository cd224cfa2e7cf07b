/*
 * Robolectric tests for the teacher's star-award board and its award details screen, run against
 * the test server's seeded tables. Most tests log in a teacher and host the award fragment through
 * board(), which waits until the class's six students are listed. The details screen is either
 * started from a tapped board row or built directly from a bare student by awardPage(). Assertions
 * read the rows the screen's own adapter builds, and saved awards are looked up in the server's
 * awards table by their remark.
 */
package com.talravio.school.teacher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.talravio.school.R;
import com.talravio.school.activity.teacher.AwardDetailsActivity;
import com.talravio.school.entity.StudentEntity;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class TeacherAwardTest extends TeacherTestBase {

	/**
	 * Counts data rows only. Once a list has footers, its adapter's count includes them, so six
	 * students plus one footer gives 7 - 1 = 6.
	 */
	private static int shown(ListView list) {
		return list.getAdapter().getCount() - list.getFooterViewsCount();
	}

	/**
	 * Returns the resource id the rank image's drawable was created from, read through the
	 * Robolectric shadow, so tests compare R.drawable ids rather than pixels.
	 */
	private static int medal(View row) {
		return shadowOf(((ImageView) row.findViewById(R.id.award_item_rank_img)).getDrawable()).getCreatedFromResId();
	}

	/**
	 * Set by board() and read by the test afterwards. It is only valid once board() has run.
	 */
	private View root;

	/**
	 * Logs in the seeded teacher, hosts the award fragment and blocks until six students are
	 * loaded, so a test never reads rows while the fetch is still in flight.
	 */
	private ListView board() throws Exception {
		loginTeacher("13800000001");
		root = host("TeacherAwardFragment", null).getView();
		ListView list = root.findViewById(R.id.teacher_award_listview);
		waitUntil(() -> shown(list) == 6);
		return list;
	}

	@Test
	public void boardRanksTheClassByStarsSwitchesClassRefreshesAndOpensNotices() throws Exception {
		ListView list = board();
		assertEquals("三年级一班", text(root, R.id.teacher_award_grade_tv));
		assertEquals("陈小明", text(row(list, 0), R.id.award_item_name_tv));
		assertEquals("5", text(row(list, 0), R.id.award_item_star_num_tv));
		assertEquals(R.drawable.icon_firstprize, medal(row(list, 0)));
		assertEquals(R.drawable.icon_thirdprizex, medal(row(list, 2)));
		// The fourth place gets no medal assertion; its rank is read from the text field instead.
		assertEquals("4", text(row(list, 3), R.id.award_item_rank_tv));

		// Tapping the grade header opens a popup listing classes. Item 1 is the second class, and
		// choosing it reloads the board for that class.
		root.findViewById(R.id.teacher_award_grade_ll).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ListView classes = popup.getContentView().findViewById(R.id.switch_class_pop_lv);
		classes.performItemClick(null, 1, 1);
		waitUntil(() -> "陈小亮".equals(text(row(list, 0), R.id.award_item_name_tv)));
		assertEquals("三年级二班", text(root, R.id.teacher_award_grade_tv));

		// Inserts a 9-star award straight into the server table. The student rises to the top only
		// because the pull-to-refresh below fetches the board again.
		JsonObject award = new JsonObject();
		award.addProperty("stu_id", "112");
		award.addProperty("starts", "9");
		server.table("awards").add(award);
		pull(root.findViewById(R.id.teacher_award_scrollview), false);
		waitUntil(() -> "罗雪".equals(text(row(list, 0), R.id.award_item_name_tv)));

		root.findViewById(R.id.teacher_award_notify_iv).performClick();
		Intent notices = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(TEACHER + "TeacherNotifyActivity", notices.getComponent().getClassName());
	}

	@Test
	public void awardingStarsAndACommentRaisesTheStudentsTotalOnTheBoard() throws Exception {
		ListView list = board();
		// Row 2 is the third-ranked student, id 103, whose details screen shows a total of 1 star.
		list.performItemClick(row(list, 2), 2, 2);
		Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		AwardDetailsActivity award = Robolectric.buildActivity(AwardDetailsActivity.class, open).setup().get();
		assertEquals("孙浩", text(award, R.id.award_detail_student_name_tv));
		assertEquals("1", text(award, R.id.award_detail_star_sum_tv));

		// The fourth star selects four stars, saved below as starts = 4, which brings the total to
		// 1 + 4 = 5.
		click(award, R.id.award_detail_star_4);
		((EditText) award.findViewById(R.id.award_detail_comment_et)).setText("坚持晨读");
		click(award, R.id.award_detail_submit_tv);
		waitForToast("奖励成功");
		assertTrue(award.isFinishing());
		// The new row is found by its unique remark. t_id 5 is the logged-in teacher's id, the
		// same id the settings tests look up.
		JsonObject saved = server.find("awards", "remark", "坚持晨读");
		assertEquals("103", saved.get("stu_id").getAsString());
		assertEquals("5", saved.get("t_id").getAsString());
		assertEquals("4", saved.get("starts").getAsString());
		// 103 now has 5 stars like 101 and comes second
		waitUntil(() -> "孙浩".equals(text(row(list, 1), R.id.award_item_name_tv)));
		assertEquals("5", text(row(list, 1), R.id.award_item_star_num_tv));
	}

	@Test
	public void searchMatchesNamePinyinPrefixOrNumberAndMedalsFollowTheRank() throws Exception {
		ListView list = board();
		EditText search = root.findViewById(R.id.search_student_et);
		// Filtering is asserted with no wait, so the list must update while the text is being set.
		search.setText("刘");
		assertEquals(1, shown(list));
		// The medal follows the overall rank, not the filtered position: the single match keeps
		// its second-place medal.
		assertEquals(R.drawable.icon_secondprize, medal(row(list, 0)));
		// An upper-case pinyin prefix matches as well as the name does.
		search.setText("SUN");
		assertEquals("孙浩", text(row(list, 0), R.id.award_item_name_tv));
		assertEquals(R.drawable.icon_thirdprizex, medal(row(list, 0)));
		// A student number also matches. The rank text shows 5, the student's place on the whole
		// board.
		search.setText("2017005");
		assertEquals(1, shown(list));
		assertEquals("5", text(row(list, 0), R.id.award_item_rank_tv));
		// The tapped student reaches the details screen as the serializable extra
		// ToDayAwardEntity.
		list.performItemClick(row(list, 0), 0, 0);
		StudentEntity picked = (StudentEntity) shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()
				.getSerializableExtra("ToDayAwardEntity");
		assertEquals("吴磊", picked.getName());
		search.setText("");
		assertEquals(6, shown(list));
	}

	/**
	 * Builds the details screen from a student with only id and rank set, passed under the same
	 * extra the board uses, so no board fetch is needed. The values are pasted into the JSON
	 * unescaped.
	 */
	private AwardDetailsActivity awardPage(String stuId, String rank) throws Exception {
		loginTeacher("13800000001");
		StudentEntity student = new Gson().fromJson("{\"id\":\"" + stuId + "\",\"rank\":\"" + rank + "\"}", StudentEntity.class);
		return Robolectric.buildActivity(AwardDetailsActivity.class,
				new Intent().putExtra("ToDayAwardEntity", student)).setup().get();
	}

	@Test
	public void anAwardNeedsStarsOrAComment() throws Exception {
		// Rank 2 shows the second-place flag image. Submitting with neither a star nor a comment
		// gives a toast, and the awards table keeps its five seeded rows.
		AwardDetailsActivity award = awardPage("102", "2");
		assertEquals(R.drawable.icon_secondprize,
				shadowOf(((ImageView) award.findViewById(R.id.award_detail_rank_flag_img)).getDrawable()).getCreatedFromResId());
		click(award, R.id.award_detail_submit_tv);
		assertEquals("请选择星星或填写评语", ShadowToast.getTextOfLatestToast());
		assertEquals(5, server.table("awards").size());
	}

	@Test
	public void anUnrankedStudentShowsTheRankAsText() throws Exception {
		// Rank 0 gets no flag image; the value appears as text in the rank field.
		assertEquals("0", text(awardPage("101", "0"), R.id.award_detail_rank_tv));
	}

	@Test
	public void aRefusedAwardShowsTheServersReasonAndStaysOpen() throws Exception {
		// Student 999 is not in the seed, so the server refuses the award. Its message is shown as
		// the toast and the screen stays open.
		AwardDetailsActivity award = awardPage("999", "2");
		click(award, R.id.award_detail_star_2);
		click(award, R.id.award_detail_submit_tv);
		waitForToast("学生不存在");
		assertFalse(award.isFinishing());
	}
}
