/*
 * Tests for the parent screen that shows a child's attendance and awards, run against the seed
 * server. Each test logs a parent in through open, which launches ParentsNotifyActivity with flag
 * 1 for the sign tab and flag 0 for the award tab, then waits for the lists and counts to fill.
 * sign adds rows to the server's "signs" table before a screen opens. replying points
 * HttpConfig.serverAddress at a one-reply local server, so the caller must stop it and point the
 * address back at the seed server. The last test adds a binding row, logs in again and sends the
 * bind broadcast to reload the screen.
 */
package com.talravio.school.parents;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;
import com.talravio.school.R;
import com.talravio.school.activity.parents.ParentsNotifyActivity;
import com.talravio.school.core.http.HttpConfig;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** A child's attendance by month and awards by day, as the growth page's "more" entries open them. */
public class ParentsNotifyTest extends ChildScreensTestBase {

	/**
	 * Every screen in this class opens on the first child (position 0); a flag of 1 shows the sign
	 * tab and 0 the award tab, as the tests below use them.
	 */
	private Activity open(String phone, int flag) throws Exception {
		loginParent(phone);
		return launch(new Intent(RuntimeEnvironment.getApplication(), ParentsNotifyActivity.class)
				.putExtra("intent_position", 0).putExtra("intent_flag", flag));
	}

	@Test
	public void attendanceOfAMonth() throws Exception {
		// The table is emptied first so the counts below come only from the five rows added here.
		server.table("signs").clear();
		// Times are built from today at 07:50, so the late row is 08:12 and the year-old row falls
		// in the same month a year earlier.
		LocalDateTime today = LocalDate.now().atTime(7, 50);
		sign("1", today);
		sign("1", today.plusHours(9));
		sign("2", today.plusMinutes(22)).addProperty("remark", "看病");
		sign("3", today.plusHours(3));
		sign("1", today.minusYears(1));
		Activity a = open("13000000001", 1);
		ListView days = a.findViewById(R.id.parents_notify_sign_listview);
		// Type "1" counts as normal: two of the three type "1" rows are today, and the one from
		// last year is not in this month. All of today's rows share one day, so the day list holds
		// one entry.
		waitUntil(() -> "2".equals(text(a, R.id.sign_normal_num_tv)) && days.getAdapter().getCount() == 1);
		assertEquals("1", text(a, R.id.sign_late_num_tv));
		assertEquals("1", text(a, R.id.sign_early_num_tv));
		// Before any count is tapped, the day's inner list holds the two normal records.
		assertEquals(2, inner(days).getAdapter().getCount());

		// Tapping the late count filters the inner list to the type "2" row, whose time and remark
		// are checked.
		click(a, R.id.sign_late_num_tv);
		waitUntil(() -> inner(days).getAdapter().getCount() == 1);
		assertEquals("08:12", rowText(inner(days), 0, R.id.notify_sign_item_time));
		assertEquals("看病", rowText(inner(days), 0, R.id.notify_sign_item_remark));

		// The same month a year ago holds the one older clock-in.
		pickDate(a, R.id.parents_notify_date_iv, LocalDate.now().minusYears(1)).findViewById(R.id.set).performClick();
		waitUntil(() -> "0".equals(text(a, R.id.sign_late_num_tv)));
		// Only the year-old type "1" row lies in that month, so late drops to 0 and normal to 1.
		assertEquals("1", text(a, R.id.sign_normal_num_tv));

		// A day without a date, then a reply without data, leave the list working.
		String record = "\"data_2\":[{\"createdtime\":\"1500000000\",\"type\":\"3\"}]";
		// The first day has no "date" key and the second has one. Both carry one type "3" record,
		// so the list must still show two days.
		String[] reply = {"{\"status\":\"success\",\"data\":{\"list\":[{" + record + "},{\"date\":\"1500000000\"," + record + "}]}}"};
		HttpServer s = replying(reply);
		click(a, R.id.sign_early_num_tv);
		waitUntil(() -> days.getVisibility() == View.VISIBLE && days.getAdapter().getCount() == 2);
		// The handler reads reply[0] on every request, so changing it here changes the answer to
		// the next tap.
		reply[0] = "{\"status\":\"success\"}";
		click(a, R.id.sign_normal_num_tv);
		waitUntil(() -> days.getVisibility() == View.GONE);
		s.stop(0);
		// Later tests and screens use the seed server again only after this address is put back.
		HttpConfig.serverAddress = server.address();

		// A sign push to a screen opened on awards turns it to the sign tab, picked by month.
		Activity pushed = launch(new Intent(RuntimeEnvironment.getApplication(), ParentsNotifyActivity.class).putExtra("intent.push.type", 2));
		click(pushed, R.id.parents_notify_date_iv);
		// A new_day wheel that is GONE means the picker selects a month, not a day.
		assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.new_day).getVisibility());
	}

	@Test
	public void awardsOfADay() throws Exception {
		// Flag 0 opens the award tab for the first child of parent 13000000001.
		Activity a = open("13000000001", 0);
		ListView days = a.findViewById(R.id.parents_notify_award_listview);
		waitUntil(() -> days.getAdapter().getCount() == 1);
		// The total and today's star counts come from the server's summary for the child.
		assertEquals("5", text(a, R.id.parents_notify_award_sum_starts_tv));
		assertEquals("2", text(a, R.id.parents_notify_award_today_starts_tv));
		View award = inner(days).getAdapter().getView(0, null, inner(days));
		assertEquals("李强", rowText(inner(days), 0, R.id.notify_award_item_teacher_name));
		assertEquals("作业认真", rowText(inner(days), 0, R.id.notify_award_item_remark));
		// One star view is drawn per star, so this award of two stars has two children in the star
		// row.
		assertEquals(2, ((LinearLayout) award.findViewById(R.id.notify_award_item_start_ll)).getChildCount());

		pickDate(a, R.id.parents_notify_date_iv, LocalDate.now().minusDays(2)).findViewById(R.id.set).performClick();
		// Two days ago the child had three stars and the award was given by a different teacher,
		// while the total stays 5.
		waitUntil(() -> "3".equals(text(a, R.id.parents_notify_award_today_starts_tv)));
		assertEquals("5", text(a, R.id.parents_notify_award_sum_starts_tv));
		assertEquals("王芳", rowText(inner(days), 0, R.id.notify_award_item_teacher_name));

		// A reply without a list, then one listing an earlier day: today's count stays the server's.
		String[] reply = {"{\"status\":\"success\",\"data\":{\"award\":[{\"total_starts\":5,\"today_starts\":2}]}}"};
		HttpServer s = replying(reply);
		pickDate(a, R.id.parents_notify_date_iv, LocalDate.now()).findViewById(R.id.set).performClick();
		waitUntil(() -> "2".equals(text(a, R.id.parents_notify_award_today_starts_tv)));
		long earlier = LocalDate.now().minusDays(2).atTime(9, 0).atZone(ZoneId.systemDefault()).toEpochSecond();
		// The second reply adds a list entry dated two days ago with 3 stars. Today's count must
		// still read the summary's 2 and not the list's stars.
		reply[0] = reply[0].replace("{\"award\"", "{\"list\":[{\"createdtime\":\"" + earlier + "\",\"starts\":3,\"realname\":\"王芳\"}],\"award\"");
		pickDate(a, R.id.parents_notify_date_iv, LocalDate.now().minusDays(2)).findViewById(R.id.set).performClick();
		waitUntil(() -> days.getAdapter().getCount() == 1);
		assertEquals("2", text(a, R.id.parents_notify_award_today_starts_tv));
		s.stop(0);
	}

	@Test
	public void withNoChildBoundTheParentIsOfferedToBindOne() throws Exception {
		// Parent 13000000003 has no child in the seed data, so the screen shows a dialog offering
		// to bind one.
		Activity a = open("13000000003", 0);
		waitUntil(() -> ShadowDialog.getLatestDialog() != null);
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_common_ok).performClick();
		assertEquals("com.talravio.school.activity.parents.BindChildActivity",
				nextStarted(a).getComponent().getClassName());

		// Once a child is bound elsewhere, the screen shows that child's awards.
		JsonObject binding = new JsonObject();
		// The row links student 101 to parent id 13 in the server's stu_patr table.
		binding.addProperty("sp_id", "504");
		binding.addProperty("stu_id", "101");
		binding.addProperty("p_id", "13");
		server.table("stu_patr").add(binding);
		// The login is repeated before the broadcast, so the screen's reload sees the parent as
		// the server now has it.
		loginParent("13000000003");
		a.sendBroadcast(new Intent("com.talravio.school.parents.bind.child.broadcast"));
		waitUntil(() -> "5".equals(text(a, R.id.parents_notify_award_sum_starts_tv)));
		assertEquals("陈小明", text(a, R.id.parents_notify_kids_tv));
	}

	/**
	 * Adds a clock-in for student 101 with an empty remark and returns the same object that went
	 * into the table, so a caller can still set its remark. createdtime is epoch seconds, written
	 * as a string in the system zone.
	 */
	private JsonObject sign(String type, LocalDateTime at) {
		JsonObject g = new JsonObject();
		g.addProperty("stu_id", "101");
		g.addProperty("type", type);
		g.addProperty("remark", "");
		g.addProperty("createdtime", "" + at.atZone(ZoneId.systemDefault()).toEpochSecond());
		server.table("signs").add(g);
		return g;
	}

	/** Points the app at a server that answers every request with reply[0]. */
	private static HttpServer replying(String[] reply) throws Exception {
		// Port 0 lets the system pick a free port, which is read back below to build the address.
		HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		s.createContext("/", ex -> {
			// reply[0] is read per request rather than captured once, so the caller can swap the
			// answer between steps.
			byte[] body = reply[0].getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		s.start();
		HttpConfig.serverAddress = "http://127.0.0.1:" + s.getAddress().getPort();
		return s;
	}

	/** The records list of the first day. */
	private static ListView inner(ListView days) {
		// A fresh row view is built on every call, so the nested list always reflects the
		// adapter's current data.
		return days.getAdapter().getView(0, null, days).findViewById(R.id.parents_notify_sign_item_listview);
	}
}
