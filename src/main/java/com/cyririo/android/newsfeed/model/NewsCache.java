package com.cyririo.android.newsfeed.model;

import android.content.Context;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.cyririo.android.contacts.model.UserCache;
import com.cyririo.android.contacts.model.UserContact;
import com.cyririo.android.errors.CyririoErrorHelper;
import com.cyririo.android.offline.OfflineDatabaseHelper;
import com.cyririo.android.util.Log;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The newsfeed cache database management object
 * 
 */
public class NewsCache {

	public static final String NEWS_CACHE = "NEWS_CACHE";

	/**
	 * Adds a list of posts to the local cache. If a post already exists, this
	 * method replaces it
	 * 
	 * @param listPosts
	 *            the list to add the cache
	 */
	public static void addAll(Context context,
			List<NewsPost> listPosts) {
		// A null or empty list returns before any database work, so no users are written and no
		// time is logged.
		if (listPosts == null || listPosts.size() == 0) {
			return;
		}

		Date before = new Date();
		// Try to make the users unique for better performance
		ArrayList<UserContact> listUsers = new ArrayList<UserContact>(
				listPosts.size());
		for (NewsPost post : listPosts) {
			listUsers.add(post.getUser());
		}

		// Add the users to the db cache and get the unique list
		UserCache.addAndReplace(context, listUsers);		
		// Users are written before any post so that each post can point at the stored user row.
		// Posts are matched to those rows by user id below.
		List<UserContact> listDbUsers = UserCache.getUniqueDbUsers(context, listUsers);

		// Process the posts, replacing user refs with db refs from the
		// newly
		// added users
		for (NewsPost post : listPosts) {
			// A post whose user id is not in listDbUsers keeps the user object it arrived with and
			// is still saved.
			for (UserContact dbUser : listDbUsers) {
				if (post.getUser().getUserId() == dbUser.getUserId()) {
					post.setUser(dbUser);
					break;
				}
			}

			// Add the post to the table
			NewsCache.addNewsPost(context, post);
		}

		Date after = new Date();
		Log.d(NEWS_CACHE, "Cache insertion duration (ms): "
				+ (after.getTime() - before.getTime()));
	}

	/**
	 * Adds a post to the local cache. If a post already exists, this
	 * method replaces it
	 * 
	 * @param newsPost
	 *            the post to add to the cache
	 */
	public static void addNewsPost(Context context, NewsPost newsPost) {
		// Every getHelper here is paired with releaseHelper in the finally block.
		// OpenHelperManager counts these calls, and an unmatched call keeps the helper open.
		OfflineDatabaseHelper offlineDbHelper = OpenHelperManager
				.getHelper(context, OfflineDatabaseHelper.class);

		try {
			Dao<NewsPost, Integer> newsPostDao = offlineDbHelper
					.getDao(NewsPost.class);
			
			// createOrUpdate keys on the newsPostId primary key. An existing row is overwritten in
			// full; otherwise a new row is inserted. Each call takes and releases the helper on
			// its own, so addAll does this once per post.
			newsPostDao.createOrUpdate(newsPost);
		} catch (SQLException e) {
			// SQL errors are logged and swallowed, so callers get no signal that the post was not
			// stored.
			CyririoErrorHelper.logException("SQL exception in News DB ", e);
		} finally {
			OpenHelperManager.releaseHelper();
		}
	}

	/**
	 * Gets all the posts from the local cache
	 * 
	 * @param context
	 *            the context so we can open the DB
	 * @return all cached posts
	 */
	public static List<NewsPost> getAll(Context context) {
		OfflineDatabaseHelper offlineDbHelper = OpenHelperManager
				.getHelper(context, OfflineDatabaseHelper.class);

		try {
			Dao<NewsPost, Integer> newsPostDao = offlineDbHelper
					.getNewsPostDao();
			// Order by date, newest first
			QueryBuilder<NewsPost, Integer> queryBuilder = newsPostDao
					.queryBuilder();
			queryBuilder.orderBy(NewsPost.DATE_COLUMN, false);
			PreparedQuery<NewsPost> preparedQuery = queryBuilder.prepare();

			return newsPostDao.query(preparedQuery);
		} catch (SQLException e) {
			CyririoErrorHelper.logException(e);
		} finally {
			OpenHelperManager.releaseHelper();
		}
		
		// Reached only after an SQL error, so an empty result cannot be told apart from a failed
		// query.
		return new ArrayList<NewsPost>();
	}

	/**
	 * Gets all the private posts from the local cache
	 * 
	 * @param context
	 *            the context so we can open the DB
	 * @return all the private posts 
	 */
	public static List<NewsPost> getAllPrivate(Context context) {
		List<NewsPost> listAll = getAll(context);
		ArrayList<NewsPost> listPrivate = new ArrayList<NewsPost>(
				listAll.size());

		for (NewsPost post : listAll) {
			// Filtering happens in memory after every row is loaded, and the newest-first order
			// from getAll is kept.
			if (post.isPrivate()) {
				listPrivate.add(post);
			}
		}

		return listPrivate;
	}	
	
	/**
	 * Gets a post by id
	 * 
	 * @param context
	 *            the context so we can open the DB
	 * @param id
	 *            the post id
	 * @return the cached post, or null if not found
	 */
	public static NewsPost getById(Context context, int id) {
		OfflineDatabaseHelper offlineDbHelper = OpenHelperManager
				.getHelper(context, OfflineDatabaseHelper.class);

		try {
			Dao<NewsPost, Integer> newsPostDao = offlineDbHelper
					.getNewsPostDao();

			// Now query using the id column
			QueryBuilder<NewsPost, Integer> queryBuilder = newsPostDao
					.queryBuilder();
			queryBuilder.where().eq(NewsPost.NEWS_POST_ID, id);
			PreparedQuery<NewsPost> preparedQuery = queryBuilder.prepare();

			List<NewsPost> postList = newsPostDao.query(preparedQuery);
			// Since newsPostId is the primary key, at most one row matches. Zero rows or an error
			// yields null.
			if (postList != null && postList.size() == 1) {
				return postList.get(0);
			}
		} catch (SQLException e) {
			CyririoErrorHelper.logException(e);
		} finally {
			OpenHelperManager.releaseHelper();
		}

		return null;
	}

	/**
	 * Deletes all published or private posts from the cache
	 * 
	 * @param context
	 *            the context so we can open the DB
	 * @param isOnlyPrivate
	 *            set to true if you want to delete only the private posts
	 */
	public static void deleteAll(Context context, boolean isOnlyPrivate) {
		OfflineDatabaseHelper offlineDbHelper = OpenHelperManager
				.getHelper(context, OfflineDatabaseHelper.class);

		try {
			Dao<NewsPost, Integer> dao = offlineDbHelper.getNewsPostDao();

			DeleteBuilder<NewsPost, Integer> deleteBuilder = dao
					.deleteBuilder();

			// With no where clause, the delete removes every row in the table, private or not.
			if (isOnlyPrivate) {
				deleteBuilder.where().eq(NewsPost.IS_PRIVATE_COLUMN, true);
				deleteBuilder.delete();
			} else {
				deleteBuilder.delete();
			}
		} catch (SQLException e) {
			CyririoErrorHelper.logException(e);
		} finally {
			OpenHelperManager.releaseHelper();
		}

		Log.d(NEWS_CACHE, "Deleted the entire cache");
	}

	/**
	 * Deletes the post with the specified id
	 * 
	 * @param context
	 *            the context so we can open the DB
	 * @param id
	 *            the post id
	 */
	public static void deleteById(Context context, int id) {
		OfflineDatabaseHelper offlineDbHelper = OpenHelperManager
				.getHelper(context, OfflineDatabaseHelper.class);

		try {
			Dao<NewsPost, Integer> dao = offlineDbHelper.getNewsPostDao();

			DeleteBuilder<NewsPost, Integer> deleteBuilder = dao
					.deleteBuilder();
			deleteBuilder.where().eq(NewsPost.NEWS_POST_ID, id);
			deleteBuilder.delete();
		} catch (SQLException e) {
			CyririoErrorHelper.logException(e);
		} finally {
			OpenHelperManager.releaseHelper();
		}

		Log.d(NEWS_CACHE, "Deleted post with id " + id);
	}

	/**
	 * Updates the entire shot in the cache. If not found, it inserts the shot
	 * 
	 * @param context
	 *            the context so we can open the DB
	 * @param newsPost
	 *            the post to update
	 */
	public static void update(Context context, NewsPost newsPost) {
		if (newsPost == null) {
			// Unlike the other methods, a null post throws instead of being ignored.
			throw new IllegalArgumentException("The supplied news post is null");
		}

		// Update the post or insert
		NewsCache.addNewsPost(context, newsPost);
		Log.d(NEWS_CACHE, "Update: updated news post " + newsPost.getHtmlCode());
	}

	/**
	 * Updates the number of post likes in the cache
	 * 
	 * @param context
	 *            the context so we can open the DB
	 * @param id
	 *            the post id
	 * @param delta
	 *            the delta to add to the number of previous likes (+1 or -1)
	 * @param updateUserFlag
	 *            set to true if we need to update flag for the current user,
	 *            false otherwise
	 */
	public static void updateLikes(Context context, int id, int delta,
			boolean updateUserFlag) {
		// getById takes and releases its own helper, so the row is read before the helper below is
		// acquired.
		NewsPost newsPost = getById(context, id);
		if (newsPost == null) {
			CyririoErrorHelper.logException("Cannot cache newsfeed",
					new IllegalArgumentException("No news post with id " + id));
			// A missing post is logged and nothing is written.
			return;
		}

		OfflineDatabaseHelper offlineDbHelper = OpenHelperManager
				.getHelper(context, OfflineDatabaseHelper.class);

		try {
			Dao<NewsPost, Integer> dao = offlineDbHelper.getNewsPostDao();

			UpdateBuilder<NewsPost, Integer> updateBuilder = dao
					.updateBuilder();
			updateBuilder.updateColumnValue(NewsPost.LIKES_COLUMN,
					newsPost.getLikes() + delta);
			if (updateUserFlag) {
				// Only a delta of exactly 1 marks the post as liked. A delta of -1, or any other
				// value, clears the flag.
				updateBuilder.updateColumnValue(NewsPost.LIKED_BY_ME_COLUMN,
						delta == 1);
			}

			// Set the where clause
			updateBuilder.where().eq(NewsPost.NEWS_POST_ID, id);

			updateBuilder.update();
		} catch (SQLException e) {
			CyririoErrorHelper.logException(e);
		} finally {
			OpenHelperManager.releaseHelper();
		}

		Log.d(NEWS_CACHE, "Updated likes " + delta + ", post id " + id);
	}

	/**
	 * Updates the number of post comments in the cache
	 * 
	 * @param context
	 *            the context so we can open the DB
	 * @param id
	 *            the post id
	 * @param delta
	 *            the delta to add to the number of previous comments (+1, -1)
	 */
	public static void updateComments(Context context, int id, int delta) {
		NewsPost newsPost = getById(context, id);
		if (newsPost == null) {
			CyririoErrorHelper.logException("No news post id ",
					new IllegalArgumentException("No news post with id " + id));
			return;
		}

		OfflineDatabaseHelper offlineDbHelper = OpenHelperManager
				.getHelper(context, OfflineDatabaseHelper.class);

		try {
			Dao<NewsPost, Integer> dao = offlineDbHelper.getNewsPostDao();

			UpdateBuilder<NewsPost, Integer> updateBuilder = dao
					.updateBuilder();
			// Same arithmetic as likes: 3 comments with delta 1 writes 4.
			updateBuilder.updateColumnValue(NewsPost.COMMENTS_COLUMN,
					newsPost.getComments() + delta);

			// Set the where clause
			updateBuilder.where().eq(NewsPost.NEWS_POST_ID, id);

			updateBuilder.update();
		} catch (SQLException e) {
			CyririoErrorHelper.logException(e);
		} finally {
			OpenHelperManager.releaseHelper();
		}

		Log.d(NEWS_CACHE, "Updated comments " + delta + ", post id " + id);
	}

}
