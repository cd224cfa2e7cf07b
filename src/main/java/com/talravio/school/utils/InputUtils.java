/*
 * Independent static helpers over Android services and views, sharing no state; the view helpers
 * must run on the main thread. getListHeight and fixListHeight work as a pair: the second adds
 * padding to the first's total of rows and dividers and writes it into the layout params.
 */
package com.talravio.school.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.List;

/**
 * 输入、剪贴板、版本号、列表高度、弹窗位置等常用工具
 */
public class InputUtils {

    public static String getVersionName(Context context) {
        try {
            // Flags 0 suffice for versionName; the not-found case returns the empty string rather
            // than null.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * A mainland mobile number: 11 digits starting with 13 to 19.
     */
    public static boolean isPhoneNumber(String phone) {
        // matches needs the whole string: "13800000001" passes, "12345678901" fails on its second
        // digit, and "+8613800000001" or text with spaces fails.
        return phone != null && phone.matches("1[3-9]\\d{9}");
    }

    public static void hideKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        // With nothing focused, the decor view still carries the window token that
        // hideSoftInputFromWindow needs.
        if (view == null) {
            view = activity.getWindow().getDecorView();
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void copy(Context context, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // Replaces the primary clip; "text" is only the clip's label, not its content.
        clipboard.setPrimaryClip(ClipData.newPlainText("text", text));
    }

    /**
     * The name of the process this code runs in; the app's own process name when it is not listed.
     */
    public static String getProcessName(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo info : processes) {
                // Matched by pid, since several processes of the app may be listed.
                if (info.pid == android.os.Process.myPid()) {
                    return info.processName;
                }
            }
        }
        return context.getApplicationInfo().processName;
    }

    /**
     * The date as the device's locale writes it, e.g. "2024年5月3日" in Chinese.
     *
     * @param month 1 to 12
     */
    public static String formatDisplayDate(Context context, int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        // clear zeroes the time fields, so the millis are midnight of that date in the default
        // time zone.
        calendar.clear();
        // Calendar months start at 0, so month 5 becomes May; the lenient calendar rolls month 13
        // into January of the next year.
        calendar.set(year, month - 1, day);
        return DateUtils.formatDateTime(context, calendar.getTimeInMillis(),
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);
    }

    /**
     * Writes the bitmap as dir + name + ".png", creating dir when missing.
     */
    public static void saveBitmap(Bitmap bitmap, String dir, String name, Context context) {
        if (bitmap == null) {
            return;
        }
        // dir must end with a separator, because name is appended directly: "/a/b/" and "c" give
        // "/a/b/c.png".
        new File(dir).mkdirs();
        try (FileOutputStream out = new FileOutputStream(dir + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The height all rows of the list take, dividers included.
     */
    public static int getListHeight(ListView listView) {
        ListAdapter adapter = listView.getAdapter();
        if (adapter == null) {
            return 0;
        }
        // Before layout the width is 0, so rows are measured unconstrained; afterwards they wrap
        // at the list's width, as they would on screen.
        int widthSpec = listView.getWidth() > 0
                ? View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.AT_MOST)
                : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int height = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            // No convert view is passed, so every row is created anew just to be measured.
            View item = adapter.getView(i, null, listView);
            item.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            height += item.getMeasuredHeight();
        }
        // Dividers sit between rows only: 3 rows with a 2 px divider add 4 px.
        return height + listView.getDividerHeight() * Math.max(0, adapter.getCount() - 1);
    }

    /**
     * Sets the list's height to that of all its rows, for a list inside a scroll view.
     */
    public static void fixListHeight(ListView listView) {
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Padding is added here because getListHeight counts only rows and dividers.
        int height = getListHeight(listView) + listView.getPaddingTop() + listView.getPaddingBottom();
        if (params == null) {
            params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        }
        params.height = height;
        listView.setLayoutParams(params);
    }

    /**
     * Shows the popup below the anchor, filling the screen below it.
     */
    public static void showPopupAt(PopupWindow popup, View anchor, int x, int y) {
        Rect visible = new Rect();
        anchor.getGlobalVisibleRect(visible);
        // The height runs from the anchor's visible bottom to the screen bottom: a 1920 px screen
        // and a bottom at 400 give 1520.
        popup.setHeight(anchor.getResources().getDisplayMetrics().heightPixels - visible.bottom);
        popup.showAsDropDown(anchor, x, y);
    }
}
