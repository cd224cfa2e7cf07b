/*
 * Wraps a layout resource in a focusable popup that covers the whole screen, and gives the caller
 * the layout's views by id so it can wire up their clicks.
 */
package com.talravio.school.view;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * @Title: PhotoPopupWindow
 * @Description: 由布局生成的全屏弹出窗口（拍照/相册选择、孩子选择等）
 */
public class PhotoPopupWindow extends PopupWindow {

	public PhotoPopupWindow(Context context, int layoutRes) {
		super(LayoutInflater.from(context).inflate(layoutRes, null),
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
		// A background lets a touch outside the content or the back key dismiss the window.
		setBackgroundDrawable(new ColorDrawable(0x80000000));
		setOutsideTouchable(true);
	}

	/**
	 * Returns the view with the given id in the popup's layout.
	 */
	public View findView(int id) {
		// Looks only inside the inflated content view, so ids from the activity's own layout are
		// not found.
		return getContentView().findViewById(id);
	}
}
