/*
 * Counts how many views show a bitmap drawable and recycles the bitmap when that count drops to
 * zero after the drawable has been shown at least once. Views report each start and stop through
 * setRecycled.
 */
package com.talravio.school.activity.IM.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

/**
 * A bitmap drawable that counts the views showing it and recycles its bitmap once the last one
 * stops (see RecyclingImageView).
 */
public class RecycleDrawable extends BitmapDrawable {

    private int displayCount;
    /**
     * Blocks recycling of a drawable that was never shown: a false call before any true would push
     * the count below zero without it.
     */
    private boolean displayed;

    public RecycleDrawable(Resources res, Bitmap bitmap) {
        super(res, bitmap);
    }

    /** Called with true when a view starts showing this drawable, with false when it stops. */
    public synchronized void setRecycled(boolean isDisplayed) {
        if (isDisplayed) {
            displayCount++;
            displayed = true;
        } else {
            displayCount--;
        }
        Bitmap bitmap = getBitmap();
        // Example: two views show it (count 2); one stops (1) and the bitmap stays, the other
        // stops (0) and it is recycled. Drawing a recycled bitmap throws, so each true must be
        // matched by exactly one false.
        if (displayCount <= 0 && displayed && bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }
}
