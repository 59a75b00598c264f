/*
 * Opens the notifications SQLite database at schema version 1 and hands table creation and
 * upgrades to NotificationsTable, so the schema is defined in one place.
 */
package com.cyririo.android.provider.notifications;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class NotificationDatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "notifications.db";
    /**
     * Raising this makes onUpgrade run, which drops and recreates the table, so every stored count
     * is lost.
     */
    private static final int DATABASE_VERSION = 1;

    public NotificationDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        NotificationsTable.onCreate(database);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        NotificationsTable.onUpgrade(db, oldVersion, newVersion);
    }
}
