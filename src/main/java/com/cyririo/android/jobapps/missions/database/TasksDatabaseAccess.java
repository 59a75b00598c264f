/*
 * Reads and updates user task rows in the offline ORMLite database. Most methods take their own
 * helper reference from OpenHelperManager, release it in a finally block, and log a SQLException
 * instead of throwing it, with the readers then returning null. Bulk saving works differently: it
 * writes through a helper the caller supplies and lets failures propagate, so it can run inside
 * the caller's batch of mission and team-member writes. The column updates select rows by
 * MissionTaskId, not by the primary key.
 */
package com.cyririo.android.jobapps.missions.database;

import android.content.Context;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.cyririo.android.CyriRioApplication;
import com.cyririo.android.errors.CyririoErrorHelper;
import com.cyririo.android.missions.model.UserTask;
import com.cyririo.android.offline.OfflineDatabaseHelper;
import com.cyririo.android.util.DateUtil;
import com.cyririo.android.util.JsonDateHelper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.Callable;

public class TasksDatabaseAccess {
	private static final String TAG = TasksDatabaseAccess.class.getName();
	private Context context;

	public TasksDatabaseAccess(Context context) {
		this.context = context;
	}

	public static final TasksDatabaseAccess getInstance() {
		return TaskDatabaseAccessWrapper.INSTANCE;
	}
	
	/**
	 * Rewrites planned start, planned end and allotted time on every task with this MissionTaskId
	 * whose Status is not Completed, so completed tasks keep their plan. Dates are stored as the
	 * strings passed in.
	 */
	public void updateTask(int missionTaskId, String plannedStartTime, String plannedEndTime, 
		int alottedTime, boolean updateTaskStatus, boolean startTime) {
		OfflineDatabaseHelper helper = OpenHelperManager.getHelper(context, OfflineDatabaseHelper.class);
		try {
			Dao<UserTask, Integer> taskDao = helper.getDao(UserTask.class);
			UpdateBuilder<UserTask, Integer> updateBuilder = taskDao.updateBuilder();
			updateBuilder.where().eq("MissionTaskId", missionTaskId).and().not().in("Status", "Completed");
			updateBuilder.updateColumnValue("PlannedEndDate", plannedEndTime);
			updateBuilder.updateColumnValue("PlannedStartDate", plannedStartTime);
			updateBuilder.updateColumnValue("AllottedTime", alottedTime);

			// The status is recomputed only when both flags are set. A positive difference between
			// the parsed planned start and now clears StartDate and sets Assigned; otherwise
			// StartDate takes the planned start and Status becomes Started.
			if(updateTaskStatus && startTime) {
				long differences = DateUtil.computeDateDifferences(JsonDateHelper.parseDate(plannedStartTime), new Date());
				if(differences > 0) {
					updateBuilder.updateColumnValue("StartDate", null);
					updateBuilder.updateColumnValue("Status", "Assigned");
				} else {
					updateBuilder.updateColumnValue("StartDate", plannedStartTime);
					updateBuilder.updateColumnValue("Status", "Started");					
				}
			}

			updateBuilder.update();
		} catch (SQLException sqlException) {
			CyririoErrorHelper.logException(sqlException);
		} finally {
			OpenHelperManager.releaseHelper();
		}
	}
	
	/**
	 * A null result means either that no row has this id or that a SQLException was logged.
	 */
	public UserTask getUserTaskFromDb(int taskId) {
		OfflineDatabaseHelper helper = OpenHelperManager.getHelper(context, OfflineDatabaseHelper.class);
		try {
			Dao<UserTask, Integer> taskDao = helper.getDao(UserTask.class);

			return taskDao.queryForId(taskId);
		} catch (SQLException e) {
			CyririoErrorHelper.logException(e);
		} finally {
			OpenHelperManager.releaseHelper();
		}
		return null;
	}
	
	/**
	 * Several rows may share a MissionTaskId; only the first row returned is used.
	 */
	public UserTask getUserTaskFromDbByMissionTaskId(int missionTaskId) {
		OfflineDatabaseHelper helper = OpenHelperManager.getHelper(context, OfflineDatabaseHelper.class);
		try {
			Dao<UserTask, Integer> taskDao = helper.getDao(UserTask.class);

	        QueryBuilder<UserTask, Integer> taskQb = taskDao.queryBuilder();
	        Where<UserTask, Integer> where = taskQb.where();
	        UserTask userTaskForMissionTaskId = where.eq("MissionTaskId", missionTaskId)
	        		.queryForFirst();

			return userTaskForMissionTaskId;
		} catch (SQLException e) {
			CyririoErrorHelper.logException(e);
		} finally {
			OpenHelperManager.releaseHelper();
		}
		return null;
	}
	
	/**
	 * Returns null rather than an empty list on failure.
	 */
	public ArrayList<UserTask> getUserTasksFromDb() {
		OfflineDatabaseHelper helper = OpenHelperManager.getHelper(context, OfflineDatabaseHelper.class);
		try {
			Dao<UserTask, Integer> taskDao = helper.getDao(UserTask.class);

			return (ArrayList<UserTask>) taskDao.queryForAll();
		} catch (SQLException e) {
			CyririoErrorHelper.logException(e);
		} finally {
			OpenHelperManager.releaseHelper();
		}
		return null;
	}
	
	public void saveTaskInDb(UserTask task) {
		OfflineDatabaseHelper helper = OpenHelperManager.getHelper(context, OfflineDatabaseHelper.class);
		try {
			Dao<UserTask, Integer> taskDao = helper.getDao(UserTask.class);

			taskDao.createOrUpdate(task);
		} catch (SQLException e) {
			CyririoErrorHelper.logException(e);
		} finally {
			OpenHelperManager.releaseHelper();
		}
	}
	
	/**
	 * Unlike updateTask, this sets Status on every row with the MissionTaskId, including Completed
	 * ones.
	 */
	public void updateTaskStatusInDb(int missionTaskId, String taskStatus) {
		OfflineDatabaseHelper helper = OpenHelperManager.getHelper(context, OfflineDatabaseHelper.class);
		try {
			Dao<UserTask, Integer> taskDao = helper.getDao(UserTask.class);
			UpdateBuilder<UserTask, Integer> updateBuilder = taskDao.updateBuilder();
			updateBuilder.where().eq("MissionTaskId", missionTaskId);
			updateBuilder.updateColumnValue("Status", taskStatus);

			updateBuilder.update();
		} catch (SQLException sqlException) {
			CyririoErrorHelper.logException(sqlException);
		} finally {
			OpenHelperManager.releaseHelper();
		}
	}
	
	public void updatePlannedEndDate(int missionTaskId, String plannedEndDate) {
		OfflineDatabaseHelper helper = OpenHelperManager.getHelper(context, OfflineDatabaseHelper.class);
		try {
			Dao<UserTask, Integer> taskDao = helper.getDao(UserTask.class);
			UpdateBuilder<UserTask, Integer> updateBuilder = taskDao.updateBuilder();
			updateBuilder.where().eq("MissionTaskId", missionTaskId);
			updateBuilder.updateColumnValue("PlannedEndDate", plannedEndDate);

			updateBuilder.update();
		} catch (SQLException sqlException) {
			CyririoErrorHelper.logException(sqlException);
		} finally {
			OpenHelperManager.releaseHelper();
		}
	}

	/**
	 * Creates or updates each task in one batch using the caller's helper, which this method
	 * neither takes nor releases. A null list does nothing, and any exception reaches the caller.
	 */
	public void saveTasksToDb(OfflineDatabaseHelper helper, final ArrayList<UserTask> tasks) throws Exception {
		if (tasks != null) {
			final Dao<UserTask, Integer> dao = helper.getDao(UserTask.class);
			dao.callBatchTasks(new Callable<Object>() {
				public Object call() throws Exception {

					for (UserTask task : tasks) {
						dao.createOrUpdate(task);
					}
					return null;
				}
			});
		}
	}

	/**
	 * INSTANCE is created with the application context when getInstance first loads this holder
	 * class.
	 */
	public static final class TaskDatabaseAccessWrapper {
		public static TasksDatabaseAccess INSTANCE = new TasksDatabaseAccess(CyriRioApplication.getInstance());
	}
}
