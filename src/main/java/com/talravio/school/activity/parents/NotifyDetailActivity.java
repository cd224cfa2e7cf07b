/*
 * Shows a notification's text on a detail screen: initData reads the "content" string extra from
 * the launching intent, and initWidget then builds the title bar and puts that text into the
 * injected text view.
 */
package com.talravio.school.activity.parents;

import android.widget.TextView;

import com.talravio.school.R;
import com.talravio.school.base.BaseActivity;
import com.talravio.school.core.ui.ViewInject;
import com.talravio.school.utils.TitleBarHelper;

public class NotifyDetailActivity extends BaseActivity {
	@ViewInject(id =R.id.notify_detail_tv )
	private TextView contentView;
	private String content;

	@Override
	public void initLayout() {
		setContentView(R.layout.notify_detail_activity);
	}

	@Override
	public void initData() {
		content = getIntent().getStringExtra("content");

	}

	@Override
	public void initWidget() {
		initStatusBar();
		fillContent();
	}

	/** 状态栏 */
	private void initStatusBar() {
		TitleBarHelper.createNotifyDetailTitle(activity);
	}

	private void fillContent(){
		// If the intent carried no "content" extra, the text view keeps whatever its layout gives
		// it.
		if (content != null){
			contentView.setText(content);
		}
	}
}
