/*
 * Launches system screens: the general settings page, or a direct phone call.
 */
package com.talravio.school.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;

public class SystemHelper {

    public static void openSettings(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_SETTINGS);
        activity.startActivity(intent);
    }

    public static void callPhone(Activity activity, String phone) {
        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phone));
        // The call starts only if CALL_PHONE is already granted; otherwise nothing happens and no
        // permission is requested.
        int check = ActivityCompat.checkSelfPermission(activity, Manifest.permission.CALL_PHONE);
        if (check == PackageManager.PERMISSION_GRANTED) {
            activity.startActivity(intent);
        }
    }

}
