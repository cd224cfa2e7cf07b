/*
 * Shows an empty robot list. It reuses the shared IM list layout, sets the title and fills only
 * the empty-text view; the list never gets an adapter, so no rows appear.
 */
package com.talravio.school.activity.IM.ui;

import android.widget.TextView;

import com.talravio.school.R;
import com.talravio.school.base.BaseActivity;
import com.talravio.school.core.ui.ViewInject;
import com.talravio.school.utils.TitleBarHelper;

/**
 * 机器人: the IM's robot accounts; this IM has none, so the list says so.
 */
public class RobotsActivity extends BaseActivity {

    @ViewInject(id = R.id.im_list_empty_tv)
    private TextView emptyView;

    @Override
    public void initLayout() {
        setContentView(R.layout.im_list_activity);
    }

    @Override
    public void initWidget() {
        TitleBarHelper.createPlainTitleBar(this, getString(R.string.robot_chat));
        // The empty view keeps whatever visibility the layout gives it.
        emptyView.setText(R.string.robot_empty);
    }
}
