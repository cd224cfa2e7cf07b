/*
 * Tests the parent "me" fragment from start to finish, on one logged-in parent. The steps are the
 * avatar change, the two push switches checked against both the server row and the JPushInterface
 * fields, the entries to the other pages, and logout. The steps share the fragment and its hosting
 * activity, so they must run in this order: logout finishes that activity.
 */
package com.talravio.school.parents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.talravio.school.R;
import com.talravio.school.activity.AboutUsActivity;
import com.talravio.school.activity.VersionActivity;
import com.talravio.school.activity.parents.LeaveAddListActivity;
import com.talravio.school.activity.parents.MyKidsActivity;
import com.talravio.school.activity.parents.PersonInfoActivity;

import cn.jpush.android.api.JPushInterface;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class MineTest extends ParentsTestBase {

	@Test
	public void meChangesAvatarSwitchesPushOpensPagesAndLogsOut() throws Exception {
		loginParent("13000000001");
		Fragment f = host("ParentMineFragment");
		Activity home = f.getActivity();
		// The home forwards the camera, album and crop results (100-102) to this fragment.
		ProfileTest.changeAvatar(home, () -> GrowTest.tap(f, R.id.my_head_img),
				(started, data) -> f.onActivityResult(started.requestCode, Activity.RESULT_OK, data));
		// The upload ends when the parent's server row points at the new image.
		waitUntil(() -> row("parents", "id", "11").get("image").getAsString().endsWith("/uploads/upload3.png"));

		// Starting push state: an alias is set and push is running, so switching sign
		// notifications off can be seen clearing the alias.
		JPushInterface.alias = "p11";
		JPushInterface.stopped = false;
		GrowTest.tap(f, R.id.my_notify_sign_switch_img);
		waitForToast(f.getString(R.string.toast_closed_succeed));
		assertEquals("0", row("parents", "id", "11").get("is_clock_notify").getAsString());
		// Switching sign notifications off clears the alias as soon as the success toast shows.
		assertNull(JPushInterface.alias);
		GrowTest.tap(f, R.id.my_notify_sign_switch_img);
		waitUntil(() -> "1".equals(row("parents", "id", "11").get("is_clock_notify").getAsString()));
		// Switching them back on sets the same alias again.
		waitUntil(() -> "p11".equals(JPushInterface.alias));
		// The tags are emptied first, so the tag added when award notifications come back on can
		// be seen.
		JPushInterface.tags.clear();
		GrowTest.tap(f, R.id.my_notify_award_switch_img);
		waitUntil(() -> "0".equals(row("parents", "id", "11").get("is_award_notify").getAsString()));
		GrowTest.tap(f, R.id.my_notify_award_switch_img);
		waitUntil(() -> JPushInterface.tags.contains("school1"));
		// The saved login follows the switch as well.
		assertEquals("1", KidsTest.saved().getIs_award_notify());

		assertEquals(PersonInfoActivity.class.getName(), GrowTest.tap(f, R.id.parents_edit_ll).getComponent().getClassName());
		assertEquals(MyKidsActivity.class.getName(), GrowTest.tap(f, R.id.parents_my_kids_ll).getComponent().getClassName());
		assertEquals(LeaveAddListActivity.class.getName(), GrowTest.tap(f, R.id.parents_leave_ll).getComponent().getClassName());
		assertEquals(AboutUsActivity.class.getName(), GrowTest.tap(f, R.id.my_about_us_ll).getComponent().getClassName());
		assertEquals(VersionActivity.class.getName(), GrowTest.tap(f, R.id.my_version_ll).getComponent().getClassName());

		f.getView().findViewById(R.id.my_login_out_tv).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_common_ok).performClick();
		f.getFragmentManager().beginTransaction().remove(f).commitNow(); // left before the IM answers
		// Confirming logout finishes the home activity and starts the enter screen.
		waitUntil(home::isFinishing);
		Intent enter = shadowOf(home).getNextStartedActivity();
		assertEquals("com.talravio.school.activity.EnterActivity", enter.getComponent().getClassName());
		// Logout also clears the stored login, clears the push alias and stops push.
		assertNull(KidsTest.saved());
		assertNull(JPushInterface.alias);
		assertTrue(JPushInterface.stopped);
	}
}
