/*
 * Base for the app's Robolectric tests. Each test gets a SchoolServer on a free loopback port, and
 * the static HttpConfig.serverAddress points the app at it until the test ends. The helpers log a
 * user in by calling the server directly and storing the LoginBean where the app reads it. Others
 * launch and drive activities and pump the main looper, because Robolectric runs queued
 * main-thread work only when told to.
 */
package com.talravio.school;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.talravio.school.base.BaseApplication;
import com.talravio.school.core.http.HttpConfig;
import com.talravio.school.entity.LoginBean;
import com.talravio.school.server.SchoolServer;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The app against the school's API stand-in, started on a free loopback port for each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	protected SchoolServer server;

	@Before
	public void startServer() throws Exception {
		server = SchoolServer.start(0);
		// The field is static, so stopServer clears it to keep a later test from reaching a
		// stopped server.
		HttpConfig.serverAddress = server.address();
	}

	@After
	public void stopServer() {
		server.stop();
		HttpConfig.serverAddress = null;
	}

	/** Runs the main looper until the condition holds; fails after 30 s. */
	protected static void waitUntil(BooleanSupplier condition) {
		// The condition is checked before the deadline, so a condition that is already true
		// returns on the first pass.
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) throw new AssertionError("condition not met in 30 s");
			try {
				// The short sleep gives background threads time to post their results before the
				// next idle.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// An interrupt is turned into a test failure rather than ignored.
				throw new AssertionError(e);
			}
		}
	}

	/** Runs the main looper until a toast shows this text. */
	protected static void waitForToast(String text) {
		// Only the latest toast is compared, so an earlier toast with this text does not satisfy
		// the wait.
		waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** The stand-in's teacher login, user_info's fields (but s_id) copied up and role "2", saved as LoginTeacherActivity saves it. */
	protected LoginBean loginTeacher(String phone) throws Exception {
		JsonObject data;
		// A plain GET on the login URL; the reply's data object is what becomes the LoginBean.
		try (Reader in = new InputStreamReader(new URL(server.address() + "/v2/Teacher/login?telphone=" + phone).openStream(), UTF_8)) {
			data = JsonParser.parseReader(in).getAsJsonObject().getAsJsonObject("data");
		}
		// The teacher fields sit under user_info and are copied to the top level. s_id is not
		// copied, so any top-level s_id stays.
		for (Map.Entry<String, JsonElement> e : data.getAsJsonObject("user_info").entrySet()) {
			if (!e.getKey().equals("s_id")) data.add(e.getKey(), e.getValue());
		}
		// Role "2" is the one StartTest shows leading the splash to MainTeacherActivity.
		data.addProperty("role", "2");
		LoginBean user = new Gson().fromJson(data, LoginBean.class);
		saveLogin(user);
		return user;
	}

	/** The stand-in's parent login (invitation code ABC123) with role "1", saved as LoginParentActivity saves it. */
	protected LoginBean loginParent(String phone) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(server.address() + "/v2/Patriarch/login").openConnection();
		// Setting doOutput makes HttpURLConnection send a POST with this form body.
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(("telphone=" + phone + "&invatation_code=ABC123").getBytes(UTF_8));
		}
		LoginBean user;
		try (Reader in = new InputStreamReader(c.getInputStream(), UTF_8)) {
			user = new Gson().fromJson(JsonParser.parseReader(in).getAsJsonObject().get("data"), LoginBean.class);
		}
		// Role "1" marks a parent, as the role chooser's stored role also shows.
		user.setRole("1");
		saveLogin(user);
		return user;
	}

	/** Pulls a pull-to-refresh view down (false) or up (true), as a drag past its edge does. */
	@SuppressWarnings("unchecked")
	protected static void pull(View view, boolean up) throws Exception {
		// The listener is in a private field, so reflection reads it. The field name must match
		// the library's, and l is null unless an OnRefreshListener2 was set.
		Field f = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener2");
		f.setAccessible(true);
		PullToRefreshBase.OnRefreshListener2<View> l = (PullToRefreshBase.OnRefreshListener2<View>) f.get(view);
		if (up) l.onPullUpToRefresh((PullToRefreshBase<View>) view);
		else l.onPullDownToRefresh((PullToRefreshBase<View>) view);
	}

	/** Saves a login as the login screens do, so screens open as that user. */
	protected static void saveLogin(LoginBean user) {
		BaseApplication app = (BaseApplication) RuntimeEnvironment.getApplication();
		// Stored under APP_USER_KEY, the same key LoginTest reads back and that login screens
		// clear on logout.
		app.getUserInfo(app).setSerializable(user, "APP_USER_KEY");
	}

	/** Launches the activity the intent names, through its whole start. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T launch(Intent intent) {
		try {
			// The class is loaded from the component name, so the intent must be explicit; a
			// missing class fails the test.
			Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
			// setup drives the activity through create, start, resume and visible.
			return Robolectric.buildActivity(cls, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** The next activity this one started. */
	protected static Intent nextStarted(Activity activity) {
		// Each call takes the intent off the shadow's queue, so a second call returns the one
		// after it.
		return shadowOf(activity).getNextStartedActivity();
	}

	protected static String text(Activity activity, int id) {
		// The id must name a TextView, or the cast fails.
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	protected static void click(Activity activity, int id) {
		View v = activity.findViewById(id);
		v.performClick();
		// Idling after the click runs whatever the click posted to the main thread.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
