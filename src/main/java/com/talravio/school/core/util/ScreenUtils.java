/*
 * Reads the display metrics of the context's resources.
 */
package com.talravio.school.core.util;

import android.content.Context;

public class ScreenUtils {

	public static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	public static int getScreenHeight(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}

	/** dp to pixels, rounded. */
	public static int dpToPx(Context context, float dp) {
		// Adding 0.5 rounds the result: 10 dp at density 2.75 is 27.5, which gives 28.
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}
}
