/*
 * Screen that titles itself as a video conference and lists member nicknames in a plain one-line
 * list. Only when opened as creator with a signed-in IM user does the list hold that user's nick;
 * otherwise it starts empty.
 */
package com.talravio.school.activity.IM.conference;

import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.hyphenate.chat.EMClient;
import com.hyphenate.easeui.utils.EaseUserUtils;
import com.talravio.school.R;
import com.talravio.school.base.BaseActivity;
import com.talravio.school.core.ui.ViewInject;
import com.talravio.school.utils.TitleBarHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 视频会议: a conference and who is in it; opened with "is_creator" true, the signed-in user has
 * just made it and is its only member.
 */
public class ConferenceActivity extends BaseActivity {

    @ViewInject(id = R.id.im_list_lv)
    private ListView listView;
    @ViewInject(id = R.id.im_list_empty_tv)
    private TextView emptyView;

    @Override
    public void initLayout() {
        setContentView(R.layout.im_list_activity);
    }

    @Override
    public void initWidget() {
        TitleBarHelper.createPlainTitleBar(this, getString(R.string.video_conference));
        List<String> members = new ArrayList<>();
        String me = EMClient.getInstance().getCurrentUser();
        // Both the extra and a signed-in user are required; the extra defaults to false when
        // absent.
        if (getIntent().getBooleanExtra("is_creator", false) && me != null) {
            members.add(EaseUserUtils.getUserInfo(me).getNick());
        }
        emptyView.setText(R.string.conference_waiting);
        // The list is filled once, before it is handed to the adapter.
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, members));
    }
}
