/*
 * Reads and writes missions and their team members in the offline ORMLite database. Methods that
 * open the database take a helper reference from OpenHelperManager and give it back in a finally
 * block. The two team-member loaders instead use a helper supplied by the caller and leave
 * releasing it to that caller. Saving a mission runs the mission write and the team-member writes
 * inside one batch, and each member's tasks are written through TasksDatabaseAccess before the
 * member row. The placeholder list and the placeholder count build the same filter.
 */
package com.cyririo.android.jobapps.missions.database;

import android.content.Context;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.cyririo.android.CyriRioApplication;
import com.cyririo.android.errors.ApplicationException;
import com.cyririo.android.errors.AsyncRequestException;
import com.cyririo.android.errors.CyririoErrorHelper;
import com.cyririo.android.lead.manageteam.model.TeamMissionMember;
import com.cyririo.android.missions.model.CurrentMission;
import com.cyririo.android.missions.model.Mission;
import com.cyririo.android.missions.model.MissionStatus;
import com.cyririo.android.offline.OfflineDatabaseHelper;
import com.cyririo.android.offline.SqlRequestException;
import com.cyririo.android.util.JsonDateHelper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.joda.time.DateTime;
import org.json.JSONArray;

public class MissionDatabaseAccess {
	private Context context;

	public MissionDatabaseAccess(Context context) {
		this.context = context;
	}

	public static final MissionDatabaseAccess getInstance() {
		return MissionDatabaseAccessWrapper.INSTANCE;
	}

	/**
	 * Returns matching placeholder missions sorted by ascending departureDate; the filter is built
	 * on a second query builder and then attached to qb. On a SQLException the error is logged as
	 * a 500 Client.SqlError and an empty list is returned, so callers cannot tell a failure from
	 * no matches.
	 */
	public ArrayList<Mission> getPlaceHolderMissionListFromDb(int airportId, int jobId) {
		OfflineDatabaseHelper helper = OpenHelperManager.getHelper(context, OfflineDatabaseHelper.class);
		try {
			Dao<Mission, Integer> missionDao = helper.getDao(Mission.class);
			QueryBuilder<Mission, Integer> qb = missionDao.queryBuilder();
			Where<Mission, Integer> where = getWhereClauseForPlaceholderMissions(airportId, jobId, missionDao.queryBuilder());
			qb.setWhere(where);
			qb.orderBy("departureDate", true);
			
			return (ArrayList<Mission>) qb.query();
		} catch (SQLException e) {
			CyririoErrorHelper.logException(new AsyncRequestException(500, "Client.SqlError",
					"Client.SqlError", e.getMessage(), null, e));
		} finally {
			OpenHelperManager.releaseHelper();
		}
		return new ArrayList<>();
	}

	/**
	 * setCountOf is switched on before the filter is added to this same builder, so
	 * where.prepare() yields a count query rather than loading rows. Returns 0 after logging on a
	 * SQLException.
	 */
	public long getPlaceHolderCount(int airportId, int jobId) {
		OfflineDatabaseHelper helper = OpenHelperManager.getHelper(context, OfflineDatabaseHelper.class);
		try {
			Dao<Mission, Integer> missionDao = helper.getDao(Mission.class);
			QueryBuilder<Mission, Integer> qb = missionDao.queryBuilder();
			qb.setCountOf(true);
			Where<Mission, Integer> where = getWhereClauseForPlaceholderMissions(airportId, jobId, qb);

			return missionDao.countOf(where.prepare());
		} catch (SQLException e) {
			CyririoErrorHelper.logException(new AsyncRequestException(500, "Client.SqlError",
					"Client.SqlError", e.getMessage(), null, e));
		} finally {
			OpenHelperManager.releaseHelper();
		}
		return 0;
	}

	// Placeholder missions for the airport and job created within the last 12 hours
	public Where<Mission, Integer> getWhereClauseForPlaceholderMissions(int airportId, int jobId, QueryBuilder<Mission, Integer> qb)
			throws SQLException {
		// The status test uses in() with the single PLACEHOLDER value, and the cutoff is converted
		// by JsonDateHelper before comparison. For example, called at 20:00 the cutoff is 08:00
		// the same day, so a placeholder created at 07:59 is excluded.
		Where<Mission, Integer> where = qb.where();
		where.eq("airportId", airportId).and().eq("jobId", jobId).and().in("status", MissionStatus.PLACEHOLDER);
		
		where.and().ge("createdDate", JsonDateHelper.parseDate(new DateTime().minusHours(12).toDate()));
		return where;						
	}

	/**
	 * update does not insert a missing row; the mission write and its team-member saves share one
	 * callBatchTasks call. A SQLException becomes a SqlRequestException, and any other failure is
	 * wrapped in an AsyncRequestException.
	 */
	public void updateMissionInDb(final CurrentMission mission) throws AsyncRequestException {
		OfflineDatabaseHelper helper = OpenHelperManager.getHelper(context, OfflineDatabaseHelper.class);
		final Dao<CurrentMission, Integer> missionDao;
		try {
			missionDao = helper.getDao(CurrentMission.class);

			missionDao.callBatchTasks(new Callable<Object>() {
				public Object call() throws Exception {
					missionDao.update(mission);
					saveTeamMissionMembersToDb(mission.getTeamMembers());
					return null;
				}
			});
		} catch (SQLException e) {
			throw new SqlRequestException(e);
		} catch (Exception e) {
			throw new AsyncRequestException(new ApplicationException("Failed to create or update mission"), e);
		} finally {
			OpenHelperManager.releaseHelper();
		}
	}

	/**
	 * Same flow as updateMissionInDb, except that createOrUpdate inserts the mission when its id
	 * is not yet stored.
	 */
	public void saveMissionToDb(final CurrentMission mission) throws AsyncRequestException {
		OfflineDatabaseHelper helper = OpenHelperManager.getHelper(context, OfflineDatabaseHelper.class);
		final Dao<CurrentMission, Integer> missionDao;
		
			
		try {
			missionDao = helper.getDao(CurrentMission.class);

			missionDao.callBatchTasks(new Callable<Object>() {
				public Object call() throws Exception {
					missionDao.createOrUpdate(mission);
					saveTeamMissionMembersToDb(mission.getTeamMembers());
					return null;
				}
			});
		} catch (SQLException e) {
			throw new SqlRequestException(e);
		} catch (Exception e) {
			throw new AsyncRequestException(new ApplicationException("Failed to create or update mission"), e);
		} finally {
			OpenHelperManager.releaseHelper();
		}
	}
	
		/**
		 * Returns the members keyed by id, each with its tasks loaded through the same helper, or
		 * null rather than an empty map when the array is null or empty.
		 */
		public HashMap<Integer, TeamMissionMember> loadTeamMissionMembersFromDb(OfflineDatabaseHelper helper, JSONArray teamMemberIds) throws SQLException {
		HashMap<Integer, TeamMissionMember> teamMembers = null;
		if (teamMemberIds != null && teamMemberIds.length() > 0) {
			teamMembers = new HashMap<Integer, TeamMissionMember>(teamMemberIds.length());

			Dao<TeamMissionMember, Integer> teamMemberDao = helper.getDao(TeamMissionMember.class);
			QueryBuilder<TeamMissionMember, Integer> qb = teamMemberDao.queryBuilder();
			Where<TeamMissionMember, Integer> where = qb.where();

			// The first id is added unconditionally, while later ids are OR-ed in only when
			// positive; for ids [5, 0, 7] the query is id = 5 OR id = 7.
			if (teamMemberIds.length() >= 1) {
				where = where.idEq(teamMemberIds.optInt(0));
				for (int i = 1; i < teamMemberIds.length(); i++) {
					int teamMissionMemberId = teamMemberIds.optInt(i);
					if (teamMissionMemberId > 0) {
						where.or().idEq(teamMissionMemberId);
					}
				}
			}

			PreparedQuery<TeamMissionMember> prepare = where.prepare();
			List<TeamMissionMember> query = teamMemberDao.query(prepare);
			for(TeamMissionMember tmMember : query) {
				teamMembers.put(tmMember.getId(), tmMember);
				tmMember.loadTasksFromDb(helper);
			}

		}
		return teamMembers;
	}
	
	/**
	 * queryForId returns null when no row has this id; the helper stays owned by the caller.
	 */
	public TeamMissionMember loadTeamMissionMemberFromDb(OfflineDatabaseHelper helper, int teamMissionMemberId) throws SQLException {

			Dao<TeamMissionMember, Integer> teamMemberDao = helper.getDao(TeamMissionMember.class);
			QueryBuilder<TeamMissionMember, Integer> qb = teamMemberDao.queryBuilder();
			Where<TeamMissionMember, Integer> where = qb.where();

				where.idEq(teamMissionMemberId);
			return teamMemberDao.queryForId(teamMissionMemberId);
	}
	
	/**
	 * A null map returns before any helper is taken. For each member, its tasks are saved first
	 * with the same helper, then the member row is created or updated, all in one batch.
	 */
	public void saveTeamMissionMembersToDb(final Map<Integer, TeamMissionMember> teamMembers) throws AsyncRequestException {
		if (teamMembers == null) {
			return;
		}
		try {
			// When called from the mission save methods this runs nested inside their batch;
			// OpenHelperManager counts references, so the release below drops only this call's
			// hold.
			final OfflineDatabaseHelper helper = OpenHelperManager.getHelper(context, OfflineDatabaseHelper.class);
			final Dao<TeamMissionMember, Integer> dao = helper.getDao(TeamMissionMember.class);
			dao.callBatchTasks(new Callable<Object>() {
				public Object call() throws Exception {

					for (TeamMissionMember teamMember : teamMembers.values()) {
							TasksDatabaseAccess.getInstance().saveTasksToDb(helper, teamMember.getTasks());
							dao.createOrUpdate(teamMember);
					}
					return null;
				}
			});
		} catch (SQLException e) {
			throw new SqlRequestException(e);
		} catch (Exception e) {
			throw new AsyncRequestException(new ApplicationException("Failed to save team members in db", e));
		} finally {
			OpenHelperManager.releaseHelper();
		}
	}

	/**
	 * INSTANCE is built with the application context when this holder class is first loaded, which
	 * happens on the first getInstance call.
	 */
	public static final class MissionDatabaseAccessWrapper {
		public static MissionDatabaseAccess INSTANCE = new MissionDatabaseAccess(CyriRioApplication.getInstance());
	}
}
