/*
 * Builds TitleBar instances that share one layout: a back image on the left, a text-only centre
 * title, and optionally an icon or a text button on the right. Three base builders differ only in
 * the right side. The per-screen methods below look up a string resource for the title and
 * delegate to one of them. Every builder ends its setter chain with apply(), and the caller
 * receives the configured bar.
 */
package com.talravio.school.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.widget.RelativeLayout;

import com.talravio.school.R;
import com.talravio.school.view.title.TitleBar;

/**
 * Silences the lint check for passing a color resource id where a color is expected; callers such
 * as createExamDetailTitle pass R.color.blue_36 as buttonTextColor.
 */
@SuppressLint("ResourceAsColor")
public class TitleBarHelper {

    /**
     * Variant with an image on the right, such as add_icon for the task and leave lists or
     * date_icon for notifications; rightIcon is a drawable resource id.
     */
    public static TitleBar createTitleBar(final Activity activity, final String title, final int rightIcon) {
        TitleBar titleBar = new TitleBar(activity);
        titleBar.setLeftVisible(true)
                .setCenterVisible(true)
                .setLeftMode(TitleBar.LeftMode.SHOW_LEFT_IMAGE)
                .setLeftClickable(true)
                .setLeftIcon(R.drawable.pub_title_back_press)
                .setCenterImageVisible(false)
                .setCenterVisible(true)
                .setCenterMode(TitleBar.CenterMode.ONLY_TEXT)
                .setCenterText(title)
                .setRightClickable(true)
                .setRightVisible(true)
                .setRightIcon(rightIcon).apply();
        return titleBar;
    }

    /**
     * Delegates with a null layout, so the bar is built with the activity-only TitleBar
     * constructor.
     */
    public static TitleBar createTitleBarWithButton(final Activity activity, final String title,
                                                    final String buttonText, final int buttonTextColor) {
        return createTitleBarInLayout(activity, null, title, buttonText, buttonTextColor);
    }

    /*在布局中创建TitleBar*/
    public static TitleBar createTitleBarInLayout(final Activity activity, RelativeLayout layout, final String title,
                                             final String buttonText, final int buttonTextColor) {
        TitleBar titleBar;
        // With no layout, the bar is created from the activity alone; otherwise the two-argument
        // constructor receives the given RelativeLayout.
        if(layout == null) {
            titleBar = new TitleBar(activity);
        } else {
            titleBar = new TitleBar(activity, layout);
        }
        // Same left and centre setup as createTitleBar, but the right side carries buttonText in
        // buttonTextColor instead of an icon.
        titleBar.setLeftVisible(true)
                .setCenterVisible(true)
                .setLeftMode(TitleBar.LeftMode.SHOW_LEFT_IMAGE)
                .setLeftClickable(true)
                .setLeftIcon(R.drawable.pub_title_back_press)
                .setCenterImageVisible(false)
                .setCenterVisible(true)
                .setCenterMode(TitleBar.CenterMode.ONLY_TEXT)
                .setCenterText(title)
                .setRightClickable(true)
                .setRightVisible(true)
                .setRightText(buttonText)
                .setRightTextColor(buttonTextColor)
                .apply();
        return titleBar;
    }

    /**
     * Leaves the right side untouched, so its visibility and content stay at TitleBar's defaults.
     */
    public static TitleBar createPlainTitleBar(final Activity activity, final String title) {
        TitleBar titleBar = new TitleBar(activity);
        titleBar.setLeftVisible(true)
                .setCenterVisible(true)
                .setLeftMode(TitleBar.LeftMode.SHOW_LEFT_IMAGE)
                .setLeftClickable(true)
                .setLeftIcon(R.drawable.pub_title_back_press)
                .setCenterImageVisible(false)
                .setCenterVisible(true)
                .setCenterMode(TitleBar.CenterMode.ONLY_TEXT)
                .setCenterText(title)
                .apply();
        return titleBar;
    }

    // 以下方法为各页面标题栏的简便创建方法

    public static TitleBar createMyInfoTitle(final Activity context) {
        // Per-screen titles read their text from the activity's string resources, so the title
        // follows the app's current locale.
        return createPlainTitleBar(context, context.getString(R.string.my_person_info));
    }

    public static TitleBar createAboutUsTitle(final Activity context) {
        return createPlainTitleBar(context, context.getString(R.string.my_about_us));
    }

    public static TitleBar createVersionTitle(final Activity context) {
        return createPlainTitleBar(context, context.getString(R.string.my_version_statement));
    }

    public static TitleBar createBindChildTitle(final Activity context) {
        return createPlainTitleBar(context, context.getString(R.string.my_bind_child));
    }

    public static TitleBar createAddLeaveTitle(final Activity context) {
        return createPlainTitleBar(context, context.getString(R.string.add_leave_title));
    }

    public static TitleBar createLeaveDetailTitle(final Activity context) {
        return createPlainTitleBar(context, context.getString(R.string.leave_detail_title));
    }

    public static TitleBar createTaskTitle(final Activity context) {
        // The task list uses the icon variant with add_icon, as does createLeaveTitle.
        return createTitleBar(context, context.getString(R.string.task_title), R.drawable.add_icon);
    }

    public static TitleBar createTaskAddTitle(final Activity context) {
        return createPlainTitleBar(context, context.getString(R.string.task_add_title));
    }

    public static TitleBar createSettingTitle(final Activity context) {
        return createPlainTitleBar(context, context.getString(R.string.my_setting));
    }

    public static TitleBar createExamTitle(final Activity context) {
        return createPlainTitleBar(context, context.getString(R.string.exam_title));
    }

    public static TitleBar createExamDetailTitle(final Activity context) {
        // Text-button variant: the right side shows the exam_detail_a_key_send string in blue_36.
        return createTitleBarWithButton(context, context.getString(R.string.exam_detail_title), context.getString(R.string.exam_detail_a_key_send), R.color.blue_36);
    }

    public static TitleBar createTimetableThisClassTitle(final Activity context) {
        // The two timetable titles swap strings: this one's title is timetable_this_class and its
        // button reads timetable_my_class, and createTimetableMyClassTitle does the reverse.
        return createTitleBarWithButton(context, context.getString(R.string.timetable_this_class), context.getString(R.string.timetable_my_class), R.color.blue_36);
    }

    public static TitleBar createTimetableMyClassTitle(final Activity context) {
        return createTitleBarWithButton(context, context.getString(R.string.timetable_my_class), context.getString(R.string.timetable_this_class), R.color.blue_36);
    }

    public static TitleBar createDutyTitle(final Activity context) {
        // The duty screen's button uses duty_manage; the add-duty screen below uses the shared
        // public_confirm text instead.
        return createTitleBarWithButton(context, context.getString(R.string.duty_title), context.getString(R.string.duty_manage), R.color.blue_36);
    }

    public static TitleBar createDutyAddTitle(final Activity context) {
        return createTitleBarWithButton(context, context.getString(R.string.duty_add_title), context.getString(R.string.public_confirm), R.color.blue_36);
    }

    public static TitleBar createBindKidsTitle(final Activity context) {
        // Kids list title with a bind_kids_title button on the right.
        return createTitleBarWithButton(context, context.getString(R.string.my_kids_title), context.getString(R.string.bind_kids_title), R.color.blue_36);
    }

    public static TitleBar createLeaveTitle(final Activity context) {
        return createTitleBar(context, context.getString(R.string.leave_title), R.drawable.add_icon);
    }

    public static TitleBar createConfirmTitle(final Activity context, String title) {
        // Generic confirm bar: the caller supplies the title text directly rather than a resource.
        return createTitleBarWithButton(context, title, context.getString(R.string.public_confirm), R.color.blue_36);
    }

    public static TitleBar createNotifyTitle(final Activity context) {
        // The notification list uses the icon variant with date_icon on the right.
        return createTitleBar(context, context.getString(R.string.notify_title), R.drawable.date_icon);
    }

    public static TitleBar createNotifyDetailTitle(final Activity context) {
        return createPlainTitleBar(context, context.getString(R.string.notify_detail_title));
    }

    public static TitleBar createAddFriendTitle(final Activity context) {
        return createPlainTitleBar(context, context.getString(R.string.add_friend_title));
    }

    public static TitleBar createSearchTitle(final Activity context) {
        return createPlainTitleBar(context, context.getString(R.string.search));
    }

    public static TitleBar createNewFriendTitle(final Activity context) {
        return createPlainTitleBar(context, context.getString(R.string.new_friend_title));
    }

    public static TitleBar createNewGroupTitle(final Activity context) {
        return createPlainTitleBar(context, context.getString(R.string.new_group_title));
    }

    public static TitleBar createPickFriendTitle(final Activity context) {
        return createPlainTitleBar(context, context.getString(R.string.new_group_pick_friend_title));
    }

    public static TitleBar createMyGroupsTitle(final Activity context) {
        return createPlainTitleBar(context, context.getString(R.string.my_groups_title));
    }

    public static TitleBar createEmptyTitle(final Activity context) {
        // Passes an empty string, so the centre shows no text while the back button still appears.
        return createPlainTitleBar(context, "");
    }

}
