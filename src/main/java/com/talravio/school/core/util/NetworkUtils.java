/*
 * Two independent package and process queries on the given Context; the class holds no state.
 */
package com.talravio.school.core.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class NetworkUtils {

	/** The channel named by the manifest's "CHANNEL" meta-data, or "" when there is none. */
	public static String getChannel(Context context) {
		try {
			// Without GET_META_DATA, the returned info has no metaData bundle.
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			// A non-string CHANNEL value makes getString return null, so the method falls through
			// to the empty result.
			if (info.metaData != null && info.metaData.getString("CHANNEL") != null) return info.metaData.getString("CHANNEL");
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return "";
	}

	/** Whether a process of this name is running. */
	public static boolean isProcessRunning(Context context, String processName) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		if (am.getRunningAppProcesses() == null) return false;
		for (ActivityManager.RunningAppProcessInfo info : am.getRunningAppProcesses()) {
			// Names must match exactly; on recent Android versions the list holds only this app's
			// own processes.
			if (info.processName.equals(processName)) return true;
		}
		return false;
	}
}
