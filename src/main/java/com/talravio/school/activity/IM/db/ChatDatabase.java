/*
 * Data access on the per-account database from ChatDbManager: inserts and deletes friend-request
 * rows in new_friends_msgs and keeps a single-row count in unread_count. Every call fetches the
 * database anew, so it follows whichever IM account is signed in.
 */
package com.talravio.school.activity.IM.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.talravio.school.activity.IM.domain.ChatMessage;

/**
 * Friend-request notices received on this device and the count of those not yet seen.
 */
public class ChatDatabase {

    private final Context context;

    public ChatDatabase(Context context) {
        this.context = context;
    }

    private SQLiteDatabase db() {
        return ChatDbManager.getInstance().getDatabase(context);
    }

    public void saveMessage(ChatMessage message) {
        ContentValues values = new ContentValues();
        values.put("msg_id", message.getId());
        values.put("username", message.getFrom());
        values.put("name", message.getName());
        values.put("avatar", message.getAvatar());
        values.put("phone", message.getPhone());
        values.put("time", message.getTime());
        // Stored as the enum constant's name, or null when no status is set.
        values.put("status", message.getStatus() == null ? null : message.getStatus().name());
        // A plain insert, so saving the same message twice adds two rows.
        db().insert("new_friends_msgs", null, values);
    }

    /** Deletes the notices from this user. */
    public void deleteMessage(String username) {
        db().delete("new_friends_msgs", "username = ?", new String[] {username});
    }

    public int getUnreadCount() {
        Cursor cursor = db().rawQuery("SELECT count FROM unread_count", null);
        try {
            // Returns 0 when the table has no row yet.
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }

    public void setUnreadCount(int count) {
        SQLiteDatabase db = db();
        // Delete then insert keeps at most one row; the two steps are not wrapped in a
        // transaction.
        db.delete("unread_count", null, null);
        ContentValues values = new ContentValues();
        values.put("count", count);
        db.insert("unread_count", null, values);
    }
}
