package com.talravio.school.activity.IM;

import android.content.Context;

import com.hyphenate.EMCallBack;
import com.hyphenate.chat.EMClient;

/**
 * The app's IM facade.
 */
public class ImManager {

	private static ImManager instance;
	private Context appContext;
	private final UserProfileManager userProfileManager = new UserProfileManager();

	public static synchronized ImManager getInstance() {
		if (instance == null) instance = new ImManager();
		return instance;
	}

	/** Initialises the IM once per process; later calls do nothing. */
	public synchronized void init(Context context) {
		if (appContext != null) return;
		appContext = context.getApplicationContext();
		EMClient.getInstance().init(appContext);
	}

	/** The signed-in user's IM profile. */
	public UserProfileManager getUserProfileManager() {
		return userProfileManager;
	}

	/** Logs the IM out; unbindDeviceToken also stops pushes to this device. */
	public void logout(boolean unbindDeviceToken, EMCallBack callback) {
		EMClient.getInstance().logout(unbindDeviceToken, callback);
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
