/*
 * Tests the all-notices screen that a parent opens from the growth page. It covers order and the
 * full text of a long notice, an approval notice leading to the leave list, paging by ten, pull to
 * refresh, and filtering by day. notice adds rows to the fake server's notices table before the
 * screen loads.
 */
package com.talravio.school.parents;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.talravio.school.R;
import com.talravio.school.view.DatePick.widget.WheelView;

import java.time.LocalDate;
import java.time.ZoneId;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** All school notices as a parent reads them from the growth page's bell. */
public class NotifyAllTest extends ChildScreensTestBase {

	private Activity open(String phone) throws Exception {
		// Logs the parent in first, so the screen loads that parent's notices.
		loginParent(phone);
		// Named by text: the screen joins the build with the parent's leave list it opens.
		return launch(new Intent().setClassName(RuntimeEnvironment.getApplication(),
				"com.talravio.school.activity.parents.NotifyAllActivity"));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // lays the long text out in lines
	public void noticesNewestFirstAndALongOneInFull() throws Exception {
		// Sixty copies of one sentence: the array holds 60 NUL characters, and each one is
		// replaced by the sentence.
		String text = new String(new char[60]).replace("\0", "学校运动会定于下周举行。");
		notice(7, LocalDate.now(), "1", text);
		Activity a = open("13000000001");
		ListView list = a.findViewById(R.id.notify_list_listview);
		waitUntil(() -> list.getAdapter().getCount() == 5);
		assertEquals("今天下午放学后开展大扫除。", rowText(list, 1, R.id.notify_all_item_remark_tv));
		// Only the first laid-out row is waited on, until its click view shows. Layout is real
		// under NATIVE graphics mode.
		waitUntil(() -> list.getChildCount() > 0 && list.getChildAt(0).findViewById(R.id.notify_all_item_click_tv).getVisibility() == View.VISIBLE);
		list.getChildAt(0).findViewById(R.id.notify_all_item_click_tv).performClick();
		// The detail screen gets the whole text in the "content" extra and shows it unchanged.
		Intent detail = nextStarted(a);
		assertEquals(text, detail.getStringExtra("content"));
		assertEquals(text, text(launch(detail), R.id.notify_detail_tv));
	}

	@Test
	public void anApprovalNoticeOpensTheParentsLeaves() throws Exception {
		Activity a = open("13000000002");
		ListView list = a.findViewById(R.id.notify_list_listview);
		waitUntil(() -> list.getAdapter().getCount() == 5);
		// For this parent, row 1 is the notice that leads to the leave list.
		list.getAdapter().getView(1, null, list).findViewById(R.id.notify_all_item_click_tv).performClick();
		assertEquals("com.talravio.school.activity.parents.LeaveAddListActivity", nextStarted(a).getComponent().getClassName());
	}

	@Test
	public void pagesOfTenAndADayFilter() throws Exception {
		// Twelve notices, ids 10 to 21, all at 10:00 on 29 Feb 2020.
		for (int id = 10; id < 22; id++) notice(id, LocalDate.of(2020, 2, 29), "1", "通知" + id);
		Activity a = open("13000000001");
		ListView list = a.findViewById(R.id.notify_list_listview);
		waitUntil(() -> list.getAdapter().getCount() == 10);
		// Pulling up loads the next page: ten rows grow to sixteen, which is every notice there
		// is.
		pull(a.findViewById(R.id.notify_list_scrollview), true);
		waitUntil(() -> list.getAdapter().getCount() == 16);
		assertEquals("本周五下午举行家长会，请各位家长准时参加。", rowText(list, 15, R.id.notify_all_item_remark_tv));
		notice(22, LocalDate.now(), "1", "新通知");
		// Pulling down reloads from the top, so the notice added just before comes first, giving
		// 17 rows.
		pull(a.findViewById(R.id.notify_list_scrollview), false);
		waitUntil(() -> list.getAdapter().getCount() == 17);
		assertEquals("新通知", rowText(list, 0, R.id.notify_all_item_remark_tv));

		// 29 February exists in 2020: the day wheel follows the year picked, not its index.
		Dialog d = pickDate(a, R.id.riv, LocalDate.of(2020, 2, 29));
		// Day index 28 is the 29th.
		assertEquals(28, ((WheelView) d.findViewById(R.id.new_day)).getCurrentItem());
		d.findViewById(R.id.set).performClick();
		// The day filter pages by ten as well: ten of that day's twelve notices, newest id first.
		waitUntil(() -> list.getAdapter().getCount() == 10);
		assertEquals("通知21", rowText(list, 0, R.id.notify_all_item_remark_tv));
		assertEquals("2020年02月29日", rowText(list, 0, R.id.notify_all_item_time_tv));
	}

	/**
	 * Each notice is dated 10:00 local time on `day` and belongs to school "1". id and createdtime
	 * are stored as strings.
	 */
	private void notice(int id, LocalDate day, String type, String remark) {
		JsonObject n = new JsonObject();
		n.addProperty("id", "" + id);
		n.addProperty("s_id", "1");
		n.addProperty("type", type);
		n.addProperty("remark", remark);
		n.addProperty("createdtime", "" + day.atTime(10, 0).atZone(ZoneId.systemDefault()).toEpochSecond());
		server.table("notices").add(n);
	}
}
