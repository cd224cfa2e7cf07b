/*
 * Displays a web page in a WebView, taking the page address and an optional title from the intent
 * extras "uri_key" and "name". Links clicked inside the page load in the same WebView. A number
 * progress bar follows loading and is hidden when loading completes. A load error switches the
 * empty-state layout to an error view. The back key steps back through the WebView history before
 * it closes the screen.
 */
package com.talravio.school.activity;

import android.annotation.SuppressLint;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.talravio.school.R;
import com.talravio.school.base.BaseActivity;
import com.talravio.school.core.ui.ViewInject;
import com.talravio.school.utils.TitleBarHelper;
import com.talravio.school.view.EmptyLayout;
import com.talravio.school.view.numberprogressbar.NumberProgressBar;

public class ClauseActivity extends BaseActivity
{
	@ViewInject(id = R.id.clause_webview)
	private WebView         webView;
	@ViewInject(id = R.id.clause_emptylayout)
	private EmptyLayout emptyLayout;
	@ViewInject(id = R.id.clause_webview_progressbar)
	private NumberProgressBar progressBar;
	private       String uri;
	private String name;


	@Override
	public void initLayout()
	{
		setContentView(R.layout.clause_activity);
	}
	
	@Override
	public void initData()
	{
		// Both extras are read from the intent's extras bundle. The name extra may be absent, and
		// the title bar then falls back to the about-us string.
		name =getIntent().getExtras().getString("name");
		uri = getIntent().getExtras().getString("uri_key");
	}
	
	@Override
	public void initWidget()
	{
		setupTitleBar();
		setupViews();
	}
	
	private void setupViews()
	{

		setupWebView();
	}
	
	private void setupTitleBar()
	{
		TitleBarHelper.createPlainTitleBar(activity, name != null ? name : getString(R.string.my_about_us));
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	private void setupWebView()
	{
		WebSettings settings = webView.getSettings();
		settings.setPluginState(WebSettings.PluginState.ON);
		settings.setJavaScriptEnabled(true);
		settings.setBuiltInZoomControls(true);
		settings.setSupportZoom(true);
		settings.setUseWideViewPort(true);
		settings.setLoadWithOverviewMode(true);
		// LOAD_NO_CACHE makes each load go to the network instead of reusing cached pages.
		settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		webView.requestFocusFromTouch();
		webView.loadUrl(uri);
		webView.setWebViewClient(new WebViewClient()
		{
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				// Returning true after loading the URL into this same view keeps navigation inside
				// this WebView instead of handing it to another app. A null URL is consumed
				// without loading anything.
				if (null != url)
				{
					view.loadUrl(url);
				}
				return true;
			}
			
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
			{
				super.onReceivedError(view, errorCode, description, failingUrl);
				hideLoading();
				// skip when the layout already shows error state 1
				if (emptyLayout.getErrorState() != 1)
				{
					emptyLayout.setErrorMessage(getString(R.string.empty_nodata_error));
					emptyLayout.setErrorImag(R.drawable.cs_error_tips);
					emptyLayout.setErrorType(3);
				}
			}
		});
		webView.setWebChromeClient(new WebChromeClient() {


			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);
				Log.i("progressbarAdd", newProgress+"");
				progressBar.setProgress(newProgress);

				// At 100 percent the bar is reset and hidden; a later page's progress shows it
				// again.
				if(newProgress==100) {
					hideLoading();
					progressBar.setProgress(0);
					progressBar.setVisibility(View.GONE);
				} else {
					progressBar.setVisibility(View.VISIBLE);
				}
			}
		});

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first pops the WebView history, and only when no history is left does it finish the
		// activity.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (webView.canGoBack()) {
				webView.goBack();
				return true;
			} else {// else finish
				finish();
			}
		}
		System.gc();
		return super.onKeyDown(keyCode, event);
	}
}
