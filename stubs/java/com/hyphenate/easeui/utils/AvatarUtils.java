// Stand-in for the UI kit's group avatar helper: shows the group icon, then (off the main thread)
// a grid of up to four member avatars.
package com.hyphenate.easeui.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.talravio.school.R;

import java.util.ArrayList;
import java.util.List;

public class AvatarUtils {

    private static final int SIZE = 96;

    public static void showGroupAvatarAsyc(Context context, List<String> urls, final ImageView imageView) {
        imageView.setImageResource(R.drawable.ease_group_icon);
        final List<String> shown = new ArrayList<>();
        for (String url : urls) {
            if (url != null && !url.isEmpty() && shown.size() < 4) {
                shown.add(url);
            }
        }
        imageView.setTag(R.id.ease_group_avatar_urls, shown.toString());
        if (shown.isEmpty() || !ImageLoader.getInstance().isInited()) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Bitmap grid = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(grid);
                int cell = shown.size() == 1 ? SIZE : SIZE / 2;
                for (int i = 0; i < shown.size(); i++) {
                    Bitmap bitmap = ImageLoader.getInstance().loadImageSync(shown.get(i));
                    if (bitmap != null) {
                        int x = (i % 2) * cell;
                        int y = (i / 2) * cell;
                        canvas.drawBitmap(bitmap, null, new Rect(x, y, x + cell, y + cell), null);
                    }
                }
                imageView.post(new Runnable() {
                    @Override
                    public void run() {
                        if (shown.toString().equals(imageView.getTag(R.id.ease_group_avatar_urls))) {
                            imageView.setImageBitmap(grid);
                        }
                    }
                });
            }
        }).start();
    }
}
