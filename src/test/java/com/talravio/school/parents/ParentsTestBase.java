/*
 * Shared helpers for parent-side tests, on top of AppTestBase's login and server. open launches an
 * activity from a bare intent, and host puts a fragment named by its simple class name into a
 * fresh FragmentActivity. pick drives the bottom-sheet list dialog used for choices such as
 * relations, and row looks up one row of a seed server table.
 */
package com.talravio.school.parents;

import static java.nio.charset.StandardCharsets.UTF_8;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.talravio.school.AppTestBase;
import com.talravio.school.R;
import com.talravio.school.core.http.HttpConfig;
import com.talravio.school.entity.LoginBean;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * A parent of the seed data, logged in as LoginParentActivity saves it (the stand-in's login reply).
 */
public abstract class ParentsTestBase extends AppTestBase {

	/**
	 * No extras are added, so this suits screens that need only the saved login.
	 */
	protected static <T extends Activity> T open(Class<T> cls) {
		return launch(new Intent(RuntimeEnvironment.getApplication(), cls));
	}

	/**
	 * A fragment of the parent home, by class name (its file stays excluded from the build until the
	 * screens it starts compile), hosted in a plain FragmentActivity.
	 */
	protected static Fragment host(String name) throws Exception {
		// setup() takes the host through its lifecycle to resumed before the fragment is added.
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		Fragment f;
		try {
			// The name is resolved by reflection under the parents activity package. A missing
			// class fails the test with an AssertionError instead of an exception.
			f = (Fragment) Class.forName("com.talravio.school.activity.parents." + name).newInstance();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(name + " is not built yet (still in pom.xml's exclude list)");
		}
		// commitNow adds the fragment at once, so its views exist when this returns.
		activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commitNow();
		return f;
	}

	/** Taps row i of the open bottom-sheet picker (class_pop_layout), then its set button. */
	protected static void pick(int i) {
		Dialog d = ShadowDialog.getLatestDialog();
		ListView lv = d.findViewById(R.id.class_pop_lv);
		// The row view is built from the adapter, and its name view is the one that records the
		// choice, before set confirms it.
		lv.getAdapter().getView(i, null, lv).findViewById(R.id.class_item_name).performClick();
		d.findViewById(R.id.set).performClick();
	}

	/**
	 * Looks up the first row of the table whose key equals value, as server.find finds it.
	 */
	protected JsonObject row(String table, String key, String value) {
		return server.find(table, key, value);
	}
}
