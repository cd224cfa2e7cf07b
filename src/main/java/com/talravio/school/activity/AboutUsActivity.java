/*
 * Shows the about-us screen by inflating a fixed layout and building its title bar through a
 * shared helper; it loads no data and wires no listeners.
 */
package com.talravio.school.activity;

import com.talravio.school.R;
import com.talravio.school.base.BaseActivity;
import com.talravio.school.utils.TitleBarHelper;

public class AboutUsActivity extends BaseActivity
{
	@Override
	public void initLayout()
	{
		setContentView(R.layout.about_us_activity);
	}
	
	@Override
	public void initData()
	{
	}
	
	@Override
	public void initWidget()
	{
		setupTitleBar();
		setupListeners();
	}
	
	private void setupTitleBar()
	{
		TitleBarHelper.createAboutUsTitle(activity);
	}
	
	private void setupListeners()
	{
		
	}
}
