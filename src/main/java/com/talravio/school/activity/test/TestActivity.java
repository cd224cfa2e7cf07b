/*
 * Renders three TextViews whose HTML each holds one img tag, and each tag is resolved by a
 * different ImageGetter: a decoded file from external storage, an app drawable looked up by its
 * numeric id, and a network image cached in one external-storage file. The network path runs in
 * two passes. The first render finds no cache, starts ImageDownloadTask and gets no drawable. When
 * the download ends, onPostExecute renders htmlText again with the same getter, which now reads
 * the cached file. Both passes share the imageGetter field and the fixed picFileName.
 */
package com.talravio.school.activity.test;

import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.Html;
import android.text.Html.ImageGetter;
import android.util.Log;
import android.widget.TextView;

import com.talravio.school.R;
import com.talravio.school.base.BaseActivity;
import com.talravio.school.core.http.HttpConfig;
import com.talravio.school.core.ui.ViewInject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class TestActivity extends BaseActivity {
	private String logTag = "TestActivity";
	private String picFileName = "networkPic2.jpg";// 网络图片本地缓存文件
	@ViewInject(id =R.id.one_tv)protected TextView oneTv;// 加载本地图片
	@ViewInject(id =R.id.two_tv)protected TextView twoTv;// 加载项目中资源的图片
	@ViewInject(id =R.id.three_tv)protected TextView threeTv;// 加载网络图片
	/**
	 * Built once when the field is initialised; onPostExecute renders this same string again, so
	 * the second pass asks the getter for the same source.
	 */
	private String htmlText = "网络图片测试：<img src='" + HttpConfig.resolve("http://img.my.csdn.net/uploads/201307/14/1373780364_7576.jpg") + "'>";
	
	private CachedImageGetter imageGetter;
	
	@Override
	public void initLayout() {
		setContentView(R.layout.test_activity);
	}
	
	@Override
	public void initData() {
		super.initData();
	}
	
	
	@Override
	public void initWidget() {
		loadImages();
	}
	
	private void loadImages() {
		// 直接读取本地文件图片
		oneTv.setText(Html.fromHtml("本地图片测试：<img src='" + new File(Environment.getExternalStorageDirectory(), "temp.jpg") + "'>", new FileImageGetter(), null));
		// 设置项目中的图片
		twoTv.setText(Html.fromHtml("项目图片测试：<img src=\"" + R.drawable.ic_launcher + "\">", new ResourceImageGetter(), null));
		// 加载网络图片
		imageGetter = new CachedImageGetter();
		threeTv.setText(Html.fromHtml(htmlText, imageGetter, null));
	}
	
	private final class ResourceImageGetter implements ImageGetter {
		@Override
		public Drawable getDrawable(String source) {
			// The source is the drawable id that loadImages wrote into the tag as decimal text;
			// non-numeric text makes parseInt throw NumberFormatException.
			int id = Integer.parseInt(source);
			Drawable drawable = getResources().getDrawable(id);
			drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
			return drawable;
		}
	}
	
	private final class FileImageGetter implements ImageGetter {
		@Override
		public Drawable getDrawable(String source) {
			// createFromPath returns null when the file is missing or cannot be decoded, hence the
			// null check before bounds are set.
			Drawable drawable = Drawable.createFromPath(source);
			if (drawable != null) drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
			return drawable;
		}
	}
	
	private final class CachedImageGetter implements ImageGetter {
		@Override
		public Drawable getDrawable(String source) {
			Drawable drawable = null;
			// 本地缓存文件
			File tempFile = new File(Environment.getExternalStorageDirectory(), picFileName);
			// Sources that don't start with "http" fall through and return null. Every http source
			// maps to the same picFileName, so whichever image was cached first is returned for
			// any URL.
			if (source.startsWith("http")) {
				// 已缓存则读取本地文件，否则从网络下载
				if (tempFile.exists()) drawable = Drawable.createFromPath(tempFile.getAbsolutePath());
				else new ImageDownloadTask().execute(source);
				
				if (drawable != null) drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
			} 
			return drawable;
		}
	}
	
	private final class ImageDownloadTask extends AsyncTask<String, Void, Void> {

		@Override
		protected Void doInBackground(String... params) {
			downloadToFile(params);
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Runs on the UI thread after downloadToFile returns, whether or not a file was
			// written; the new render makes CachedImageGetter check the cache file again.
			threeTv.setText(Html.fromHtml(htmlText, imageGetter, null));
		}
		
		private void downloadToFile(String... urls) {
			InputStream inStream = null;
			FileOutputStream outStream = null;
			
			String urlPath = urls[0];
			// 保存到本地文件
			File targetFile = new File(Environment.getExternalStorageDirectory(), picFileName);
			try {
				URL url = new URL(urlPath);
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				conn.setConnectTimeout(5 * 1000);
				conn.setRequestMethod("GET");
				// Only a 200 response is copied, in 1024-byte chunks until read returns -1; any
				// other status is only logged, and no file is created.
				if (conn.getResponseCode() == 200) {
					inStream = conn.getInputStream();
					outStream = new FileOutputStream(targetFile);
					byte[] buf = new byte[1024];
					int len = 0;
					while ((len = inStream.read(buf)) != -1) {
						outStream.write(buf, 0, len);
					}
				} else {
					Log.i(logTag, "" + conn.getResponseCode());
				}
			} catch (Exception e) {
				e.printStackTrace();
				// A partly written file would be read as cached, so it is removed.
				if (outStream != null) targetFile.delete();
			} finally {
				if (inStream != null) {
					try {
						inStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (outStream != null) {
					try {
						outStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			
		}
		
	}
}
