/*
 * Shows the signed-in teacher's profile page: avatar, display name, invite code and a class or
 * profession line, plus rows that open the exam, timetable, leave, duty, task and settings
 * screens. Changing the avatar is a chain of steps. A tap on the head image opens a photo popup.
 * Results 100 and 101 are sent on to cropping. Result 102 saves the crop to IMAGE_CACHE_DIR as
 * temp.png and uploads it. The upload reply, action 2, updates the profile with the file id, and
 * that reply, action 288, stores the new image in the cached user and shows it. The popup's slide
 * animations work together with photoPopup, which is dismissed when the closing slide ends.
 */
package com.talravio.school.activity.teacher;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talravio.school.R;
import com.talravio.school.base.BaseFragment;
import com.talravio.school.core.manager.ImageLoader2;
import com.talravio.school.core.ui.ToastUtils;
import com.talravio.school.core.ui.ViewInject;
import com.talravio.school.core.util.StringUtils;
import com.talravio.school.entity.FileUploadEntity;
import com.talravio.school.entity.LoginBean;
import com.talravio.school.api.ApiService;
import com.talravio.school.api.PatriarchApi;
import com.talravio.school.utils.InputUtils;
import com.talravio.school.utils.PhotoUtils;
import com.talravio.school.view.PhotoPopupWindow;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * 老师 我的
 *
 */
public class TeacherMyFragment extends BaseFragment {

    /**
     * 图片保存路径
     */
    public static final String IMAGE_CACHE_DIR = Environment.getExternalStorageDirectory() + File.separator + "com.talravio.school/ImageCache" + File.separator;

    /**
     * Shows the avatar, and a tap on it opens the photo popup that starts the avatar change.
     */
    @ViewInject(id = R.id.my_head_img, click = true)
    private ImageView headImage;

    @ViewInject(id = R.id.my_name_tv)
    private TextView nameText;

    /**
     * Filled from the user's invite code. The copy action reads this view back, so if no code was
     * set it shows the no-code toast.
     */
    @ViewInject(id = R.id.teacher_my_invite_code)
    private TextView inviteCodeText;

    /**
     * Shows the class remark when is_foreman is "1", and the profession otherwise.
     */
    @ViewInject(id = R.id.my_grade_tv)
    private TextView gradeText;

    @ViewInject(id = R.id.teacher_my_copy_code, click = true)
    private TextView copyCodeView;

    @ViewInject(id = R.id.teacher_my_score_ll, click = true)
    private LinearLayout scoreLayout;

    @ViewInject(id = R.id.teacher_my_timetable_ll, click = true)
    private LinearLayout timetableLayout;

    @ViewInject(id = R.id.teacher_my_approve_ll, click = true)
    private LinearLayout approveLayout;

    @ViewInject(id = R.id.teacher_my_duty_ll, click = true)
    private LinearLayout dutyLayout;

    @ViewInject(id = R.id.teacher_my_task_ll, click = true)
    private LinearLayout taskLayout;

    @ViewInject(id = R.id.teacher_my_setting_ll, click = true)
    private LinearLayout settingLayout;

    /**
     * Cached login user. When it is null, showUserInfo does nothing. The later avatar steps call
     * getId and setImage on it, so they need it to be set.
     */
    private LoginBean user;

    private PhotoPopupWindow photoPopup;

    /**
     * Set to IMAGE_CACHE_DIR plus temp.png, the file the cropped image is saved to. Each new crop
     * uses the same file name.
     */
    private String uploadImagePath;

    /**
     * Slides the menu down from its place by one full height of itself. It is played when leaving
     * the popup.
     */
    private TranslateAnimation showAnimation;

    /**
     * Slides the menu up from one height below into place. It is played when the popup opens.
     */
    private TranslateAnimation hideAnimation;

    @Override
    protected View inflaterView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_teacher_my, container, false);
    }

    @Override
    protected void initData() {
        // Reads the user saved under APP_USER_KEY, the same key that action 288 writes back to.
        user = (LoginBean) userInfo.getSerializable("APP_USER_KEY");
    }

    @Override
    protected void initWidget(View parentView) {
        // The animations are built before the click listeners are bound, so showPhotoPopup finds
        // both of them set on the first tap.
        initViews();
        showUserInfo();
        initAnimations();
        bindClickListeners();
    }

    /**
     * Registers the views declared clickable, so that widgetClick receives their taps.
     */
    private void bindClickListeners() {
        headImage.setOnClickListener(this);
        copyCodeView.setOnClickListener(this);
        scoreLayout.setOnClickListener(this);
        timetableLayout.setOnClickListener(this);
        approveLayout.setOnClickListener(this);
        dutyLayout.setOnClickListener(this);
        taskLayout.setOnClickListener(this);
        settingLayout.setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void initViews() {

    }

    private void showUserInfo() {
        // The name falls back from the real name to the phone number to the literal "Teacher".
        // This branch needs user_info to be non-null whenever user is.
        if (user != null) {
            ImageLoader2.display(user.getImage(), headImage, R.drawable.pub_head_icon, R.drawable.pub_head_icon);
            if (!StringUtils.isEmpty(user.getRealname())) {
                nameText.setText(user.getRealname());
            } else if (!StringUtils.isEmpty(user.getTelphone())) {
                nameText.setText(user.getTelphone());
            } else {
                nameText.setText("Teacher");
            }

            // An empty invite code leaves the view with its layout text, and the copy action reads
            // that text.
            if (!StringUtils.isEmpty(user.getUser_info().getInvitation_code())) {
                inviteCodeText.setText(user.getUser_info().getInvitation_code());
            }

            // The check handles a null flag and treats only the exact string "1" as a foreman.
            if (user.getUser_info().getIs_foreman() != null && user.getUser_info().getIs_foreman().equals("1")) {
                if (!StringUtils.isEmpty(user.getUser_info().getClass_remark())) {
                    gradeText.setText(user.getUser_info().getClass_remark());
                }
            } else {
                if (!StringUtils.isEmpty(user.getUser_info().getProfession())) {
                    gradeText.setText(user.getUser_info().getProfession());
                }
            }
        }

    }

    private void initAnimations() {
        // Moves on the y axis from 0 to 1.0 of the view's own height in 300 ms. fillAfter keeps
        // the menu at its end position until the popup is dismissed.
        showAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
                0.0f, Animation.RELATIVE_TO_SELF, 1.0f);
        showAnimation.setDuration(300);
        showAnimation.setFillAfter(true);

        // The reverse slide, from 1.0 of its own height back to 0, also lasting 300 ms.
        hideAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
                1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        hideAnimation.setDuration(300);
        hideAnimation.setFillAfter(true);

        showAnimation.setAnimationListener(new TranslateAnimation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // When showAnimation ends, photoPopup is closed and released.
                if (photoPopup != null) {
                    photoPopup.dismiss();
                    photoPopup = null;
                }

            }
        });

    }

    @Override
    protected void widgetClick(View v) {

        switch (v.getId()) {

            case R.id.my_head_img:
                showPhotoPopup();
                break;
            case R.id.teacher_my_copy_code:
                // Reads the code from the TextView rather than from user, so it copies exactly
                // what is on screen.
                String inviteCode = inviteCodeText.getText().toString();
                if (inviteCode != null && inviteCode.length() > 0) {
                    InputUtils.copy(mContext, inviteCode);
                    ToastUtils.show(getString(R.string.toast_copy_succeed));
                } else {
                    ToastUtils.show(getString(R.string.toast_no_invite_code));
                }
                break;
            case R.id.teacher_my_score_ll:
                startActivity(new Intent(mContext, ExamListActivity.class));
                break;
            case R.id.teacher_my_timetable_ll:// 课程表
                startActivity(new Intent(mContext, TimeTableActivity.class));
                break;
            case R.id.teacher_my_approve_ll:// 请假列表
                startActivity(new Intent(mContext, LeaveListActivity.class));
                break;
            case R.id.teacher_my_duty_ll:
                startActivity(new Intent(mContext, DutyActivity.class));
                break;
            case R.id.teacher_my_task_ll:
                startActivity(new Intent(mContext, TaskListActivity.class));
                break;
            case R.id.teacher_my_setting_ll:
                startActivity(new Intent(mContext, SettingActivity.class));
                break;
            default:
                break;
        }
    }

    /**
     * 头像弹出窗口：拍照或从相册选择，结果由宿主 Activity 以 100/101 转回 onActivityResult
     */
    private void showPhotoPopup() {
        // A new window is made on each tap and kept in photoPopup so that showAnimation's end
        // listener can dismiss it. The menu then slides in with hideAnimation.
        photoPopup = new PhotoPopupWindow(mContext, R.layout.pub_popupwindow_photograph);
        final LinearLayout menuLayout = (LinearLayout) photoPopup.findView(R.id.ppwindow_llyout);
        menuLayout.startAnimation(hideAnimation);
        // Every way out plays showAnimation, whose end listener dismisses the window.
        View.OnClickListener closeListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menuLayout.startAnimation(showAnimation);
                // Camera and gallery are started at the same moment the closing slide begins.
                // Their results come back through onActivityResult. The outer margin and cancel
                // only close the popup.
                if (v.getId() == R.id.pup_camera) {
                    PhotoUtils.takePhoto(getActivity());
                } else if (v.getId() == R.id.pup_photo) {
                    PhotoUtils.pickPhoto(getActivity());
                }
            }
        };
        photoPopup.findView(R.id.margin_llyout).setOnClickListener(closeListener);
        photoPopup.findView(R.id.pup_cancel).setOnClickListener(closeListener);
        photoPopup.findView(R.id.pup_camera).setOnClickListener(closeListener);
        photoPopup.findView(R.id.pup_photo).setOnClickListener(closeListener);
        // Placed at the centre with no offset, anchored to the head image's window.
        photoPopup.showAtLocation(headImage, Gravity.CENTER, 0, 0);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 100: // 从相册中选择
                    // The gallery result passes its data URI to cropping. If no data came back,
                    // nothing happens.
                    if (data != null) {
                        PhotoUtils.startCrop(getActivity(), data.getData());
                    }
                    break;
                case 101:
                    // The camera result crops the URI that PhotoUtils kept for the photo, since
                    // the intent data is not read here.
                    PhotoUtils.startCrop(getActivity(), PhotoUtils.getCameraUri());
                    break;
                case 102:
                    if (PhotoUtils.getCropUri() != null) {

                        // Decodes the cropped URI into a bitmap and saves it as "temp" under
                        // IMAGE_CACHE_DIR, so the upload can read it by path.
                        InputUtils.saveBitmap(PhotoUtils.decodeUri(PhotoUtils.getCropUri(), mContext), IMAGE_CACHE_DIR, "temp", mContext);

                        uploadImagePath = IMAGE_CACHE_DIR + "temp.png";

                        if (uploadImagePath != null) {
                            try {
                                // The upload reply arrives in onMessageResult as action 2. If the
                                // file is missing, the not-exist toast is shown and the chain
                                // stops here.
                                ApiService.uploadFile(this, uploadImagePath);
                            } catch (FileNotFoundException e) {
                                ToastUtils.show(getString(R.string.toast_pic_not_exist));
                                e.printStackTrace();
                            }
                        }
                    }
                    break;
            }
        }
    }


    @Override
    protected void onMessageResult(String status, int action, String msg, Object obj) {
        FileUploadEntity fileUploadEntity = null;
        switch (action) {
            // This starts step two of the avatar chain. The uploaded file's fid is saved to the
            // user's image, and the reply arrives as action 288.
            case 2:
                if ("200".equals(status)) {
                    fileUploadEntity = (FileUploadEntity) obj;
                    if (fileUploadEntity != null) {
                        // Besides the user id, the uploaded file's fid is the only non-null
                        // argument passed.
                        PatriarchApi.updatePatriarchAsync(TeacherMyFragment.this, user.getId(), null, null, fileUploadEntity.getFid(), null, null);
                    } else {
                        ToastUtils.show(getString(R.string.toast_upload_pic_failed));
                    }
                } else {
                    if (!StringUtils.isEmpty(msg)) {
                        ToastUtils.show(msg);
                    }
                }
                break;

            case 288:
                if ("200".equals(status)) {
                    // Only the image is copied from the reply into the cached user. The whole user
                    // is then saved back under APP_USER_KEY, so later reads of that key, such as
                    // initData, see the new avatar.
                    LoginBean updatedUser = (LoginBean) obj;
                    if (updatedUser != null) {
                        // 缓存用户头像
                        user.setImage(updatedUser.getImage());
                        userInfo.setSerializable(user, "APP_USER_KEY");

                        ImageLoader2.display(user.getImage(), headImage,
                                R.drawable.pub_head_icon, R.drawable.pub_head_icon);
                    }
                } else {
                    if (!StringUtils.isEmpty(msg)) {
                        ToastUtils.show(msg);
                    }
                }
                break;

            default:
                break;
        }
    }


}
