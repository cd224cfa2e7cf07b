/*
 * Lists friend requests for the logged-in user with pull-to-refresh. initWidget clears the unread
 * count, binds FriendRequestAdapter to the invitations list and requests data through
 * FriendApi.getFriendRequests. The response arrives in onMessageResult with flag 773, where each
 * returned LoginBean becomes a ChatMessage with an invite status and the adapter is refreshed. A
 * new launch intent carrying push data triggers the same reload.
 */
package com.talravio.school.activity.IM.my;

import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.ListView;

import com.talravio.school.R;
import com.talravio.school.activity.IM.adapter.FriendRequestAdapter;
import com.talravio.school.activity.IM.db.ChatDatabase;
import com.talravio.school.activity.IM.domain.ChatMessage;
import com.talravio.school.base.BaseActivity;
import com.talravio.school.core.ui.ToastUtils;
import com.talravio.school.core.ui.ViewInject;
import com.talravio.school.core.util.StringUtils;
import com.talravio.school.entity.JpushEntity;
import com.talravio.school.entity.LoginBean;
import com.talravio.school.api.FriendApi;
import com.talravio.school.utils.TitleBarHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 申请与通知
 *
 */
public class NewFriendsActivity extends BaseActivity {

    @ViewInject(id = R.id.list)
    private ListView friendListView;
    @ViewInject(id = R.id.swipe_layout)
    private SwipeRefreshLayout refreshLayout;

    private FriendRequestAdapter friendsAdapter;
    private LoginBean loginUser;

    /**
     * The adapter holds this same list, so it is cleared and filled in place.
     */
    private List<ChatMessage> invitations = new ArrayList<>();
    /**
     * Replaced wholesale by the response object on success.
     */
    private List<LoginBean> friendRequests = new ArrayList<>();

    private JpushEntity pushEntity;
    /**
     * -1 is the default when the intent carries no push type.
     */
    private int pushType = -1;

    @Override
    public void initLayout() {
        setContentView(R.layout.sm_activity_new_friends_msg);
    }

    @Override
    public void initData() {
        loginUser = (LoginBean) userInfo.getSerializable("APP_USER_KEY");
    }

    private void readPushIntent() {
        // 获取Intent查看推送类型
        pushType = getIntent().getIntExtra("intent.push.type", -1);
        pushEntity = (JpushEntity) getIntent().getSerializableExtra("intent.push.data");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes the following getIntent calls read the new intent, not the one that
        // first launched the activity.
        setIntent(intent);
        readPushIntent();
        if (pushEntity != null) {
            //刷新列表数据
            loadRequests(true);
        }
    }

    @Override
    public void initWidget() {
        initToolbar();
        initList();
        loadRequests(true);
    }

    private void initToolbar() {
        TitleBarHelper.createNewFriendTitle(this);
    }

    /**
     * show controls the loading dialog; swipe refresh passes false because its own spinner is
     * already visible.
     */
    private void loadRequests(boolean show) {
        // With no logged-in user nothing is requested and the list stays empty.
        if (loginUser == null) {
            return;
        }
        if (show){
            showDefaultLoading();
        }
        FriendApi.getFriendRequests(this, loginUser.getTelphone());
    }

    private void initList() {
        markRead();
        friendsAdapter = new FriendRequestAdapter(this, 1, invitations);
        friendListView.setAdapter(friendsAdapter);
        initRefresh();
    }

    private void markRead() {
        // Opening this screen resets the stored unread count to zero.
        new ChatDatabase(this).setUnreadCount(0);
    }

    private void initRefresh() {
        refreshLayout.setColorSchemeResources(R.color.holo_blue_bright, R.color.holo_green_light,
                R.color.holo_orange_light, R.color.holo_red_light);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadRequests(false);
            }
        });
    }

    @Override
    protected void onMessageResult(String statusCode, int flag, String message, Object obj) {
        hideLoading();
        // The spinner is stopped for every response, whatever the flag.
        refreshLayout.setRefreshing(false);
        switch (flag) {
            case 773:
                // Both lists are cleared before the status check, so a failed response leaves an
                // empty list.
                friendRequests.clear();
                invitations.clear();
                if ("200".equals(statusCode)) {
                    if (obj != null) {
                        friendRequests = (List<LoginBean>) obj;
                        if (friendRequests != null && friendRequests.size() > 0) {
                            for (int i = 0; i < friendRequests.size(); i++) {
                                LoginBean request = friendRequests.get(i);
                                ChatMessage invitation = new ChatMessage();
                                // Integer.valueOf parses the request id string into the message
                                // id.
                                invitation.setId(Integer.valueOf(request.getId()));
                                invitation.setName(request.getRealname());
                                invitation.setAvatar(request.getImage());
                                invitation.setPhone(request.getTelphone());
                                // Status "0" maps to BEINVITEED, "1" to AGREED and "2" to REFUSED;
                                // any other value leaves the status unset.
                                if (request.getStatus().equals("0")) {
                                    invitation.setStatus(ChatMessage.InviteStatus.BEINVITEED);
                                } else if (request.getStatus().equals("1")) {
                                    invitation.setStatus(ChatMessage.InviteStatus.AGREED);
                                } else if (request.getStatus().equals("2")) {
                                    invitation.setStatus(ChatMessage.InviteStatus.REFUSED);
                                }
                                invitations.add(invitation);
                            }
                        }
                    }
                } else if (!StringUtils.isEmpty(message)) {
                    ToastUtils.show(message);
                }
                // Refreshed on both success and failure so the cleared list is redrawn.
                friendsAdapter.notifyDataSetChanged();
                break;
        }
    }

}
