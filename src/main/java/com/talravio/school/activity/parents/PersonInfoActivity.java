/*
 * Shows a parent's profile (avatar, name, phone, relation) from the LoginBean cached under
 * "APP_USER_KEY" and lets the user edit the avatar, the name and the relation. For the avatar, a
 * popup starts the PhotoUtils camera or gallery flow (results 101 and 100). Those results go to
 * PhotoUtils crop (result 102), which saves and uploads the image. The upload reply (action 2)
 * triggers updatePatriarch, and its reply (action 288) writes the returned profile into the local
 * cache, the IM profile, a broadcast and the views. The name is edited in ModifyInfoActivity
 * (request 20), and the relation is picked in a bottom dialog that keeps a committed index and a
 * highlighted index.
 */
package com.talravio.school.activity.parents;

import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talravio.school.R;
import com.talravio.school.adapter.BaseItemAdapter;
import com.talravio.school.adapter.ViewHolder;
import com.talravio.school.activity.IM.ImManager;
import com.talravio.school.api.ApiService;
import com.talravio.school.api.PatriarchApi;
import com.talravio.school.base.BaseActivity;
import com.talravio.school.core.manager.ImageLoader2;
import com.talravio.school.core.ui.ToastUtils;
import com.talravio.school.core.ui.ViewInject;
import com.talravio.school.core.util.Logger;
import com.talravio.school.core.util.ScreenUtils;
import com.talravio.school.core.util.StringUtils;
import com.talravio.school.entity.FileUploadEntity;
import com.talravio.school.entity.LoginBean;
import com.talravio.school.utils.InputUtils;
import com.talravio.school.utils.PhotoUtils;
import com.talravio.school.utils.TitleBarHelper;
import com.talravio.school.view.PhotoPopupWindow;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * 家长 --- 个人信息
 */
public class PersonInfoActivity extends BaseActivity {

	/**
	 * SD卡中保存头像
	 */
	public static final String IMAGE_CACHE_DIR = Environment.getExternalStorageDirectory() + File.separator + "com.talravio.school/ImageCache" + File.separator;

	@ViewInject(id = R.id.person_info_head_ll, click = true)
	private LinearLayout headLayout;
	@ViewInject(id = R.id.person_info_name_ll, click = true)
	private LinearLayout nameLayout;
	@ViewInject(id = R.id.person_info_relation_ll, click = true)
	private LinearLayout relationLayout;
	@ViewInject(id = R.id.person_info_head_img)
	private ImageView headImage;
	@ViewInject(id = R.id.person_info_name_tv)
	private TextView nameText;
	@ViewInject(id = R.id.person_info_phone_tv)
	private TextView phoneText;
	@ViewInject(id = R.id.person_info_relation_tv)
	private TextView relationText;

	/**
	 * Set by showPhotoPopup; slideOutAnim's end listener dismisses the window and nulls this
	 * field.
	 */
	private PhotoPopupWindow photoPopup;
	private TranslateAnimation slideOutAnim;
	private TranslateAnimation slideInAnim;

	private File photoFile;
	/**
	 * Recreated empty by cropImage and passed as the crop output target, which request 3 reads
	 * back as crop_image.jpg in the cache directory.
	 */
	private File cropFile;
	/**
	 * Last local avatar file: the crop output for request 3, or IMAGE_CACHE_DIR plus "temp.png"
	 * for request 102, which is the file that gets uploaded.
	 */
	private String imagePath;

	private BaseItemAdapter<String> relationAdapter;
	/**
	 * Filled from relationResIds in showUserInfo, so its order matches the indices held in
	 * savedRelationIndex and selectedRelationIndex.
	 */
	private ArrayList<String> relationNames = new ArrayList<String>();

	/**
	 * savedRelationIndex is the committed choice, taken from the server value or the confirm
	 * button; selectedRelationIndex is the row highlighted in the open dialog. -1 means no choice.
	 */
	private int savedRelationIndex = -1;// 保存时用
	private int selectedRelationIndex = -1;// 选择时用
	/**
	 * Two entries, so the only valid relation indices are 0 and 1.
	 */
	private int[] relationResIds = { R.string.relation_father, R.string.relation_mather };

	// 个人信息
	private LoginBean user;

	@Override
	public void initLayout() {
		setContentView(R.layout.person_info_activity);
	}

	@Override
	public void initData() {
		super.initData();
		// May be null when nothing is cached under this key; showUserInfo checks for that before
		// filling the views.
		user = (LoginBean) userInfo.getSerializable("APP_USER_KEY");
	}

	@Override
	public void initWidget() {
		super.initWidget();
		// showUserInfo must fill relationNames and the indices before any dialog opens, and
		// initAnimations must run before showPhotoPopup uses slideInAnim.
		initTitleBar();
		showUserInfo();
		initAnimations();
		initListeners();
	}

	private void initListeners() {
		headLayout.setOnClickListener(this);
		nameLayout.setOnClickListener(this);
		relationLayout.setOnClickListener(this);
	}

	/**
	 * 初始化标题栏
	 */
	private void initTitleBar() {
		TitleBarHelper.createMyInfoTitle(PersonInfoActivity.this);
	}

	/**
	 * 个人信息
	 */
	private void showUserInfo() {
		// Names are appended on every call, so the list holds each name once only because
		// showUserInfo runs only from initWidget.
		for (int i = 0; i < relationResIds.length; i++) {
			relationNames.add(getString(relationResIds[i]));
		}
		if (user != null) {
			ImageLoader2.display(user.getImage(), headImage, R.drawable.pub_head_icon, R.drawable.pub_head_icon);
			if (!StringUtils.isEmpty(user.getRealname())) {
				nameText.setText(user.getRealname());
			}
			if (!StringUtils.isEmpty(user.getTelphone())) {
				phoneText.setText(user.getTelphone());
			}
			if (!StringUtils.isEmpty(user.getRelation())) {
				relationText.setText(user.getRelation());
				// If the server string matches neither localized name, both indices stay -1 and
				// the dialog opens with nothing highlighted.
				selectCurrentRelation();
			}
		}
	}

	/** 从服务端获取的绑定关系，去选择对应当前索引 **/
	private void selectCurrentRelation() {
		// Uses exact string equality and never breaks, so if two names were equal the last match
		// would win.
		for (int i = 0; i < relationResIds.length; i++) {
			if (getString(relationResIds[i]).equals(user.getRelation())) {
				this.savedRelationIndex = i;
				this.selectedRelationIndex = i;
			}
		}
	}

	private void initAnimations() {
		// Slides the panel down by its own full height (toY 1.0 relative to self) over 300 ms.
		// fillAfter keeps it off-screen until the end listener dismisses the popup.
		slideOutAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.f, Animation.RELATIVE_TO_SELF, 0.f, Animation.RELATIVE_TO_SELF, 0.f,
				Animation.RELATIVE_TO_SELF, 1.0f);
		slideOutAnim.setDuration(300);
		slideOutAnim.setFillAfter(true);

		// The reverse move: starts one panel height below its place and slides up into view.
		slideInAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.f, Animation.RELATIVE_TO_SELF, 0.f, Animation.RELATIVE_TO_SELF, 1.0f,
				Animation.RELATIVE_TO_SELF, 0.f);
		slideInAnim.setDuration(300);
		slideInAnim.setFillAfter(true);

		slideOutAnim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Dismissing only after the slide-out ends lets the panel visibly leave. Nulling
				// the field means the next showPhotoPopup builds a fresh window.
				if (photoPopup != null) {
					photoPopup.dismiss();
					photoPopup = null;
				}
			}
		});
	}

	@Override
	public void widgetClick(View v) {
		super.widgetClick(v);
		switch (v.getId()) {
		case R.id.person_info_head_ll:// 修改头像
			showPhotoPopup();
			break;
		case R.id.person_info_name_ll:// 修改姓名
			// Flag 1 selects what ModifyInfoActivity edits. Result 20 re-reads the cached user, so
			// the new name shows only if that screen stored it under "APP_USER_KEY".
			Intent intent = new Intent(this, ModifyInfoActivity.class);
			intent.putExtra("flag", 1);
			startActivityForResult(intent, 20);
			break;
		case R.id.person_info_relation_ll:// 修改关系
			// Re-syncs both indices with user.getRelation() before the dialog opens.
			selectCurrentRelation();
			showRelationDialog();
			break;
		}
	}

	/**
	 * 处理拍照、相册、裁剪和修改姓名页面回传过来的数据
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every request code is handled only on RESULT_OK, so a cancelled camera, gallery, crop or
		// edit changes nothing.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			// Feeds photoFile into cropImage, which always launches the crop with request code 3;
			// the 350 passed here is not used.
			case 1:
				if (resultCode == RESULT_OK) {
					try {
						cropImage(photoFile, 350);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;
			case 3:
				if (resultCode == RESULT_OK) {
					try {
						// Reads back the file the crop app wrote into cropFile. This path only
						// updates the ImageView; nothing is uploaded.
						imagePath = getCacheDirPath(this) + "/crop_image.jpg";
						InputStream in = getContentResolver().openInputStream(Uri.fromFile(new File(imagePath)));
						Bitmap bitmap = BitmapFactory.decodeStream(in);
						in.close();
						headImage.setImageBitmap(bitmap);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;
			// Crop result from PhotoUtils. The cropped image is decoded and saved, then uploaded,
			// and the reply arrives in onMessageResult as action 2. The loading dialog stays up
			// until action 2 fails or action 288 arrives.
			case 102:
				if (PhotoUtils.getCropUri() != null) {
					InputUtils.saveBitmap(PhotoUtils.decodeUri(PhotoUtils.getCropUri(), context), IMAGE_CACHE_DIR, "temp", context);
					// Built as "temp" plus ".png", so it names the file saved on the line above
					// only if saveBitmap writes that name and suffix.
					imagePath = IMAGE_CACHE_DIR + "temp.png";
					showLoading(getString(R.string.progress_public_save));
					if (imagePath != null) {
						try {
							ApiService.uploadFile(this, imagePath);
						} catch (FileNotFoundException e) {
							ToastUtils.show(getString(R.string.toast_pic_not_exist));
							e.printStackTrace();
						}
					}
				}
				break;
			// Gallery pick: the Uri in data is cropped and returns as 102. Case 101 does the same
			// for the camera, using the Uri PhotoUtils gave the camera.
			case 100:
				if (data != null) {
					PhotoUtils.startCrop(this, data.getData());
				}
				break;
			case 101:
				PhotoUtils.startCrop(this, PhotoUtils.getCameraUri());
				break;
			case 20:
				// Ignores data and shows whatever the edit screen saved to the local cache.
				user = (LoginBean) userInfo.getSerializable("APP_USER_KEY");
				nameText.setText(user.getRealname());
				break;
			}
		}
	}

	@Override
	protected void onMessageResult(String status, int actionType, String message, Object data) {
		super.onMessageResult(status, actionType, message, data);
		switch (actionType) {
		// Upload reply. On "200" with an entity, the file id starts the profile update, and
		// loading stays visible until its 288 reply; every other outcome hides it.
		case 2:
			if ("200".equals(status)) {
				FileUploadEntity fileEntity = (FileUploadEntity) data;
				if (fileEntity != null) {
					// Only the file id argument is non-null, so only the avatar changes; the
					// relation dialog makes the same call with only the relation argument set.
					PatriarchApi.updatePatriarch(this, user.getId(), null, null, fileEntity.getFid(), null, null);
				} else {
					hideLoading();
					ToastUtils.show(getString(R.string.toast_upload_pic_failed));
				}
			} else {
				hideLoading();
				if (!StringUtils.isEmpty(message)) {
					ToastUtils.show(message);
				}
			}
			break;
		// Profile-update reply for both avatar and relation changes. On success, the returned
		// image, name and relation overwrite the cached user and are persisted, pushed to the IM
		// profile, broadcast and displayed.
		case 288:
			hideLoading();
			if ("200".equals(status)) {
				LoginBean userData = (LoginBean) data;
				if (userData != null) {
					user.setImage(userData.getImage());
					user.setRealname(userData.getRealname());
					user.setRelation(userData.getRelation());
					userInfo.setSerializable(user, "APP_USER_KEY");// 更新本地用户数据
					// An empty realname falls back to the phone number, so the IM nickname is
					// never left blank when a phone is present.
					String nameOrPhone;// 用于IM显示用户昵称，若名字为空则显示手机号
					if (!StringUtils.isEmpty(userData.getRealname())) {
						nameOrPhone = userData.getRealname();
					} else {
						nameOrPhone = userData.getTelphone();
					}
					// The phone number serves as the IM user id.
					ImManager.getInstance().getUserProfileManager().setCurrentUserId(userData.getTelphone());// 用户IM ID
					ImManager.getInstance().getUserProfileManager().setCurrentUserNick(nameOrPhone);// 用户名字
					ImManager.getInstance().getUserProfileManager().setCurrentUserAvatar(userData.getImage());// 用户头像
					// Sent after the cache is saved, so receivers that re-read "APP_USER_KEY" see
					// the new values.
					sendBroadcast(new Intent("com.talravio.school.personinfo.modify.broadcast"));
					ImageLoader2.display(user.getImage(), headImage, R.drawable.pub_head_icon, R.drawable.pub_head_icon);
					relationText.setText(user.getRelation());
				}
			} else {
				if (!StringUtils.isEmpty(message)) {
					ToastUtils.show(message);
				}
			}
			break;
		}
	}

	/**
	 * 显示选择方式（拍照和从相册选择）
	 */
	private void showPhotoPopup() {
		// Each call builds a new popup and replaces the reference, and the panel slides in from
		// below.
		photoPopup = new PhotoPopupWindow(context, R.layout.pub_popupwindow_photograph);
		final LinearLayout layout = (LinearLayout) photoPopup.findView(R.id.ppwindow_llyout);
		layout.startAnimation(slideInAnim);

		// The outer margin, cancel, camera and album all start the slide-out; the window closes
		// only when that animation ends.
		photoPopup.findView(R.id.margin_llyout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				layout.startAnimation(slideOutAnim);
			}
		});

		photoPopup.findView(R.id.pup_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				layout.startAnimation(slideOutAnim);
			}
		});
		photoPopup.findView(R.id.pup_camera).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				layout.startAnimation(slideOutAnim);
				// The camera starts while the panel is still animating out; its result returns as
				// 101, and the album's as 100.
				PhotoUtils.takePhoto(activity);
			}
		});
		photoPopup.findView(R.id.pup_photo).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				layout.startAnimation(slideOutAnim);
				PhotoUtils.pickPhoto(activity);
			}
		});
		photoPopup.showAtLocation(headImage, Gravity.CENTER, 0, 0);
	}

	/**
	 * 亲子关系
	 */
	private void showRelationDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DateAlertDialog);
		builder.setView(LayoutInflater.from(this).inflate(R.layout.class_pop_layout, null));
		final AlertDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
		Window window = dialog.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		// Full display width and bottom gravity make the dialog a bottom sheet.
		lp.width = window.getWindowManager().getDefaultDisplay().getWidth(); // 设置宽度
		window.setGravity(Gravity.BOTTOM);
		window.setWindowAnimations(R.style.AnimBottom);
		window.setAttributes(lp);

		// Drops any highlight left from a dialog that was cancelled without confirming.
		this.selectedRelationIndex = this.savedRelationIndex;
		ListView listView = window.findViewById(R.id.class_pop_lv);
		relationAdapter = new BaseItemAdapter<String>(this, relationNames, R.layout.class_list_item_pop) {
			@Override
			public void convert(ViewHolder holder, final int position, String item) {
				final TextView nameView = holder.findView(R.id.class_item_name);
				holder.setText(R.id.class_item_name, item);
				// The highlighted row gets white text on the blue shape, and the others use the
				// gray selectors.
				if (selectedRelationIndex == position) {
					nameView.setTextColor(ContextCompat.getColor(context, R.color.white));
					nameView.setBackgroundResource(R.drawable.blue_shape_radius_default);
				} else {
					nameView.setTextColor(ContextCompat.getColorStateList(context, R.color.csc_gray_white_text_selector));
					nameView.setBackgroundResource(R.drawable.gray_blue_shape_radius_selector);
				}
				nameView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Only moves the highlight and redraws; nothing is committed until the
						// confirm button is pressed.
						selectedRelationIndex = position;
						relationAdapter.notifyDataSetChanged();
					}
				});
			}
		};
		listView.setAdapter(relationAdapter);

		/** 控制列表显示高度（大于5项时固定高度） **/
		if (relationNames != null && relationNames.size() > 5) {
			LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ScreenUtils.dpToPx(context, 400));
			listView.setLayoutParams(linearParams);
		} else {
			LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			listView.setLayoutParams(linearParams);
		}
		window.findViewById(R.id.set).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Commits the highlight first, so reopening the dialog shows it even though the
				// display only changes when 288 succeeds.
				savedRelationIndex = selectedRelationIndex;
				dialog.cancel();
				// 未选择任何关系时不提交
				if (savedRelationIndex < 0) {
					return;
				}
				showDefaultLoading();
				// Sends the localized relation string chosen from relationNames, e.g. index 0
				// sends the relation_father text.
				PatriarchApi.updatePatriarch(PersonInfoActivity.this, user.getId(), null, relationNames.get(savedRelationIndex), null, null, null);
			}
		});
		window.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});
	}

	/**
	 * 启动系统裁剪，裁剪结果存放在缓存目录
	 */
	private void cropImage(File photoFile, int requestCode) {
		// Starts from an empty crop_image.jpg, the same path request 3 reads back.
		cropFile = recreateFile(new File(getCacheDirPath(PersonInfoActivity.this)), "crop_image.jpg");
		Logger.infoTagged("TAG", getImageUri(PersonInfoActivity.this, photoFile) + "裁剪照片的真实地址");
		try {
			// 启动系统截图剪裁程序
			Intent intent = new Intent("com.android.camera.action.CROP");
			intent.setDataAndType(getImageUri(PersonInfoActivity.this, photoFile), "image/*");
			intent.putExtra("crop", "true");
			// Asks for a 1:1 crop scaled to 180x180. With return-data false the crop app writes to
			// EXTRA_OUTPUT instead of putting a bitmap in the result Intent.
			intent.putExtra("aspectX", 1);
			intent.putExtra("aspectY", 1);
			intent.putExtra("outputX", 180);
			intent.putExtra("outputY", 180);
			intent.putExtra("scale", true);
			intent.putExtra("return-data", false);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cropFile));
			intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
			intent.putExtra("noFaceDetection", true); // no face detection
			startActivityForResult(intent, 3);
		} catch (ActivityNotFoundException anf) {
			// display an error message
			String errorMessage = "Your device doesn't support the crop action!";
			Toast toast = Toast.makeText(this, errorMessage, Toast.LENGTH_LONG);
			toast.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 将图片文件转换成媒体库中的content://形式Uri，媒体库中不存在时插入
	 */
	public static Uri getImageUri(Context context, File imageFile) {
		String filePath = imageFile.getAbsolutePath();
		Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Images.Media._ID },
				MediaStore.Images.Media.DATA + "=? ", new String[] { filePath }, null);
		if (cursor != null && cursor.moveToFirst()) {
			int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
			cursor.close();
			Uri baseUri = Uri.parse("content://media/external/images/media");
			return Uri.withAppendedPath(baseUri, "" + id);
		} else {
			if (cursor != null) {
				cursor.close();
			}
			// If the path is not indexed, an existing file is inserted as a new media row and that
			// row's Uri is returned; a missing file gives null.
			if (imageFile.exists()) {
				ContentValues values = new ContentValues();
				values.put(MediaStore.Images.Media.DATA, filePath);
				return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
			} else {
				return null;
			}
		}
	}

	/**
	 * 删除已存在的同名文件后重新创建
	 */
	private File recreateFile(File dir, String fileName) {
		// Delete then create leaves an empty file. A createNewFile failure is only printed, and
		// the File object is returned anyway.
		File file = new File(dir, fileName);
		if (file.exists()) {
			file.delete();
		}
		try {
			file.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return file;
	}

	public String getCacheDirPath(Context context) {
		// Uses the internal cache only when external storage is both not mounted and removable; in
		// every other case it uses the external cache directory.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) && Environment.isExternalStorageRemovable()) {
			return context.getCacheDir().getPath();
		} else {
			return context.getExternalCacheDir().getPath();
		}
	}

}
