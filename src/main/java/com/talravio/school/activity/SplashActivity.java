/*
 * Runs the launch screen. It goes full screen, records the screen size, starts the IM manager,
 * asks for permissions, shows a splash bitmap and plays a start animation. When the animation
 * ends, navigateNext picks the next screen from the per-channel first-open flag and any saved
 * login, and forwards any push extras. onMessageResult handles parent and teacher login replies:
 * it stamps the role, stores the login under "APP_USER_KEY" and sets the IM user profile. On
 * failure it opens a login screen instead. The splash bitmap is recycled on destroy.
 */
package com.talravio.school.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.talravio.school.R;
import com.talravio.school.activity.IM.ImManager;
import com.talravio.school.activity.IM.permission.ImCallback;
import com.talravio.school.activity.IM.permission.ImPermissionHelper;
import com.talravio.school.activity.parents.LoginParentActivity;
import com.talravio.school.activity.parents.MainParentsActivity;
import com.talravio.school.activity.teacher.LoginTeacherActivity;
import com.talravio.school.activity.teacher.MainTeacherActivity;
import com.talravio.school.base.BaseActivity;
import com.talravio.school.base.BaseApplication;
import com.talravio.school.core.ui.ToastUtils;
import com.talravio.school.core.ui.ViewInject;
import com.talravio.school.core.util.Logger;
import com.talravio.school.core.util.NetworkUtil;
import com.talravio.school.core.util.ScreenUtils;
import com.talravio.school.core.util.StringUtils;
import com.talravio.school.net.GsonParser;
import com.talravio.school.entity.JpushEntity;
import com.talravio.school.entity.LoginBean;
import com.talravio.school.entity.UserInfo;
import com.talravio.school.tracking.ValueStore;
import com.talravio.school.utils.WindowUtils;

/**
 * Splash screen.
 */
public class SplashActivity extends BaseActivity {

    @ViewInject(id = R.id.splash)
    private ImageView splashImage;

    /**
     * Saved login restored from userInfo in initData. Null means there is no session: navigateNext
     * then goes to role selection and navigateToLogin does nothing.
     */
    private LoginBean loginBean;

    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;

    /**
     * Decoded once in initData, shown in initWidget and recycled in onDestroy.
     */
    private Bitmap splashBitmap;

    private JpushEntity pushEntity;
    /**
     * Stays -1 when the launching intent carries no "intent.push.type" extra.
     */
    private int pushType = -1;// push message type
    /**
     * A successful login reply navigates onward only when both flags are true; both start false.
     */
    private boolean sessionReady = false;
    private boolean imReady = false;

    @Override
    public void initLayout() {
        WindowUtils.setStatusBarColor(activity, getResources().getColor(R.color.transparent));
        // full screen
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.public_splash_activity);

        // The screen size is cached in static fields on the application class.
        BaseApplication.screenHeight = ScreenUtils.getScreenHeight(activity);
        BaseApplication.screenWidth = ScreenUtils.getScreenWidth(activity);
        // initialize IM
        ImManager.getInstance().init(getApplicationContext());
        requestAppPermissions();
    }



    @TargetApi(23)
    private void requestAppPermissions() {

        // The IM helper's permission request runs with empty granted and denied callbacks, so its
        // outcome does not change what this screen does.
        ImPermissionHelper.getInstance().requestPermissions(this, new ImCallback() {
            @Override
            public void onGranted() {

            }
            @Override
            public void onDenied(String permission) {
            }
        });
        // On API 23 and above, write-settings access goes through the system settings page for
        // this package, not the normal permission dialog; that page is opened with request code 1.
        // CHANGE_NETWORK_STATE is requested with code 2 only when write-settings access is already
        // held and that permission is missing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(this)) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + getPackageName()));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivityForResult(intent, 1);
            } else {
                if (checkCallingOrSelfPermission(Manifest.permission.CHANGE_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.CHANGE_NETWORK_STATE}, 2);
                }
            }
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Results go first to the IM permission helper; after that, request codes 1 and 2 only
        // write a log line.
        ImPermissionHelper.getInstance().onRequestPermissionsResult(permissions, grantResults);
        switch (requestCode){
            case 1:
                Logger.errorTagged("onRequestPermissionsResult", "REQUEST_CODE_ASK_WRITE_SETTINGS");
                break;
            case 2:
                Logger.errorTagged("onRequestPermissionsResult", "REQUEST_CODE_ASK_WRITE_SETTINGS");
                break;
        }
    }
    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Navigation is driven by the animation's end callback, so the splash lasts exactly as long as
     * the splash_start animation.
     */
    private void startAnimation() {
        Animation animation = AnimationUtils.loadAnimation(activity,
                R.anim.splash_start);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                navigateNext();
            }
        });
        splashImage.startAnimation(animation);
    }

    @Override
    public void initData() {
        // Resets the stored no-network-cancelled flag to false on each launch.
        ValueStore.put("CACHE_NO_NET_ISCANCEL", false);

        new BackgroundTask().execute();

        preferences =  getSharedPreferences("APP_GET_INDEX_TIME", MODE_PRIVATE);
        editor =  preferences.edit();

        loginBean = (LoginBean) userInfo.getSerializable("APP_USER_KEY");
        splashBitmap =  BitmapFactory.decodeResource(getResources(),  R.drawable.pub_splash_loading);

        // Push data arrives as an int type and a serializable entity. navigateNext forwards both
        // unchanged when the entity is present.
        pushType = getIntent().getIntExtra("intent.push.type", -1);
        pushEntity = (JpushEntity) getIntent().getSerializableExtra("intent.push.data");

    }

    @Override
    public void initWidget() {
        splashImage.setImageBitmap(splashBitmap);
        // Posting to the main handler defers the animation and the network check until after the
        // current setup pass.
        mainHandler.post(new Runnable() {

            @Override
            public void run() {
                startAnimation();

                if (!NetworkUtil.isNetworkConnected(SplashActivity.this)) {
                    // offline: warn only when no cached home page exists
                    GsonParser homeIndexEntity = (GsonParser) platformInfo.getSerializable("APP_PLATEFORM_HOME_INDEX_KEY");
                    if (null == homeIndexEntity) {
                        ToastUtils.show(getString(R.string.toast_network_error));

                    }
                }
            }
        });
    }

    /**
     * Opens the guide on first launch, otherwise the main screen or role selection.
     */
    private void navigateNext() {
        String channelCode = BaseApplication.getInstance().getAppChannel();
        // The flag key includes the app channel: channel "abc" reads "abc_first_open". The guide's
        // go button sets it to true, so true means the guide has already been seen.
        boolean isFirstOpen = splashInfo.getBoolean(channelCode + "_first_open");

        Intent intent = new Intent();
        // Flag false opens the guide. Flag true with a saved login opens the parent main screen
        // for role "1" and the teacher main screen for any other or null role. Flag true with no
        // saved login opens role selection.
        if (isFirstOpen) {
            if (loginBean != null) {
                if (loginBean.getRole() != null && loginBean.getRole().equals("1")) {
                    intent.setClass(activity, MainParentsActivity.class);
                }else {
                    intent.setClass(activity, MainTeacherActivity.class);
                }
            } else {
                intent.setClass(activity, EnterActivity.class);
            }

        } else {// guide
            intent.setClass(activity, UserGuideActivity.class);
        }

        // pass the push data on
        if (pushEntity != null) {
            intent.putExtra("intent.push.type", pushType);
            intent.putExtra("intent.push.data", pushEntity);
        }
        // The splash finishes right after starting the next screen, so back does not return to it.
        startActivity(intent);
        finish();
    }

    @Override
    protected void onMessageResult(String status, int requestCode, String message, Object object) {
        switch (requestCode) {
            case 257: // parent login
                if ("200".equals(status)) {
                    if (object != null) {
                        try {
                            // A ClassCastException from the cast, or any failure while saving,
                            // lands in the catch and sends the user to a login screen.
                            LoginBean loginBean = (LoginBean) object;
                            // The role is set before the bean is stored under "APP_USER_KEY", so
                            // the saved session carries it.
                            loginBean.setRole("1");
                            userInfo.setSerializable(loginBean, "APP_USER_KEY");
                            saveImUser(loginBean);
                            // Navigation here needs both readiness flags. Otherwise the reply is
                            // only stored and the splash stays.
                            if(sessionReady&&imReady) {
                                navigateNext();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            navigateToLogin();
                        }
                    }
                } else {
                    // A non-200 status shows the server message when it is non-empty, then opens a
                    // login screen.
                    if(!StringUtils.isEmpty(message)) {
                        ToastUtils.show(message);
                    }
                    navigateToLogin();
                }
                break;
            case 513: // teacher login

                if ("200".equals(status)) {
                    if (object != null) {
                        try {
                            LoginBean loginBean = (LoginBean) object;
                            loginBean.setRole("2");
                            // Teacher replies nest their profile fields in user_info. copyUserInfo
                            // lifts them onto the bean before it is saved.
                            copyUserInfo(loginBean);
                            userInfo.setSerializable(loginBean, "APP_USER_KEY");
                            saveImUser(loginBean);
                            if(sessionReady&&imReady) {
                                navigateNext();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            navigateToLogin();
                        }
                    }
                } else {
                    if(!StringUtils.isEmpty(message)) {
                        ToastUtils.show(message);
                    }
                    navigateToLogin();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Opens the parent login for a saved role of "1" and the teacher login for any other role. It
     * does nothing when there is no saved login. It reads the login loaded in initData, not the
     * one just received.
     */
    private void navigateToLogin(){
        if (loginBean != null) {
            if(loginBean.getRole() != null && loginBean.getRole().equals("1")) {
                openActivity(this,LoginParentActivity.class);
            } else {
                openActivity(this,LoginTeacherActivity.class);
            }
        }
    }

    /**
     * The telephone number doubles as the IM user id, and the nickname falls back to it when the
     * real name is empty. For example, no real name and phone 555 gives both id and nick 555.
     */
    private void saveImUser(LoginBean loginBean){
        String realname = "";
        if(!StringUtils.isEmpty(loginBean.getRealname())) {
            realname = loginBean.getRealname();
        } else {
            realname = loginBean.getTelphone();
        }
        ImManager.getInstance().getUserProfileManager().setCurrentUserId(loginBean.getTelphone());
        ImManager.getInstance().getUserProfileManager().setCurrentUserNick(realname);
        ImManager.getInstance().getUserProfileManager().setCurrentUserAvatar(loginBean.getImage());

    }

    /**
     * Copies twelve fields from the nested UserInfo onto the bean, overwriting the existing
     * values. A null user_info leaves the bean unchanged.
     */
    private void copyUserInfo(LoginBean loginBean) {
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

    @Override
    protected void onDestroy() {
        // The image view is detached from the bitmap before recycling, so it never draws a
        // recycled bitmap.
        splashImage.setImageBitmap(null);
        if(splashBitmap != null && !splashBitmap.isRecycled()) {
            splashBitmap.recycle();
            splashBitmap = null;
        }
        super.onDestroy();
    }
    private class BackgroundTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            return null;
        }
    }
}
