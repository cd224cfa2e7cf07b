/*
 * Runs the parent home screen, where a bottom radio bar swaps between three fragments that share
 * one container. Only the growth fragment is added at start; the others are added the first time
 * they are picked and are then hidden and shown. After setup, the screen registers the signed-in
 * user with JPush through a handler message. It also routes push extras from the launching or new
 * intent to a detail screen. IM listeners and two broadcast receivers keep the contacts fragment
 * current, and an internal broadcast logs the user out to the login screen.
 */
package com.talravio.school.activity.parents;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PersistableBundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.hyphenate.EMCallBack;
import com.hyphenate.EMClientListener;
import com.hyphenate.EMContactListener;
import com.hyphenate.EMMultiDeviceListener;
import com.hyphenate.chat.EMClient;
import com.hyphenate.easeui.utils.EaseCommonUtils;
import com.talravio.school.R;
import com.talravio.school.activity.IM.ImManager;
import com.talravio.school.activity.IM.db.ChatDatabase;
import com.talravio.school.activity.IM.my.LinkFragment;
import com.talravio.school.activity.IM.my.MyGroupsActivity;
import com.talravio.school.activity.IM.my.NewFriendsActivity;
import com.talravio.school.activity.IM.ui.ChatActivity;
import com.talravio.school.base.BaseActivity;
import com.talravio.school.core.ui.ViewInject;
import com.talravio.school.core.ui.ToastUtils;
import com.talravio.school.core.util.Logger;
import com.talravio.school.entity.JpushEntity;
import com.talravio.school.entity.LoginBean;
import com.talravio.school.utils.ContactManager;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Parents main activity containing Growth, Contacts and Profile tabs.
 */
public class MainParentsActivity extends BaseActivity {

    /**
     * Each change of checked button is mapped to a fragment by the listener installed in
     * initBottomBar.
     */
    @ViewInject(id = R.id.bottombar_group)
    private RadioGroup bottomBar;

    @ViewInject(id = R.id.bottombar_grow)
    private RadioButton growButton;

    /**
     * Hidden in initFragments, so parents see only the growth, contacts and profile buttons.
     */
    @ViewInject(id = R.id.bottombar_award)
    private RadioButton awardButton;

    /**
     * All three are created once in initFragments; fragment-swapping code compares them by
     * identity against currentFragment.
     */
    private ParentsGrowFragment growFragment;
    private LinkFragment contactsFragment;
    private ParentMineFragment personFragment;
    /**
     * The fragment now visible; switchFragment hides it before showing the next one, so it must
     * never be null after initFragments.
     */
    private Fragment currentFragment;

    /**
     * Read from userInfo in initData; the alias handler and initPush skip their push work when it
     * is null.
     */
    private LoginBean loginUser;
    /**
     * -1 means the intent carried no push; launchPushTarget has no case for it, so nothing is
     * started.
     */
    private int pushType = -1;
    private JpushEntity pushData;

    /**
     * Created at the end of initWidget; getUnreadContactCount depends on it existing.
     */
    private ChatDatabase chatDatabase;
    private BroadcastReceiver logoutReceiver;
    private BroadcastReceiver contactReceiver;
    private LocalBroadcastManager localBroadcastManager;

    // Exit confirmation state
    private boolean exitPending;

    /**
     * Runs on the looper of the thread that built the activity. Message 1001 sets the alias "p"
     * plus the user id (id 42 gives "p42") with sequence 11, and only when a school id exists does
     * it also set the tag "school" plus that id with sequence 12.
     */
    private final Handler aliasHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1001:
                    Log.d("JPush", "Set alias in handler.");
                    if (loginUser != null && loginUser.getId() != null) {
                        JPushInterface.setAlias(getApplicationContext(), 11, "p" + loginUser.getId());

                        if (loginUser.getS_id() != null) {
                            Set<String> tags = new HashSet<>();
                            tags.add("school" + loginUser.getS_id());
                            JPushInterface.setTags(getApplicationContext(), 12, tags);
                        }
                    }
                    break;
                default:
                    Log.i("JPush", "Unhandled msg - " + msg.what);
            }
        }
    };

    /**
     * Code 0 is logged as success. For 6002, which its log treats as a timeout, message 1001 is
     * queued again after 60 000 ms. handleMessage rebuilds the alias from loginUser, so the alias
     * passed as the message object is not read. Every other code is only logged.
     */
    private final TagAliasCallback tagAliasCallback = new TagAliasCallback() {
        @Override
        public void gotResult(int code, String alias, Set<String> tags) {
            switch (code) {
                case 0:
                    Log.i("JPush", "Set tag and alias success");
                    break;
                case 6002:
                    Log.i("JPush", "Failed to set alias and tags due to timeout. Try again after 60s.");
                    aliasHandler.sendMessageDelayed(aliasHandler.obtainMessage(1001, alias), 1000 * 60);
                    break;
                default:
                    Log.e("JPush", "Failed with errorCode = " + code);
            }
        }
    };

    @Override
    public void initLayout() {
        setContentView(R.layout.activity_parents_main);
    }

    @Override
    public void initData() {
        // Must run before initWidget, because launchPushTarget, called from initFragments, reads
        // the fields set by parseIntent.
        loginUser = (LoginBean) userInfo.getSerializable("APP_USER_KEY");
        parseIntent();
    }

    @Override
    public void initWidget() {
        // Fragments come first so that a push target opened from initFragments starts over a
        // screen that already exists.
        initFragments();
        initPush();
        ContactManager.getInstance().loadContacts(this, loginUser);
        chatDatabase = new ChatDatabase(this);
    }

    /**
     * Overrides only the persistable overload and does not call super, so this variant adds
     * nothing to saved state.
     */
    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Logger.errorTagged("MainParentsActivity", "onNewIntent");
        // parseIntent reads getIntent(). Without setIntent it would parse the old launch extras
        // and open the wrong target.
        setIntent(intent);
        parseIntent();
        launchPushTarget();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void parseIntent() {
        // Missing extras give type -1 and null data, which makes launchPushTarget do nothing.
        pushType = getIntent().getIntExtra("intent.push.type", -1);
        pushData = (JpushEntity) getIntent().getSerializableExtra("intent.push.data");
        Logger.errorTagged("JPush", "jPushType = " + pushType);
    }

    /**
     * Types 1–3 open the notice screen with intent_flag 1, and type 4 opens it with flag 0. Both
     * also pass the index of the matching child. Types 6 and 11 open the all-notices screen, 12
     * the exam list and 13 new friends. Each target receives the push type and data, and any other
     * value starts nothing.
     */
    private void launchPushTarget() {
        switch (pushType) {
            case 1:
            case 2:
            case 3: {
                Intent intent = new Intent(context, ParentsNotifyActivity.class);
                intent.putExtra("intent_position", findChildIndex());
                intent.putExtra("intent_flag", 1);
                intent.putExtra("intent.push.type", pushType);
                intent.putExtra("intent.push.data", pushData);
                startActivity(intent);
                break;
            }
            case 4: {
                Intent intent = new Intent(context, ParentsNotifyActivity.class);
                intent.putExtra("intent_position", findChildIndex());
                intent.putExtra("intent_flag", 0);
                intent.putExtra("intent.push.type", pushType);
                intent.putExtra("intent.push.data", pushData);
                startActivity(intent);
                break;
            }
            case 6:
            case 11: {
                Intent intent = new Intent(context, NotifyAllActivity.class);
                intent.putExtra("intent.push.type", pushType);
                intent.putExtra("intent.push.data", pushData);
                startActivity(intent);
                break;
            }
            case 12: {
                Intent intent = new Intent(context, ParentsExamListActivity.class);
                intent.putExtra("intent.push.type", pushType);
                intent.putExtra("intent.push.data", pushData);
                startActivity(intent);
                break;
            }
            case 13: {
                Intent intent = new Intent(context, NewFriendsActivity.class);
                intent.putExtra("intent.push.type", pushType);
                intent.putExtra("intent.push.data", pushData);
                startActivity(intent);
                break;
            }
        }
    }

    /**
     * Scans every bound child and keeps the last index whose id equals the push's student id. With
     * child ids [a, b, c] and stu_id b the result is 1. No match, a null user or null push data
     * gives 0.
     */
    private int findChildIndex() {
        int index = 0;
        if (loginUser != null && pushData != null) {
            for (int i = 0; i < loginUser.getBind_chidren().size(); i++) {
                if (pushData.getStu_id().equals(loginUser.getBind_chidren().get(i).getId())) {
                    index = i;
                }
            }
        }
        return index;
    }

    private void initFragments() {
        growButton.setVisibility(View.VISIBLE);
        awardButton.setVisibility(View.GONE);
        // Checking the button before initBottomBar installs its listener means this call does not
        // trigger a fragment switch.
        growButton.setChecked(true);
        initBottomBar();
        growFragment = new ParentsGrowFragment();
        contactsFragment = new LinkFragment();
        personFragment = new ParentMineFragment();

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.add(R.id.main_fragment, growFragment);
        // Allowing state loss avoids the exception a normal commit throws if the state was already
        // saved.
        ft.commitAllowingStateLoss();
        currentFragment = growFragment;

        // Handle any pending push navigation
        launchPushTarget();
    }

    private void initPush() {
        // Push may have been stopped earlier, so it is resumed before the alias is set.
        if (JPushInterface.isPushStopped(getApplicationContext())) {
            JPushInterface.resumePush(getApplicationContext());
        }
        if (loginUser != null) {
            aliasHandler.sendEmptyMessage(1001);
        }
    }

    /**
     * Each selection starts a fresh transaction; switchFragment commits it only when the fragment
     * actually changes.
     */
    private void initBottomBar() {
        bottomBar.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.bottombar_grow:
                        switchFragment(growFragment, getSupportFragmentManager().beginTransaction());
                        break;
                    case R.id.bottombar_notify:
                        switchFragment(contactsFragment, getSupportFragmentManager().beginTransaction());
                        break;
                    case R.id.bottombar_person:
                        switchFragment(personFragment, getSupportFragmentManager().beginTransaction());
                        break;
                }
            }
        });
    }

    @Override
    public void widgetClick(View v) {
        super.widgetClick(v);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request codes 100, 101, 102 and 301 are forwarded to the profile fragment; every other
        // code reaches only super.
        switch (requestCode) {
            case 100:
                personFragment.onActivityResult(requestCode, resultCode, data);
                break;
            case 101:
                personFragment.onActivityResult(requestCode, resultCode, data);
                break;
            case 102:
                personFragment.onActivityResult(requestCode, resultCode, data);
                break;
            case 301:
                personFragment.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * Hiding instead of replacing keeps every fragment added and its view state alive. Picking the
     * visible fragment again commits nothing and leaves currentFragment unchanged.
     */
    private void switchFragment(Fragment targetFragment, FragmentTransaction ft) {
        if (currentFragment != targetFragment) {
            if (!targetFragment.isAdded()) {
                ft.hide(currentFragment).add(R.id.main_fragment, targetFragment).commitAllowingStateLoss();
            } else {
                ft.hide(currentFragment).show(targetFragment).commitAllowingStateLoss();
            }
            currentFragment = targetFragment;
        }
    }

    /**
     * The window, in milliseconds, in which a second Back press exits.
     */
    private int exitDelayMillis = 2000;

    /**
     * Back is always consumed. The first press sets exitPending, shows a toast and schedules the
     * reset. A second press inside the window cancels the reset and exits. Presses at 0 s and 1.5
     * s exit; presses at 0 s and 2.5 s just show the toast again.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (exitPending) {
                mainHandler.removeCallbacks(resetExitRunnable);
                exitPending = false;
                exitApp();
            } else {
                exitPending = true;
                ToastUtils.show(getString(R.string.toast_exit_app));
                mainHandler.postDelayed(resetExitRunnable, exitDelayMillis);
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Closes the double-press window so the next Back starts over.
     */
    private Runnable resetExitRunnable = new Runnable() {
        @Override
        public void run() {
            exitPending = false;
        }
    };

    //==================== IM / Unread Message Handling ====================

    EMClientListener clientListener = new EMClientListener() {
        // Unread counts and the contacts tab are refreshed only after a successful migration.
        @Override
        public void onMigrate2x(boolean success) {
            if (success) {
                refreshUnreadCount();
            }
        }
    };

    private void refreshUnreadCount() {
        // Posts to the UI thread because the badge and the fragment must be touched there,
        // whatever thread the listener runs on.
        runOnUiThread(new Runnable() {
            public void run() {
                updateChatBadge();
                if (contactsFragment != null) {
                    contactsFragment.refreshCurrentTab();
                }
            }
        });
    }

    public void updateChatBadge() {
        if (getUnreadMessageCount() > 0) {
        }
    }

    public int getUnreadMessageCount() {
        // Unread total across all conversations, taken from the IM chat manager.
        return EMClient.getInstance().chatManager().getUnreadMsgsCount();
    }

    public void updateContactBadge() {
        runOnUiThread(new Runnable() {
            public void run() {
                if (getUnreadContactCount() > 0) {
                }
            }
        });
    }

    public int getUnreadContactCount() {
        // Unread contact count stored in chatDatabase, so initWidget must have run.
        return chatDatabase.getUnreadCount();
    }

    /**
     * The contact receiver is local, but the logout receiver is registered with the context. Each
     * one therefore has its own unregister call in unRegisterBroadcast.
     */
    @Override
    public void registerBroadcast() {
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        registerContactReceiver();
        EMClient.getInstance().contactManager().setContactListener(new MainParentsActivity.ContactListener());
        EMClient.getInstance().addClientListener(clientListener);
        EMClient.getInstance().addMultiDeviceListener(multiDeviceListener);
        registerLogoutReceiver();
    }

    @Override
    public void unRegisterBroadcast() {
        if (localBroadcastManager != null && contactReceiver != null) {
            localBroadcastManager.unregisterReceiver(contactReceiver);
        }
        EMClient.getInstance().removeClientListener(clientListener);
        EMClient.getInstance().removeMultiDeviceListener(multiDeviceListener);
        // unregisterReceiver throws when the receiver was never registered, so the failure is
        // swallowed to let teardown finish.
        try {
            unregisterReceiver(logoutReceiver);
        } catch (Exception ignored) {
        }
    }

    private void registerContactReceiver() {
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Five actions share one receiver, and onReceive picks the refresh strategy from the
        // action.
        IntentFilter filter = new IntentFilter();
        filter.addAction("action_contact_changed");
        filter.addAction("action_group_changed");
        filter.addAction("action_contact_group_refresh");
        filter.addAction("action_friend_invited");
        filter.addAction("refresh_group_money_action");

        contactReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A refresh request only reloads the current tab, and an invitation refreshes the
                // friend list only if it is shown. Every other action reloads the tab and then
                // either asks the fragment for friends or, if its list is not ready, reloads
                // contacts from ContactManager.
                String action = intent.getAction();
                if (action.equals("action_contact_group_refresh")) {
                    if (contactsFragment != null) {
                        contactsFragment.refreshCurrentTab();
                    }
                } else if (action.equals("action_friend_invited")) {
                    if (contactsFragment != null) {
                        contactsFragment.refreshFriendListIfShown();
                    }
                } else {
                    if (contactsFragment != null) {
                        contactsFragment.refreshCurrentTab();
                        if (contactsFragment.isFriendListReady()) {
                            contactsFragment.requestFriendList();
                        } else {
                            ContactManager.getInstance().loadContacts(MainParentsActivity.this.context, loginUser);
                        }
                    }
                }

                // A group change is also pushed straight into MyGroupsActivity by calling its
                // onResume, but only when that screen is on top.
                if (action.equals("action_group_changed")) {
                    if (EaseCommonUtils.getTopActivity(activity).equals(MyGroupsActivity.class.getName())) {
                        MyGroupsActivity.instance.onResume();
                    }
                }
            }
        };
        localBroadcastManager.registerReceiver(contactReceiver, filter);
    }

    /**
     * Only deletions act. A deleted contact's open chat is closed, and the contact badge is
     * refreshed.
     */
    public class ContactListener implements EMContactListener {
        @Override
        public void onContactAdded(String username) {
        }

        @Override
        public void onContactDeleted(final String username) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Matches only when the chat currently open is with the removed user, so other
                    // chats stay open.
                    if (ChatActivity.instance != null && ChatActivity.instance.chatUsername != null
                            && username.equals(ChatActivity.instance.chatUsername)) {
                        ChatActivity.instance.finish();
                    }
                }
            });
            // Runs on the listener's thread; updateContactBadge moves to the UI thread itself.
            updateContactBadge();
        }

        @Override
        public void onContactInvited(String username, String reason) {
        }

        @Override
        public void onFriendRequestAccepted(String username) {
        }

        @Override
        public void onFriendRequestDeclined(String username) {
        }
    }

    private MultiDeviceListener multiDeviceListener = new MultiDeviceListener();

    public class MultiDeviceListener implements EMMultiDeviceListener {
        @Override
        public void onGroupEvent(int event, String target, final List<String> username) {
            // Group event 13 closes any open chat screen, whatever the target or user list.
            switch (event) {
                case 13:
                    if (ChatActivity.instance != null) {
                        ChatActivity.instance.finish();
                    }
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onContactEvent(int event, String target, String ext) {
        }
    }

    private void registerLogoutReceiver() {
        logoutReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // On the internal broadcast, logs out of IM and, once that succeeds, finishes this
                // screen and opens the parent login. Progress and errors are ignored, so a failed
                // logout leaves the screen as it is.
                ImManager.getInstance().logout(false, new EMCallBack() {
                    @Override
                    public void onSuccess() {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                MainParentsActivity.this.finish();
                                startActivity(new Intent(activity, LoginParentActivity.class));
                            }
                        });
                    }

                    @Override
                    public void onProgress(int progress, String status) {
                    }

                    @Override
                    public void onError(int code, String message) {
                    }
                });
            }
        };
        // The action is built from the package name, so only broadcasts naming this package reach
        // the receiver.
        IntentFilter filter = new IntentFilter(getPackageName() + ".em_internal_debug");
        registerReceiver(logoutReceiver, filter);
    }
}
