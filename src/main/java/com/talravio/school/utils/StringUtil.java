/*
 * Thin wrappers that format text with String.format or fill a string resource's format arguments
 * from a Context.
 */
package com.talravio.school.utils;

import android.content.Context;

public class StringUtil {

    public static String format(String format, Object... args) {
        return String.format(format, args);
    }

    public static String getResourceString(Context context, int resId, Object... args) {
        return context.getResources().getString(resId, args);
    }

}
