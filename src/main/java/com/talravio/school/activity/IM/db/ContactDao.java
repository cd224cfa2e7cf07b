/*
 * Reads and writes the contacts table of the signed-in account's database through ChatDbManager.
 * saveContactList replaces the whole table in one transaction, getContactMap rebuilds EaseUser
 * objects keyed by user name, and deleteContact drops one row.
 */
package com.talravio.school.activity.IM.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.hyphenate.easeui.domain.EaseUser;
import com.hyphenate.easeui.utils.EaseCommonUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The signed-in user's friends as kept on this device.
 */
public class ContactDao {

    private final Context context;

    public ContactDao(Context context) {
        this.context = context;
    }

    /** Replaces the kept friends with these. */
    public void saveContactList(List<EaseUser> contacts) {
        SQLiteDatabase db = ChatDbManager.getInstance().getDatabase(context);
        // If any step throws, endTransaction runs without setTransactionSuccessful and rolls back,
        // so the old rows stay.
        db.beginTransaction();
        try {
            // Clearing first makes the given list the full stored set; an empty list leaves the
            // table empty.
            db.delete("contacts", null, null);
            for (EaseUser user : contacts) {
                ContentValues values = new ContentValues();
                values.put("username", user.getUsername());
                values.put("nick", user.getNick());
                values.put("avatar", user.getAvatar());
                values.put("telephone", user.getTelephone());
                values.put("user_id", user.getId());
                // With CONFLICT_REPLACE, a user name listed twice keeps its last entry instead of
                // failing the primary key.
                db.insertWithOnConflict("contacts", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** The kept friends by user name. */
    public Map<String, EaseUser> getContactMap() {
        Map<String, EaseUser> contacts = new HashMap<String, EaseUser>();
        Cursor cursor = ChatDbManager.getInstance().getDatabase(context).query("contacts",
                new String[] {"username", "nick", "avatar", "telephone", "user_id"}, null, null, null, null, null);
        try {
            while (cursor.moveToNext()) {
                EaseUser user = new EaseUser(cursor.getString(0));
                user.setNick(cursor.getString(1));
                user.setAvatar(cursor.getString(2));
                user.setTelephone(cursor.getString(3));
                user.setId(cursor.getString(4));
                // The initial letter has no column, so it is derived again on every load.
                EaseCommonUtils.setUserInitialLetter(user);
                contacts.put(user.getUsername(), user);
            }
        } finally {
            cursor.close();
        }
        return contacts;
    }

    public void deleteContact(String username) {
        // Removes only the device row; ImManager's in-memory friends are untouched.
        ChatDbManager.getInstance().getDatabase(context).delete("contacts", "username = ?", new String[] {username});
    }
}
