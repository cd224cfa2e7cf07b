/*
 * Hosts two child lists, conversations and friends, in the link_ll container and switches between
 * them from two tab headers by hiding one and showing or adding the other, recording the choice in
 * the static currentTab. While resumed it listens to the chat client: received, command and
 * recalled messages, and a successful 2.x migration, all end in refreshUi, which moves to the UI
 * thread and reloads the conversation list. The "more" icon opens a drop-down popup with shortcuts
 * for starting a group chat and adding a friend, and dims the activity window while it is shown.
 * The child fragments exist only after initWidget has run initTabs, which is why the public
 * refresh and readiness methods null-check them.
 */
package com.talravio.school.activity.IM.my;

import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.hyphenate.EMClientListener;
import com.hyphenate.EMMessageListener;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMCmdMessageBody;
import com.hyphenate.chat.EMMessage;
import com.talravio.school.R;
import com.talravio.school.activity.IM.ImManager;
import com.talravio.school.activity.IM.db.ChatDatabase;
import com.talravio.school.base.BaseFragment;
import com.talravio.school.core.ui.ToastUtils;
import com.talravio.school.core.ui.ViewInject;
import com.talravio.school.core.util.StringUtils;
import com.talravio.school.entity.LoginBean;
import com.talravio.school.entity.StudentEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * 首页联系人
 */
public class LinkFragment extends BaseFragment {
    @ViewInject(id = R.id.link_search_iv, click = true)
    private ImageView searchIcon;
    @ViewInject(id = R.id.link_more_iv, click = true)
    private ImageView moreIcon;
    @ViewInject(id = R.id.link_contact_ll, click = true)
    private LinearLayout contactLayout;
    @ViewInject(id = R.id.link_contact_tv)
    private TextView contactText;
    @ViewInject(id = R.id.parent_notify_contact_sub_img)
    private ImageView contactSubImg;
    @ViewInject(id = R.id.link_conversation_ll, click = true)
    private LinearLayout conversationLayout;
    @ViewInject(id = R.id.link_conversation_tv)
    private TextView conversationText;
    @ViewInject(id = R.id.parent_notify_conversation_sub_img)
    private ImageView conversationSubImg;
    /**
     * Static, so the value is shared by all instances. initTabs sets it to 0, matching the
     * conversation fragment it adds.
     */
    public static int currentTab;
    private ConversationListFragment conversationFragment;
    private FriendListFragment friendFragment;
    /**
     * The child currently visible in link_ll; switchFragment hides it before showing another, so
     * it must always be one that has been added.
     */
    private Fragment currentFragment;
    private LoginBean loginUser;
    private int pendingRequests = 0;
    /**
     * Null whenever no popup is open, because both menu items and the dismiss listener reset it;
     * the more-icon click relies on this to build a fresh popup.
     */
    private PopupWindow morePopup;
    /**
     * Replaced by the result list when a request of type 265 succeeds.
     */
    private List<StudentEntity> students = new ArrayList<>();
    private ChatDatabase chatDatabase;
    private boolean widgetsInitialized = false;

    @Override
    protected View inflaterView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_link, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The message and client listeners are added on every resume and removed in onStop, so
        // they are handled only while visible.
        ImManager.getInstance().pushActivity(getActivity());
        //注册消息监听
        EMClient.getInstance().chatManager().addMessageListener(messageListener);
        EMClient.getInstance().addClientListener(clientListener);
    }

    /**
     * Undoes onResume in reverse order, so the fragment stops reacting to chat events once it is
     * no longer visible.
     */
    @Override
    public void onStop() {
        //移除消息监听
        EMClient.getInstance().chatManager().removeMessageListener(messageListener);
        EMClient.getInstance().removeClientListener(clientListener);
        ImManager.getInstance().popActivity(getActivity());
        super.onStop();
    }

    @Override
    protected void initData() {
        // userInfo holds the logged-in user under "APP_USER_KEY"; if a different type were stored
        // there, the cast would throw.
        loginUser = (LoginBean) userInfo.getSerializable("APP_USER_KEY");
    }

    @Override
    protected void initWidget(View parentView) {
        // initTabs runs before the click listeners are bound, so a tab click can never reach
        // switchFragment while currentFragment is still null.
        initRequestManager();
        initTabs();
        widgetsInitialized = true;
        bindClickListeners();
        chatDatabase = new ChatDatabase(getActivity());
    }

    private void bindClickListeners() {
        searchIcon.setOnClickListener(this);
        moreIcon.setOnClickListener(this);
        contactLayout.setOnClickListener(this);
        conversationLayout.setOnClickListener(this);
    }

    /**
     * Only the visible child is refreshed: tab 0 is conversations and tab 1 is friends, and any
     * other value does nothing.
     */
    public void refreshCurrentTab() {
        if (currentTab == 0 && conversationFragment != null) {
            conversationFragment.refresh();
        }
        if (currentTab == 1 && friendFragment != null) {
            friendFragment.refresh();
        }

    }

    /**
     * Refetches contacts only after the friend fragment has flagged itself initialized; earlier
     * calls are dropped, not queued.
     */
    public void requestFriendList() {
        if (friendFragment != null && friendFragment.initialized) {
            friendFragment.requestContacts();
        }
    }

    /**
     * Unlike requestFriendList, this only redraws the friend list, and only while the friends tab
     * is the visible one.
     */
    public void refreshFriendListIfShown() {
        if (currentTab == 1 && friendFragment != null) {

            friendFragment.refresh();
        }
    }

    /**
     * 检查朋友列表片段是否已初始化和可用
     *
     * @return 如果朋友列表已准备好使用则返回true，否则返回false
     */
    public boolean isFriendListReady() {
        return friendFragment != null && friendFragment.initialized;
    }

    private void initRequestManager() {

    }

    /**
     * Only the conversation fragment is added here, in place of any children restored with a
     * recreated view; the friend fragment is added on its first switchFragment.
     * commitAllowingStateLoss avoids an exception if state was already saved.
     */
    private void initTabs() {
        friendFragment = new FriendListFragment();
        conversationFragment = new ConversationListFragment();
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        for (Fragment restored : getChildFragmentManager().getFragments()) transaction.remove(restored);
        transaction.add(R.id.link_ll, conversationFragment);
        transaction.commitAllowingStateLoss();
        currentFragment = conversationFragment;
        currentTab = 0;
    }

    @Override
    protected void widgetClick(View v) {
        // Each tab case colours the chosen tab's text blue and hides its sub image, does the
        // opposite for the other tab, and starts a new transaction because a transaction can be
        // committed only once.
        switch (v.getId()) {

            case R.id.link_search_iv:// 点击搜索
                startActivity(new Intent(mContext, SearchConversationActivity.class));
                break;

            case R.id.link_conversation_ll:
                conversationSubImg.setVisibility(View.INVISIBLE);
                contactSubImg.setVisibility(View.VISIBLE);
                contactText.setTextColor(ContextCompat.getColor(mContext, R.color.gray_4a));
                conversationText.setTextColor(ContextCompat.getColor(mContext, R.color.blue_00));
                FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                switchFragment(conversationFragment, transaction);
                currentTab = 0;
                break;

            case R.id.link_contact_ll:
                conversationSubImg.setVisibility(View.VISIBLE);
                contactSubImg.setVisibility(View.INVISIBLE);
                contactText.setTextColor(ContextCompat.getColor(mContext, R.color.blue_00));
                conversationText.setTextColor(ContextCompat.getColor(mContext, R.color.gray_4a));
                FragmentTransaction transaction2 = getChildFragmentManager().beginTransaction();
                switchFragment(friendFragment, transaction2);
                currentTab = 1;
                break;

            case R.id.link_more_iv:
                // A second tap while the popup is showing is ignored, so popups are never stacked.
                if (morePopup == null || !morePopup.isShowing()) {
                    showMorePopup();
                }
                break;
        }
    }

    /**
     * Switching to the current child is a no-op and leaves the transaction uncommitted. Hiding
     * instead of replacing keeps both children alive: from conversations, tapping contacts hides
     * conversations and adds friends; tapping conversations hides friends and shows conversations;
     * tapping contacts again only shows friends.
     */
    private void switchFragment(Fragment fragment, FragmentTransaction transaction) {
        if (currentFragment != fragment) {
            if (!fragment.isAdded()) {
                transaction.hide(currentFragment).add(R.id.link_ll, fragment).commitAllowingStateLoss();
            } else {
                transaction.hide(currentFragment).show(fragment).commitAllowingStateLoss();
            }
            currentFragment = fragment;
        }
    }

    /**
     * The loading indicator is hidden for every response. Only type 265 is handled: errCode "200"
     * with a non-null result stores the list without a type check, and any other code shows errMsg
     * as a toast when it is not empty.
     */
    @Override
    protected void onMessageResult(String errCode, int responseType, String errMsg, Object result) {
        hideLoading();
        switch (responseType) {
            case 265:
                if ("200".equals(errCode)) {
                    if (result != null) {
                        students = (List<StudentEntity>) result;
                        if (students != null && students.size() > 0) {

                        }
                    }

                } else {
                    if (!StringUtils.isEmpty(errMsg)) {
                        ToastUtils.show(errMsg);
                    }

                }
                break;
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void showMorePopup() {
        // The content view is inflated on every call, and the listeners below are bound to this
        // new view.
        View contentView = LayoutInflater.from(mContext).inflate(R.layout.contact_more_pop_layout, null);
        if (morePopup == null) {
            morePopup = new PopupWindow(contentView,
                    WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }
        morePopup.setFocusable(true);
        morePopup.setOutsideTouchable(true);
        morePopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The overload of showAsDropDown that takes a gravity needs API 19, which is why the
        // method is marked for KITKAT. The popup opens 10 px below the icon.
        morePopup.showAsDropDown(moreIcon, 0, 10, Gravity.TOP);
        final RelativeLayout popLayout = (RelativeLayout) contentView.findViewById(R.id.switch_pop_ll);
        Animation animation = AnimationUtils.loadAnimation(mActivity, R.anim.push_top_in);
        popLayout.startAnimation(animation);
        LinearLayout groupChatLayout = (LinearLayout) contentView.findViewById(R.id.contact_group_chat_ll);
        LinearLayout addFriendLayout = (LinearLayout) contentView.findViewById(R.id.contact_add_friend_ll);
        // Both menu items start their activity, then dismiss the popup, which also fires the
        // dismiss listener.
        groupChatLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(mContext, MyGroupPickContactsActivity.class));
                morePopup.dismiss();
                morePopup = null;
            }
        });
        addFriendLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(mContext, AddFriendActivity.class));
                morePopup.dismiss();
                morePopup = null;
            }
        });
        morePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                // Restores full window opacity, plays the exit animation and clears the field so
                // the next tap builds a new popup.
                setWindowAlpha(1f);
                Animation animation = AnimationUtils.loadAnimation(mActivity, R.anim.push_top_out);
                popLayout.startAnimation(animation);
                morePopup = null;
            }
        });
        // Dims the window only after the popup is shown, and the dismiss listener restores it.
        setWindowAlpha(0.5f);
    }

    public void setWindowAlpha(float alpha) {
        // Alpha is the whole activity window's opacity, from 0 to 1; 0.5 makes everything behind
        // the popup half transparent.
        WindowManager.LayoutParams attr = mActivity.getWindow().getAttributes();
        attr.alpha = alpha;
        mActivity.getWindow().setAttributes(attr);
    }

    EMMessageListener messageListener = new EMMessageListener() {

        @Override
        public void onMessageReceived(List<EMMessage> messages) {
            for (EMMessage message : messages) {

                // The notifier is called once per message, but the list is refreshed only once per
                // batch.
                ImManager.getInstance().getNotifier().onNewMsg(message);
            }
            refreshUi();
        }

        @Override
        public void onCmdMessageReceived(List<EMMessage> messages) {
            for (EMMessage message : messages) {
                // Assumes every command message carries a command body. Only the action
                // "refresh_group_money_action" is passed on to a_2.a; other actions are ignored,
                // but the UI is still refreshed.
                EMCmdMessageBody cmdMsgBody = (EMCmdMessageBody) message.getBody();
                String action = cmdMsgBody.action();//获取自定义action
                if (action.equals("refresh_group_money_action")) {
                    com.easemob.redpacket.a.a_2.a(message);
                }
            }

            refreshUi();
        }

        @Override
        public void onMessageRead(List<EMMessage> messages) {
        }

        @Override
        public void onMessageDelivered(List<EMMessage> message) {
        }

        @Override
        public void onMessageRecalled(List<EMMessage> messages) {
            refreshUi();
        }

        @Override
        public void onMessageChanged(EMMessage message, Object change) {
        }
    };
    EMClientListener clientListener = new EMClientListener() {
        @Override
        public void onMigrate2x(boolean success) {
            // A failed migration leaves the UI untouched.
            if (success) {
                refreshUi();
            }
        }
    };

    private void refreshUi() {
        // Views are touched only through runOnUiThread, whatever thread delivered the chat event.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // 刷新bottom bar消息未读数
                refreshUnread();
                //刷新ui
                if (conversationFragment != null)
                    conversationFragment.refresh();
            }

        });
    }

    /**
     * 刷新未读消息数
     */
    public void refreshUnread() {
        if (getUnreadCount() > 0) {
        }
    }

    /**
     * 获取未读消息数
     */
    public int getUnreadCount() {
        // Unread total across all conversations, as counted by the chat SDK.
        return EMClient.getInstance().chatManager().getUnreadMsgsCount();
    }
}
