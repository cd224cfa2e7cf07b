/*
 * Shows short toasts on the application context, so code without an activity can show one.
 */
package com.talravio.school.core.ui;

import android.widget.Toast;

import com.talravio.school.base.BaseApplication;

public class ToastUtils {

	/** A short toast on the application's context. */
	public static void show(String msg) {
		Toast.makeText(BaseApplication.getInstance(), msg, Toast.LENGTH_SHORT).show();
	}
}
