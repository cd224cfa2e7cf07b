/*
 * Static string checks, number parsing and current-time formatting, with no shared state.
 */
package com.talravio.school.core.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class StringUtils {

	/** True for null or "". */
	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	/** True for null or text of white space only. */
	public static boolean isBlank(String s) {
		return s == null || s.trim().length() == 0;
	}

	/** The number s holds, or def when it holds none. */
	public static int toInt(String s, int def) {
		try {
			// Null, "4.2" and "" all throw and give def; " 42 " parses to 42 after trim.
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return def;
		}
	}

	/** The current time in the given SimpleDateFormat pattern, e.g. "HH" gives the hour. */
	public static String format(String pattern) {
		// A new SimpleDateFormat is made per call, since its instances are not thread-safe.
		return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date());
	}
}
