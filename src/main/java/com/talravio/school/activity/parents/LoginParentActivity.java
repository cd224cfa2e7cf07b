/*
 * Signs a parent in with phone number, SMS verification code and invite code, then signs the same
 * phone number into the chat service. A code-button tap asks SMSSDK for a code and starts a
 * 60-second countdown. A login tap submits the code. SMSSDK calls back off the main thread and
 * posts to the handler, whose message 3 calls PatriarchApi.login. A 257 result with "200" runs
 * loginEaseMob, which saves the user, role, phone and invite code, fills the IM profile and opens
 * the parent home screen. A launch intent with a kick flag clears the stored login and offers a
 * re-login dialog.
 */
package com.talravio.school.activity.parents;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;
import cn.smssdk.EventHandler;
import cn.smssdk.SMSSDK;
import cn.smssdk.utils.SMSLog;

import com.hyphenate.EMCallBack;
import com.hyphenate.chat.EMClient;
import com.hyphenate.util.EMLog;
import com.talravio.school.R;
import com.talravio.school.activity.EnterActivity;
import com.talravio.school.activity.IM.DemoApplication;
import com.talravio.school.activity.IM.ImManager;
import com.talravio.school.activity.IM.db.ChatDbManager;
import com.talravio.school.base.BaseActivity;
import com.talravio.school.base.BaseApplication;
import com.talravio.school.callback.ActionCallback;
import com.talravio.school.core.ui.ToastUtils;
import com.talravio.school.core.ui.OActivityStack;
import com.talravio.school.core.ui.ViewInject;
import com.talravio.school.core.util.Logger;
import com.talravio.school.core.util.StringUtils;
import com.talravio.school.entity.LoginBean;
import com.talravio.school.api.PatriarchApi;
import com.talravio.school.utils.InputUtils;
import com.talravio.school.utils.UiHelper;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * 家长登陆
 */
public class LoginParentActivity extends BaseActivity {
	@ViewInject(id = R.id.login_phone_et)
	private EditText phoneEdit;
	@ViewInject(id = R.id.login_security_code_et)
	private EditText codeEdit;
	@ViewInject(id = R.id.login_security_code_tv, click = true)
	private TextView getCodeView;
	@ViewInject(id = R.id.login_parents_invite_code_et)
	private EditText inviteCodeEdit;
	@ViewInject(id = R.id.login_sure_tv, click = true)
	private TextView loginButton;

	private Timer timer;
	/**
	 * Seconds left before the code button can be used again; the timer thread decrements it and
	 * resetCodeButton sets it back to 60.
	 */
	private int countdown = 60;
	/**
	 * Phone and invite code saved by the last successful login, restored into the fields by
	 * setupViews.
	 */
	private String savedPhone;
	private String savedInvite;

	/**
	 * Created on the main thread during construction, so messages from the timer thread and the
	 * SMSSDK callback are handled on the UI thread, where views can be touched.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 600:
				// msg.obj is the countdown value after the timer's decrement: the first tick runs
				// at once and shows 59, and about 59 seconds later the tick that shows 0 also
				// resets the button.
				getCodeView.setText(getResources().getString(R.string.login_wait) + msg.obj
						+ getResources().getString(R.string.public_second_unit));
				if (countdown <= 0) {
					if (timer != null) {
						resetCodeButton(true);
					}
				}
				break;
			// SMS failure: loading ends, the text is shown, and the button is enabled again so a
			// new code can be requested.
			case -10:
				hideLoading();
				String data = (String) msg.obj;
				if (data != null) {
					Logger.errorTagged("verification_code", data);
					ToastUtils.show(data);
				}
				resetCodeButton(true);
				break;
			case 2:
				Logger.infoTagged("LoginActivity", getResources().getString(R.string.login_code_ok));
				ToastUtils.show(getResources().getString(R.string.login_code_ok));
				break;
			// The code was verified, so the server login runs with the phone and invite code
			// currently in the fields.
			case 3:
				Logger.infoTagged("LoginActivity", getResources().getString(R.string.submit_code));
				PatriarchApi.login(LoginParentActivity.this, phoneEdit.getText().toString(), inviteCodeEdit
						.getText().toString(), null);
				break;
			default:
				break;
			}
		};
	};

	@Override
	public void initLayout() {
		setContentView(R.layout.login_parent_activity);
	}

	/**
	 * Also used by PhoneTextWatcher, so editing the phone number cancels a running countdown.
	 */
	protected void resetCodeButton(boolean enable) {
		countdown = 60;
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		setCodeButtonEnabled(enable);
		getCodeView.setText(getString(R.string.login_get_code));
	}

	@Override
	public void initData() {
		savedPhone = userInfo.getString("APP_USER_LOGIN_PARENTS_TELEPHONE");
		savedInvite = userInfo.getString("APP_USER_LOGIN_PARENTS_INVITE");

		// A launch intent carrying a kick flag shows the offline dialog before the widgets are set
		// up.
		if (getIntent() != null) {
			handleKickIntent(getIntent());
		}

	}

	@Override
	public void initWidget() {

		setupViews();
		bindClicks();
		registerSmsCallback();
	}

	/**
	 * @category 回调
	 * */
	private void registerSmsCallback() {
		EventHandler eh = new EventHandler() {

			@Override
			public void afterEvent(int event, int result, Object data) {
				// On failure, data is treated as a Throwable whose message is JSON; a non-empty
				// "detail" field becomes the error text.
				if (result == SMSSDK.RESULT_COMPLETE) {
					switch (event) {
					case SMSSDK.EVENT_GET_VERIFICATION_CODE:
						handler.sendEmptyMessage(2);
						break;
					case SMSSDK.EVENT_SUBMIT_VERIFICATION_CODE:
						handler.sendEmptyMessage(3);
						break;
					}

				}

				else {
					try {
						((Throwable) data).printStackTrace();
						Throwable throwable = (Throwable) data;
						JSONObject object = new JSONObject(
								throwable.getMessage());
						String des = object.optString("detail");
						String description = object.optString("description");
						int status = object.optInt("status");
						if (!TextUtils.isEmpty(des)) {
							handler.sendMessage(Message.obtain(handler, -10,
									des));
							return;
						}
					} catch (Exception e) {
						SMSLog.getInstance().w(e);
					}
					// a failure without detail text still ends the loading and is told
					handler.sendMessage(Message.obtain(handler, -10, getString(R.string.toast_action_failed)));
				}
			}

		};

		SMSSDK.registerEventHandler(eh);

	}

	private void setupViews() {
		// The code button starts disabled; the watcher is added before the saved phone is
		// restored, so an 11-digit saved number enables it straight away.
		getCodeView.setClickable(false);

		phoneEdit.addTextChangedListener(new PhoneTextWatcher());

		if (!StringUtils.isBlank(savedPhone)) {
			phoneEdit.setText(savedPhone);
			// Places the cursor at the end of the restored number.
			phoneEdit.setSelection(savedPhone.length());
		}

		if (!StringUtils.isBlank(savedInvite)) {
			inviteCodeEdit.setText(savedInvite);
		}
	}

	private void bindClicks() {
		getCodeView.setOnClickListener(this);
		loginButton.setOnClickListener(this);
	}

	private void setCodeButtonEnabled(boolean isEnabled) {
		if (isEnabled) {
			getCodeView.setClickable(true);
			// Enabled uses a color state list so the text reacts to presses; disabled uses a fixed
			// gray.
			getCodeView.setTextColor(getResources().getColorStateList(
					R.color.red_text_selector));
		} else {
			getCodeView.setClickable(false);
			getCodeView.setTextColor(getResources().getColor(R.color.gray_90));
		}
	}

	@Override
	public void widgetClick(View v) {
		Bundle bundle = new Bundle();

		switch (v.getId()) {
		case R.id.login_security_code_tv:
			if (!checkPhone()) {
				return;
			}
			// "86" is the country code sent with the phone. The countdown and disabling happen
			// right away, not after SMSSDK confirms the code was sent.
			SMSSDK.getVerificationCode("86", phoneEdit.getText().toString());
			startCountdown();
			setCodeButtonEnabled(false);
			hideSoftKeyboard(getCodeView);
			break;
		case R.id.login_sure_tv:
			if (checkPhone() && checkCode()) {
				// Closes the chat database and sets the IM user id to the typed phone before the
				// login, so chat data follows the account being signed in.
				ChatDbManager.getInstance().closeDatabase();
				// 保存登陆手机号
				ImManager.getInstance().getUserProfileManager().setCurrentUserId(phoneEdit.getText().toString());
				
				// 判断验证码是可用
				showLoading(getString(R.string.progress_loading_login));
				// Only the code check starts here; the server login waits until the handler
				// receives message 3.
				SMSSDK.submitVerificationCode("86", phoneEdit.getText()
						.toString(), codeEdit.getText().toString());
			}
			// Runs whether or not validation passed, so the keyboard also closes when a toast
			// reports bad input.
			InputUtils.hideKeyboard(this);
			break;
		default:
			break;
		}

	}

	private void startCountdown() {
		// Any running timer is cancelled first, so repeated taps never leave two timers
		// decrementing the same counter.
		countdown = 60;
		if (timer != null) {
			timer.cancel();
			timer = null;
		}

		timer = new Timer();
		TimerTask timerTask = new TimerTask() {
			@Override
			public void run() {
				countdown--;
				handler.sendMessage(Message.obtain(handler, 600, countdown));
			}
		};

		// Ticks once a second with no initial delay and runs until resetCodeButton or onDestroy
		// cancels it.
		timer.schedule(timerTask, 0, 1000);
	}

	// 注销
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the timer so it no longer posts ticks after the screen is gone, and removes the
		// SMS handlers registered in registerSmsCallback.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		SMSSDK.unregisterAllEventHandler();
	}

	/**
	 * Rejects an empty field first, then any text InputUtils.isPhoneNumber does not accept, with a
	 * separate toast for each.
	 */
	private boolean checkPhone() {
		String phone = phoneEdit.getText().toString();
		if (StringUtils.isEmpty(phone)) {
			ToastUtils.show(getString(R.string.toast_phone_not_null));
			return false;
		} else {
			if (!InputUtils.isPhoneNumber(phone)) {
				ToastUtils.show(getString(R.string.toast_input_correct_phone));
				return false;
			}
		}
		return true;
	}

	/**
	 * Needs a non-empty verification code and a non-blank invite code; the first missing one is
	 * reported.
	 */
	private boolean checkCode() {
		if (StringUtils.isEmpty(codeEdit.getText().toString())) {
			ToastUtils.show(getString(R.string.login_input_code_hint));
			return false;
		}

		if (StringUtils.isBlank(inviteCodeEdit.getText().toString())) {
			ToastUtils.show(getString(R.string.login_input_invite_code));
			return false;
		}

		return true;
	}

	@Override
	protected void onMessageResult(String notification, int type, String msg,
			Object data) {

		switch (type) {
		case 257:
			// On success the loading dialog stays up until the chat login finishes; on failure it
			// is closed here. Every type is then passed to the superclass.
			if ("200".equals(notification)) {
				//EM登录
				loginEaseMob(data);
			} else {
				hideLoading();
				if (!StringUtils.isBlank(msg)) {
					ToastUtils.show(msg);
				}
			}
			break;
		}

		super.onMessageResult(notification, type, msg, data);
	}

	/**
	 * 登录环信
	 */
	private void loginEaseMob(final Object user) {

		// 调用sdk登陆方法登陆聊天服务器
		EMClient.getInstance().login(phoneEdit.getText().toString(),
				phoneEdit.getText().toString(), new EMCallBack() {
					@Override
					public void onSuccess() {
						Log.d("LoginActivity", "login: onSuccess");

						// ** 第一次登录或者之前logout后再登录，加载所有本地群和会话
						// ** manually load all local groups and
						// conversations in case we are auto login
						EMClient.getInstance().groupManager()
								.loadAllGroups();
						// Groups and conversations are loaded into memory before the home screen
						// opens, which matters after a logout or on a first login.
						EMClient.getInstance().chatManager()
								.loadAllConversations();

						// update current user's push nickname
						boolean updatenick = EMClient.getInstance()
								.pushManager()
								.updatePushNickname(
										DemoApplication.currentUserNick.trim());
						if (!updatenick) {
							Log.e("LoginActivity",
									"update current user nick fail");
						}
						// 登录成功，进入家长首页
						try {
							if (user != null) {
								LoginBean entity = (LoginBean) user;
								// Role "1" and the phone and invite code are stored so later
								// launches and this form's restored fields match this parent
								// account.
								entity.setRole("1");
								userInfo.setSerializable(entity,
										"APP_USER_KEY");
								userInfo.setString(
										"APP_USER_LOGIN_ROLE",
										"1");
								userInfo.setString(
										"APP_USER_LOGIN_PARENTS_TELEPHONE",
										entity.getTelphone());
								userInfo.setString(
										"APP_USER_LOGIN_PARENTS_INVITE",
										inviteCodeEdit.getText()
												.toString());

								// 保存IM环信id
								String imName;
								
								// The chat nickname is the real name when one is set, otherwise
								// the phone number.
								if(!StringUtils.isBlank(entity.getRealname())){
									imName = entity.getRealname();
								}else{
									imName = entity.getTelphone();
								}

								ImManager.getInstance().getUserProfileManager()
										.setCurrentUserId(entity.getTelphone());
								ImManager.getInstance().getUserProfileManager()
										.setCurrentUserNick(imName);
								ImManager.getInstance().getUserProfileManager()
										.setCurrentUserAvatar(entity.getImage());
								hideLoading();
								Intent intent = new Intent(context,
										MainParentsActivity.class);
								startActivity(intent);
								// EnterActivity and this screen are both finished, so Back from
								// the home screen does not return to the login flow.
								OActivityStack.create()
										.finishActivity(
												EnterActivity.class);
								finish();
							}
						} catch (Exception e) {
							e.printStackTrace();
							hideLoading();
						}
					}

					@Override
					public void onProgress(int progress, String status) {
						Log.d("LoginActivity", "login: onProgress");
					}

					@Override
					public void onError(final int code, final String message) {
						Log.d("LoginActivity", "login: onError: " + code);
						// Loading ends on error; the message from the chat service is appended to
						// the login-failed text.
						hideLoading();
						runOnUiThread(new Runnable() {
							public void run() {
								Toast.makeText(
										getApplicationContext(),
										getString(R.string.Login_failed)
												+ message,
										Toast.LENGTH_SHORT).show();
							}
						});
					}
				});
	}

		/**
		 * Flags are checked in order and the first one set wins; only the first three lead to the
		 * dialog.
		 */
		private void handleKickIntent(Intent intent) {
			EMLog.e("LoginActivity", "showExceptionDialogFromIntent");
			if (intent.getBooleanExtra("conflict", false)) {
				showKickedDialog("conflict");
			} else if (intent.getBooleanExtra("account_removed", false)) {
				showKickedDialog("account_removed");
			} else if (intent.getBooleanExtra("user_forbidden", false)) {
				showKickedDialog("user_forbidden");
			} else if (intent.getBooleanExtra("kicked_by_change_password", false)) {
			} else if (intent.getBooleanExtra("kicked_by_another_device", false)) {
			}
		}

		private void showKickedDialog(String state) {

			// The stored login and push state are cleared, and every other activity is finished,
			// before the dialog is shown.
			clearLoginState();

			OActivityStack.create().finishOthersActivity(LoginParentActivity.class);
			String msg = getString(getKickMessageRes(state));

			UiHelper.DialogHelper.createOfflineDialog(context, msg, new ActionCallback() {

				@Override
				public void onConfirm() {

				}
			}, new ActionCallback() {

				@Override
				public void onConfirm() {
					// 重新登录
					showLoading(getString(R.string.progress_login_again));
					// Re-login reads the fields at tap time, after setupViews has restored the
					// saved phone and invite code.
					PatriarchApi.login(LoginParentActivity.this, phoneEdit.getText().toString(),
							inviteCodeEdit.getText().toString(), null);
				}
			});
		}

		private void clearLoginState() {
			userInfo.setSerializable(null, "APP_USER_KEY");
			userInfo.setBoolean("first_not_bind", false);
			// Push is cleared and stopped, and the alias and tags are removed; 11 and 12 are
			// passed as the sequence arguments of those calls.
			JPushInterface.clearAllNotifications(BaseApplication.getInstance());
			JPushInterface.stopPush(BaseApplication.getInstance());
			JPushInterface.deleteAlias(BaseApplication.getInstance(), 11);
			JPushInterface.cleanTags(BaseApplication.getInstance(), 12);
		}

		private int getKickMessageRes(String state) {
			// Any state other than the three known ones falls back to the network-error text.
			return state.equals("conflict") ? R.string.connect_conflict : state
					.equals("account_removed") ? R.string.em_user_remove : state
					.equals("user_forbidden") ? R.string.user_forbidden
					: R.string.Network_error;
		}
	
	/**
	 * @ClassName PhoneTextWatcher
	 * @Description 电话号码输入事件监听器
	 */
	class PhoneTextWatcher implements TextWatcher {

		@Override
		public void afterTextChanged(Editable s) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

			// Only an exact length of 11 enables the code button; every other length disables it
			// and stops the countdown.
			if (s.length() == 11) {

				resetCodeButton(true);

			} else {
				resetCodeButton(false);
			}
		}

	}

}
