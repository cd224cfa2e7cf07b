/*
 * Builds the common confirm dialog from R.layout.dialog_common, fills its title, message and two
 * buttons from the arguments, and returns the dialog already shown.
 */
package com.talravio.school.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talravio.school.R;
import com.talravio.school.callback.ActionCallback;

/**
 * A dialog with a title, a message, and OK and cancel buttons.
 */
public class CommonDialog {

	/**
	 * Builds and shows the dialog. An empty okText or cancelText gets the default label; a colour
	 * of -1 keeps the default colour. okCallback runs on OK and cancelCallback on cancel, either
	 * may be null; both buttons close the dialog.
	 */
	public static Dialog create(Context context, int width, boolean showTitle, boolean cancelable, boolean cancelOnTouchOutside,
			String title, String msg, String okText, String cancelText, int okColor, int cancelColor,
			final ActionCallback okCallback, final ActionCallback cancelCallback) {
		final Dialog dialog = new Dialog(context);
		dialog.setContentView(R.layout.dialog_common);
		dialog.setCancelable(cancelable);
		dialog.setCanceledOnTouchOutside(cancelOnTouchOutside);
		// The views are looked up after setContentView, which is what puts them in the dialog.
		TextView titleView = (TextView) dialog.findViewById(R.id.dialog_common_title);
		titleView.setText(title);
		// GONE also frees the title's space, so the message moves up.
		titleView.setVisibility(showTitle ? View.VISIBLE : View.GONE);
		((TextView) dialog.findViewById(R.id.dialog_common_msg)).setText(msg);
		TextView ok = (TextView) dialog.findViewById(R.id.dialog_common_ok);
		TextView cancel = (TextView) dialog.findViewById(R.id.dialog_common_cancel);
		// Null and empty text both keep the layout's own label.
		if (okText != null && okText.length() > 0) ok.setText(okText);
		if (cancelText != null && cancelText.length() > 0) cancel.setText(cancelText);
		if (okColor != -1) ok.setTextColor(okColor);
		if (cancelColor != -1) cancel.setTextColor(cancelColor);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				if (okCallback != null) okCallback.onConfirm();
			}
		});
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// Both buttons call onConfirm; the cancel button calls it on cancelCallback.
				if (cancelCallback != null) cancelCallback.onConfirm();
			}
		});
		dialog.show();
		// width may be a pixel size or a LayoutParams constant such as MATCH_PARENT, since
		// Window.setLayout takes both.
		dialog.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
		return dialog;
	}
}
