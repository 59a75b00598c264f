package com.cyririo.android.newsfeed.model;

import android.content.Context;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.cyririo.android.contacts.model.User;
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
 * The newsfeed cache database management object for the newsfeed redesign
 * 
 */
public class NewsCacheRedesign {

	public static final String NEWS_CACHE = "NEWS_CACHE";

	/**
	 * Adds a list of posts to the local cache. If a post already exists, this
	 * method replaces it
	 * 
	 * @param listPosts
	 *            the list to add to the cache
	 */
	public static void addAll(Context context,
			List<NewsPostRedesign> listPosts) {
		// Null or empty input returns immediately, with nothing written or logged.
		if (listPosts == null || listPosts.size() == 0) {
			return;
		}

		Date before = new Date();
		// Try to make the users unique for better performance
		ArrayList<UserContact> listUsers = new ArrayList<UserContact>(
				listPosts.size());
		for (NewsPostRedesign post : listPosts) {
			// Each owner is wrapped in a UserContact because UserCache works on that type.
			listUsers.add(new UserContact(post.getOwner()));
		}

		// Add the users to the db cache and get the unique list
		UserCache.addAndReplace(context, listUsers);
		// Users are stored first so the posts saved below can reference the stored rows.
		List<UserContact> listDbUsers = UserCache.getUniqueDbUsers(context,
				listUsers);

		// Process the posts, replacing user refs with db refs from the
		// newly
		// added users
		for (NewsPostRedesign post : listPosts) {
			for (UserContact dbUser : listDbUsers) {
				// Owners are matched by comparing the owner's id with the stored user id. On a
				// match, the owner is rebuilt as a User from the stored row; unmatched posts keep
				// their original owner.
				if (post.getOwner().getId() == dbUser.getUserId()) {
					post.setOwner(new User(dbUser));
					break;
				}
			}

			// Add the post to the table
			NewsCacheRedesign.addNewsPost(context, post);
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
	public static void addNewsPost(Context context, NewsPostRedesign newsPost) {
		// Each getHelper is matched by releaseHelper in finally. The helper is reference counted
		// and stays open if a release is skipped.
		OfflineDatabaseHelper offlineDbHelper = OpenHelperManager
				.getHelper(context, OfflineDatabaseHelper.class);

		try {
			Dao<NewsPostRedesign, Integer> newsPostDao = offlineDbHelper
					.getDao(NewsPostRedesign.class);
			
			// createOrUpdate replaces the whole row when the primary key already exists and
			// inserts otherwise.
			newsPostDao.createOrUpdate(newsPost);
		} catch (SQLException e) {
			// The exception is only logged, so a failed write is silent to callers.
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
	public static List<NewsPostRedesign> getAll(Context context) {
		OfflineDatabaseHelper offlineDbHelper = OpenHelperManager
				.getHelper(context, OfflineDatabaseHelper.class);

		try {
			Dao<NewsPostRedesign, Integer> newsPostDao = offlineDbHelper
					.getNewsPostVersionDao();
			
			// Order by date, newest first
			QueryBuilder<NewsPostRedesign, Integer> queryBuilder = newsPostDao
					.queryBuilder();
			queryBuilder.orderBy(NewsPost.DATE_COLUMN, false);
			PreparedQuery<NewsPostRedesign> preparedQuery = queryBuilder.prepare();

			return newsPostDao.query(preparedQuery);
		} catch (SQLException e) {
			CyririoErrorHelper.logException(e);
		} finally {
			OpenHelperManager.releaseHelper();
		}
		
		// Returned only when the query threw, so callers see a failure as an empty cache.
		return new ArrayList<NewsPostRedesign>();
	}

	/**
	 * Gets all the private posts from the local cache
	 * 
	 * @param context
	 *            the context so we can open the DB
	 * @return all the private posts 
	 */
	public static List<NewsPostRedesign> getAllPrivate(Context context) {
		List<NewsPostRedesign> listAll = getAll(context);
		ArrayList<NewsPostRedesign> listPrivate = new ArrayList<NewsPostRedesign>(
				listAll.size());

		for (NewsPostRedesign post : listAll) {
			// Private posts are picked out in memory after all rows are loaded, and their order is
			// kept.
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
	public static NewsPostRedesign getById(Context context, int id) {
		OfflineDatabaseHelper offlineDbHelper = OpenHelperManager
				.getHelper(context, OfflineDatabaseHelper.class);

		try {
			Dao<NewsPostRedesign, Integer> newsPostDao = offlineDbHelper
					.getNewsPostVersionDao();

			// Now query using the id column
			QueryBuilder<NewsPostRedesign, Integer> queryBuilder = newsPostDao
					.queryBuilder();
			queryBuilder.where().eq(NewsPost.NEWS_POST_ID, id);
			PreparedQuery<NewsPostRedesign> preparedQuery = queryBuilder.prepare();

			List<NewsPostRedesign> postList = newsPostDao.query(preparedQuery);
			// Any result other than exactly one row returns null.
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
			Dao<NewsPostRedesign, Integer> dao = offlineDbHelper.getNewsPostVersionDao();

			DeleteBuilder<NewsPostRedesign, Integer> deleteBuilder = dao
					.deleteBuilder();

			// Without the where clause, every row is deleted.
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
			Dao<NewsPostRedesign, Integer> dao = offlineDbHelper.getNewsPostVersionDao();

			DeleteBuilder<NewsPostRedesign, Integer> deleteBuilder = dao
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
	public static void update(Context context, NewsPostRedesign newsPost) {
		if (newsPost == null) {
			// A null post throws here, whereas the other methods log or return quietly.
			throw new IllegalArgumentException("The supplied news post is null");
		}

		// Update the post or insert
		NewsCacheRedesign.addNewsPost(context, newsPost);
		Log.d(NEWS_CACHE, "Update: updated news post " + newsPost.getMessage());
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
		// The current counts are read first through getById, which takes and releases its own
		// helper before the update acquires one.
		NewsPostRedesign newsPost = getById(context, id);
		if (newsPost == null) {
			CyririoErrorHelper.logException("Cannot cache newsfeed",
					new IllegalArgumentException("No news post with id " + id));
			return;
		}

		OfflineDatabaseHelper offlineDbHelper = OpenHelperManager
				.getHelper(context, OfflineDatabaseHelper.class);

		try {
			Dao<NewsPostRedesign, Integer> dao = offlineDbHelper.getNewsPostVersionDao();

			UpdateBuilder<NewsPostRedesign, Integer> updateBuilder = dao
					.updateBuilder();
			// Writes the count that was read plus delta, e.g. 10 likes and delta 1 gives 11.
			// Nothing stops it from going below zero.
			updateBuilder.updateColumnValue(NewsPost.LIKES_COLUMN,
					newsPost.getLikesCount() + delta);
			if (updateUserFlag) {
				// The liked flag becomes true only when delta equals 1. Any other delta sets it
				// false.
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
		// A missing row is logged and the method returns without touching the database again.
		NewsPostRedesign newsPost = getById(context, id);
		if (newsPost == null) {
			CyririoErrorHelper.logException("No news post id ",
					new IllegalArgumentException("No news post with id " + id));
			return;
		}

		OfflineDatabaseHelper offlineDbHelper = OpenHelperManager
				.getHelper(context, OfflineDatabaseHelper.class);

		try {
			Dao<NewsPostRedesign, Integer> dao = offlineDbHelper.getNewsPostVersionDao();

			UpdateBuilder<NewsPostRedesign, Integer> updateBuilder = dao
					.updateBuilder();
			// Writes the count that was read plus delta: 2 comments with delta -1 gives 1.
			updateBuilder.updateColumnValue(NewsPost.COMMENTS_COLUMN,
					newsPost.getCommentsCount() + delta);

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
