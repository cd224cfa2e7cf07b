/*
 * Runs the teacher home screen: a bottom radio bar switches among three fragments kept in one
 * container, hiding the current one and adding or showing the next. It reads the logged-in user
 * and any push type and payload from the launching intent. On first setup and on each new intent
 * it forwards those extras to a detail screen. It also binds the user to JPush alias and tags,
 * loads contacts and listens to IM, local and logout broadcasts, refreshing the contacts fragment
 * or closing open chat screens.
 */
package com.talravio.school.activity.teacher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.PersistableBundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.KeyEvent;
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
import com.talravio.school.core.ui.ToastUtils;
import com.talravio.school.core.ui.ViewInject;
import com.talravio.school.core.util.Logger;
import com.talravio.school.entity.JpushEntity;
import com.talravio.school.entity.LoginBean;
import com.talravio.school.utils.ContactManager;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 老师主页
 */
public class MainTeacherActivity extends BaseActivity {
	/**
	 * Receives the in-app contact and group broadcasts; it is created in registerActionReceiver
	 * and unregistered in unRegisterBroadcast only when both it and the manager exist.
	 */
	private BroadcastReceiver localReceiver;

	private LocalBroadcastManager localBroadcastManager;

	@ViewInject(id = R.id.bottombar_group)
	private RadioGroup bottomBar;

	/**
	 * Fragment visible in R.id.main_fragment; switchFragment hides it before showing another, so
	 * it must stay in step with what is on screen.
	 */
	private Fragment currentFragment;

	private TeacherAwardFragment awardFragment;

	private LinkFragment notifyFragment;

	private TeacherMyFragment personFragment;

	private  LoginBean  loginUser;

	private JpushEntity pushData;

	/**
	 * -1 means no push extra was present, and dispatchPushIntent then starts nothing.
	 */
	private int pushType = -1;

	/**
	 * Set by the first back press and cleared either by a second press or by exitResetTask after
	 * exitDelay.
	 */
	private boolean exitPending;

	/**
	 * Created in initWidget; getPendingNotifyCount depends on it, so it must not run earlier.
	 */
	private  ChatDatabase chatDatabase;
	/**
	 * 极光推送alias栈处理
	 */
	private final Handler aliasHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				// Message 1001 binds the current user to JPush, and it is the message the timeout
				// branch below reposts. It reads loginUser, not msg.obj. Example: user id "42" and
				// school id "3" give alias "t42" and tag "school3".
				case 1001:
					Log.d("JPush",
							"Set alias in handler.");
					if(loginUser!=null){
						if(loginUser.getId()!=null){
							// Sequence 11 is the number used for the alias here and in deleteAlias
							// on logout; 12 is used for the tags.
							JPushInterface.setAlias(getApplicationContext(), 11, "t"+ loginUser.getId());

						}
						// getUser_info() is dereferenced without a null check, so the user info
						// must be present whenever loginUser is.
						if(loginUser.getUser_info().getS_id()!=null){
							Set<String> tagSet = new HashSet<String>();
							tagSet.add("school" + loginUser.getUser_info().getS_id());
							JPushInterface.setTags(getApplicationContext(), 12, tagSet);
						}
					}

					break;

				default:
					Log.i("JPush", "Unhandled msg - " + msg.what);
			}
		}

		;
	};
	/**
	 * 极光推送 成功与错误信息回调
	 */
	private final TagAliasCallback tagAliasCallback = new TagAliasCallback() {
		@Override
		public void gotResult(int code, String alias, Set<String> tags) {
			switch (code) {
				case 0:
					Log.i("JPush", "Set tag and alias success");
					break;

				// On 6002 the same 1001 message is posted again after 60 000 ms, which reruns the
				// alias and tag setup with the user at that time.
				case 6002:
					Log.i("JPush",
							"Failed to set alias and tags due to timeout. Try again after 60s.");
					aliasHandler.sendMessageDelayed(
							aliasHandler.obtainMessage(1001,
									alias), 1000 * 60);
					break;

				default:
					Log.e("JPush", "Failed with errorCode = " + code);
			}
		}
	};
	@Override
	public void initLayout() {
		setContentView(R.layout.main_parents_activity);
	}

	@Override
	public void initData() {
		// Reads the user saved under APP_USER_KEY; it may be null, and the push and alias code
		// checks for that.
		loginUser=(LoginBean)userInfo.getSerializable("APP_USER_KEY");
		readPushIntent();
	}

	private void readPushIntent() {
		// Both extras are optional: a missing type gives -1 and a missing payload gives null, and
		// both values are passed on unchanged.
		pushType = getIntent().getIntExtra("intent.push.type", -1);
		pushData = (JpushEntity) getIntent().getSerializableExtra("intent.push.data");
		Logger.errorTagged("JPush","jpushType = "+pushType);
	}

	@Override
	public void initWidget() {
		initFragments();
		// Runs after initFragments, so any push dispatch happens before the alias is set.
		resumePushAndAlias();
		ContactManager.getInstance().loadContacts(this,loginUser);
        chatDatabase=new ChatDatabase(this);
	}
	@Override
	public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {

	}
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Logger.errorTagged("MainParentsActivity","onNewIntent");
		// setIntent comes first so that readPushIntent reads the new extras and not the ones the
		// activity was first started with.
		setIntent(intent);
		readPushIntent();
		dispatchPushIntent();
	}

	private void dispatchPushIntent() {
		// Types 6, 11, 7, 8 and 9 all open TeacherNotifyActivity with the same extras, 13 opens
		// NewFriendsActivity, and any other value, including -1, does nothing.
		switch (pushType) {
		case 6:
		case 11:
			Intent announcePushIntent = new Intent(activity, TeacherNotifyActivity.class);
			announcePushIntent.putExtra("intent.push.type", pushType);
			announcePushIntent.putExtra("intent.push.data", pushData);
			startActivity(announcePushIntent);
			break;
		case 7:
		case 8:
		case 9:
			Intent attendPushIntent = new Intent(activity, TeacherNotifyActivity.class);
			attendPushIntent.putExtra("intent.push.type", pushType);
			attendPushIntent.putExtra("intent.push.data", pushData);
			startActivity(attendPushIntent);
			break;
			case 13:
				Intent addFriendsPushIntent = new Intent(activity, NewFriendsActivity.class);
				addFriendsPushIntent.putExtra("intent.push.type", pushType);
				addFriendsPushIntent.putExtra("intent.push.data", pushData);
				startActivity(addFriendsPushIntent);
				break;
		}
	}
	private void initFragments() {
		this.setupBottomBar();
		awardFragment=new TeacherAwardFragment();
		 notifyFragment=new LinkFragment();
		 personFragment=new TeacherMyFragment();
		// Only the award fragment is added at startup; the others are added lazily by
		// switchFragment on their first selection.
		FragmentTransaction fragmentTransaction = this.getSupportFragmentManager().beginTransaction();
		fragmentTransaction.add(R.id.main_fragment, this.awardFragment);
		// commitAllowingStateLoss lets the commit go through even after state has been saved, at
		// the cost of possibly losing it on restore.
		fragmentTransaction.commitAllowingStateLoss();
		this.currentFragment = this.awardFragment;
		// Dispatching after the first fragment is committed means the home screen sits under any
		// detail screen the push opens.
		this.dispatchPushIntent();
	}
	private void resumePushAndAlias() {
		// Push is resumed only when it was stopped, for example by stopPush when logging out.
		if(JPushInterface.isPushStopped(getApplicationContext())) {
			JPushInterface.resumePush(getApplicationContext());
		}
		if(loginUser!=null){
			aliasHandler.sendEmptyMessage(1001);
		}
	}

	private void setupBottomBar() {
		bottomBar.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Each tab builds a fresh transaction, because a FragmentTransaction can be
				// committed only once.
				switch (checkedId) {
				case R.id.bottombar_award:
					switchFragment(awardFragment,getSupportFragmentManager().beginTransaction());
					break;

				case R.id.bottombar_notify:
					switchFragment(notifyFragment,getSupportFragmentManager().beginTransaction());
					break;
				case R.id.bottombar_person:
					switchFragment(personFragment,getSupportFragmentManager().beginTransaction());
					break;
				}

			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Codes 100, 101, 102 and 201 go to the person fragment even if it was never added; other
		// codes are handled only by the base call.
		switch (requestCode){
			case 100:
				personFragment.onActivityResult(requestCode,resultCode,data);
				break;
			case 101:
				personFragment.onActivityResult(requestCode,resultCode,data);
				break;
			case 102:
				personFragment.onActivityResult(requestCode,resultCode,data);
				break;
			case 201:
				personFragment.onActivityResult(requestCode,resultCode,data);
				break;
		}
	}

	private void switchFragment(Fragment fragment, FragmentTransaction fragmentTransaction) {
		// Selecting the tab that is already shown does nothing, which avoids hiding and reshowing
		// the same fragment.
		if (this.currentFragment != fragment) {
			// The first selection adds the fragment; later selections only show it, so each
			// fragment is added at most once.
			if (!fragment.isAdded()) {
				fragmentTransaction.hide(this.currentFragment)
				.add(R.id.main_fragment, fragment).commitAllowingStateLoss();
			} else {
				fragmentTransaction.hide(this.currentFragment).show(fragment).commitAllowingStateLoss();
			}
			this.currentFragment = fragment;
		}
	}

	@Override
	public  boolean onKeyDown(int keyCode,KeyEvent event){
		boolean result = true;
		if(keyCode == KeyEvent.KEYCODE_BACK){
			// A second back press within exitDelay cancels the pending reset before exiting, so
			// the flag cannot be changed after exit.
			if(exitPending){
				this.mainHandler.removeCallbacks(exitResetTask);
				this.exitPending = false;
				exitApp();
			}else{
				this.exitPending = true;
				ToastUtils.show(getString(R.string.toast_exit_app));
				// The first press arms exitPending, and if no second press comes within 2000 ms
				// the reset task clears it. Back is always consumed here (result stays true).
				this.mainHandler.postDelayed(exitResetTask, exitDelay);
			}
		}else{
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	/** 返回按钮延时两秒恢复状态 */
	private int exitDelay = 2000;

	private Runnable exitResetTask = new Runnable(){
		public void run(){
			MainTeacherActivity.this.exitPending = false;
		}
	};

	private BroadcastReceiver logoutReceiver;
	private MultiDeviceEventListener multiDeviceListener = new MultiDeviceEventListener();
	EMClientListener clientListener = new EMClientListener() {
		@Override
		public void onMigrate2x(boolean success) {
			// Only a successful migration triggers the refresh, and it posts to the UI thread
			// because the IM callback may run elsewhere.
			if (success) {
				refreshAfterMigrate();
			}
		}
	};

	private void refreshAfterMigrate() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				updateUnreadBadge();

				if (notifyFragment != null) {
					notifyFragment.refreshCurrentTab();
				}
			}
		});
	}

	/**
	 * 版本升级后自动登录后,更新末读消息state
	 */
	public void updateUnreadBadge() {
		if (getUnreadMessageCount() > 0) {
		}
	}
	/**
	 * Counts unread messages through the Hyphenate chat manager, not the local chat database.
	 */
	public int getUnreadMessageCount() {
		return EMClient.getInstance().chatManager().getUnreadMsgsCount();
	}

	public void refreshUnreadBadgeAsync() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (getPendingNotifyCount() > 0) {
				}
			}
		});
	}

	/**
	 * Counts from the local ChatDatabase, separately from the IM unread count.
	 */
	public int getPendingNotifyCount() {
		return chatDatabase.getUnreadCount();
	}

	@Override
	public void registerBroadcast() {
		// The manager is fetched here and again in registerActionReceiver; both calls return the
		// same instance.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		registerActionReceiver();
		//监听联系人变化
		EMClient.getInstance().contactManager().setContactListener(new ContactEventListener());
		EMClient.getInstance().addClientListener(clientListener);
		//监听多设备事件
		EMClient.getInstance().addMultiDeviceListener(multiDeviceListener);

		// 注册广播
		this.registerLogoutReceiver();
	}

	@Override
	public void unRegisterBroadcast() {
		if (localBroadcastManager != null && localReceiver != null) {
			localBroadcastManager.unregisterReceiver(localReceiver);
		}
		EMClient.getInstance().removeClientListener(clientListener);
		EMClient.getInstance().removeMultiDeviceListener(multiDeviceListener);
		// Any exception from unregistering the logout receiver, such as when it was never
		// registered, is swallowed so that teardown continues.
		try {
			unregisterReceiver(logoutReceiver);
		} catch (Exception e) {
		}
	}

	private void registerActionReceiver() {
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		IntentFilter intentFilter = new IntentFilter();
		// Five actions share one receiver; onReceive sorts them into a full refresh, a friend-list
		// refresh, or the default path.
		intentFilter.addAction("action_contact_changed");
		intentFilter.addAction("action_group_changed");
		intentFilter.addAction("action_contact_group_refresh");
		intentFilter.addAction("action_friend_invited");
		intentFilter.addAction("refresh_group_money_action");
		// Create a receiver works for local broadcast
		localReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if (action.equals("action_contact_group_refresh")) {
					// 刷新联系人页面
					if (notifyFragment != null) {
						notifyFragment.refreshCurrentTab();
					}
				} else if (action.equals("action_friend_invited")) {
					if ( notifyFragment != null) {
						notifyFragment.refreshFriendListIfShown();
					}
				} else {
					// Covers action_contact_changed, action_group_changed and
					// refresh_group_money_action.
					if (notifyFragment != null) {
						notifyFragment.refreshCurrentTab();
						// Requests the friend list when it is ready and otherwise reloads contacts
						// from scratch through ContactManager with the current user.
						if(notifyFragment.isFriendListReady()){
							notifyFragment.requestFriendList();
						}else{
							ContactManager.getInstance().loadContacts(activity, loginUser);
						}
					}
				}
				// Runs after the branch above, so a group change both refreshes the contacts
				// fragment and re-runs onResume on the groups screen when that screen is on top.
				if(action.equals("action_group_changed") && EaseCommonUtils.getTopActivity(context).equals(MyGroupsActivity.class.getName())){
					MyGroupsActivity.instance.onResume();
				}
			}
		};
		localBroadcastManager.registerReceiver(localReceiver, intentFilter);
	}
	/**
	 * 收到内部广播后退出登录并跳转到登录页
	 */
	private void registerLogoutReceiver() {
		// Listens for a system broadcast with action "<package>.em_internal_debug" and, on
		// receipt, logs out of IM (with false) and goes to the teacher login screen.
		logoutReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				ImManager.getInstance().logout(false, new EMCallBack() {

					@Override
					public void onSuccess() {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Runs on the UI thread because EMCallBack may be called from a
								// worker thread; on error or progress nothing happens and the
								// screen stays open.
								finish();
								startActivity(new Intent(context,LoginTeacherActivity.class));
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
		IntentFilter logoutFilter = new IntentFilter(getPackageName() + ".em_internal_debug");
		registerReceiver(logoutReceiver, logoutFilter);
	}

	/**
	 * Only deletion is handled; the other contact events are ignored.
	 */
	public class ContactEventListener implements EMContactListener{
		@Override
		public void onContactAdded(String username) {

		}

		@Override
		public void onContactDeleted(final String username) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Closes the open chat only when it is with the deleted user; the null checks
					// cover the cases where no chat is open or it has no user.
					if (ChatActivity.instance != null && ChatActivity.instance.chatUsername != null && username.equals(ChatActivity.instance.chatUsername)) {
						ChatActivity.instance.finish();
					}
				}
			});
			// Called outside the runnable above, and it posts its own UI-thread work.
			refreshUnreadBadgeAsync();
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
	/**
	 * 多设备登录监听
	 */
	public class MultiDeviceEventListener implements EMMultiDeviceListener {

		@Override
		public void onContactEvent(int event, String target, String ext) {
		}

		@Override
		public void onGroupEvent(int event, String target, final List<String> username) {
			switch (event) {
			// Event 13 closes any open ChatActivity, whatever the target group; all other events
			// are ignored.
			case 13:
				if (ChatActivity.instance != null) {
					ChatActivity.instance.finish();
				}
				break;
			default:
				break;
			}
		}

	}

}
