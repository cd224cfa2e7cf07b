/*
 * Shows the dialog_loading layout as a dialog. setMessage fills in its text and cancelability and
 * returns the dialog for chaining, as in new LoadingDialog(context, handler).setMessage(text,
 * false).show().
 */
package com.talravio.school.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.widget.TextView;

import com.talravio.school.R;

/**
 * A spinner with a message.
 */
public class LoadingDialog extends Dialog {

	public LoadingDialog(Context context, Handler handler) {
		super(context);
		setContentView(R.layout.dialog_loading);
	}

	public LoadingDialog setMessage(String message, boolean cancelable) {
		((TextView) findViewById(R.id.dialog_loading_tv)).setText(message);
		setCancelable(cancelable);
		return this;
	}
}
