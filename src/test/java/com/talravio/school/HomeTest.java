/*
 * Logs in as a teacher or a parent through the server, builds that role's home, and checks which
 * tab fragment is visible after each bottom-bar click. It then checks the double-Back exit. The
 * looper is driven by hand: idle after each key press, and idleFor to move the clock past the 2 s
 * window.
 */
package com.talravio.school;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;

import com.talravio.school.activity.IM.my.LinkFragment;
import com.talravio.school.activity.parents.MainParentsActivity;
import com.talravio.school.activity.parents.ParentMineFragment;
import com.talravio.school.activity.parents.ParentsGrowFragment;
import com.talravio.school.activity.teacher.MainTeacherActivity;
import com.talravio.school.activity.teacher.TeacherAwardFragment;
import com.talravio.school.activity.teacher.TeacherMyFragment;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The two homes: their tabs, and Back twice within 2 s to exit. */
public class HomeTest extends AppTestBase {

	/** The tab fragment the home shows. */
	private static Fragment shown(FragmentActivity home) {
		// Returns the first visible fragment, or null when none is visible.
		for (Fragment f : home.getSupportFragmentManager().getFragments()) if (f.isVisible()) return f;
		return null;
	}

	private static void back(Activity home) {
		// Calling onKeyDown directly runs only the activity's own Back handling, without the
		// system's.
		home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** One Back warns, a second within 2 s exits; after 2 s the count starts again. */
	private static void backTwiceExits(Activity home) {
		back(home);
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.toast_exit_app), ShadowToast.getTextOfLatestToast());
		// 2100 ms passes the 2 s window, so the next Back counts as a first press again and must
		// not finish.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
		back(home);
		assertFalse(home.isFinishing());
		back(home);
		assertTrue(home.isFinishing());
	}

	@Test
	public void theTeachersHomeSwitchesTabsAndExitsOnBackTwice() throws Exception {
		// The login is saved before the home is built, so the home opens as this user.
		loginTeacher("13800000001");
		MainTeacherActivity home = Robolectric.buildActivity(MainTeacherActivity.class).setup().get();
		// The first tab is shown without any click.
		assertTrue(shown(home) instanceof TeacherAwardFragment);
		click(home, R.id.bottombar_notify);
		assertTrue(shown(home) instanceof LinkFragment);
		click(home, R.id.bottombar_person);
		assertTrue(shown(home) instanceof TeacherMyFragment);
		backTwiceExits(home);
	}

	@Test
	public void theParentsHomeSwitchesTabsAndExitsOnBackTwice() throws Exception {
		loginParent("13000000001");
		MainParentsActivity home = Robolectric.buildActivity(MainParentsActivity.class).setup().get();
		assertTrue(shown(home) instanceof ParentsGrowFragment);
		click(home, R.id.bottombar_notify);
		assertTrue(shown(home) instanceof LinkFragment);
		click(home, R.id.bottombar_person);
		assertTrue(shown(home) instanceof ParentMineFragment);
		backTwiceExits(home);
	}
}
