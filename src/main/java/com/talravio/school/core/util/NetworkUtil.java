package com.talravio.school.core.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil {

	/** Indicates whether network connectivity exists and it is possible to establish connections and pass data.
	 *	Equivalent to {@link NetworkUtil#isNetworkConnected(Context)}. */
	public static boolean isNetworkAvailable(Context context) {
		// Kept as a second name; the result is always the same as isNetworkConnected.
		return isNetworkConnected(context);
	}

	/** Indicates whether network connectivity exists and it is possible to establish connections and pass data. */
	public static boolean isNetworkConnected(Context context) {
		NetworkInfo info = getActiveNetworkInfo(context);
		// Needs both isAvailable and CONNECTED, so a network that is still connecting counts as
		// offline.
		return info != null && info.isAvailable() && info.getState() == NetworkInfo.State.CONNECTED;
	}

	/** @return Returns details about the currently active default data network or null if there is none. */
	private static NetworkInfo getActiveNetworkInfo(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = null;
		try {
			// Any exception here is swallowed and treated the same as having no active network.
			info = cm.getActiveNetworkInfo();
		} catch (Exception e) {}
		return info;
	}
}
