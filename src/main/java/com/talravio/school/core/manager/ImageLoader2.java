/*
 * Builds fresh display options on every call, with the image cached in memory and on disk, and
 * passes them to the library's singleton ImageLoader, which must be initialised before the first
 * call.
 */
package com.talravio.school.core.manager;

import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

public class ImageLoader2 {

	/**
	 * Loads url into the view, showing loadingRes meanwhile and errorRes when the url is empty or
	 * fails.
	 */
	public static void display(String url, ImageView view, int loadingRes, int errorRes) {
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showImageOnLoading(loadingRes)
				.showImageForEmptyUri(errorRes)
				.showImageOnFail(errorRes)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.build();
		ImageLoader.getInstance().displayImage(url, view, options);
	}
}
