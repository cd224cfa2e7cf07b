/*
 * Sets the status bar colour through the activity's window and does nothing below Lollipop, where
 * Window has no setStatusBarColor.
 */
package com.talravio.school.utils;

import android.app.Activity;
import android.os.Build;

public class WindowUtils {

    /** Colours the status bar where the platform allows it (API 21 and above). */
    public static void setStatusBarColor(Activity activity, int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.getWindow().setStatusBarColor(color);
        }
    }
}
