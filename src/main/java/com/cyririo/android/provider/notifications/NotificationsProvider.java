/*
 * Exposes the notification counts table through a content provider that answers three URI shapes:
 * the whole list, one row by _id, and rows by type_id. Delete, query and update each match the
 * URI, turn an id or type segment into a literal equality clause, AND it with any caller clause,
 * and run against the database helper built in onCreate. Insert accepts only the list URI and
 * replaces any row with the same type. Writes that change rows notify the resolver, so cursors
 * returned by query, which watch their URI, can reload.
 */
package com.cyririo.android.provider.notifications;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.cyririo.android.errors.CyririoErrorHelper;

public class NotificationsProvider extends ContentProvider {
	private static final int NOTIFICATION_LIST = 1;
	private static final int NOTIFICATION_ID = 2;
	private static final int NOTIFICATION_TYPE = 3;

	/**
	 * Column names, MIME types and paths shared by the provider, by NotificationsTable (which
	 * implements this interface) and by callers.
	 */
	public interface NotificationEntry extends BaseColumns {
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/" + "vnd.cyririo.notifications";
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/" + "vnd.cyririo.notifications";
		public static final String CONTENT_PATH = "notifications";
		public static final String NOTIFICATION_TYPE_PATH = "/type";
		public static final String TYPE_ID = "type_id";
		public static final String COUNT = "count";
		public static final String SORT_ORDER_DEFAULT = TYPE_ID + " ASC";
		/**
		 * Order matters: Store reads type_id and count by positions 1 and 2 of this projection.
		 */
		public static final String[] ALL_COLUMNS = { _ID, TYPE_ID, COUNT };
		/**
		 * Projection that returns one row whose count column holds the number of table rows; Store
		 * uses it to check seeding.
		 */
		public static final String[] ROW_COUNT_VIEW = new String[]{"COUNT(*) AS " +COUNT};
	}

	private NotificationDatabaseHelper databaseHelper;

	private static final String AUTHORITY = "com.cyririo.android.provider.notifications";

	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + NotificationEntry.CONTENT_PATH);

	/**
	 * Base for type lookups; append a type number, e.g. .../notifications/type/3, to reach the
	 * NOTIFICATION_TYPE match.
	 */
	public static final Uri TYPE_URI = Uri.parse("content://" + AUTHORITY + "/" + NotificationEntry.CONTENT_PATH + NotificationEntry.NOTIFICATION_TYPE_PATH);

	private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		URI_MATCHER.addURI(AUTHORITY, NotificationEntry.CONTENT_PATH, NOTIFICATION_LIST);
		// # matches only digits, so the last segment spliced into SQL below is always numeric.
		URI_MATCHER.addURI(AUTHORITY, NotificationEntry.CONTENT_PATH + "/#", NOTIFICATION_ID);
		// e.g. notifications/type/3 selects rows whose type_id is 3. "type" is not numeric, so it
		// never matches the id pattern.
		URI_MATCHER.addURI(AUTHORITY, NotificationEntry.CONTENT_PATH + NotificationEntry.NOTIFICATION_TYPE_PATH + "/#", NOTIFICATION_TYPE);
	}
	
	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {
		int deletionCount;

		SQLiteDatabase wuDatabase = databaseHelper.getWritableDatabase();

		switch (URI_MATCHER.match(uri)) {
			case NOTIFICATION_LIST:
				deletionCount = wuDatabase.delete(NotificationsTable.NAME, where, whereArgs);
				break;
			case NOTIFICATION_ID:
				// Caller whereArgs bind only to placeholders in their own clause, since the id
				// part is written in literally; e.g. notifications/7 with where "count > ?"
				// becomes "_id = 7 AND count > ?".
				String updateIdWhere = NotificationEntry._ID + " = " + uri.getLastPathSegment();

				if (!TextUtils.isEmpty(where)) {
					updateIdWhere += " AND " + where;
				}

				deletionCount = wuDatabase.delete(NotificationsTable.NAME, updateIdWhere, whereArgs);
				break;
				
			case NOTIFICATION_TYPE:
				String updateTypeWhere = NotificationEntry.TYPE_ID + " = " + uri.getLastPathSegment();

				if (!TextUtils.isEmpty(where)) {
					updateTypeWhere += " AND " + where;
				}

				deletionCount = wuDatabase.delete(NotificationsTable.NAME, updateTypeWhere, whereArgs);
				break;
				

			default:
				throw new IllegalArgumentException("Unsupported URI: " + uri);
		}

		// Observers are told only when rows were actually removed.
		if (deletionCount > 0) {
			getContext().getContentResolver().notifyChange(uri, null);
		}

		return deletionCount;
	}

	@Override
	public String getType(Uri uri) {
		switch (URI_MATCHER.match(uri)) {
			case NOTIFICATION_LIST:  return NotificationEntry.CONTENT_TYPE;
			case NOTIFICATION_ID:    return NotificationEntry.CONTENT_ITEM_TYPE;
			// A type URI is reported as a single item, since type_id is unique in the table.
			case NOTIFICATION_TYPE:  return NotificationEntry.CONTENT_ITEM_TYPE;

			default: throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		if (URI_MATCHER.match(uri) != NOTIFICATION_LIST) {
			throw new IllegalArgumentException("Unsupported Uri for insertion: " + uri);
		}

		// CONFLICT_REPLACE, together with the table's unique type_id, overwrites an existing row
		// for the same type instead of failing.
		long id = databaseHelper.getWritableDatabase().insertWithOnConflict(
				NotificationsTable.NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
		if (id > 0) {
			// The returned URI uses the _id from the values, not the row id from SQLite; values
			// must hold _ID, or getAsInteger returns null and unboxing throws.
			Uri itemUri = ContentUris.withAppendedId(uri, values.getAsInteger(NotificationEntry._ID));
			getContext().getContentResolver().notifyChange(itemUri, null);
			return itemUri;
		} else if(id == -1) {
			// -1 is SQLite's failure result; it is logged and then falls through to the exception
			// below, as does any other non-positive id.
			CyririoErrorHelper.logMessage("NotificationProvider", "Error at inserting");
		}

		throw new SQLException("Problem while inserting into " + NotificationEntry.ALL_COLUMNS + ", uri: " + uri);
	}

	@Override
	public boolean onCreate() {
		// Only builds the helper; the database itself is opened by the first getReadableDatabase
		// or getWritableDatabase call.
		databaseHelper = new NotificationDatabaseHelper(getContext());

		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteDatabase wuDatabase = databaseHelper.getReadableDatabase();
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		queryBuilder.setTables(NotificationsTable.NAME);

		// if a sort order was not specified then sort by type
		String orderBy = TextUtils.isEmpty(sortOrder) ? NotificationEntry.SORT_ORDER_DEFAULT : sortOrder;

		// if an id or a type was specified then restrict the query to the matching rows
		switch (URI_MATCHER.match(uri)) {
			case NOTIFICATION_LIST:
				break;
			case NOTIFICATION_ID:
				// The builder ANDs this with the caller's selection, so rows must satisfy both.
				queryBuilder.appendWhere(NotificationEntry._ID + " = " + uri.getLastPathSegment());
				break;
			case NOTIFICATION_TYPE:
				queryBuilder.appendWhere(NotificationEntry.TYPE_ID + " = " + uri.getLastPathSegment());
				break;
			default:
				throw new IllegalArgumentException("Unsupported URI: " + uri);
		}

		// now run the query.
		Cursor cursor = queryBuilder.query(wuDatabase, projection, selection, selectionArgs, null, null, orderBy);
		// Lets the returned cursor watch this URI, so the notifyChange calls in insert, update and
		// delete can signal it to reload.
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int updateCount = 0;
		SQLiteDatabase messageDatabase = databaseHelper.getWritableDatabase();

		switch (URI_MATCHER.match(uri)) {
			case NOTIFICATION_LIST:
				updateCount = messageDatabase.update(NotificationsTable.NAME, values, selection, selectionArgs);
				break;
			case NOTIFICATION_ID:
				// Same composition as in delete: the id clause first, then the caller's selection
				// with its own args.
				String updateIdWhere = NotificationEntry._ID + " = " + uri.getLastPathSegment();

				if (!TextUtils.isEmpty(selection)) {
					updateIdWhere += " AND " + selection;
				}

				updateCount = messageDatabase.update(NotificationsTable.NAME, values, updateIdWhere, selectionArgs);
				break;

			case NOTIFICATION_TYPE:
				String updateWhere = NotificationEntry.TYPE_ID + " = " + uri.getLastPathSegment();

				if (!TextUtils.isEmpty(selection)) {
					updateWhere += " AND " + selection;
				}

				updateCount = messageDatabase.update(NotificationsTable.NAME, values, updateWhere, selectionArgs);
				break;

			default:
				throw new IllegalArgumentException("Unsupported URI: " + uri);
		}

		// Notification goes to the URI as passed, so an update through the list URI with a type
		// clause notifies the list URI.
		if (updateCount > 0) {
			getContext().getContentResolver().notifyChange(uri, null);
		}

		return updateCount;
	}
}
