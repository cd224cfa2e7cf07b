// Stand-in for the pull-to-refresh swipe-menu list library's refresh-time store: the last refresh
// time the app saved, kept in preferences.
package edu.swu.pulltorefreshswipemenulistview.library.a;

import android.content.Context;

public class a_2 {

    private static final String PREFS = "pull_to_refresh_swipe_menu";
    private static final String KEY = "refresh_time";

    /** The saved refresh time ("" before the first). */
    public static String a(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, "");
    }

    /** Saves the refresh time. */
    public static void a(Context context, String time) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, time).apply();
    }
}
