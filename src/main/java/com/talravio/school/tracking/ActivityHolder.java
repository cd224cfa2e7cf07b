/*
 * Wraps a static list of activities in a lazily built singleton; clearActivities empties that
 * list, which every caller shares.
 */
package com.talravio.school.tracking;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class ActivityHolder {
    private static ActivityHolder instance;
    private static List<Activity> activities = new ArrayList<>();

    private ActivityHolder() {
    }

    public static ActivityHolder getInstance() {
        if (instance == null)
            synchronized (ActivityHolder.class) {
                if (instance == null) {
                    instance = new ActivityHolder();
                }
            }
        return instance;
    }

    public void clearActivities() {
        activities.clear();
    }
}
