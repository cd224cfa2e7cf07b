/*
 * Singleton facade over the Hyphenate IM client. init binds the client and EaseUI to the
 * application context, installs a user provider that reads the in-memory maps, and listens for
 * forced disconnects, which clear state and open a login screen. Friends, known users and groups
 * live in thread-safe maps; bulk saves notify SyncCallback listeners, while a single friend or
 * group change sends a local broadcast instead. loadMembers turns each group's member string into
 * member rows and hands the phones to the IM group manager. init must run first, since the
 * database, broadcasts and notifier all use appContext.
 */
package com.talravio.school.activity.IM;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.hyphenate.EMCallBack;
import com.hyphenate.EMConnectionListener;
import com.hyphenate.EMError;
import com.hyphenate.chat.EMClient;
import com.hyphenate.easeui.EaseUI;
import com.hyphenate.easeui.domain.EaseGroup;
import com.hyphenate.easeui.domain.EaseUser;
import com.hyphenate.easeui.utils.EaseUserUtils;
import com.talravio.school.activity.parents.LoginParentActivity;
import com.talravio.school.activity.teacher.LoginTeacherActivity;
import com.talravio.school.activity.IM.db.ContactDao;
import com.talravio.school.activity.IM.notification.ImMessageNotifier;
import com.talravio.school.base.BaseApplication;
import com.talravio.school.core.util.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's IM facade: one store of the signed-in user's friends (contacts), of every user the
 * chat screens name (friends and group members) and of the groups, all keyed as the IM keys them
 * (phone, IM group id).
 */
public class ImManager {

	/** Told when contacts, contact infos or groups were saved; may run off the main thread. */
	public interface SyncCallback {
		/**
		 * Every caller passes true; the listener runs on whichever thread called the save method.
		 */
		void onSyncComplete(boolean success);
	}

	private static ImManager instance;
	/**
	 * Set by init and null until then; the device database, broadcasts and notifier all depend on
	 * it.
	 */
	private Context appContext;
	private final UserProfileManager userProfileManager = new UserProfileManager();
	/** friends by phone */
	private final Map<String, EaseUser> contactMap = new Hashtable<String, EaseUser>();
	/** friends and group members by phone */
	private final Map<String, EaseUser> userMap = new Hashtable<String, EaseUser>();
	/** groups by IM group id, in the order they were saved */
	private final Map<String, EaseGroup> groupMap = Collections.synchronizedMap(new LinkedHashMap<String, EaseGroup>());
	private final List<SyncCallback> contactSyncListeners = new CopyOnWriteArrayList<SyncCallback>();
	private final List<SyncCallback> contactInfoSyncListeners = new CopyOnWriteArrayList<SyncCallback>();
	private final List<SyncCallback> groupSyncListeners = new CopyOnWriteArrayList<SyncCallback>();
	/** activities showing the IM's lists now */
	private final List<Activity> activityList = new CopyOnWriteArrayList<Activity>();
	/**
	 * contactsSynced turns true in saveContactMap and false in clear. groupListChanged forces one
	 * full member rebuild in the next getGroups, which then resets it.
	 */
	private boolean contactsSynced, groupsSynced, groupListChanged;
	private boolean addedDirty, removedDirty, friendInfoChanged;

	public static synchronized ImManager getInstance() {
		if (instance == null) instance = new ImManager();
		return instance;
	}

	/** Initialises the IM and its UI kit with the application context; a later call takes the new context. */
	public synchronized void init(Context context) {
		// The application context is kept instead of the caller's, so this singleton holds no
		// Activity.
		appContext = context.getApplicationContext();
		EMClient.getInstance().init(appContext);
		EaseUI.getInstance().init(appContext);
		EaseUserUtils.setProvider(new EaseUserUtils.Provider() {
			@Override
			public EaseUser getUser(String username) {
				// userMap is checked before contactMap, so when both hold the same phone, the
				// group-member entry is the one returned.
				EaseUser user = userMap.get(username);
				if (user == null) user = contactMap.get(username);
				// When neither map holds the signed-in user, an entry is built from the profile on
				// every call and never stored.
				if (user == null && username != null && username.equals(userProfileManager.currentUserId)) {
					user = new EaseUser(username);
					user.setNick(userProfileManager.currentUserNick);
					user.setAvatar(userProfileManager.currentUserAvatar);
				}
				return user;
			}

			@Override
			public Map<String, EaseGroup> getGroups() {
				// The live synchronized map, so the UI kit sees later saves and removals.
				return groupMap;
			}
		});
		EMClient.getInstance().addConnectionListener(connectionListener);
	}

	/** Forced logout: the role's login screen opens with the reason as a boolean extra. */
	private final EMConnectionListener connectionListener = new EMConnectionListener() {
		@Override
		public void onDisconnected(int error) {
			// Only these three codes count as a forced logout, and the reason also names the
			// extra; for example, USER_REMOVED opens login with account_removed set to true.
			String reason = error == EMError.USER_LOGIN_ANOTHER_DEVICE ? "conflict"
					: error == EMError.USER_REMOVED ? "account_removed"
					: error == EMError.USER_FORBIDDEN ? "user_forbidden" : null;
			if (reason == null) return;
			clear();
			String role = BaseApplication.getInstance().getUserInfo(appContext).getString("APP_USER_LOGIN_ROLE");
			// Role "1" selects the parent login; any other value, including null, selects the
			// teacher login.
			Class<?> login = "1".equals(role) ? LoginParentActivity.class : LoginTeacherActivity.class;
			Intent intent = new Intent(appContext, login)
					.putExtra(reason, true).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			appContext.startActivity(intent);
		}
	};

	/** The signed-in user's IM profile. */
	public UserProfileManager getUserProfileManager() {
		return userProfileManager;
	}

	/** Logs the IM out; unbindDeviceToken also stops pushes to this device. */
	public void logout(boolean unbindDeviceToken, EMCallBack callback) {
		// Memory is cleared before the IM logout even starts, so it stays cleared whatever the
		// callback later reports.
		clear();
		EMClient.getInstance().logout(unbindDeviceToken, callback);
	}

	/** Shows incoming messages as notifications. */
	public ImMessageNotifier getNotifier() {
		return ImMessageNotifier.getInstance(appContext);
	}

	public void pushActivity(Activity activity) {
		if (!activityList.contains(activity)) activityList.add(0, activity);
	}

	public void popActivity(Activity activity) {
		activityList.remove(activity);
	}

	// ---------------------------------------------------------------- friends

	/** The friends by phone (the live map). Before the first sync it holds the friends saved on this device. */
	public Map<String, EaseUser> getContactMap() {
		// Falls back to the device copy only while the map is empty, no server sync has happened
		// and someone is signed in. clear resets contactsSynced, so the next account loads its own
		// copy.
		if (contactMap.isEmpty() && !contactsSynced && EMClient.getInstance().getCurrentUser() != null) {
			contactMap.putAll(new ContactDao(appContext).getContactMap());
		}
		return contactMap;
	}

	/** Replaces the friends with these (as the server sent them). */
	public void saveContactMap(Map<String, EaseUser> contacts) {
		// Hashtable locks on itself, so holding its monitor keeps other map calls from seeing it
		// empty between clear and putAll.
		synchronized (contactMap) {
			contactMap.clear();
			contactMap.putAll(contacts);
		}
		contactsSynced = true;
		notify(contactSyncListeners, true);
	}

	/** Keeps these friends on this device too. */
	public void saveContactList(List<EaseUser> contacts) {
		// Memory is merged, so earlier entries stay, while ContactDao replaces the device copy
		// with exactly this list.
		for (EaseUser user : contacts) contactMap.put(user.getUsername(), user);
		new ContactDao(appContext).saveContactList(contacts);
	}

	public void addContact(EaseUser user) {
		// Broadcasts only when the phone was new; replacing an existing entry sends nothing.
		if (contactMap.put(user.getUsername(), user) == null) broadcast("action_contact_changed");
	}

	public void removeContact(EaseUser user) {
		if (contactMap.remove(user.getUsername()) != null) broadcast("action_contact_changed");
	}

	public void setAddedDirty(boolean dirty) {
		addedDirty = dirty;
	}

	public void setRemovedDirty(boolean dirty) {
		removedDirty = dirty;
	}

	public void setFriendInfoChanged(boolean changed) {
		friendInfoChanged = changed;
	}

	public boolean isContactsSyncedWithServer() {
		return contactsSynced;
	}

	/** True until the friends have come from the server once. */
	public boolean isSyncingContactsWithServer() {
		return !contactsSynced;
	}

	public void addContactSyncListener(SyncCallback listener) {
		contactSyncListeners.add(listener);
	}

	public void removeContactSyncListener(SyncCallback listener) {
		contactSyncListeners.remove(listener);
	}

	// ---------------------------------------------------------------- users (friends and group members)

	/** Keeps the names and avatars of these users (friends and group members) for the chat screens. */
	public void saveAllUserMap(Map<String, EaseUser> users) {
		// Merges rather than replaces; entries from earlier saves stay until clear.
		userMap.putAll(users);
		notify(contactInfoSyncListeners, true);
	}

	public void saveAllUserList(List<EaseUser> users) {
		for (EaseUser user : users) userMap.put(user.getUsername(), user);
	}

	public void addSyncContactInfoListener(SyncCallback listener) {
		contactInfoSyncListeners.add(listener);
	}

	public void removeSyncContactInfoListener(SyncCallback listener) {
		contactInfoSyncListeners.remove(listener);
	}

	// ---------------------------------------------------------------- groups

	/**
	 * The groups, each with its members (rows of the group, owner first, named from the user store).
	 * reload rebuilds the members from each group's member string; so does a changed group list.
	 */
	public List<EaseGroup> getGroups(boolean reload) {
		List<EaseGroup> groups;
		// Copied under the lock because iterating a synchronizedMap view requires holding its
		// monitor.
		synchronized (groupMap) {
			groups = new ArrayList<EaseGroup>(groupMap.values());
		}
		// A set groupListChanged forces one full rebuild and is consumed here; otherwise only
		// groups still without member rows are built.
		boolean rebuild = reload || groupListChanged;
		groupListChanged = false;
		for (EaseGroup group : groups) {
			if (rebuild || group.getMembers() == null) loadMembers(group);
		}
		return groups;
	}

	/** The groups by IM group id (the live map). */
	public Map<String, EaseGroup> getGroupMap(boolean reload) {
		getGroups(reload);
		return groupMap;
	}

	/** Replaces the groups with these (as the server sent them). */
	public void saveGroupMap(Map<String, EaseGroup> groups) {
		synchronized (groupMap) {
			groupMap.clear();
			groupMap.putAll(groups);
		}
		// Every group's rows are rebuilt from the new data before the listeners are told.
		getGroups(true);
		notify(groupSyncListeners, true);
	}

	public void saveGroupList(List<EaseGroup> groups) {
		// Stores without building rows or broadcasting; the next getGroups builds rows for any
		// group whose members are still null.
		for (EaseGroup group : groups) groupMap.put(group.getHx_group_id(), group);
	}

	/** Adds or updates one group. */
	public void saveGroup(EaseGroup group) {
		groupMap.put(group.getHx_group_id(), group);
		loadMembers(group);
		broadcast("action_group_changed");
	}

	public void removeGroup(String hxGroupId) {
		if (groupMap.remove(hxGroupId) != null) broadcast("action_group_changed");
	}

	public void setGroupsSynced(boolean synced) {
		groupsSynced = synced;
	}

	public void setGroupListChanged(boolean changed) {
		groupListChanged = changed;
	}

	public void addGroupSyncListener(SyncCallback listener) {
		groupSyncListeners.add(listener);
	}

	public void removeGroupSyncListener(SyncCallback listener) {
		groupSyncListeners.remove(listener);
	}

	/** Builds the group's member rows from its member string "a&b&c", and tells the IM who gets its messages. */
	private void loadMembers(EaseGroup group) {
		List<EaseGroup> members = new ArrayList<EaseGroup>();
		List<String> phones = new ArrayList<String>();
		String memberStr = group.getMemberStr();
		// A null or empty member string gives no members, which still replaces the old rows and
		// empties the IM's member list.
		for (String phone : StringUtils.isEmpty(memberStr) ? new String[0] : memberStr.split("&")) {
			// Names come from the user provider, so users saved before the groups load show their
			// nick and avatar.
			EaseUser user = EaseUserUtils.getUserInfo(phone);
			EaseGroup member = new EaseGroup();
			member.setId(group.getId());
			member.setHx_group_id(group.getHx_group_id());
			member.setName(group.getName());
			member.setDesc(group.getDesc());
			member.setOwner_name(group.getOwner_name());
			member.setMember_name(phone);
			member.setRealname(user.getNick());
			member.setAvatar(user.getAvatar());
			boolean owner = phone.equals(group.getOwner_name());
			member.setRole(owner ? "1" : "0");
			// The owner goes to the front and the others are appended: for "a&b&c" with owner b,
			// the rows come out b, a, c.
			members.add(owner ? 0 : members.size(), member);
			phones.add(phone);
		}
		group.setMembers(members);
		// The IM gets the phones in member-string order (a, b, c in the example above), not owner
		// first.
		EMClient.getInstance().groupManager().setGroupMembers(group.getHx_group_id(), phones);
	}

	/** Forgets the signed-in user's friends, users and groups. */
	private void clear() {
		contactMap.clear();
		userMap.clear();
		groupMap.clear();
		// Only contactsSynced is reset; groupsSynced and groupListChanged keep their values.
		contactsSynced = false;
	}

	private void notify(Collection<SyncCallback> listeners, boolean success) {
		for (SyncCallback listener : listeners) listener.onSyncComplete(success);
	}

	private void broadcast(String action) {
		LocalBroadcastManager.getInstance(appContext).sendBroadcast(new Intent(action));
	}

	/** The IM account, nickname and avatar of the signed-in user. */
	public static class UserProfileManager {
		private String currentUserId, currentUserNick, currentUserAvatar;

		public void setCurrentUserId(String id) {
			currentUserId = id;
		}

		public void setCurrentUserNick(String nick) {
			currentUserNick = nick;
		}

		public void setCurrentUserAvatar(String avatar) {
			currentUserAvatar = avatar;
		}
	}
}
