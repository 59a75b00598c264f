/*
 * Defines the single notifications table with its create and upgrade SQL, taking column names from
 * NotificationEntry, which this class implements.
 */
package com.cyririo.android.provider.notifications;

import android.database.sqlite.SQLiteDatabase;

public class NotificationsTable implements NotificationsProvider.NotificationEntry {

	public static final String NAME = "notification_table";

	/**
	 * type_id is unique with ON CONFLICT REPLACE, so writing a row with an existing type deletes
	 * the old row first; _id has no key constraint.
	 */
	public static final String CREATE = "CREATE TABLE " + NAME + " (" +
			_ID + " INTEGER, " +
			TYPE_ID + " INTEGER, " +
			COUNT + " INTEGER, " +
			"UNIQUE(" + TYPE_ID + ") ON CONFLICT REPLACE" +
			");";

	public static void onCreate(SQLiteDatabase database) {
		database.execSQL(CREATE);
	}

	public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// An upgrade discards all rows rather than migrating them.
		db.execSQL("DROP TABLE IF EXISTS " + NAME);
		onCreate(db);
	}
}
