/*
 * Checks the info screens: the terms page in a WebView, the version and about screens, and the two
 * image test screens. The terms page's URL points at the test server. Its WebView's client
 * callbacks are driven directly to check the progress bar, the error layout and back navigation.
 * Image checks read the width of the ImageSpan drawable a TextView ends up with. One test points
 * HttpConfig.serverAddress at a local HttpServer that drops the first downloads, to show that a
 * cut-off image is fetched again.
 */
package com.talravio.school.info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.talravio.school.AppTestBase;
import com.talravio.school.R;
import com.talravio.school.activity.AboutUsActivity;
import com.talravio.school.activity.ClauseActivity;
import com.talravio.school.activity.VersionActivity;
import com.talravio.school.activity.test.TestActivity;
import com.talravio.school.activity.test.TestWebViewActivity;
import com.talravio.school.core.http.HttpConfig;
import com.talravio.school.view.EmptyLayout;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class InfoScreensTest extends AppTestBase {

	private ClauseActivity openTerms() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ClauseActivity.class);
		// The page URL and the title text go in as extras.
		intent.putExtra("uri_key", server.address() + "/terms.html");
		intent.putExtra("name", "用户协议");
		return launch(intent);
	}

	@Test
	public void termsPageShowsThePageWithProgressAndTheErrorPicture() {
		ClauseActivity activity = openTerms();
		WebView web = (WebView) activity.findViewById(R.id.clause_webview);
		assertEquals(server.address() + "/terms.html", shadowOf(web).getLastLoadedUrl());
		assertEquals("用户协议", text(activity, R.id.ctv));
		View bar = activity.findViewById(R.id.clause_webview_progressbar);
		// Progress below 100 shows the bar, and 100 hides it.
		shadowOf(web).getWebChromeClient().onProgressChanged(web, 40);
		assertEquals(View.VISIBLE, bar.getVisibility());
		shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
		assertEquals(View.GONE, bar.getVisibility());

		EmptyLayout empty = (EmptyLayout) activity.findViewById(R.id.clause_emptylayout);
		assertEquals(View.GONE, empty.getVisibility());
		// A load error makes the empty layout visible, with the error picture and its text.
		shadowOf(web).getWebViewClient().onReceivedError(web, -2, "offline", server.address() + "/terms.html");
		assertEquals(View.VISIBLE, empty.getVisibility());
		assertEquals(R.drawable.cs_error_tips, shadowOf(empty.errorImage.getBackground()).getCreatedFromResId());
		assertEquals("暂无数据", ((TextView) activity.findViewById(R.id.tv_error_layout)).getText().toString());
	}

	@Test
	public void backWalksThePageHistoryBeforeClosing() {
		ClauseActivity activity = openTerms();
		WebView web = (WebView) activity.findViewById(R.id.clause_webview);
		// The WebView keeps each page it loads in its history.
		shadowOf(web).pushEntryToHistory(web.getUrl());
		// A followed link loads in the same WebView.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, server.address() + "/terms2.html");
		assertEquals(server.address() + "/terms2.html", shadowOf(web).getLastLoadedUrl());
		shadowOf(web).pushEntryToHistory(server.address() + "/terms2.html");

		// With two history entries, the first back steps to the earlier page and the activity
		// stays open; the second finds no history and finishes.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(server.address() + "/terms.html", web.getUrl());
		assertFalse(activity.isFinishing());
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void versionShowsTheVersionNameAndAboutShowsItsPage() {
		Activity version = launch(new Intent(RuntimeEnvironment.getApplication(), VersionActivity.class));
		assertEquals("v 1.0", text(version, R.id.version_tv));
		assertEquals("版本说明", text(version, R.id.ctv));

		Activity about = launch(new Intent(RuntimeEnvironment.getApplication(), AboutUsActivity.class));
		assertEquals("关于我们", text(about, R.id.ctv));
		ArrayList<View> found = new ArrayList<>();
		about.getWindow().getDecorView().findViewsWithText(found, about.getString(R.string.about_us_content), View.FIND_VIEWS_WITH_TEXT);
		assertEquals(1, found.size());
	}

	private static byte[] png(int width, int height) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A blank bitmap of the given size is compressed to PNG, so the width a screen decodes
		// from it is known in advance.
		Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	private static int imageWidth(Activity activity, int id) {
		Spanned text = (Spanned) ((TextView) activity.findViewById(id)).getText();
		ImageSpan[] spans = text.getSpans(0, text.length(), ImageSpan.class);
		// Returns -1 when there is not exactly one image span or it has no drawable yet, so the
		// wait below can poll without throwing.
		return spans.length == 1 && spans[0].getDrawable() != null ? spans[0].getDrawable().getIntrinsicWidth() : -1;
	}

	@Test
	public void testScreenShowsTheFileTheResourceAndTheServersImage() throws Exception {
		// The screen reads this file when it starts, so the 8 by 6 picture is written before
		// launch.
		try (FileOutputStream out = new FileOutputStream(new File(Environment.getExternalStorageDirectory(), "temp.jpg"))) {
			out.write(png(8, 6));
		}
		Activity activity = launch(new Intent(RuntimeEnvironment.getApplication(), TestActivity.class));

		assertTrue(text(activity, R.id.one_tv).startsWith("本地图片测试"));
		assertEquals(8, imageWidth(activity, R.id.one_tv));
		assertEquals(2130837620, R.drawable.ic_launcher);
		// The resource image is shown at the drawable's own width.
		assertEquals(activity.getResources().getDrawable(R.drawable.ic_launcher).getIntrinsicWidth(), imageWidth(activity, R.id.two_tv));
		// The server's picture loads asynchronously and is 160 wide.
		waitUntil(() -> imageWidth(activity, R.id.three_tv) == 160);
	}

	@Test
	public void testScreenOpensWithoutTheFileAndFetchesACutOffImageAgain() throws Exception {
		AtomicInteger fetches = new AtomicInteger();
		// Port 0 lets the system pick a free port.
		HttpServer cutOff = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		byte[] picture = png(12, 9);
		cutOff.createContext("/", ex -> {
			// The first two downloads are cut off; the third gets the whole picture.
			boolean whole = fetches.incrementAndGet() > 2;
			// Length 0 sends the body chunked, so 100 bytes then an exception leave the client
			// with an incomplete download.
			ex.sendResponseHeaders(200, 0);
			ex.getResponseBody().write(whole ? picture : new byte[100]);
			if (!whole) {
				ex.getResponseBody().flush();
				throw new IOException("connection dropped");
			}
			ex.close();
		});
		cutOff.start();
		// The app fetches its picture from this server for the rest of the test.
		HttpConfig.serverAddress = "http://127.0.0.1:" + cutOff.getAddress().getPort();
		try {
			Activity activity = launch(new Intent(RuntimeEnvironment.getApplication(), TestActivity.class));
			assertTrue(text(activity, R.id.one_tv).startsWith("本地图片测试"));
			// A cut-off file is not kept as the cached picture, so the picture is fetched until it
			// comes whole; once it shows, no download is left running when the server stops.
			waitUntil(() -> imageWidth(activity, R.id.three_tv) == 12);
			// Two dropped downloads and one whole one make exactly three fetches.
			assertEquals(3, fetches.get());
		} finally {
			// The server is stopped even when an assertion fails.
			cutOff.stop(0);
		}
	}

	@Test
	public void webTestScreenShowsItsTextWithTheServersImage() {
		Activity activity = launch(new Intent(RuntimeEnvironment.getApplication(), TestWebViewActivity.class));
		// The page is loaded as data with a base URL, and the check reads that HTML.
		String html = shadowOf((WebView) activity.findViewById(R.id.test_webview)).getLastLoadDataWithBaseURL().data;
		// The image path in the page is prefixed with the server's address.
		assertTrue(html, html.contains("<img src=\"" + server.address() + "/uploads/20170925/1506329184437222.png\""));
		assertTrue(html.contains("100xxxxxxxxxxxxxxxxx"));
	}
}
