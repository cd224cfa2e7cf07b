/*
 * Logs a teacher in with a phone number and an SMS verification code, then signs into the chat
 * server before opening the teacher main screen. Requesting a code calls SMSSDK and starts a
 * one-second Timer; its ticks and all SMS results are posted to smsHandler. A verified code
 * reaches handler message 3, which calls TeacherApi.teacherLogin; the reply arrives in
 * onMessageResult and on success calls loginChatServer. That method merges user_info into the
 * LoginBean, stores it with the role and phone in userInfo, sets the IM profile and finishes.
 * Intents carrying conflict, removal or forbidden flags clear stored login and push state and show
 * an offline dialog.
 */
package com.talravio.school.activity.teacher;

import android.content.Intent;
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
import com.talravio.school.core.ui.OActivityStack;
import com.talravio.school.core.ui.ToastUtils;
import com.talravio.school.core.ui.ViewInject;
import com.talravio.school.core.util.Logger;
import com.talravio.school.core.util.StringUtils;
import com.talravio.school.entity.LoginBean;
import com.talravio.school.entity.UserInfo;
import com.talravio.school.api.TeacherApi;
import com.talravio.school.utils.InputUtils;
import com.talravio.school.utils.UiHelper;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * 描述 ：老师登录
 */
public class LoginTeacherActivity extends BaseActivity {

    @ViewInject(id = R.id.login_phone_et)
    private EditText phoneEt;

    @ViewInject(id = R.id.login_security_code_et)
    private EditText securityCodeEt;

    @ViewInject(id = R.id.login_security_code_tv, click = true)
    private TextView securityCodeTv;

    @ViewInject(id = R.id.login_sure_tv, click = true)
    private TextView sureTv;

    /**
     * Seconds left before another code may be requested. The timer thread decrements it, and
     * resetCountdown and startCountdown set it back to 60.
     */
    private int countdownSeconds = 60;
    private Timer countDownTimer;

    /**
     * Phone number stored by the last successful login; initPhoneInput uses it to prefill the
     * field.
     */
    private String savedPhone;

    @Override
    public void initLayout() {
        setContentView(R.layout.login_teacher_activity);
    }

    /**
     * Cancels any running countdown, restores the button label and sets clickability from flag. It
     * is called with true when the countdown ends or a request fails. The phone watcher calls it
     * with true or false depending on the input length.
     */
    protected void resetCountdown(boolean flag) {
        countdownSeconds = 60;
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        setCodeButtonEnabled(flag);
        securityCodeTv.setText(getString(R.string.login_get_code));
    }


    @Override
    public void initData() {
        savedPhone = userInfo.getString("APP_USER_LOGIN_TEACHER_TELEPHONE");
        if (getIntent() != null) {
            checkExceptionIntent(getIntent());
        }
    }

    /**
     * 描述 ：检查异常的intent对象
     */
    private void checkExceptionIntent(Intent intent) {
        EMLog.e("LoginActivity", "showExceptionDialogFromIntent");
        // Flags are tested in this order, and only the first true one is acted on.
        if (intent.getBooleanExtra("conflict", false)) {
            showExceptionDialog("conflict");
        } else if (intent.getBooleanExtra("account_removed", false)) {
            showExceptionDialog("account_removed");
        } else if (intent.getBooleanExtra("user_forbidden", false)) {
            showExceptionDialog("user_forbidden");
        } else if (intent.getBooleanExtra("kicked_by_change_password", false)) {
        } else if (intent.getBooleanExtra("kicked_by_another_device", false)) {
        }
    }

    /**
     * 描述 ：显示异常对话框
     */
    private void showExceptionDialog(String exceptionType) {
        // Stored login and push registration are cleared, and every other activity is finished,
        // before the dialog appears.
        clearLoginData();
        OActivityStack.create().finishOthersActivity(LoginTeacherActivity.class);
        String message = getString(getExceptionMessageRes(exceptionType));
        UiHelper.DialogHelper.createOfflineDialog(context, message, new ActionCallback() {
            @Override
            public void onConfirm() {

            }
        }, new ActionCallback() {
            @Override
            public void onConfirm() {
                showLoading(getString(R.string.progress_login_again));
                // Logs in again with whatever phone text is in the field; the result comes back
                // through onMessageResult, as for a normal login.
                TeacherApi.teacherLogin(LoginTeacherActivity.this, phoneEt.getText().toString(), null);
            }
        });
    }

    private void clearLoginData() {
        userInfo.setSerializable(null, "APP_USER_KEY");
        JPushInterface.clearAllNotifications(BaseApplication.getInstance());
        JPushInterface.stopPush(BaseApplication.getInstance());
        JPushInterface.deleteAlias(BaseApplication.getInstance(), 11);
        JPushInterface.cleanTags(BaseApplication.getInstance(), 12);
    }

    private int getExceptionMessageRes(String exceptionType) {
        // Any type other than the three known ones falls back to the network error message.
        int messageRes = R.string.Network_error;
        if (exceptionType.equals("conflict")) {
            messageRes = R.string.connect_conflict;
        } else if (exceptionType.equals("account_removed")) {
            messageRes = R.string.em_user_remove;
        } else if (exceptionType.equals("user_forbidden")) {
            messageRes = R.string.user_forbidden;
        }
        return messageRes;
    }

    @Override
    public void initWidget() {
        initPhoneInput();
        bindClickListeners();
        registerSmsCallback();
    }

    /**
     * 描述 ：注册短信回调
     */
    private void registerSmsCallback() {
        // SMSSDK reports both code requests and code submissions here. Results are forwarded to
        // smsHandler, so the UI work runs on the thread that created that handler with the
        // activity.
        SMSSDK.registerEventHandler(new EventHandler() {
            @Override
            public void afterEvent(int event, int result, Object data) {
                if (result == SMSSDK.RESULT_COMPLETE) {
                    switch (event) {
                        case SMSSDK.EVENT_GET_VERIFICATION_CODE:
                            // Message 2 only shows a toast; message 3 starts the server login.
                            smsHandler.sendEmptyMessage(2);
                            break;
                        case SMSSDK.EVENT_SUBMIT_VERIFICATION_CODE:
                            smsHandler.sendEmptyMessage(3);
                            break;
                    }
                } else {
                    try {
                        // On failure, data is treated as a Throwable whose message is JSON. Its
                        // detail text is sent as message -10 and the method returns. If the cast
                        // or parse fails, the exception is only logged and execution falls through
                        // to the generic message.
                        Throwable throwable = (Throwable) data;
                        throwable.printStackTrace();
                        JSONObject object = new JSONObject(throwable.getMessage());
                        final String des = object.optString("detail");
                        if (!TextUtils.isEmpty(des)) {
                            smsHandler.sendMessage(Message.obtain(smsHandler, -10, des));
                            return;
                        }
                    } catch (Exception e) {
                        SMSLog.getInstance().w(e);
                    }
                    // a failure without detail text still ends the loading and is told
                    smsHandler.sendMessage(Message.obtain(smsHandler, -10, getString(R.string.toast_action_failed)));
                }
            }
        });
    }

    /**
     * 描述 ：初始化手机输入框
     */
    private void initPhoneInput() {
        // Made clickable first; setting the saved phone below fires PhoneTextWatcher, which then
        // decides clickability from the text length.
        securityCodeTv.setClickable(true);
        phoneEt.addTextChangedListener(new PhoneTextWatcher());
        if (!StringUtils.isBlank(savedPhone)) {
            phoneEt.setText(savedPhone);
            // Puts the cursor at the end of the prefilled number.
            phoneEt.setSelection(savedPhone.length());
        }
    }

    /**
     * 描述 ：绑定点击事件
     */
    private void bindClickListeners() {
        securityCodeTv.setOnClickListener(this);
        sureTv.setOnClickListener(this);
    }

    /**
     * 描述 ：设置验证码是否可以点击
     */
    private void setCodeButtonEnabled(boolean flag) {
        // Clickability alone decides whether clicks reach widgetClick; the colour only reflects
        // that state.
        if (flag == true) {
            securityCodeTv.setClickable(true);
            securityCodeTv.setTextColor(getResources().getColorStateList(R.color.red_text_selector));
        } else { // 设置按钮不可点击
            securityCodeTv.setClickable(false);
            securityCodeTv.setTextColor(getResources().getColorStateList(R.color.gray_90));
        }
    }

    @Override
    public void widgetClick(View v) {
        switch (v.getId()) {
            case R.id.login_security_code_tv:
                if (checkPhone()) {
                    // The countdown and the disabled button start at once, without waiting for
                    // SMSSDK to confirm. A failure resets them through message -10.
                    SMSSDK.getVerificationCode("86", phoneEt.getText().toString());
                    startCountdown();
                    setCodeButtonEnabled(false);
                    hideSoftKeyboard(securityCodeTv);
                }
                break;
            case R.id.login_sure_tv:
                if (checkPhone() && checkCode()) {
                    // These run before the code is submitted, so they take effect even if
                    // verification later fails.
                    ChatDbManager.getInstance().closeDatabase();
                    ImManager.getInstance().getUserProfileManager().setCurrentUserId(phoneEt.getText().toString());
                    showLoading(getString(R.string.progress_loading_login));
                    SMSSDK.submitVerificationCode("86", phoneEt.getText().toString(), securityCodeEt.getText()
                            .toString());
                }
                // The keyboard is hidden whether or not validation passed.
                InputUtils.hideKeyboard(this);
                break;
        }
    }

    /**
     * 描述 ：开始倒计时
     */
    private void startCountdown() {
        // A repeated request cancels the old Timer first, so only one task ever decrements
        // countdownSeconds.
        countdownSeconds = 60;
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        countDownTimer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                countdownSeconds--;
                smsHandler.sendMessage(Message.obtain(smsHandler, 600, countdownSeconds));
            }
        };
        // The first run has zero delay, so the label shows 59 at once. After 60 ticks
        // countdownSeconds reaches 0 and message 600 resets the button.
        countDownTimer.schedule(task, 0, 1000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        // Removes every handler registered with SMSSDK, including the one from
        // registerSmsCallback, so no result is posted to this activity after it is destroyed.
        SMSSDK.unregisterAllEventHandler();
    }

    /**
     * An empty number is reported before a bad format, so each attempt shows at most one toast.
     */
    private boolean checkPhone() {
        boolean checkFlag = true;
        // 不为空
        String phoneString = phoneEt.getText().toString();
        if (StringUtils.isEmpty(phoneString)) {
            ToastUtils.show(getString(R.string.toast_phone_not_null));
            checkFlag = false;
        }
        // 格式正确
        else if (!InputUtils.isPhoneNumber(phoneString)) {
            ToastUtils.show(getString(R.string.toast_input_correct_phone));
            checkFlag = false;
        }
        return checkFlag;
    }

    /**
     * Only checks that the code is non-empty; whether it is correct is decided by
     * SMSSDK.submitVerificationCode.
     */
    private boolean checkCode() {
        boolean checkResult = true;
        String checkCodeString = securityCodeEt.getText().toString();
        if (StringUtils.isEmpty(checkCodeString)) {
            ToastUtils.show(getString(R.string.login_input_code_hint));
            checkResult = false;
        }
        return checkResult;
    }

    /**
     * Receives -10 for any SMS failure, 2 when a code was sent, 3 when the code was verified, and
     * 600 for each countdown tick, which carries the remaining seconds.
     */
    private Handler smsHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case -10: {
                    hideLoading();
                    String des = (String) msg.obj;
                    if (des != null) {
                        Logger.errorTagged("verification_code", des);
                        ToastUtils.show(des);
                    }
                    // Re-enables the code button so another code can be requested after a failure.
                    resetCountdown(true);
                }
                break;
                case 2:
                    Logger.infoTagged("LoginActivity", getResources().getString(R.string.login_code_ok));
                    ToastUtils.show(getResources().getString(R.string.login_code_ok));
                    break;
                case 3:
                    Logger.infoTagged("LoginActivity", getResources().getString(R.string.submit_code));
                    TeacherApi.teacherLogin(LoginTeacherActivity.this, phoneEt.getText().toString(), null);
                    break;
                case 600:
                    securityCodeTv.setText(getResources().getString(R.string.login_wait) + msg.obj
                            + getResources().getString(R.string.public_second_unit));
                    // Reads the field rather than msg.obj. The null check skips the reset when the
                    // timer was already cancelled by another reset.
                    if (countdownSeconds <= 0) {
                        if (countDownTimer != null) {
                            resetCountdown(true);
                        }
                    }
                    break;
            }
        }

    };

    /**
     * 描述 ：手机输入变化监听
     */
    class PhoneTextWatcher implements TextWatcher {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Any edit cancels a running countdown. The code button is enabled only when the text
            // is exactly 11 characters; for example, ten digits leave it grey and unclickable.
            if (s.length() == 11) {
                resetCountdown(true);
            } else {
                resetCountdown(false);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }

    @Override
    protected void onMessageResult(String code, int msgWhat, String info, Object obj) {
        switch (msgWhat) {
            // Other message codes are handled only by the superclass, which is called in every
            // case after this switch.
            case 513:
                // Only code "200" continues to the chat login. Otherwise loading is hidden and the
                // server's info is shown if it is not blank.
                if ("200".equals(code)) {
                    loginChatServer(obj);
                } else {
                    hideLoading();
                    if (!StringUtils.isBlank(info))
                        ToastUtils.show(info);
                }
                break;
        }
        super.onMessageResult(code, msgWhat, info, obj);
    }

    private void loginChatServer(final Object obj) {
        // The phone text is passed as both arguments of the chat login; onError shows its toast
        // through runOnUiThread.
        EMClient.getInstance().login(phoneEt.getText().toString(), phoneEt.getText().toString(),
                new EMCallBack() {//回调
                    @Override
                    public void onSuccess() {
                        Log.d("LoginActivity", "login: onSuccess");
                        EMClient.getInstance().groupManager().loadAllGroups();
                        EMClient.getInstance().chatManager().loadAllConversations();
                        // A failed nickname update is only logged, and the login continues.
                        boolean updatenick = EMClient.getInstance().pushManager().updatePushNickname(DemoApplication.currentUserNick.trim());
                        if (!updatenick) {
                            Log.e("LoginActivity", "update current user nick fail");
                        }
                        try {
                            if (obj != null) {
                                LoginBean bean = (LoginBean) obj;
                                bean.setRole("2");// 记住自己是老师身份
                                // Must run before the bean is stored and before getTelphone is
                                // read below, because it copies those values from user_info onto
                                // the bean.
                                saveUserInfo(bean);
                                userInfo.setSerializable(bean, "APP_USER_KEY");
                                userInfo.setString("APP_USER_LOGIN_ROLE", "2");
                                userInfo.setString("APP_USER_LOGIN_TEACHER_TELEPHONE", bean.getTelphone());
                                // Uses the real name when present, otherwise the phone; for
                                // example, a blank realname makes the telephone the chat nickname.
                                String userName = !StringUtils.isBlank(bean.getRealname()) ? bean.getRealname() : bean
                                        .getTelphone();
                                ImManager.getInstance().getUserProfileManager().setCurrentUserId(bean.getTelphone());
                                ImManager.getInstance().getUserProfileManager().setCurrentUserNick(userName);
                                ImManager.getInstance().getUserProfileManager().setCurrentUserAvatar(bean.getImage());
                                hideLoading();
                                Intent intent = new Intent(context, MainTeacherActivity.class);
                                startActivity(intent);
                                // EnterActivity is finished along with this one, so going back
                                // from the main screen does not return to either.
                                OActivityStack.create().finishActivity(EnterActivity.class);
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
                        hideLoading();
                        runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(getApplicationContext(),
                                        getString(R.string.Login_failed) + message, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                });
    }

    /**
     * Copies each field of the nested user_info onto the top level of the bean. When user_info is
     * null, the bean keeps its own values unchanged.
     */
    private void saveUserInfo(LoginBean loginBean) {
        UserInfo userInfo = loginBean.getUser_info();
        if (userInfo != null) {
            loginBean.setId(userInfo.getId());
            loginBean.setCg_id(userInfo.getCg_id());
            loginBean.setImage(userInfo.getImage());
            loginBean.setTelphone(userInfo.getTelphone());
            loginBean.setIs_foreman(userInfo.getIs_foreman());
            loginBean.setRealname(userInfo.getRealname());
            loginBean.setProfession(userInfo.getProfession());
            loginBean.setIs_school_notify(userInfo.getIs_school_notify());
            loginBean.setIs_attend_notify(userInfo.getIs_attend_notify());
            loginBean.setClass_remark(userInfo.getClass_remark());
            loginBean.setInvitation_code(userInfo.getInvitation_code());
            loginBean.setToken(userInfo.getToken());
        }
    }

}
