/*
 * Static helpers that write and read UserContact rows in the offline ORMLite database. Each method
 * borrows the OfflineDatabaseHelper from OpenHelperManager, gets the UserContact DAO, runs its
 * work, and releases the helper in a finally block, so every getHelper is paired with one
 * releaseHelper. SQL errors are passed to CyririoErrorHelper and swallowed, so callers get an
 * empty list or null instead of an exception. getUniqueDbUsers lets through the
 * IllegalArgumentException raised for a null or empty input list.
 */
package com.cyririo.android.contacts.model;

import android.content.Context;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.cyririo.android.errors.CyririoErrorHelper;
import com.cyririo.android.offline.OfflineDatabaseHelper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.Callable;

public class UserCache {
	private static final String TAG = UserCache.class.getName();

	/**
	 * Inserts each contact, or updates the row that already has the same Id.
	 */
	public static void addAndReplace(final Context context,
			final Collection<UserContact> userContacts) {

		// get the helper
		OfflineDatabaseHelper dbHelper = OpenHelperManager.getHelper(context, OfflineDatabaseHelper.class);

		try {
			// get the dao
			final Dao<UserContact, Integer> dao = dbHelper.getUserContactDao();

			try {

				// callBatchTasks lets ORMLite apply all the writes as one batch instead of
				// committing row by row. Its signature throws Exception, which is why an inner
				// catch wider than the outer SQLException catch is needed.
				dao.callBatchTasks(new Callable<Object>() {

					@Override
					public Object call() throws Exception {
						for (UserContact userContact : userContacts) {
							dao.createOrUpdate(userContact);
						}
						return null;
					}
				});

			} catch (Exception e) {
                CyririoErrorHelper.logException(e);
			}

		} catch (SQLException e) {
            // Reached when the DAO itself cannot be created.
            CyririoErrorHelper.logException(e);
		} finally {
            OpenHelperManager.releaseHelper();
		}
	}

	/**
	 * Returns the stored copies of the rows whose Id matches any contact in users, not the passed
	 * objects. The result is shorter than the input when some ids are not in the database, and it
	 * is empty when the query fails.
	 */
	public static List<UserContact> getUniqueDbUsers(Context context, List<UserContact> users) throws IllegalArgumentException {

		// Computed before the helper is borrowed, so the IllegalArgumentException for empty input
		// escapes without leaving a helper unreleased.
		Set<Integer> userIds = getUniqueUserIds(users);

		OfflineDatabaseHelper dbHelper = OpenHelperManager.getHelper(context, OfflineDatabaseHelper.class);

		try {
			// get the dao
			Dao<UserContact, Integer> dao = dbHelper.getUserContactDao();

			// query for all users with the given ids
			QueryBuilder<UserContact, Integer> qb = dao.queryBuilder();
			// The IN clause uses the deduplicated ids. Contacts with ids 5, 3, 5 query Id IN (3,
			// 5).
			qb.where().in(UserContact.USER_ID_COLUMN, userIds);
			PreparedQuery<UserContact> pq = qb.prepare();
			return dao.query(pq);

		} catch (SQLException e) {
            CyririoErrorHelper.logException(e);
		} finally {
            OpenHelperManager.releaseHelper();
		}
		
		return new ArrayList<>();
	}

	/**
	 * The TreeMap keys remove duplicate ids and keep them in ascending order. When two contacts
	 * share an id, the later one replaces the earlier as the value, but only the keys are
	 * returned.
	 */
	private static Set<Integer> getUniqueUserIds(List<UserContact> users) throws IllegalArgumentException {

		if (users == null || users.size() == 0) {
			throw new IllegalArgumentException("The list of users is null or empty");
		}

		SortedMap<Integer, UserContact> usersMap = new TreeMap<Integer, UserContact>();

		for (UserContact user : users) {
			usersMap.put(user.getUserId(), user);
		}

		return usersMap.keySet();
	}

	/**
	 * Returns the stored contact with this id, or null when no row matches or the query fails. Id
	 * is the primary key, so the size check tells zero rows from one.
	 */
	public static UserContact getUserByUserId(Context context, int userId) {

		OfflineDatabaseHelper dbHelper = OpenHelperManager.getHelper(context, OfflineDatabaseHelper.class);

		UserContact userContact = null;
		// get the dao and query for the user with the given id
		Dao<UserContact, Integer> dao;
		try {
			dao = dbHelper.getUserContactDao();
			QueryBuilder<UserContact, Integer> qb = dao.queryBuilder();

			// IN with a single value has the same effect as Id = userId.
			qb.where().in(UserContact.USER_ID_COLUMN, userId);
			PreparedQuery<UserContact> pq = qb.prepare();
			List<UserContact> users = dao.query(pq);

			if (users != null && users.size() == 1) {
				userContact = users.get(0);
			}

		} catch (SQLException e) {
            CyririoErrorHelper.logException(e);
		} finally {
            OpenHelperManager.releaseHelper();
		}

		return userContact;

	}

	/**
	 * Does the same lookup as getUserByUserId, but the id arrives as a StringBuilder, which is
	 * passed as the single IN argument.
	 */
	public static UserContact getUserContact(Context context, StringBuilder userId) throws IllegalArgumentException {

		OfflineDatabaseHelper dbHelper = OpenHelperManager.getHelper(context,
				OfflineDatabaseHelper.class);
		UserContact userContact = null;

		try {
			// get the dao
			Dao<UserContact, Integer> dao = dbHelper.getUserContactDao();

			// query for the user with the given id
			QueryBuilder<UserContact, Integer> qb = dao.queryBuilder();
			qb.where().in(UserContact.USER_ID_COLUMN, userId);
			PreparedQuery<UserContact> pq = qb.prepare();

			// The prepared query runs twice, once to test for any match and again to take the
			// first row.
			if (!dao.query(pq).isEmpty()) {
				userContact = dao.query(pq).get(0);
			}
		} catch (SQLException e) {
            CyririoErrorHelper.logException(e);
		} finally {
            OpenHelperManager.releaseHelper();
		}
		// Null when no row matched or a SQL error was logged.
		return userContact;
	}
}
