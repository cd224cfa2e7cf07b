package com.talravio.school.teacher;

import static java.nio.charset.StandardCharsets.UTF_8;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.talravio.school.AppTestBase;
import com.talravio.school.core.http.HttpConfig;
import com.talravio.school.entity.LoginBean;

import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.Map;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * A teacher logged in as the login screen leaves it, and the teacher screens hosted as the app hosts them.
 * Screens that join the build with others' screens are named by class name.
 */
abstract class TeacherTestBase extends AppTestBase {

	static final String TEACHER = "com.talravio.school.activity.teacher.";

	/** Requests of later tests in this JVM (CoreHttpTest's own server) must not go to this test's stopped stand-in. */
	@After
	public void forgetServerAddress() {
		HttpConfig.serverAddress = null;
	}

	/** The server's teacher login with user_info's fields (but s_id) copied to the top and role "2", saved. */
	protected LoginBean loginTeacher(String tel) throws Exception {
		JsonObject data;
		try (Reader in = new InputStreamReader(new URL(server.address() + "/v2/Teacher/login?telphone=" + tel).openStream(), UTF_8)) {
			data = JsonParser.parseReader(in).getAsJsonObject().getAsJsonObject("data");
		}
		for (Map.Entry<String, JsonElement> e : data.getAsJsonObject("user_info").entrySet()) {
			if (!e.getKey().equals("s_id")) data.add(e.getKey(), e.getValue());
		}
		data.addProperty("role", "2");
		LoginBean user = new Gson().fromJson(data, LoginBean.class);
		saveLogin(user);
		return user;
	}

	/** The fragment added to a plain FragmentActivity, as the home screen adds its tabs. */
	protected static Fragment host(String name, Bundle args) {
		Fragment fragment = Fragment.instantiate(RuntimeEnvironment.getApplication(), TEACHER + name, args);
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
		return fragment;
	}

	/** Row i of a list as its adapter binds it. */
	protected static View row(ListView list, int i) {
		return list.getAdapter().getView(i, null, list);
	}

	/** The pull-down the view reports to its listener when a drag past the header is released. */
	@SuppressWarnings({"unchecked", "rawtypes"})
	protected static void pullDown(View view) throws Exception {
		Field listener = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener2");
		listener.setAccessible(true);
		((PullToRefreshBase.OnRefreshListener2) listener.get(view)).onPullDownToRefresh((PullToRefreshBase) view);
	}

	protected static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}
}
