/*
 * Registers JPush aliases and tags for the logged-in user, each only when the matching notify flag
 * in the user data equals "1".
 */
package com.talravio.school.utils;

import android.content.Context;

import cn.jpush.android.api.JPushInterface;

import com.talravio.school.core.util.Logger;
import com.talravio.school.entity.LoginBean;

import java.util.HashSet;
import java.util.Set;

public class JPushHelper {

    /**
     * 设置打卡通知别名
     * @param ctx 上下文
     */
    public static void setClockAlias(Context ctx, LoginBean user) {
        Logger.debugTagged("JPush", "Set alias in handler.");
        // The alias is "p" followed by the user id, e.g. id 42 gives "p42". The clock flag is read
        // from the user itself.
        if(user != null && user.getId() != null && user.getIs_clock_notify().equals("1")) {
            JPushInterface.setAlias(ctx, 11, "p" + user.getId());
        }
    }

    /**
     * 设置考勤通知别名
     * @param ctx 上下文
     */
    public static void setAttendAlias(Context ctx, LoginBean user) {
        Logger.debugTagged("JPush", "Set alias in handler.");
        // Same alias scheme with prefix "t", but the flag is read from user_info, so user_info
        // must be present. Both alias calls pass the same sequence value 11.
        if(user != null && user.getId() != null && user.getUser_info().getIs_attend_notify().equals("1")) {
            JPushInterface.setAlias(ctx, 11, "t" + user.getId());
        }
    }

    /**
     * 设置学校通知标签
     * @param ctx 上下文
     */
    public static void setSchoolTags(Context ctx, LoginBean user) {
        Logger.debugTagged("JPush", "Set tags in handler.");
        if(user != null && user.getUser_info().getS_id() != null && user.getUser_info().getIs_school_notify().equals("1")) {
            Set<String> tagSet = new HashSet<>();
            tagSet.add("school" + user.getUser_info().getS_id());
            JPushInterface.setTags(ctx, 12, tagSet);
        }
    }

    /**
     * 奖励通知标签
     * @param ctx 上下文
     */
    public static void setAwardTags(Context ctx, LoginBean user) {
        Logger.debugTagged("JPush", "Set tags in handler.");
        // Builds the same "school"+s_id tag as setSchoolTags, but from the user's own s_id and
        // award flag instead of user_info's. Both tag calls pass sequence 12.
        if(user != null && user.getS_id() != null && user.getIs_award_notify().equals("1")) {
            Set<String> tagSet = new HashSet<>();
            tagSet.add("school" + user.getS_id());
            JPushInterface.setTags(ctx, 12, tagSet);
        }
    }
}
