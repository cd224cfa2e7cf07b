/*
 * Turns IM events into status-bar notices. onNewMsg posts a notice for an incoming message that
 * opens ChatActivity with its sender, unless that chat is the current chat screen.
 * showNotification posts any text that opens the app's launch screen. Both go through notify,
 * which creates the channel on Android O and later and posts under one fixed id, so a new notice
 * replaces the one still showing. The singleton holds only the application context, which is set
 * again on every getInstance call.
 */
package com.talravio.school.activity.IM.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.hyphenate.chat.EMMessage;
import com.hyphenate.easeui.utils.EaseCommonUtils;
import com.hyphenate.easeui.utils.EaseUserUtils;
import com.talravio.school.R;
import com.talravio.school.activity.IM.ui.ChatActivity;

/**
 * Status-bar notices of IM messages.
 */
public class ImMessageNotifier {

    /**
     * The builder posts to the channel created under this same id, so both uses must keep one
     * value.
     */
    private static final String CHANNEL = "im_messages";
    /**
     * One id for every notice: each notify replaces the notice still showing instead of adding
     * another.
     */
    private static final int NOTIFY_ID = 341;
    private static ImMessageNotifier instance;
    private Context context;

    public static synchronized ImMessageNotifier getInstance(Context context) {
        if (instance == null) instance = new ImMessageNotifier();
        // The application context, not the caller's, so the singleton keeps no activity alive.
        instance.context = context.getApplicationContext();
        return instance;
    }

    /** A message came in: "sender: text", which opens the chat with the sender; none while that chat is open. */
    public void onNewMsg(EMMessage message) {
        String from = message.getFrom();
        // ChatActivity sets instance in initData and clears it only in onDestroy. While that chat
        // is merely paused, its partner's messages still give no notice.
        if (ChatActivity.instance != null && from.equals(ChatActivity.instance.chatUsername)) return;
        String nick = EaseUserUtils.getUserInfo(from).getNick();
        // These are the extras ChatActivity reads: "userId" as the partner and "realName" as the
        // title. No chatType is put, so the chat opens as one-to-one, ChatActivity's default of 1.
        Intent intent = new Intent(context, ChatActivity.class).putExtra("userId", from).putExtra("realName", nick);
        notify(nick + ": " + EaseCommonUtils.getMessageDigest(message, context), intent);
    }

    /** Shows the text; tapping it opens the app. */
    public void showNotification(String text) {
        // getLaunchIntentForPackage can return null; notify then posts a notice with no tap
        // action.
        notify(text, context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
    }

    private void notify(String text, Intent intent) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26. Creating a channel that already exists is
        // accepted, so this runs before every notice.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL,
                    context.getString(R.string.im_notification_channel), NotificationManager.IMPORTANCE_DEFAULT));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(text)
                .setAutoCancel(true);
        if (intent != null) {
            // The activity is started from a notice, outside any activity task, which needs the
            // new-task flag.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Request code 0 with FLAG_UPDATE_CURRENT makes all notices share one PendingIntent
            // whose extras become the newest ones, matching the shared notice id. Android 12 and
            // later require a mutability flag.
            builder.setContentIntent(PendingIntent.getActivity(context, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        manager.notify(NOTIFY_ID, builder.build());
    }
}
