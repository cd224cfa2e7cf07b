/*
 * Covers the launch flow, where the splash picks the next screen from what the app's stores hold.
 * The stores are the first-open flag in getSplashInfo and the saved login and role in getUserInfo.
 * Each test seeds those stores before building an activity and pumps the main looper, so delayed
 * switches happen. nextScreen skips system intents that have no component.
 */
package com.talravio.school;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.talravio.school.activity.EnterActivity;
import com.talravio.school.activity.SplashActivity;
import com.talravio.school.activity.UserGuideActivity;
import com.talravio.school.activity.parents.LoginParentActivity;
import com.talravio.school.activity.teacher.LoginTeacherActivity;
import com.talravio.school.activity.teacher.MainTeacherActivity;
import com.talravio.school.base.BaseApplication;
import com.talravio.school.core.util.NetworkUtils;
import com.talravio.school.entity.LoginBean;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The app's start: splash, guide and role chooser. */
public class StartTest extends AppTestBase {

	private static BaseApplication app() {
		return (BaseApplication) RuntimeEnvironment.getApplication();
	}

	/** Launches the splash as the launcher does and plays its animation to the end. */
	private static SplashActivity splash() {
		// A normal permission the manifest declares, granted at install as on a device.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CHANGE_NETWORK_STATE);
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// Two seconds of looper time let the splash's animation and delayed switch run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		return splash;
	}

	/** The next screen of the app's own that the activity started (system screens skipped). */
	private static Intent nextScreen(android.app.Activity activity) {
		Intent next = nextStarted(activity);
		while (next != null && next.getComponent() == null) next = nextStarted(activity);
		return next;
	}

	@Test
	public void firstRunShowsTheSplashAsksPermissionsAndOpensTheGuide() {
		SplashActivity splash = splash();
		assertNotNull(((android.widget.ImageView) splash.findViewById(R.id.splash)).getDrawable());
		// On first run the splash asks for a batch of permissions that includes CAMERA.
		assertTrue(Arrays.asList(shadowOf(splash).getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.CAMERA));
		assertEquals(UserGuideActivity.class.getName(), nextScreen(splash).getComponent().getClassName());
		// The splash finishes itself after handing over to the next screen.
		assertTrue(splash.isFinishing());
	}

	@Test
	public void laterRunsOpenTheRoleChooserOrTheSavedRolesHome() {
		// The flag key is the channel plus "_first_open"; setting it makes the splash treat this
		// as a later run.
		app().getSplashInfo(app()).setBoolean(NetworkUtils.getChannel(app()) + "_first_open", true);
		assertEquals(EnterActivity.class.getName(), nextScreen(splash()).getComponent().getClassName());

		// A LoginBean with only role "2" is enough to send the splash to the teacher home.
		LoginBean teacher = new LoginBean();
		teacher.setRole("2");
		saveLogin(teacher);
		assertEquals(MainTeacherActivity.class.getName(), nextScreen(splash()).getComponent().getClassName());
	}

	@Test
	public void withNoNetworkAndNoCachedHomeTheSplashWarns() {
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network is how the app sees no connection.
		shadowOf(cm).setActiveNetworkInfo(null);
		// Built directly rather than through splash(), so a plain idle is enough for the toast
		// without playing the animation.
		Robolectric.buildActivity(SplashActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(app().getString(R.string.toast_network_error), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void goOnTheGuidesLastPageIsRememberedAndOpensTheRoleChooser() {
		UserGuideActivity guide = Robolectric.buildActivity(UserGuideActivity.class).setup().get();
		ViewPager pager = (ViewPager) guide.findViewById(R.id.pager);
		// The guide has three pages, and the go button appears only on the last one, index 2.
		assertEquals(3, pager.getAdapter().getCount());
		View go = guide.findViewById(R.id.splash_btn_go);
		assertEquals(View.GONE, go.getVisibility());
		pager.setCurrentItem(2);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, go.getVisibility());
		go.performClick();
		assertEquals(EnterActivity.class.getName(), nextStarted(guide).getComponent().getClassName());
		// The go click stored the first-open flag, so a fresh splash now goes to the role chooser.
		assertEquals(EnterActivity.class.getName(), nextScreen(splash()).getComponent().getClassName());
	}

	@Test
	public void theRoleChooserHighlightsTheLastRoleAndOpensItsLogin() {
		// The stored role "1" makes the chooser mark the parent choice when it opens.
		app().getUserInfo(app()).setString("APP_USER_LOGIN_ROLE", "1");
		EnterActivity enter = Robolectric.buildActivity(EnterActivity.class).setup().get();
		assertEquals(View.VISIBLE, enter.findViewById(R.id.enter_parents_choosed_iv).getVisibility());
		assertEquals(View.GONE, enter.findViewById(R.id.enter_teacher_choosed_iv).getVisibility());

		click(enter, R.id.enter_teacher_ll);
		// The 200 ms of looper time let the chooser start the login screen, which it does only
		// after a short delay.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertEquals(View.VISIBLE, enter.findViewById(R.id.enter_teacher_choosed_iv).getVisibility());
		assertEquals(View.GONE, enter.findViewById(R.id.enter_parents_choosed_iv).getVisibility());
		assertEquals(LoginTeacherActivity.class.getName(), nextStarted(enter).getComponent().getClassName());

		// The earlier intent was already taken by nextStarted, so the next one read here is the
		// parent login.
		click(enter, R.id.enter_parents_ll);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertEquals(LoginParentActivity.class.getName(), nextStarted(enter).getComponent().getClassName());
	}
}
