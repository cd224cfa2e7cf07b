/*
 * Base for the app's fragments. onCreate loads the four shared Preferences stores through the
 * application context and builds a RequestManager whose retry count depends on the hour. Requests
 * go through ApiClient with this fragment's messageHandler, and results reach onMessageResult,
 * which every subclass must implement.
 */
package com.talravio.school.base;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.loopj.android.http.RequestParams;
import com.talravio.school.R;
import com.talravio.school.core.http.HttpConfig;
import com.talravio.school.core.http.RequestManager;
import com.talravio.school.core.ui.OFragment;
import com.talravio.school.core.util.Preferences;
import com.talravio.school.core.util.StringUtils;
import com.talravio.school.net.Parser;
import com.talravio.school.api.ApiResult;
import com.talravio.school.http.ApiClient;
import com.talravio.school.utils.UiHelper;
import com.talravio.school.view.dialog.LoadingDialog;

/**
 *描述    :	Fragment基类
 */

public abstract class BaseFragment extends OFragment {
	
	protected BaseApplication app;
	protected Preferences sysInfo, platformInfo, splashInfo;// 数据本地存储器
	public Preferences userInfo;
	protected RequestManager requestManager; // 请求管理器
	protected LoadingDialog loadingDialog; // 加载框

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The stores are opened with the application, not the host activity, as their context.
		app = BaseApplication.getInstance();
		initInfoStores();
		super.onCreate(savedInstanceState);
		initRequestManager();
	}

	protected void initInfoStores() {
		sysInfo = app.getSysInfo(BaseApplication.getInstance());
		userInfo = app.getUserInfo(BaseApplication.getInstance());
		platformInfo = app.getPlatformInfo(BaseApplication.getInstance());
		splashInfo = app.getSplashInfo(BaseApplication.getInstance());
	}

	private void initRequestManager() {
		HttpConfig config = new HttpConfig();
		// 13点到21点之间取10，其余时间取300
        int hour = StringUtils.toInt(StringUtils.format("HH"), 0);
        // The hour text is parsed with 0 as fallback. Example: "15" gives 15, so 10 retries; "08",
        // or unparseable text read as 0, gives 300.
        if (hour > 12 && hour < 22) {
            config.retryCount = 10;
        } else {
            config.retryCount = 300;
        }
        config.retryOnFailure = true;
        // Each fragment builds its own RequestManager from this config.
        requestManager = new RequestManager(config);
	}

	public void showLoading(String msg) {
		if (StringUtils.isEmpty(msg))
			msg = getResources().getString(
					R.string.progress_loading_dialog_tips);
		// Only one dialog at a time: a new one is shown only when none is showing.
		if (loadingDialog == null || !loadingDialog.isShowing())
			loadingDialog = UiHelper.LoadingHelper.showLoading(mContext, msg, null);
	}

	public void showDefaultLoading() {
		showLoading(null);
	}

	public void hideLoading() {
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.cancel();
			loadingDialog = null;
		}
	}

	/**
	 * Same dispatch as the activity's handler: what 1 and 2 both call onMessageResult, other
	 * values are ignored, and msg.obj must be an ApiResult.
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

	protected abstract void onMessageResult(String status, int requestCode,
			String message, Object data);

	/**
	 * A null method becomes GET.
	 */
	public void sendRequest(int requestCode, ApiClient.HttpMethod method, String url, RequestParams params, Class<? extends Parser> clazz) {
		if (method == null)
			method = ApiClient.HttpMethod.GET;
		ApiClient.request(mContext, method, url, params, requestCode, messageHandler, clazz);
	}

}
