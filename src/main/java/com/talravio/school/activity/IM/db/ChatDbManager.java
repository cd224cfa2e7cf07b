/*
 * Keeps one SQLiteOpenHelper at a time, named after the signed-in IM user: user u opens u_chat.db,
 * and with nobody signed in, guest_chat.db. getDatabase swaps helpers when the account changes,
 * closing the old one first, and ContactDao and ChatDatabase call it on every access. The three
 * tables are created once per file in onCreate.
 */
package com.talravio.school.activity.IM.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.hyphenate.chat.EMClient;

/**
 * The IM's local database, one per IM account: friends (ContactDao), friend-request notices and
 * their unread count (ChatDatabase).
 */
public class ChatDbManager {

    private static final int VERSION = 1;
    private static ChatDbManager instance;
    private DbHelper helper;

    public static synchronized ChatDbManager getInstance() {
        if (instance == null) instance = new ChatDbManager();
        return instance;
    }

    /** The signed-in account's database, opened on first use. */
    synchronized SQLiteDatabase getDatabase(Context context) {
        String user = EMClient.getInstance().getCurrentUser();
        String name = (user == null ? "guest" : user) + "_chat.db";
        // An account change closes the old file so the next line opens the new account's file.
        if (helper != null && !helper.getDatabaseName().equals(name)) closeDatabase();
        if (helper == null) helper = new DbHelper(context.getApplicationContext(), name);
        // Opening creates the file and runs onCreate the first time; later calls reuse the open
        // database.
        return helper.getWritableDatabase();
    }

    /** Closes the open database (before another account logs in). */
    public synchronized void closeDatabase() {
        if (helper != null) {
            helper.close();
            helper = null;
        }
    }

    private static class DbHelper extends SQLiteOpenHelper {

        DbHelper(Context context, String name) {
            super(context, name, null, VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE contacts (username TEXT PRIMARY KEY, nick TEXT, avatar TEXT, telephone TEXT, user_id TEXT)");
            db.execSQL("CREATE TABLE new_friends_msgs (id INTEGER PRIMARY KEY AUTOINCREMENT, msg_id INTEGER, username TEXT,"
                    + " name TEXT, avatar TEXT, phone TEXT, time INTEGER, status TEXT)");
            // Meant to hold one row; ChatDatabase deletes before each insert.
            db.execSQL("CREATE TABLE unread_count (count INTEGER)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
