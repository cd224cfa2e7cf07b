/*
 * Keeps one lazily created, process-wide list, shared by every OActivity, in creation order. The
 * finishing methods iterate over a copy, which guards against onDestroy removing entries during
 * the loop. Lookups compare exact classes, so a subclass never matches its parent's class.
 */
package com.talravio.school.core.ui;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * The activities that are alive, oldest first. OActivity adds each one when it is created and
 * removes it when it is destroyed.
 */
public class OActivityStack {

	private static OActivityStack instance;
	private final List<Activity> activities = new ArrayList<Activity>();

	public static synchronized OActivityStack create() {
		// create is synchronized, so concurrent first calls still yield one instance; the list
		// itself is not synchronized.
		if (instance == null) instance = new OActivityStack();
		return instance;
	}

	public void addActivity(Activity activity) {
		activities.add(activity);
	}

	public void removeActivity(Activity activity) {
		activities.remove(activity);
	}

	/** The live activity of this class, or null. */
	public Activity findActivity(Class<?> cls) {
		for (Activity activity : activities) {
			// With two live screens of one class, the oldest is returned.
			if (activity.getClass().equals(cls)) return activity;
		}
		return null;
	}

	public void finishActivity(Class<?> cls) {
		for (Activity activity : new ArrayList<Activity>(activities)) {
			if (activity.getClass().equals(cls)) activity.finish();
		}
	}

	public void finishOthersActivity(Class<?> cls) {
		for (Activity activity : new ArrayList<Activity>(activities)) {
			if (!activity.getClass().equals(cls)) activity.finish();
		}
	}

	/** Finishes every activity and ends the process. */
	public void AppExit(Context context) {
		for (Activity activity : new ArrayList<Activity>(activities)) {
			activity.finish();
		}
		// The list is emptied here instead of waiting for each onDestroy, which the kill below may
		// pre-empt.
		activities.clear();
		android.os.Process.killProcess(android.os.Process.myPid());
	}
}
