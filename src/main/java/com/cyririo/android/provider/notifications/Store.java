/*
 * Wraps ContentResolver calls to the notifications provider for per-type counts, through one
 * shared instance. A row is keyed by the ordinal of an UpdateType, which fills both _id and
 * type_id, so writes by insert replace the existing row for that type. initialize seeds nine
 * zero-count rows, getInitialized checks that at least nine rows exist, and getNotifications reads
 * all rows back into UpdateTypeCount objects.
 */
package com.cyririo.android.provider.notifications;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import com.cyririo.android.provider.notifications.NotificationsProvider.NotificationEntry;
import com.cyririo.android.server.NewsService;
import com.cyririo.android.server.NewsService.UpdateType;
import com.cyririo.android.server.NewsService.UpdateTypeCount;
import com.cyririo.android.util.Log;

import java.util.ArrayList;

public class Store {
	private static final String TAG = "UpdatesStore";

	private static final Store INSTANCE = new Store();

	public static Store getInstance() {
		return INSTANCE;
	}

	/**
	 * Counts rows through the COUNT(*) projection; a cursor with no first row counts as not
	 * initialized.
	 */
	public Boolean getInitialized(ContentResolver contentResolver){
		String[] selectAll = NotificationsTable.ROW_COUNT_VIEW;
		Cursor cursor = contentResolver.query(NotificationsProvider.CONTENT_URI, selectAll, null, null, null);
		//initialized when the table contains the 9 rows initialize seeds
		boolean initialized = cursor.moveToFirst() && cursor.getInt(0) >= 9;
		cursor.close();
		return initialized;
	}

	public void initialize(ContentResolver contentResolver) {
		ArrayList<UpdateType> types = new ArrayList<NewsService.UpdateType>();

		types.add(UpdateType.NewMessagesCount);
		types.add(UpdateType.NewBulletinsCount);
		types.add(UpdateType.NewMissionsCount);
		types.add(UpdateType.NewProfileCount);
		types.add(UpdateType.NewAwardsCount);
		types.add(UpdateType.NewCertificationsCount);
		types.add(UpdateType.NewSpringshotsCount);
		types.add(UpdateType.NewMissionsForAudit);
		types.add(UpdateType.FriendsRequestsCount);

		// Each insert replaces any existing row for its type, so running this again resets those
		// nine counts to zero.
		for (UpdateType updateType : types) {
			UpdateTypeCount count = new UpdateTypeCount(0, updateType);

			ContentValues contentValue = getContentValues(count);

			contentResolver.insert(NotificationsProvider.CONTENT_URI, contentValue);
		}
	}

	/**
	 * Rows come back ordered by type_id, the provider's default sort; an empty table gives an
	 * empty list and a warning.
	 */
	public ArrayList<UpdateTypeCount> getNotifications(ContentResolver contentResolver) {
		String[] selectAll = NotificationsTable.ALL_COLUMNS;

		Cursor cursor = contentResolver.query(NotificationsProvider.CONTENT_URI, selectAll, null, null, null);
		ArrayList<UpdateTypeCount> updates = new ArrayList<UpdateTypeCount>();

		if (cursor.moveToFirst()) {
			while (!cursor.isAfterLast()) {

				UpdateTypeCount update = getUpdate(cursor);
				updates.add(update);

				cursor.moveToNext();
			}
		} else {
			Log.w(TAG, "Found no updates in the database");
		}
		cursor.close();

		return updates;
	}

	public void updateNotifications(ContentResolver contentResolver, ArrayList<UpdateTypeCount> notifications) {
		for (UpdateTypeCount newNotification : notifications) {

			ContentValues contentValue = getContentValues(newNotification);

			// Insert rather than update, so a type with no row yet gets one and an existing row is
			// replaced.
			contentResolver.insert(NotificationsProvider.CONTENT_URI, contentValue);
		}
	}

	public void updateNotificationCount(ContentResolver contentResolver, UpdateTypeCount newNotification) {

		// Selects by ordinal; unlike updateNotifications, this changes nothing when the type has
		// no row yet.
		String where = NotificationEntry.TYPE_ID + " = " + newNotification.getType().ordinal();

		ContentValues contentValue = getContentValues(newNotification);

		contentResolver.update(NotificationsProvider.CONTENT_URI, contentValue, where, null);
	}

	private ContentValues getContentValues(UpdateTypeCount count) {
		ContentValues values = new ContentValues();
		// _id is set to the ordinal too, so the URI returned by insert ends in the type number,
		// e.g. ordinal 2 gives notifications/2.
		values.put(NotificationEntry._ID, count.getType().ordinal());
		values.put(NotificationEntry.TYPE_ID, count.getType().ordinal());
		values.put(NotificationEntry.COUNT, count.getCount());

		return values;
	}

	private UpdateTypeCount getUpdate(Cursor cursor) {
		// Positions 1 and 2 assume the ALL_COLUMNS projection used by getNotifications.
		int typeId     = cursor.getInt(1);
		int countValue = cursor.getInt(2);

		return new UpdateTypeCount(countValue, typeId);
	}
}
