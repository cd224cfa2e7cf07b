// Stands in for the push SDK's JPushInterface: it keeps the alias, the tags and the stopped state
// that the app sets, in process, and delivers nothing by itself. The action and extra names are
// those a push receiver is sent.
package cn.jpush.android.api;

import android.app.NotificationManager;
import android.content.Context;

import java.util.LinkedHashSet;
import java.util.Set;

public class JPushInterface {

	public static final String ACTION_REGISTRATION_ID = "cn.jpush.android.intent.REGISTRATION";
	public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";
	public static final String ACTION_NOTIFICATION_RECEIVED = "cn.jpush.android.intent.NOTIFICATION_RECEIVED";
	public static final String ACTION_NOTIFICATION_OPENED = "cn.jpush.android.intent.NOTIFICATION_OPENED";
	public static final String ACTION_RICHPUSH_CALLBACK = "cn.jpush.android.intent.ACTION_RICHPUSH_CALLBACK";
	public static final String ACTION_CONNECTION_CHANGE = "cn.jpush.android.intent.CONNECTION";
	public static final String EXTRA_REGISTRATION_ID = "cn.jpush.android.REGISTRATION_ID";
	public static final String EXTRA_MESSAGE = "cn.jpush.android.MESSAGE";
	public static final String EXTRA_NOTIFICATION_ID = "cn.jpush.android.NOTIFICATION_ID";
	public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";
	public static final String EXTRA_CONNECTION_CHANGE = "cn.jpush.android.CONNECTION_CHANGE";

	/** What the app has set: the alias (null when deleted), the tags, and whether push is stopped. */
	public static String alias;
	public static final Set<String> tags = new LinkedHashSet<String>();
	public static boolean stopped;
	public static boolean debugMode;

	public static void setDebugMode(boolean debug) {
		debugMode = debug;
	}

	/**
	 * Does nothing here, whereas the SDK's init starts its push service.
	 */
	public static void init(Context context) {
	}

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}

	/**
	 * Takes effect at once and ignores the sequence. The SDK applies alias and tag changes
	 * asynchronously and reports the outcome through a callback.
	 */
	public static void setAlias(Context context, int sequence, String newAlias) {
		alias = newAlias;
	}

	public static void deleteAlias(Context context, int sequence) {
		alias = null;
	}

	public static void setTags(Context context, int sequence, Set<String> newTags) {
		tags.clear();
		tags.addAll(newTags);
	}

	public static void cleanTags(Context context, int sequence) {
		tags.clear();
	}

	public static void clearAllNotifications(Context context) {
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
	}

	public static void stopPush(Context context) {
		stopped = true;
	}

	public static void resumePush(Context context) {
		stopped = false;
	}

	public static boolean isPushStopped(Context context) {
		return stopped;
	}
}
