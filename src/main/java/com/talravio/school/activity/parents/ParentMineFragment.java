/*
 * Drives the parent's own profile screen: it shows the stored user's avatar and name, two
 * notification switches, and entries to profile, children, leave, about and version screens. The
 * user object and the two notify flags are loaded from stored user info, drawn by refreshView, and
 * rewritten when server replies arrive in onMessageResult. Changing the avatar runs in stages:
 * popup, then camera or gallery, then crop, then save to the cache directory and upload; the
 * returned file id goes into a profile update whose reply stores the new image. Logout signs out
 * of IM first, and only on success clears the stored user and push state.
 */
package com.talravio.school.activity.parents;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.hyphenate.EMCallBack;
import com.talravio.school.R;
import com.talravio.school.activity.AboutUsActivity;
import com.talravio.school.activity.EnterActivity;
import com.talravio.school.activity.VersionActivity;
import com.talravio.school.activity.IM.ImManager;
import com.talravio.school.base.BaseApplication;
import com.talravio.school.base.BaseFragment;
import com.talravio.school.callback.ActionCallback;
import com.talravio.school.core.manager.ImageLoader2;
import com.talravio.school.core.ui.ToastUtils;
import com.talravio.school.core.ui.ViewInject;
import com.talravio.school.core.util.StringUtils;
import com.talravio.school.entity.FileUploadEntity;
import com.talravio.school.entity.LoginBean;
import com.talravio.school.api.ApiService;
import com.talravio.school.api.PatriarchApi;
import com.talravio.school.utils.InputUtils;
import com.talravio.school.utils.JPushHelper;
import com.talravio.school.utils.PhotoUtils;
import com.talravio.school.utils.UiHelper;
import com.talravio.school.view.PhotoPopupWindow;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * 家长端我的
 */
public class ParentMineFragment extends BaseFragment {

	/**
	 * Folder on external storage where the cropped avatar is written as temp.png before upload;
	 * each new crop overwrites the previous one.
	 */
	public static final String IMAGE_CACHE_DIR
			= Environment.getExternalStorageDirectory() + File.separator
			+ "com.talravio.school/ImageCache" + File.separator;

	/**
	 * Views bound from the layout by id; bindClicks points their listeners at this fragment, and
	 * widgetClick dispatches by view id.
	 */
	@ViewInject(id =R.id.my_head_img, click = true)
	private ImageView headImage;
	@ViewInject(id =R.id.my_name_tv)
	private TextView nameText;
	@ViewInject(id =R.id.parents_edit_ll, click = true)
	private LinearLayout editLayout;
	@ViewInject(id =R.id.parents_my_kids_ll, click = true)
	private LinearLayout myKidsLayout;
	@ViewInject(id =R.id.parents_leave_ll, click = true)
	private LinearLayout leaveLayout;
	@ViewInject(id =R.id.my_about_us_ll, click = true)
	private LinearLayout aboutUsLayout;
	@ViewInject(id =R.id.my_version_ll, click = true)
	private LinearLayout versionLayout;
	@ViewInject(id =R.id.my_notify_sign_switch_img, click = true)
	private ImageView signSwitchImg;
	@ViewInject(id =R.id.my_notify_award_switch_img, click = true)
	private ImageView awardSwitchImg;
	@ViewInject(id =R.id.my_login_out_tv, click = true)
	private TextView logoutText;

	/**
	 * Current user, read from stored user info under APP_USER_KEY; it can be null, and the notify
	 * switches and avatar update call user.getId() and its setters without a check.
	 */
	private LoginBean user;
	/**
	 * Set each time the avatar popup opens; the slide-out end listener dismisses it and sets it
	 * back to null.
	 */
	private PhotoPopupWindow popupWindow;

	private String tempImagePath;
	private TranslateAnimation slideOutAnimation, slideInAnimation;
	/**
	 * 1 means the notification is on and shows the selected icon; any other value shows the
	 * default icon. Both start at 1 when the user has no stored value.
	 */
	private int clockNotifyState = 1, awardNotifyState = 1;

	@Override
	protected View inflaterView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_parents_my, container, false);
	}

	@Override
	protected void registerBroadcast() {
		super.registerBroadcast();
		IntentFilter filter = new IntentFilter();
		// Refreshes the screen whenever the profile-modify broadcast arrives, so edits made
		// elsewhere show up without reopening this fragment.
		filter.addAction("com.talravio.school.personinfo.modify.broadcast");
		mActivity.registerReceiver(userInfoReceiver, filter);
	}

	@Override
	protected void unRegisterBroadcast() {
		super.unRegisterBroadcast();
		if (userInfoReceiver != null) mActivity.unregisterReceiver(userInfoReceiver);
	}

	BroadcastReceiver userInfoReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			switch (intent.getAction()) {
				case "com.talravio.school.personinfo.modify.broadcast":
					// Rereads the user from storage rather than from the intent, so the stored
					// copy is the single source for the refresh.
					user = (LoginBean) userInfo.getSerializable("APP_USER_KEY");
					refreshView();
					break;
			}
		}
	};
	@Override
	protected void initData() {
		// The flags are stored as strings. For example, "0" gives state 0 and the switch shows
		// off. A non-numeric value throws inside the try and keeps the default 1; if the clock
		// value parsed but the award value fails, the clock value is kept.
		this.user = (LoginBean) userInfo.getSerializable("APP_USER_KEY");
		try{
			if(user != null){
				if(!StringUtils.isEmpty(user.getIs_clock_notify()))clockNotifyState = Integer.valueOf(user.getIs_clock_notify());
				if(!StringUtils.isEmpty(user.getIs_award_notify()))awardNotifyState = Integer.valueOf(user.getIs_award_notify());
			}
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	@Override
	protected void initWidget(View parentView) {
		setupViews();
		refreshView();
		initAnimations();
		bindClicks();
	}

	private void bindClicks(){
		headImage.setOnClickListener(this);
		leaveLayout.setOnClickListener(this);
		myKidsLayout.setOnClickListener(this);
		aboutUsLayout.setOnClickListener(this);
		versionLayout.setOnClickListener(this);
		signSwitchImg.setOnClickListener(this);
		awardSwitchImg.setOnClickListener(this);
		logoutText.setOnClickListener(this);
		editLayout.setOnClickListener(this);
	}

	@Override
	public void onResume(){
		super.onResume();
	}

	private void setupViews() {

	}

	private void refreshView() {
		// With no user the header is left untouched, but the switch icons below are still drawn
		// from the flags. Name falls back from real name to phone number to the literal "Parents".
		if (user != null) {
			ImageLoader2.display(user.getImage(), headImage, R.drawable.pub_head_icon, R.drawable.pub_head_icon);
			if (!StringUtils.isEmpty(user.getRealname()))
				nameText.setText(user.getRealname());
			else if (!StringUtils.isEmpty(user.getTelphone()))
				nameText.setText(user.getTelphone());
			else nameText.setText("Parents");
		}

		if(clockNotifyState == 1){
			signSwitchImg.setImageResource(R.drawable.my_choose_selected);
		} else {
			signSwitchImg.setImageResource(R.drawable.my_choose_default);
		}
		if(awardNotifyState == 1){
			awardSwitchImg.setImageResource(R.drawable.my_choose_selected);
		} else {
			awardSwitchImg.setImageResource(R.drawable.my_choose_default);
		}
	}

	/**
	 * 初始化动画
	 */
	private void initAnimations(){
		// Slides the panel from its place down by its own height, closing it. Its end listener
		// dismisses the popup.
		slideOutAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF,0.0f,Animation.RELATIVE_TO_SELF,0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f,Animation.RELATIVE_TO_SELF, 1.0f);
		slideOutAnimation.setDuration(300);
		slideOutAnimation.setFillAfter(true);
		// Mirror of the slide-out: starts one panel height below and ends in place. setFillAfter
		// on both keeps the end position, so a closing panel does not jump back before the popup
		// is dismissed.
		slideInAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF,0.0f,Animation.RELATIVE_TO_SELF,0.0f,
				Animation.RELATIVE_TO_SELF, 1.0f,Animation.RELATIVE_TO_SELF, 0.0f);
		slideInAnimation.setDuration(300);
		slideInAnimation.setFillAfter(true);
		slideOutAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if(popupWindow != null){
					popupWindow.dismiss();
					popupWindow = null;
				}
			}
		});
	}

	@Override
	protected void widgetClick(View v) {
		switch(v.getId()){
			case R.id.parents_edit_ll:
				startActivity(new Intent(mContext, PersonInfoActivity.class));
				break;
			case R.id.my_head_img:
				showPhotoPopup();
				break;
			case R.id.parents_my_kids_ll:
				startActivity(new Intent(mContext, MyKidsActivity.class));
				break;
			case R.id.parents_leave_ll:
				// Request 301 is handled in onActivityResult, which reloads the stored user so
				// changes made on the leave screen appear here.
				startActivityForResult(new Intent(mActivity, LeaveAddListActivity.class), 301);
				break;
			case R.id.my_notify_award_switch_img:
				// Each switch sends the opposite of its current state, e.g. award state 1 sends
				// "0". The local flag and icon change only when a success reply reaches
				// onMessageResult, so a failed call leaves the switch as it was.
				showDefaultLoading();
				if(awardNotifyState == 0){
					PatriarchApi.updatePatriarchNotifyRetry(this, user.getId(), null, "1");
				} else {
					PatriarchApi.updatePatriarchNotifyRetry(this, user.getId(), null, "0");
				}
				break;
			case R.id.my_notify_sign_switch_img:
				showDefaultLoading();
				if(clockNotifyState == 0){
					PatriarchApi.updatePatriarchNotify(this, user.getId(), "1", null);
				} else {
					PatriarchApi.updatePatriarchNotify(this, user.getId(), "0", null);
				}
				break;
			case R.id.my_about_us_ll:
				startActivity(new Intent(mContext, AboutUsActivity.class));
				break;
			case R.id.my_version_ll:
				startActivity(new Intent(mContext, VersionActivity.class));
				break;
			case R.id.my_login_out_tv:
				UiHelper.DialogHelper.createLogoutDialog(mContext, new ActionCallback() {
					@Override
					public void onConfirm() {
						logout();
					}
				});
				break;
		}
	}

	private void logout(){
		showLoading("正在退出...");
		// IM logout comes first; the stored user and push settings are cleared only after it
		// succeeds. Both outcomes are posted to the UI thread because they touch views, toasts and
		// activities.
		ImManager.getInstance().logout(true, new EMCallBack() {
			@Override
			public void onSuccess() {
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						onLogoutSuccess();
					}
				});
			}
			@Override
			public void onProgress(int progress, String status) {
			}
			@Override
			public void onError(int code, String message) {
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						hideLoading();
						// On failure the loading dialog is removed and the user stays signed in
						// locally.
						Toast.makeText(mContext, "unbind devicetokens failed", Toast.LENGTH_SHORT).show();
					}
				});
			}
		});
	}
	private void onLogoutSuccess(){
		// The entry screen is opened before this activity finishes. Then the stored user is set to
		// null so the next launch starts signed out.
		mActivity.startActivity(new Intent(mActivity, EnterActivity.class));
		mActivity.finish();

		userInfo.setSerializable(null, "APP_USER_KEY");
		userInfo.setValue("first_not_bind", false);

		//清除推送通知
		JPushInterface.clearAllNotifications(BaseApplication.getInstance());
		// Push is stopped and the alias and tags removed so a signed-out device no longer receives
		// this user's notifications.
		JPushInterface.stopPush(BaseApplication.getInstance());
		//删除别名
		JPushInterface.deleteAlias(BaseApplication.getInstance(), 11);
		//清除标签，第一个参数是context，这里application的context，第二个参数是sequence
		JPushInterface.cleanTags(BaseApplication.getInstance(), 12);
	}

	/**
	 * 头像弹出窗口
	 */
	private void showPhotoPopup(){
		// A fresh popup is built on every tap. Every button first starts the slide-out, whose end
		// listener dismisses the window, so the camera and gallery actions start while the panel
		// is still closing.
		popupWindow = new PhotoPopupWindow(mContext, R.layout.pub_popupwindow_photograph);
		//菜单动画
		final LinearLayout ppwindowLayout = (LinearLayout) popupWindow.findView(R.id.ppwindow_llyout);
		ppwindowLayout.startAnimation(slideInAnimation);
		// Tapping the area outside the panel closes the popup the same way Cancel does.
		popupWindow.findView(R.id.margin_llyout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ppwindowLayout.startAnimation(slideOutAnimation);

			}
		});
		popupWindow.findView(R.id.pup_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ppwindowLayout.startAnimation(slideOutAnimation);
			}
		});
		popupWindow.findView(R.id.pup_camera).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ppwindowLayout.startAnimation(slideOutAnimation);
				PhotoUtils.takePhoto(getActivity());
			}
		});
		popupWindow.findView(R.id.pup_photo).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ppwindowLayout.startAnimation(slideOutAnimation);
				PhotoUtils.pickPhoto(getActivity());
			}
		});
		popupWindow.showAtLocation(headImage, Gravity.CENTER, 0, 0);

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK is handled, so a cancelled camera, gallery or crop step ends the avatar
		// flow silently.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
				// 100 carries the picked image URI in data; 101 uses the camera URI kept by
				// PhotoUtils. Both lead to a crop, whose result arrives as 102.
				case 100:
					if (data != null) {
						PhotoUtils.startCrop(getActivity(), data.getData());
					}

					break;
				case 101:
					PhotoUtils.startCrop(getActivity(), PhotoUtils.getCameraUri());
					break;
				case 102:
					if (PhotoUtils.getCropUri() != null) {
						// The crop is decoded, saved under the name "temp" in IMAGE_CACHE_DIR, and
						// the upload path is built as that directory plus temp.png.
						InputUtils.saveBitmap(PhotoUtils.decodeUri(PhotoUtils.getCropUri(), mContext), IMAGE_CACHE_DIR, "temp", mContext);
						tempImagePath = IMAGE_CACHE_DIR + "temp.png";
						if (tempImagePath != null) {
							try {
								showDefaultLoading();
								// Loading stays shown through two network calls: this upload,
								// whose reply arrives as request 2, and the profile update that
								// follows it.
								ApiService.uploadFile(this, tempImagePath);
							} catch (FileNotFoundException e) {
								ToastUtils.show(getString(R.string.toast_pic_not_exist));
								e.printStackTrace();
							}
						}
					}
					break;
				case 301:
					user = (LoginBean) userInfo.getSerializable("APP_USER_KEY");
					refreshView();
					break;
			}
		}
	}

	@Override
	protected void onMessageResult(String action, int requestCode, String msg, Object obj) {
		switch (requestCode){
			// Upload reply: the returned file id is sent as the new avatar in a profile update,
			// and loading is left up until that reply arrives as 288. A null entity or a failed
			// upload hides loading and shows a toast.
			case 2:
				if ("200".equals(action)) {
					FileUploadEntity entity = (FileUploadEntity) obj;
					if (entity != null) {
						PatriarchApi.updatePatriarchAsync(this, user.getId(), null, null, entity.getFid(), null, null);
					} else {
						hideLoading();
						ToastUtils.show(getString(R.string.toast_upload_pic_failed));
					}
				} else {
					hideLoading();
					if (!StringUtils.isEmpty(msg))
						ToastUtils.show(msg);
				}
				break;
			case 288:
				hideLoading();
				if ("200".equals(action)) {
					LoginBean bean = (LoginBean) obj;
					if(bean != null){
						// Only the image field of the reply is copied into the existing user
						// before saving, so the other locally held fields are kept. The IM profile
						// avatar is updated to the same image.
						user.setImage(bean.getImage());
						userInfo.setSerializable(user, "APP_USER_KEY");
						ImageLoader2.display(user.getImage(), headImage, R.drawable.parent_headimge, R.drawable.parent_headimge);
						ImManager.getInstance().getUserProfileManager().setCurrentUserAvatar(bean.getImage());
					}
				} else {
					if (!StringUtils.isEmpty(msg))
						ToastUtils.show(msg);
				}
				break;
			case 289:
				hideLoading();
				if ("200".equals(action)) {
					// The branch follows the pre-request flag. For example, state 0 becomes 1 with
					// the selected icon, and the clock alias is set through JPushHelper. Turning
					// it off deletes the alias instead.
					if(clockNotifyState == 0){
						clockNotifyState = 1;
						signSwitchImg.setImageResource(R.drawable.my_choose_selected);
						ToastUtils.show(getString(R.string.toast_open_succeed));
						user.setIs_clock_notify(""+clockNotifyState);
						JPushHelper.setClockAlias(mContext, user);
					} else {
						clockNotifyState = 0;
						signSwitchImg.setImageResource(R.drawable.my_choose_default);
						ToastUtils.show(getString(R.string.toast_closed_succeed));
						user.setIs_clock_notify(""+clockNotifyState);
						//删除别名
						JPushInterface.deleteAlias(BaseApplication.getInstance(), 11);
					}
					// Saving the user persists the new flag, so initData on the next load reads
					// the same state.
					userInfo.setSerializable(user, "APP_USER_KEY");
				} else {
					if (!StringUtils.isEmpty(msg))
						ToastUtils.show(msg);
				}
				break;
			case 290:
				hideLoading();
				if ("200".equals(action)) {
					// Same flip for award notices, except that turning on sets award tags and
					// turning off clears all tags.
					if(awardNotifyState == 0){
						awardNotifyState = 1;
						awardSwitchImg.setImageResource(R.drawable.my_choose_selected);
						ToastUtils.show(getString(R.string.toast_open_succeed));
						user.setIs_award_notify(""+awardNotifyState);
						JPushHelper.setAwardTags(mContext, user);
					} else {
						awardNotifyState = 0;
						awardSwitchImg.setImageResource(R.drawable.my_choose_default);
						ToastUtils.show(getString(R.string.toast_closed_succeed));
						user.setIs_award_notify("" + awardNotifyState);
						//清除标签，第一个参数是context，这里application的context，第二个参数是sequence
						JPushInterface.cleanTags(BaseApplication.getInstance(), 12);
					}
					userInfo.setSerializable(user, "APP_USER_KEY");
				} else {
					// A failed reply leaves the flag and icon unchanged and shows the server
					// message only when it is not empty.
					if (!StringUtils.isEmpty(msg))
						ToastUtils.show(msg);
				}
				break;
		}
	}
}
