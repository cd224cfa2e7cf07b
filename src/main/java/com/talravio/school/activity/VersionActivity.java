/*
 * Shows the app version on its own screen: after the title bar is built, the version name from
 * InputUtils is written into the text view with a "v " prefix.
 */
package com.talravio.school.activity;

import android.widget.TextView;

import com.talravio.school.R;
import com.talravio.school.base.BaseActivity;
import com.talravio.school.core.ui.ViewInject;
import com.talravio.school.utils.InputUtils;
import com.talravio.school.utils.TitleBarHelper;

public class VersionActivity extends BaseActivity
{
	@ViewInject(id = R.id.version_tv)
	private TextView versionText;
	
	@Override
	public void initLayout()
	{
		setContentView(R.layout.version_activity);
	}
	
	@Override
	public void initData()
	{
	}
	
	@Override
	public void initWidget()
	{
		setupTitleBar();
		showVersion();
	}
	
	private void setupTitleBar()
	{
		TitleBarHelper.createVersionTitle(activity);
	}
	
	private void showVersion()
	{
		versionText.setText("v " + InputUtils.getVersionName(this));
	}
	
}
