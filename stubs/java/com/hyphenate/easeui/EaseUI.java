// Stand-in for the IM UI kit's EaseUI: avatar options, and which activity is on top.
package com.hyphenate.easeui;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.hyphenate.easeui.domain.EaseAvatarOptions;

public class EaseUI {

    private static final EaseUI instance = new EaseUI();

    private final EaseAvatarOptions avatarOptions = new EaseAvatarOptions();
    /** the application whose activities are followed */
    private Application application;
    private volatile String topActivity;

    public static EaseUI getInstance() {
        return instance;
    }

    /**
     * Starts following the app's activities, so that EaseCommonUtils.getTopActivity knows the top
     * one; called again with another application (a new process state), it follows that one.
     */
    public synchronized void init(Context context) {
        if (application == context.getApplicationContext()) {
            return;
        }
        application = (Application) context.getApplicationContext();
        topActivity = null;
        application.registerActivityLifecycleCallbacks(
                new Application.ActivityLifecycleCallbacks() {
                    public void onActivityResumed(Activity activity) {
                        topActivity = activity.getClass().getName();
                    }

                    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                    }

                    public void onActivityStarted(Activity activity) {
                    }

                    public void onActivityPaused(Activity activity) {
                    }

                    public void onActivityStopped(Activity activity) {
                    }

                    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                    }

                    public void onActivityDestroyed(Activity activity) {
                        if (activity.getClass().getName().equals(topActivity)) {
                            topActivity = null;
                        }
                    }
                });
    }

    /** The class name of the last resumed activity, or null when init was not called. */
    public String getTopActivity() {
        return topActivity;
    }

    /** The avatar look the kit's rows use; zero values keep each view's own. */
    public EaseAvatarOptions getAvatarOptions() {
        return avatarOptions;
    }
}
