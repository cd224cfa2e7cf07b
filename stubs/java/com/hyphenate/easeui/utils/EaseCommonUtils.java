// Stand-in for the IM UI kit's EaseCommonUtils: contact initials, the top activity, message digests.
package com.hyphenate.easeui.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.icu.text.Transliterator;

import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;
import com.hyphenate.easeui.EaseUI;
import com.hyphenate.easeui.domain.EaseUser;

import java.util.List;

public class EaseCommonUtils {

    private static Transliterator toLatin;

    /** Sets the letter a contact is listed under: the first letter of its nick (Chinese read as pinyin), else "#". */
    public static void setUserInitialLetter(EaseUser user) {
        String name = user.getNick();
        String letter = "#";
        if (name != null && !name.isEmpty()) {
            String first = name.substring(0, 1);
            try {
                synchronized (EaseCommonUtils.class) {
                    if (toLatin == null) {
                        toLatin = Transliterator.getInstance("Han-Latin; Latin-ASCII");
                    }
                    first = toLatin.transliterate(first);
                }
            } catch (RuntimeException e) {
                // no transliteration: only Latin letters get one
            }
            char c = first.isEmpty() ? '#' : Character.toUpperCase(first.charAt(0));
            if (c >= 'A' && c <= 'Z') {
                letter = String.valueOf(c);
            }
        }
        user.setInitialLetter(letter);
    }

    /** Class name of the activity on top ("" when unknown). EaseUI.init makes it follow the app's activities. */
    public static String getTopActivity(Context context) {
        String top = EaseUI.getInstance().getTopActivity();
        if (top != null) {
            return top;
        }
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = manager == null ? null : manager.getRunningTasks(1);
        if (tasks == null || tasks.isEmpty() || tasks.get(0).topActivity == null) {
            return "";
        }
        return tasks.get(0).topActivity.getClassName();
    }

    /** The text a list shows for a message (its text; other kinds show nothing). */
    public static String getMessageDigest(EMMessage message, Context context) {
        // Non-text messages give "" here, while the kit's version returns a placeholder string for
        // images, voice, video, location and files.
        if (message != null && message.getBody() instanceof EMTextMessageBody) {
            String text = ((EMTextMessageBody) message.getBody()).getMessage();
            return text == null ? "" : text;
        }
        return "";
    }
}
