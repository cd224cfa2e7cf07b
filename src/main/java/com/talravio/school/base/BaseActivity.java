/*
 * Base for the app's activities. onCreate fixes the window to portrait with no title bar, loads
 * four shared Preferences stores from BaseApplication, and quits the app when the package name
 * differs from the expected one. Subclasses send HTTP calls through sendRequest, which hands
 * ApiClient a requestCode and this activity's messageHandler. Results come back as ApiResult
 * messages and reach the overridable onMessageResult. The class also keeps a single loading
 * dialog, hides the keyboard, forwards pause and resume to JPush, and routes activity results to
 * nested fragments.
 */
package com.talravio.school.base;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import cn.jpush.android.api.JPushInterface;

import com.loopj.android.http.RequestParams;
import com.talravio.school.R;
import com.talravio.school.core.manager.OActivity;
import com.talravio.school.core.ui.OActivityStack;
import com.talravio.school.core.util.Preferences;
import com.talravio.school.core.util.StringUtils;
import com.talravio.school.net.Parser;
import com.talravio.school.api.ApiResult;
import com.talravio.school.http.ApiClient;
import com.talravio.school.utils.UiHelper;
import com.talravio.school.view.dialog.LoadingDialog;

import java.util.List;

import org.json.JSONObject;

/**
 *  Activity基类
 */

public abstract class BaseActivity extends OActivity {
	
	protected BaseApplication app;
	/**
	 * These point at the static instances held by BaseApplication, so every activity shares the
	 * same four stores.
	 */
	public Preferences sysInfo, userInfo, platformInfo,splashInfo;// 数据本地存储器
	protected LoadingDialog loadingDialog; // 加载框
	/**
	 * Bound to the main looper explicitly, so anything posted to it from any thread runs on the UI
	 * thread.
	 */
	protected final Handler mainHandler = new Handler(Looper.getMainLooper());// 主线程
	
	/**
	 * The no-argument Handler binds to the looper of the thread that constructs the activity.
	 * msg.what 1 and 2 are forwarded the same way and any other value is dropped; msg.obj must be
	 * an ApiResult, or the cast throws.
	 */
	private Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			ApiResult result = (ApiResult) msg.obj;
			switch (msg.what) {
				case 1:
					onMessageResult(result.status, result.requestCode, result.message, result.data);
					break;
				
				case 2:
					onMessageResult(result.status, result.requestCode, result.message, result.data);
					break;
			}
		}
	};
	
	/**
	 * requestWindowFeature must run before any content view is set, so window setup comes ahead of
	 * super.onCreate. The stores are filled before that call too, so they exist while the
	 * superclass's onCreate runs.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// 清除ActionBar
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 强制不全屏，保留状态栏
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		// 禁止横竖屏切换
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		app = (BaseApplication) getApplicationContext();
		// 初始化SharedPreferences
		initInfoStores();
		super.onCreate(savedInstanceState);
		// 包名不符时退出应用
		if (!"com.talravio.school".equals(getApplication().getPackageName())) exitApp();
	}
	
	public void initInfoStores() {
		sysInfo = app.getSysInfo(BaseActivity.this);
		userInfo = app.getUserInfo(BaseActivity.this);
		platformInfo = app.getPlatformInfo(BaseActivity.this);
		splashInfo = app.getSplashInfo(BaseActivity.this);
	}
	
	public void exitApp() {
		OActivityStack.create().AppExit(activity);
	}
	
	public void showLoading(String msg) {
		if (StringUtils.isEmpty(msg)) msg = activity.getResources().getString(R.string.progress_loading_dialog_tips);
		// A new dialog is made only when none is showing, so repeated calls keep one dialog; a
		// null or empty msg falls back to the default tips string.
		if (loadingDialog == null || !loadingDialog.isShowing()) loadingDialog = UiHelper.LoadingHelper.showLoading(context, msg, null);
	}
	
	public void showDefaultLoading() {
		showLoading(null);
	}
	
	public void hideLoading() {
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.cancel();
			// Dropping the reference makes the next showLoading build a fresh dialog.
			loadingDialog = null;
		}
	}
	
	public void hideSoftKeyboard(View targetView) {
		if (targetView != null) {
			// 关闭软键盘
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(targetView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
	
	protected void onMessageResult(String status, int requestCode, String message, Object data) {
		
	}
	
	/**
	 * A null method defaults to GET. `requestCode` goes to ApiClient together with messageHandler.
	 */
	public void sendRequest(int requestCode, ApiClient.HttpMethod method, String url, RequestParams params, Class<? extends Parser> clazz) {
		if (method == null) method = ApiClient.HttpMethod.GET;
		ApiClient.request(context, method, url, params, requestCode, messageHandler, clazz);
	}
	
	public void sendRequest(int requestCode, ApiClient.HttpMethod method, String url, JSONObject params, Class<? extends Parser> clazz) {
		if (method == null) method = ApiClient.HttpMethod.GET;
		ApiClient.requestJson(context, method, url, params, requestCode, messageHandler, clazz);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		JPushInterface.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		JPushInterface.onPause(this);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		FragmentManager fm = getSupportFragmentManager();
		// Index代表从1开始的碎片索引，为0时表示请求不是由碎片发起
		int index = requestCode >> 16;
		// The upper 16 bits carry the fragment's position plus one. Example: requestCode
		// 0x00030007 gives index 3, then position 2, and that fragment tree receives user code 7.
		// Zero there means the activity made the request itself, and nothing is dispatched.
		if (index != 0) {
			index--;
			// A null fragment list or an out-of-range position is logged and ignored.
			if (fm.getFragments() == null || index < 0 || index >= fm.getFragments().size()) {
				Log.w("BaseActivity", "Activity result fragment index out of range: 0x"
						+ Integer.toHexString(requestCode));
				return;
			}
			Fragment frag = fm.getFragments().get(index);
			if (frag == null) {
				Log.w("BaseActivity", "Activity result no fragment exists for index: 0x"
						+ Integer.toHexString(requestCode));
			} else {
				// 递归遍历所有子碎片
				dispatchFragmentResult(frag, requestCode, resultCode, data);
			}
		}
		
	}
	
	/**
	 * Gives the fragment only the low 16 bits, then recurses depth-first into every non-null
	 * child, passing the full requestCode so each level masks it the same way.
	 */
	private void dispatchFragmentResult(Fragment frag, int requestCode, int resultCode, Intent data) {
		// 恢复requestCode的userCode
		frag.onActivityResult(requestCode & 0xffff, resultCode, data);
		// 遍历子碎片
		List<Fragment> frags = frag.getChildFragmentManager().getFragments();
		if (frags != null) {
			for (Fragment f : frags) if (f != null) dispatchFragmentResult(f, requestCode, resultCode, data);
		}
	}
}
