/*
 * Shows a WebView loaded with an inline HTML fragment holding one image and a red text run, with
 * JavaScript on, zoom off and horizontal scrolling hidden.
 */
package com.talravio.school.activity.test;

import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.talravio.school.R;
import com.talravio.school.base.BaseActivity;
import com.talravio.school.core.http.HttpConfig;

public class TestWebViewActivity extends BaseActivity {
	private WebView webView;
	
	@Override
	public void initLayout() {
		setContentView(R.layout.test_webview_activity);
	}
	
	@Override
	public void initWidget() {
		loadHtml();
	}
	
	private void loadHtml() {
		webView = (WebView) findViewById(R.id.test_webview);
		configWebView();
		// With a null base URL, relative links resolve against about:blank, so the img src is a
		// full address passed through HttpConfig.resolve.
		webView.loadDataWithBaseURL(null, "<p><img src=\"" + HttpConfig.resolve("http://203.0.113.10:210/uploads/20170925/1506329184437222.png") + "\" title=\"1506329184437222.png\" alt=\"crop.png\"/> <font color=\"#FF0000\">\" + 100xxxxxxxxxxxxxxxxx + \"</font></p>", "text/html","utf-8", null);
	}
	
	private void configWebView() {
		webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		webView.setHorizontalScrollBarEnabled(false);
		webView.setHorizontalScrollbarOverlay(true);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setSupportZoom(false);
		webView.getSettings().setBuiltInZoomControls(false);
		// Web视图
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url != null) {
					view.loadUrl(url);
				}
				return true;
			}
			
			@Override
			public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
				super.onReceivedError(view, request, error);
			}
		});
		
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);
			}
		});
	}
}
