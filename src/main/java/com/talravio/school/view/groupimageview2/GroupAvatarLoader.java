package com.talravio.school.view.groupimageview2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.View;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.List;

/**
 * 群头像：把最多4个成员头像拼成一张图，显示在CircleImageView上
 */
public class GroupAvatarLoader {

	private static final int SIZE = 240;
	private static final int MAX = 4;

	public static void load(Context context, List<String> avatarUrls, final CircleImageView target) {
		if (avatarUrls == null || avatarUrls.isEmpty()) {
			return;
		}
		final int count = Math.min(MAX, avatarUrls.size());
		final Bitmap[] avatars = new Bitmap[count];
		final int[] pending = {count};
		// The view remembers its latest request, so an older one finishing later does not overwrite it.
		final Object request = new Object();
		target.setTag(request);
		for (int i = 0; i < count; i++) {
			final int index = i;
			ImageLoader.getInstance().loadImage(avatarUrls.get(i), new SimpleImageLoadingListener() {
				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					avatars[index] = loadedImage;
					done();
				}

				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					done();
				}

				@Override
				public void onLoadingCancelled(String imageUri, View view) {
					done();
				}

				private void done() {
					if (--pending[0] == 0 && target.getTag() == request) {
						target.setImageBitmap(compose(avatars));
					}
				}
			});
		}
	}

	/**
	 * One avatar fills the square, two share it side by side, three or four take a quarter each.
	 * A missing avatar leaves its cell grey.
	 */
	static Bitmap compose(Bitmap[] avatars) {
		Bitmap result = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);
		canvas.drawColor(Color.LTGRAY);
		int n = avatars.length;
		int half = SIZE / 2;
		for (int i = 0; i < n; i++) {
			Rect cell;
			if (n == 1) {
				cell = new Rect(0, 0, SIZE, SIZE);
			} else if (n == 2) {
				cell = new Rect(i * half, 0, (i + 1) * half, SIZE);
			} else {
				cell = new Rect(i % 2 * half, i / 2 * half, (i % 2 + 1) * half, (i / 2 + 1) * half);
			}
			Bitmap avatar = avatars[i];
			if (avatar != null) {
				canvas.drawBitmap(avatar, centerCrop(avatar, cell), cell, null);
			}
		}
		return result;
	}

	/** The largest part of the bitmap, centred, with the cell's aspect ratio. */
	private static Rect centerCrop(Bitmap bitmap, Rect cell) {
		int w = bitmap.getWidth(), h = bitmap.getHeight();
		if (w * cell.height() > h * cell.width()) {
			int cw = h * cell.width() / cell.height();
			return new Rect((w - cw) / 2, 0, (w + cw) / 2, h);
		}
		int ch = w * cell.height() / cell.width();
		return new Rect(0, (h - ch) / 2, w, (h + ch) / 2);
	}
}
