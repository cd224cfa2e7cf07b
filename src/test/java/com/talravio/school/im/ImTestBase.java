/*
 * Shared helpers for the messaging tests. signIn finds the user in the server's seed tables, logs
 * into IM and saves the login as the app would, and loadContacts fills the IM store with friends
 * and groups. The rest host screens, run the main looper and press rows or dialog buttons. Any
 * user switch goes through imLogin, which first signs the previous user out, so contacts must be
 * loaded again after each sign-in.
 */
package com.talravio.school.im;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.hyphenate.EMCallBack;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMMessage;
import com.talravio.school.AppTestBase;
import com.talravio.school.R;
import com.talravio.school.activity.IM.ImManager;
import com.talravio.school.activity.IM.db.ChatDbManager;
import com.talravio.school.activity.IM.my.LinkFragment;
import com.talravio.school.base.BaseApplication;
import com.talravio.school.core.http.HttpConfig;
import com.talravio.school.entity.LoginBean;
import com.talravio.school.utils.ContactManager;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Signs users of the seed in as the login screens do, and hosts the messaging tab as the homes do.
 * The IM stand-in keeps its conversations for the whole run, so tests read what they themselves sent.
 */
public abstract class ImTestBase extends AppTestBase {

	protected static BaseApplication app() {
		return (BaseApplication) RuntimeEnvironment.getApplication();
	}

	/** The server login's user as the app saves it, then the IM login with the phone. */
	protected LoginBean signIn(String phone) {
		// The teachers table is checked first, and a match gives role "2"; otherwise the parents
		// row is used with role "1".
		JsonObject row = server.find("teachers", "telphone", phone);
		String role = row != null ? "2" : "1";
		if (row == null) row = server.find("parents", "telphone", phone);
		LoginBean user = new Gson().fromJson(row, LoginBean.class);
		user.setRole(role);
		imLogin(phone, role);
		saveLogin(user);
		return user;
	}

	protected static void imLogin(String phone, String role) {
		// The previous user is signed out of IM and the chat database is closed before the next
		// login.
		ImManager.getInstance().logout(false, null);
		ChatDbManager.getInstance().closeDatabase();
		// The role is stored before the IM login, under the key the app reads it from.
		app().getUserInfo(app()).setString("APP_USER_LOGIN_ROLE", role);
		final boolean[] done = {false};
		// The phone serves as both the IM user name and the password.
		EMClient.getInstance().login(phone, phone, new EMCallBack() {
			public void onSuccess() {
				done[0] = true;
			}

			public void onError(int code, String error) {
			}

			public void onProgress(int progress, String status) {
			}
		});
		// onError never sets the flag, so a failed login shows up as this wait going unmet.
		waitUntil(() -> done[0]);
	}

	/** Friends and groups into the IM store, as the homes load them on start. */
	protected static void loadContacts(FragmentActivity activity, LoginBean user) {
		ContactManager.getInstance().loadContacts(activity, user);
		// Done only when the IM manager marks its contacts as synced with the server.
		waitUntil(() -> ImManager.getInstance().isContactsSyncedWithServer());
	}

	protected static FragmentActivity host() {
		return Robolectric.buildActivity(FragmentActivity.class).setup().get();
	}

	protected static LinkFragment hostLink(FragmentActivity host) {
		LinkFragment link = new LinkFragment();
		// commitNow attaches the fragment at once, and the idle then runs the work it posted.
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, link).commitNow();
		idle();
		return link;
	}

	protected static void send(String text, String to) {
		EMClient.getInstance().chatManager().sendMessage(EMMessage.createTxtSendMessage(text, to));
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps the row of the list that shows this text. */
	protected static void clickRow(ListView list, String text) {
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			if (shows(row, text)) {
				// The adapter position is the first visible position plus the child index, because
				// children are only the rows on screen.
				list.performItemClick(row, list.getFirstVisiblePosition() + i, 0);
				idle();
				return;
			}
		}
		throw new AssertionError("no row shows " + text);
	}

	protected static boolean shows(View view, String text) {
		java.util.ArrayList<View> found = new java.util.ArrayList<>();
		// Matches any descendant whose text contains the given text, ignoring case.
		view.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		return !found.isEmpty();
	}

	/** Presses OK on the confirm dialog showing now. */
	protected static void confirm() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The app's confirm dialogs have their OK button under dialog_common_ok.
		dialog.findViewById(R.id.dialog_common_ok).performClick();
		idle();
	}
}
