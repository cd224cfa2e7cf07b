/*
 * Drives the teacher and parent login screens against SchoolServer. It types into the fields, asks
 * for an SMS code and reads back the one SMSSDK.getSentCode reports. It then checks the toasts,
 * the next started activity and the LoginBean saved under APP_USER_KEY. Screens are opened through
 * open so closeScreens can destroy them after each test. One test points HttpConfig.serverAddress
 * at a refusing server; AppTestBase resets that address afterwards.
 */
package com.talravio.school;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import cn.smssdk.SMSSDK;

import com.hyphenate.chat.EMClient;
import com.sun.net.httpserver.HttpServer;
import com.talravio.school.activity.parents.LoginParentActivity;
import com.talravio.school.activity.parents.MainParentsActivity;
import com.talravio.school.activity.teacher.LoginTeacherActivity;
import com.talravio.school.activity.teacher.MainTeacherActivity;
import com.talravio.school.base.BaseApplication;
import com.talravio.school.core.http.HttpConfig;
import com.talravio.school.entity.LoginBean;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Logging in as a teacher or a parent, the mistakes the login screens catch, and forced logout. */
public class LoginTest extends AppTestBase {

	/**
	 * Controllers for every screen opened, kept so they can be torn down in closeScreens.
	 */
	private final List<ActivityController<?>> screens = new ArrayList<>();

	/** Closes the login screens, so their SMS handlers don't answer a later test's codes. */
	@After
	public void closeScreens() {
		// Runs pause, stop and destroy in lifecycle order for each screen, in the order the
		// screens were opened.
		for (ActivityController<?> screen : screens) screen.pause().stop().destroy();
	}

	private <T extends Activity> T open(Class<T> cls, Intent intent) {
		ActivityController<T> screen = Robolectric.buildActivity(cls, intent).setup();
		screens.add(screen);
		return screen.get();
	}

	private static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static LoginBean saved() {
		BaseApplication app = (BaseApplication) RuntimeEnvironment.getApplication();
		// Returns null when no login is stored, which the mistake and logout tests rely on.
		return (LoginBean) app.getUserInfo(app).getSerializable("APP_USER_KEY");
	}

	/** Asks for the SMS code and types the one the SMS stand-in made. */
	private static void getCode(Activity a, String phone) {
		type(a, R.id.login_phone_et, phone);
		click(a, R.id.login_security_code_tv);
		// The code button's text changes once the request is handled; waiting for "59" in it makes
		// sure a code exists before it is read back.
		waitUntil(() -> text(a, R.id.login_security_code_tv).contains("59"));
		// The sent code is looked up by "86" and the phone, as the screen sent it.
		type(a, R.id.login_security_code_et, SMSSDK.getSentCode("86", phone));
	}

	private static String waitForScreen(Activity a) {
		waitUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
		// nextStarted removes the intent that peekNextStartedActivity only looked at.
		return nextStarted(a).getComponent().getClassName();
	}

	@Test
	public void aTeacherLogsInWithTheSmsCodeAndIsRemembered() {
		LoginTeacherActivity login = open(LoginTeacherActivity.class, null);
		getCode(login, "13800000003");
		click(login, R.id.login_sure_tv);
		assertEquals(MainTeacherActivity.class.getName(), waitForScreen(login));
		// A successful login also signs the chat client in with the phone as the user name.
		assertEquals("13800000003", EMClient.getInstance().getCurrentUser());
		LoginBean user = saved();
		assertEquals("2", user.getRole());
		// The id comes from the server's teacher record for this phone.
		assertEquals("7", user.getId());
		// A fresh login screen shows the last phone already filled in, which is what "remembered"
		// means here.
		assertEquals("13800000003", ((EditText) open(LoginTeacherActivity.class, null)
				.findViewById(R.id.login_phone_et)).getText().toString());
	}

	@Test
	public void aParentLogsInWithTheCodeAndTheInvitationCode() {
		LoginParentActivity login = open(LoginParentActivity.class, null);
		// 8888, not the code sent, is refused for the seed's parents too.
		type(login, R.id.login_phone_et, "13000000002");
		type(login, R.id.login_security_code_et, "8888");
		type(login, R.id.login_parents_invite_code_et, "ABC123");
		click(login, R.id.login_sure_tv);
		waitForToast("验证码错误");
		assertNull(shadowOf(login).peekNextStartedActivity());
		// getCode types the phone again and replaces the wrong code with the one sent.
		getCode(login, "13000000002");
		type(login, R.id.login_parents_invite_code_et, "ABC123");
		click(login, R.id.login_sure_tv);
		assertEquals(MainParentsActivity.class.getName(), waitForScreen(login));
		LoginBean user = saved();
		assertEquals("1", user.getRole());
		// A parent's bean carries the children bound to the account; the first one's id is "102".
		assertEquals("102", user.getBind_chidren().get(0).getId());
	}

	@Test
	public void mistakesAreToldAndNoHomeOpens() throws Exception {
		LoginTeacherActivity login = open(LoginTeacherActivity.class, null);
		// The checks run in this order: empty phone, a phone of the wrong length, then a missing
		// code. Each click shows only the first failing check.
		click(login, R.id.login_sure_tv);
		assertEquals(string(R.string.toast_phone_not_null), ShadowToast.getTextOfLatestToast());
		type(login, R.id.login_phone_et, "1380000");
		click(login, R.id.login_sure_tv);
		assertEquals(string(R.string.toast_input_correct_phone), ShadowToast.getTextOfLatestToast());
		type(login, R.id.login_phone_et, "13800000003");
		click(login, R.id.login_sure_tv);
		assertEquals(string(R.string.login_input_code_hint), ShadowToast.getTextOfLatestToast());

		// a seed login too must type the code that was sent
		getCode(login, "13800000001");
		// Picks whichever of "0000" and "1111" differs from the code actually sent, so the
		// wrong-code path is certain.
		type(login, R.id.login_security_code_et, "0000".equals(SMSSDK.getSentCode("86", "13800000001")) ? "1111" : "0000");
		click(login, R.id.login_sure_tv);
		waitForToast("验证码错误");

		// An unknown number passes the code check, and the server then refuses it with its own
		// message.
		getCode(login, "13900000009");
		click(login, R.id.login_sure_tv);
		waitForToast("该手机号未注册");

		// A refusal without "msg" is a failure too: its body is told.
		HttpServer refusing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		refusing.createContext("/", ex -> {
			byte[] body = "{\"status\":\"fail\"}".getBytes("UTF-8");
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		refusing.start();
		// This overrides the SchoolServer address for the rest of the test.
		HttpConfig.serverAddress = "http://127.0.0.1:" + refusing.getAddress().getPort();
		getCode(login, "13800000003");
		click(login, R.id.login_sure_tv);
		waitForToast("{\"status\":\"fail\"}");
		refusing.stop(0);
		assertNull(shadowOf(login).peekNextStartedActivity());
		// A refused login stores nothing.
		assertNull(saved());
	}

	@Test
	public void aForcedLogoutShowsItsDialogAndClearsTheLogin() {
		// A login is saved first, so the check that the forced logout clears it has something to
		// clear.
		saveLogin(new LoginBean());
		// The "user_forbidden" extra makes the parent login screen show the forced-logout dialog
		// as it opens.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoginParentActivity.class).putExtra("user_forbidden", true);
		open(LoginParentActivity.class, intent);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(string(R.string.user_forbidden), ((TextView) dialog.findViewById(R.id.dialog_common_msg)).getText().toString());
		assertNull(saved());
	}
}
