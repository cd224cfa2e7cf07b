/*
 * Base for the parent screen tests, built on AppTestBase, with helpers that drive a screen's
 * widgets the way a finger would. pick works on the latest popup window, and pickDate works on the
 * latest dialog, so each must follow the click that opened it. pickDate turns the wheels but does
 * not confirm, so the caller can check the wheels before pressing the set button.
 */
package com.talravio.school.parents;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.talravio.school.AppTestBase;
import com.talravio.school.R;
import com.talravio.school.entity.LoginBean;
import com.talravio.school.view.DatePick.widget.WheelView;

import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * A parent logged in as the login screen saves it, and the gestures the parent screens need.
 */
public abstract class ChildScreensTestBase extends AppTestBase {

	/** Taps row `index` of the open child / course picker and lets the picker slide away. */
	protected static void pick(int index) {
		// The shadow application records popups as they are shown, so this is the picker that the
		// caller's last click opened.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ListView list = (ListView) popup.getContentView().findViewById(R.id.kids_pop_lv);
		// The row is built through the adapter with no recycled view, so it is bound to item
		// `index` even if the popup list was never laid out. The click lands on the name view
		// inside the row.
		list.getAdapter().getView(index, null, list).findViewById(R.id.class_item_name).performClick();
		Animation out = popup.getContentView().findViewById(R.id.kids_pop_outlayout).getAnimation();
		// Nothing draws frames here: two steps run the slide-out to its end, as drawing would.
		out.getTransformation(0, new Transformation());
		out.getTransformation(1000, new Transformation());
		// Runs the main-thread work queued so far, so whatever the click and the ended animation
		// posted is done before the test checks the screen.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens a screen's date picker with `opener` and turns its wheels to `day`. */
	protected static Dialog pickDate(Activity a, int opener, LocalDate day) {
		click(a, opener);
		// The wheels use zero-based indexes: the year is counted from 1950, and month and day are
		// counted from 1. For example, 29 Feb 2020 becomes year 70, month 1 and day 28.
		Dialog d = ShadowDialog.getLatestDialog();
		((WheelView) d.findViewById(R.id.new_year)).setCurrentItem(day.getYear() - 1950);
		((WheelView) d.findViewById(R.id.new_month)).setCurrentItem(day.getMonthValue() - 1);
		((WheelView) d.findViewById(R.id.new_day)).setCurrentItem(day.getDayOfMonth() - 1);
		// The dialog is returned still open. Pressing its set button is left to the caller.
		return d;
	}

	/** The text of `id` in row `index` of a list, bound as the screen binds it. */
	protected static String rowText(ListView list, int index, int id) {
		// With a null convertView, getView binds a fresh row for `index`, so the text is there
		// whether or not that row is on screen.
		return ((TextView) list.getAdapter().getView(index, null, list).findViewById(id)).getText().toString();
	}
}
