/*
 * Lets a teacher toggle school and sign-in notifications, open the about and version pages, and
 * log out. The switch states come from the stored user and default to on (1). A click only sends
 * the opposite value through TeacherApi and shows loading. onMessageResult then flips the local
 * state and the icon, updates the JPush tags or alias, and saves the user back under APP_USER_KEY.
 * Logout signs out of IM, then clears the stored user and stops JPush.
 */
package com.talravio.school.activity.teacher;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.hyphenate.EMCallBack;
import com.talravio.school.R;
import com.talravio.school.activity.AboutUsActivity;
import com.talravio.school.activity.EnterActivity;
import com.talravio.school.activity.VersionActivity;
import com.talravio.school.activity.IM.ImManager;
import com.talravio.school.api.TeacherApi;
import com.talravio.school.base.BaseActivity;
import com.talravio.school.base.BaseApplication;
import com.talravio.school.callback.ActionCallback;
import com.talravio.school.core.ui.OActivityStack;
import com.talravio.school.core.ui.ToastUtils;
import com.talravio.school.core.ui.ViewInject;
import com.talravio.school.core.util.StringUtils;
import com.talravio.school.entity.LoginBean;
import com.talravio.school.utils.UiHelper.DialogHelper;
import com.talravio.school.utils.JPushHelper;
import com.talravio.school.utils.TitleBarHelper;

import java.util.HashSet;
import java.util.Set;

public class SettingActivity extends BaseActivity {

    @ViewInject(id = R.id.my_about_us_ll, click = true)
    private LinearLayout aboutUsLayout;

    @ViewInject(id = R.id.my_version_ll, click = true)
    private LinearLayout versionLayout;

    @ViewInject(id = R.id.my_notify_school_switch_img, click = true)
    private ImageView schoolNotifySwitch;

    @ViewInject(id = R.id.my_notify_sign_switch_img, click = true)
    private ImageView signNotifySwitch;

    @ViewInject(id = R.id.my_login_out_tv, click = true)
    private TextView logoutText;

    private  LoginBean loginUser;
    /**
     * 1 means on and 0 means off; the same values are sent to TeacherApi as "1" and "0" and stored
     * back in the user as strings.
     */
    private  int schoolNotifyState = 1;
    private  int attendNotifyState = 1;

    @Override
    public void initLayout() {
        setContentView(R.layout.setting_activity);
    }

    @Override
    public void initData() {
        loginUser= (LoginBean) userInfo.getSerializable("APP_USER_KEY");
    }

    @Override
    public void initWidget() {
        initTitleBar();
        refreshSwitchStates();
        bindClickListeners();
    }

    private void initTitleBar() {
        TitleBarHelper.createSettingTitle(this);
    }

    private void bindClickListeners() {
        this.aboutUsLayout.setOnClickListener(this);
        this.versionLayout.setOnClickListener(this);
        this.signNotifySwitch.setOnClickListener(this);
        this.logoutText.setOnClickListener(this);
    }

    private void refreshSwitchStates() {
        // A non-numeric string makes Integer.valueOf throw; the catch keeps whatever state was
        // already set, so the icon falls back to the default of on. A null user info also ends up
        // here.
        try{
            if(loginUser!=null){
                if(!StringUtils.isEmpty(loginUser.getUser_info().getIs_school_notify())){
                    schoolNotifyState= Integer.valueOf(loginUser.getUser_info().getIs_school_notify());
                }
                if(!StringUtils.isEmpty(loginUser.getUser_info().getIs_attend_notify())){
                    attendNotifyState= Integer.valueOf(loginUser.getUser_info().getIs_attend_notify());
                }
            }
        }catch (Exception e){
            e.printStackTrace();//转换异常
        }
        // Only 1 shows the selected icon; any other parsed value, such as 0 or 2, shows the
        // default icon.
        if(schoolNotifyState==1){
            this.schoolNotifySwitch.setImageResource(R.drawable.my_choose_selected);
        }else{
            this.schoolNotifySwitch.setImageResource(R.drawable.my_choose_default);
        }
        if(attendNotifyState==1){
            this.signNotifySwitch.setImageResource(R.drawable.my_choose_selected);
        }else{
            this.signNotifySwitch.setImageResource(R.drawable.my_choose_default);
        }
    }

    @Override
    public void widgetClick(View v) {
        switch (v.getId()) {
            // The attend value goes in the fourth argument and the notify value is null. The
            // request asks for the opposite of the current state (0 sends "1", else "0"), and
            // attendNotifyState changes only when the result arrives.
            case R.id.my_notify_sign_switch_img:
                showDefaultLoading();
                if(attendNotifyState==0){
                    TeacherApi.updateTeacherSettings(this,loginUser.getUser_info().getId(),null, "1");
                }else{
                    TeacherApi.updateTeacherSettings(this,loginUser.getUser_info().getId(),null, "0");
                }
                break;

            case R.id.my_about_us_ll:
                startActivity(new Intent(context,AboutUsActivity.class));
                break;

            case R.id.my_version_ll:
                startActivity(new Intent(context,VersionActivity.class));
                break;

            case R.id.my_login_out_tv:
                // Logout runs only after the dialog confirms; cancelling leaves the session as it
                // is.
                DialogHelper.createLogoutDialog(context,new ActionCallback(){
                    @Override
                    public void onConfirm() {
                        logoutUser();
                    }
                });
                break;
            case R.id.my_notify_school_switch_img:
                showDefaultLoading();
                // Unlike the sign switch, the school switch changes JPush tags right away, before
                // the server replies, and the result handler sets or cleans them again.
                if(schoolNotifyState==0){
                    TeacherApi.updateTeacherNotify(this,loginUser.getUser_info().getId(), "1",null);
                    // loginUser has already been dereferenced in the call above, so this check
                    // cannot protect that call.
                    if(loginUser!=null){
                        Set<String> tagSet = new HashSet<String>();
                        tagSet.add("school" + loginUser.getUser_info().getS_id());
                        JPushInterface.setTags(context, 12,tagSet);

                    }
                }else{
                    TeacherApi.updateTeacherNotify(this,loginUser.getUser_info().getId(), "0", null);
                    JPushInterface.cleanTags(context, 12);
                }
                break;
        }
    }
    /** 退出登录  解绑Token*/
    private void logoutUser(){
        showLoading(getString(R.string.progress_logout));
        // Logs out of IM with true; the local session is cleared only on success, while on error
        // the user stays logged in with a toast.
        ImManager.getInstance().logout(true, new EMCallBack() {

            @Override
            public void onSuccess() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Run on the UI thread because it starts activities and touches the views.
                        clearLoginSession();
                    }
                });
            }
            @Override
            public void onProgress(int progress, String status) {

            }
            @Override
            public void onError(int code, final String message) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideLoading();
                        Toast.makeText(context, "unbind devicetokens failed", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    /** 清除登录信息并跳转到首页 */
    private void clearLoginSession() {
        //退出界面需要清空缓存
        startActivity(new Intent(context, EnterActivity.class));
        // EnterActivity is started before the others are finished, so the task never has zero
        // activities.
        OActivityStack.create().finishOthersActivity(EnterActivity.class);
        // Clearing the stored user makes the next initData read null under APP_USER_KEY.
        this.userInfo.setSerializable(null, "APP_USER_KEY");
        JPushInterface.clearAllNotifications(BaseApplication.getInstance());
        // Stopping push is why MainTeacherActivity checks isPushStopped and resumes push at the
        // next login.
        JPushInterface.stopPush(BaseApplication.getInstance());//推送的开关
        // Sequence 11 and 12 match the numbers used when the alias and tags were set.
        JPushInterface.deleteAlias(BaseApplication.getInstance(), 11);//别名删除
        JPushInterface.cleanTags(BaseApplication.getInstance(), 12);//别名tag删除
    }
    @Override
    protected void onMessageResult(String status, int action, String msg, Object data){
        switch (action){
            case 517:
                // Action 517 only reports failures: a non-200 status with a non-empty message is shown
                // as a toast.
                if (!("200".equals(status)) && !StringUtils.isEmpty(msg)) {
                    ToastUtils.show(msg);
                }
                break;
            // Flips the school switch. The flip is based on the old state, so a 0 becomes 1 and
            // sets school tags, while any other value becomes 0 and clears them. The user is then
            // saved so that refreshSwitchStates shows the new state next time.
            case 518:
                hideLoading();
                // Comparing with "200".equals also treats a null status as failure without
                // throwing.
                if ("200".equals(status)) {
                    if(schoolNotifyState==0){
                        //开启
                        schoolNotifyState=1;
                        schoolNotifySwitch.setImageResource(R.drawable.my_choose_selected);
                        ToastUtils.show(getString(R.string.toast_open_succeed));
                        loginUser.getUser_info().setIs_school_notify(""+schoolNotifyState);
                        JPushHelper.setSchoolTags(context,loginUser);
                    }else{
                        //关闭
                        schoolNotifyState = 0;
                        schoolNotifySwitch.setImageResource(R.drawable.my_choose_default);
                        ToastUtils.show(getString(R.string.toast_closed_succeed));
                        loginUser.getUser_info().setIs_school_notify(""+schoolNotifyState);
                        JPushInterface.cleanTags(BaseApplication.getInstance(), 12);
                    }
                    userInfo.setSerializable(loginUser,"APP_USER_KEY");
                } else if (!StringUtils.isEmpty(msg)) {
                    ToastUtils.show(msg);
                }
                break;
            // Same pattern for the sign switch: turning it on sets the alias through JPushHelper,
            // and turning it off deletes alias sequence 11.
            case 519:
                hideLoading();
                if ("200".equals(status)) {
                    if(attendNotifyState==0){
                        //开启
                        attendNotifyState=1;
                        signNotifySwitch.setImageResource(R.drawable.my_choose_selected);
                        ToastUtils.show(getString(R.string.toast_open_succeed));
                        loginUser.getUser_info().setIs_attend_notify(""+attendNotifyState);
                        JPushHelper.setAttendAlias(context,loginUser);
                    }else{
                        //关闭
                        attendNotifyState = 0;
                        signNotifySwitch.setImageResource(R.drawable.my_choose_default);
                        ToastUtils.show(getString(R.string.toast_closed_succeed));
                        loginUser.getUser_info().setIs_attend_notify("" + attendNotifyState);
                        JPushInterface.deleteAlias(BaseApplication.getInstance(), 11);
                    }
                    loginUser.getUser_info().setIs_attend_notify(""+attendNotifyState);
                    // Saving after the change means a later screen reads the new attend state from
                    // the stored user.
                    userInfo.setSerializable(loginUser,"APP_USER_KEY");
                } else if (!StringUtils.isEmpty(msg)) {
                    ToastUtils.show(msg);
                }
                break;
        }
    }
}
