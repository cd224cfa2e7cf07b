package com.talravio.school.core.util;

import android.util.Log;

public class Logger {

	/** A boolean to toggle verbose logging, true by default */
	public static boolean verboseEnabled = true;

	/** A boolean to toggle logging, true by default */
	public static boolean enabled = true;

	/** A boolean to toggle trace logging, true by default */
	public static boolean traceEnabled = true;

	/** The default log tag. */
	public static String tag = "com.talravio.school";

	/** A method to forward the call to Log.d with the default tag and a formatted message */
	public static final void debugFormat(String fmt, Object... args) {
		// The String.format cost is paid only while logging is enabled. An args array that does
		// not fit fmt throws here.
		if (enabled) debug(String.format(fmt, args));
	}

	/** A method to forward the call to Log.d with the default tag and two concatenated message parts */
	public static final void debugConcat(String first, String second) {
		// Just joins the two strings; neither is treated as a format pattern.
		if (enabled) Log.d(tag, first + second);
	}

	/** A method to forward the call to Log.d with the default tag and a specified message */
	public static final void debug(String msg) {
		if (enabled) Log.d(tag, msg);
	}

	/** A method to forward the call to Log.d with a specified tag and message */
	public static void debugTagged(String tag, String msg) {
		// This tag parameter shadows the default tag field.
		if (enabled) Log.d(tag, msg);
	}

	/** A method to forward the call to Log.i with a specified tag and message */
	public static void infoTagged(String tag, String msg) {
		if (enabled) Log.i(tag, msg);
	}

	/** A method to forward the call to Log.w with a specified tag and message */
	public static void warnTagged(String tag, String msg) {
		if (enabled) Log.w(tag, msg);
	}

	/** A method to forward the call to Log.e with a specified tag and message */
	public static void errorTagged(String tag, String msg) {
		if (enabled) Log.e(tag, msg);
	}

	/** A method to forward the call to Log.e with the default tag and a specified message */
	public static void error(String msg) {
		// Every method here checks only enabled, so turning it off silences all output.
		if (enabled) Log.e(tag, msg);
	}
}
