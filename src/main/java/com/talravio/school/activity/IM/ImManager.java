package com.talravio.school.activity.IM;

import android.content.Context;

/**
 * The app's IM facade.
 */
public class ImManager {

	private static ImManager instance;
	private Context appContext;

	public static synchronized ImManager getInstance() {
		if (instance == null) instance = new ImManager();
		return instance;
	}

	/** Initialises the IM once per process; later calls do nothing. */
	public synchronized void init(Context context) {
		if (appContext != null) return;
		appContext = context.getApplicationContext();
	}
}
