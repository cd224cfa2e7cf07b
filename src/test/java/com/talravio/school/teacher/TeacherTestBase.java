/*
 * Shared helpers for the teacher tests: hosting a screen's fragment, passing an intent through a
 * parcel, and reading rows, text and colours from the views the app builds. The helpers are static
 * and keep no state between tests.
 */
package com.talravio.school.teacher;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.talravio.school.AppTestBase;
import com.talravio.school.R;
import com.talravio.school.entity.LoginBean;

import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * A teacher logged in as the login screen leaves it, and the teacher screens hosted as the app hosts them.
 */
public abstract class TeacherTestBase extends AppTestBase {

	/**
	 * Package prefix of the teacher screens; the tests append simple class names to it.
	 */
	static final String TEACHER = "com.talravio.school.activity.teacher.";

	/** The fragment added to a plain FragmentActivity, as the home screen adds its tabs. */
	protected static Fragment host(String name, Bundle args) {
		// The fragment class is resolved from its name, and args become its arguments.
		Fragment fragment = Fragment.instantiate(RuntimeEnvironment.getApplication(), TEACHER + name, args);
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		// commitNow runs the transaction immediately, so getView() is not null when this method
		// returns.
		activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
		return fragment;
	}

	/** The intent as Android hands it on: its extras go through a parcel, so the receiver gets copies. */
	protected static Intent parceled(Intent in) {
		Parcel p = Parcel.obtain();
		try {
			in.writeToParcel(p, 0);
			// Rewinds to the start; otherwise createFromParcel would read from the end of what was
			// just written.
			p.setDataPosition(0);
			Intent out = Intent.CREATOR.createFromParcel(p);
			// Extras are unmarshalled later using this loader, so app classes such as
			// StudentEntity can be read back.
			out.setExtrasClassLoader(TeacherTestBase.class.getClassLoader());
			return out;
		} finally {
			p.recycle();
		}
	}

	/** Row pos of a list or grid, built by the screen's own adapter. */
	protected static View row(AdapterView<?> list, int pos) {
		// Passes no convertView, so each call builds a new row that is neither attached nor laid
		// out. Changes made to it do not reach the list shown on screen.
		return list.getAdapter().getView(pos, null, list);
	}

	protected static void clickItem(AdapterView<?> list, int pos) {
		list.performItemClick(row(list, pos), pos, pos);
		// Idles the main looper so that work posted by the click runs before the caller asserts.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	/** Taps the title bar's right-hand text button. */
	protected static void clickRight(Activity a) {
		click(a, R.id.rtv);
	}

	protected static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	protected static int textColor(View v, int id) {
		return ((TextView) v.findViewById(id)).getCurrentTextColor();
	}

	protected static int color(int res) {
		return RuntimeEnvironment.getApplication().getColor(res);
	}
}
