/*
 * Checks the language code of the context's configuration locale against zh to tell a Chinese
 * locale.
 */
package com.talravio.school.utils;

import android.content.Context;

public class LocaleUtils {

    /** Whether the app runs in a Chinese locale. */
    public static boolean isChineseLocale(Context context) {
        return "zh".equals(context.getResources().getConfiguration().locale.getLanguage());
    }
}
