/*
 * Converts between millisecond timestamps and fixed-pattern date strings through shared
 * SimpleDateFormat instances, and pulls single calendar fields out of a timestamp. Every pattern
 * uses the device's default time zone and locale, so the same timestamp can give different text on
 * differently configured devices. Parse methods return 0 instead of throwing when the text does
 * not match.
 */
package com.talravio.school.core.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {

	/**
	 * One instance per pattern, created once and reused by every method in this class.
	 */
	private static SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	private static SimpleDateFormat minuteFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	private static SimpleDateFormat minuteFormatAlt = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	private static SimpleDateFormat monthDayFormat = new SimpleDateFormat("M-d");
	private static SimpleDateFormat shortDateTimeFormat = new SimpleDateFormat("MM-dd HH:mm");
	private static SimpleDateFormat monthFormat = new SimpleDateFormat("yyyy-MM");
	private static SimpleDateFormat shortDateFormat = new SimpleDateFormat("MM-dd");
	private static SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
	private static SimpleDateFormat yearFormat = new SimpleDateFormat("yyyy");
	private static SimpleDateFormat monthOnlyFormat = new SimpleDateFormat("MM");
	private static SimpleDateFormat dayFormat = new SimpleDateFormat("dd");
	private static SimpleDateFormat hourFormat = new SimpleDateFormat("HH");
	private static SimpleDateFormat minuteOnlyFormat = new SimpleDateFormat("mm");
	/**
	 * 86,400,000 milliseconds in a day.
	 */
	private static int millisPerDay = 24 * 60 * 60 * 1000;

	private static SimpleDateFormat chineseDateTimeFormat = new SimpleDateFormat("yyyy年MM月dd日 HH:mm");
	private static SimpleDateFormat chineseDateFormat = new SimpleDateFormat("yyyy年MM月dd日");
	private static SimpleDateFormat chineseShortDateFormat = new SimpleDateFormat("MM月dd日");
	private static SimpleDateFormat chineseMonthDayFormat = new SimpleDateFormat("M月d日");
	private static SimpleDateFormat chineseYearMonthFormat = new SimpleDateFormat("yyyy年MM月");

	public static String formatDateTime(long time) {
		return dateTimeFormat.format(new Date(time));
	}

	public static String formatMinute(long time) {
		return minuteFormat.format(new Date(time));
	}

	public static String formatDate(long time) {
		return dateFormat.format(new Date(time));
	}

	public static String formatChineseDate(long time) {
		return chineseDateFormat.format(new Date(time));
	}

	public static String formatTime(long time) {
		return timeFormat.format(new Date(time));
	}

	/**
	 * Passes the long directly; DateFormat.format(Object) boxes it to a Long and treats any Number
	 * as epoch milliseconds, so the output matches formatMinute.
	 */
	public static String formatMinuteValue(long time) {
		return minuteFormat.format(time);
	}

	public static String formatShortDate(long time) {
		return shortDateFormat.format(time);
	}

	public static String formatChineseMonthDay(long time) {
		return chineseMonthDayFormat.format(time);
	}

	/**
	 * Reads only a yyyy-MM-dd date, giving local midnight; DateFormat.parse(String) stops once the
	 * pattern is matched, so a trailing time part is ignored rather than rejected.
	 */
	public static long parseDateTime(String dateString) {
		long time = 0;
		try {
			time = dateFormat.parse(dateString).getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		// A parse failure leaves 0, which cannot be told apart from the epoch itself.
		return time;
	}

	public static long parseMonth(String dateString) {
		long time = 0;
		try {
			// yyyy-MM text yields the first day of that month at local midnight.
			time = monthFormat.parse(dateString).getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return time;
	}

	public static long parseChineseDate(String dateString) {
		long time = 0;
		try {
			time = chineseDateFormat.parse(dateString).getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return time;
	}

	public static long parseChineseDateTime(String dateString) {
		long time = 0;
		try {
			time = chineseDateTimeFormat.parse(dateString).getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return time;
	}

	public static int getYear(long time) {
		String year = yearFormat.format(time);
		return Integer.parseInt(year);
	}

	public static int getMonth(long time) {
		// MM gives two digits such as 03, which parseInt turns into 3.
		String month = monthOnlyFormat.format(time);
		return Integer.parseInt(month);
	}

	public static int getDay(long time) {
		String day = dayFormat.format(time);
		return Integer.parseInt(day);
	}

	public static int getHour(long time) {
		// HH is the 24-hour field, so the result runs from 0 to 23.
		String hour = hourFormat.format(time);
		return Integer.parseInt(hour);
	}

	public static int getMinute(long time) {
		String minute = minuteOnlyFormat.format(time);
		return Integer.parseInt(minute);
	}

	public static String padTwoDigits(int num) {
		// 7 becomes 07, while 12 stays 12 and longer numbers are left unchanged.
		return num < 10 ? "0" + num : "" + num;
	}
}
