/*
 * Keeps the app's offline SQLite store by creating one table per entity class through OrmLite,
 * rebuilding the tables when the schema version changes, and handing out per-entity DAOs.
 * SQLiteOpenHelper calls onCreate on a database with no schema yet and onUpgrade when the stored
 * version is below DATABASE_VERSION. onUpgrade drops its listed tables and then calls onCreate, so
 * the two lists have to be kept in step. clearDataExceptQueue empties its listed tables inside one
 * transaction and leaves the OfflineEvent table untouched. DAOs are kept in fields: onCreate fills
 * some of them up front, and each getter fills its own field on first use.
 */
package com.cyririo.android.offline;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.logger.Log;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.cyririo.android.auditor.model.AuditOutcomeUserChoice;
import com.cyririo.android.auditor.model.AuditableMember;
import com.cyririo.android.cache.model.AppearanceSettings;
import com.cyririo.android.cache.model.JobDetails;
import com.cyririo.android.channels.model.ChannelMember;
import com.cyririo.android.contacts.model.UserContact;
import com.cyririo.android.errors.CyririoErrorHelper;
import com.cyririo.android.lead.manageteam.model.TeamMember;
import com.cyririo.android.lead.manageteam.model.TeamMissionMember;
import com.cyririo.android.login.model.Job;
import com.cyririo.android.login.model.UserJob;
import com.cyririo.android.login.model.UserRight;
import com.cyririo.android.missions.model.AirplaneItemLocation;
import com.cyririo.android.missions.model.CurrentMission;
import com.cyririo.android.missions.model.Mission;
import com.cyririo.android.missions.model.MissionOtherClass;
import com.cyririo.android.missions.model.MissionOtherItem;
import com.cyririo.android.missions.model.NewScorecard;
import com.cyririo.android.missions.model.Note;
import com.cyririo.android.missions.model.Scorecard;
import com.cyririo.android.missions.model.UserTask;
import com.cyririo.android.newsfeed.model.NewsPost;
import com.cyririo.android.newsfeed.model.NewsPostRedesign;
import com.cyririo.android.observation.model.database.Company;
import com.cyririo.android.observation.model.database.Form;
import com.cyririo.android.observation.model.database.FormVersion;
import com.cyririo.android.observation.model.database.ObservationAirplane;
import com.cyririo.android.observation.model.database.PhotoStub;
import com.cyririo.android.observation.model.mission.ObservationMission;
import com.cyririo.android.profile.model.Airport;
import com.cyririo.android.profile.model.Award;
import com.cyririo.android.profile.model.AwardComment;
import com.cyririo.android.profile.model.AwardDetails;
import com.cyririo.android.profile.model.Certification;
import com.cyririo.android.profile.model.CompanyUserProfile;
import com.cyririo.android.profile.model.ProfileExperience;
import com.cyririo.android.resources.model.Airline;
import com.cyririo.android.resources.model.MissionType;
import com.cyririo.android.resources.model.TaskType;
import com.cyririo.android.sync.OfflineEvent;

import java.sql.SQLException;

/**
 * Opens cyririo_offline.db through OrmLite, creates and rebuilds its tables, and hands out
 * DAOs. Every stored entity must appear in onCreate and onUpgrade. If a class is left out of
 * onUpgrade, its old table survives a version bump, createTable in onCreate then throws on it, and
 * the tables after it are not created.
 */
public class OfflineDatabaseHelper extends OrmLiteSqliteOpenHelper {

	/**
	 * The file name SQLiteOpenHelper opens in the app's database directory; changing it makes the
	 * helper open a different file, which starts with no tables and goes through onCreate.
	 */
	private static final String DATABASE_NAME = "cyririo_offline.db";
	/**
	 * When a device holds a database with a lower stored version, raising this number makes
	 * SQLiteOpenHelper call onUpgrade on the next open. That drops every table in the onUpgrade
	 * list, OfflineEvent included, so all local rows are lost.
	 */
	private static final int DATABASE_VERSION = 59;

	/**
	 * Each DAO field is assigned only by onCreate and by its getter, if there is one. A getter
	 * assigns only after getDao returns, so when getDao throws, the field stays null and the next
	 * call tries again.
	 */
	private Dao<Airline, Integer> airlineDao;
	private Dao<Airport, Integer> airportDao;
	private Dao<UserJob, Integer> userJobDao;
	private Dao<TaskType, Integer> taskTypeDao;
	private Dao<UserRight, Integer> userRightDao;
	private Dao<Job, Integer> jobDao;
	private Dao<TeamMember, Integer> teamMemberDao;
	private Dao<TeamMissionMember, Integer> teamMissionMemberDao;
	private Dao<Mission, Integer> missionDao;
	private Dao<UserTask, Integer> taskDao;
	private Dao<AirplaneItemLocation, Integer> airplaneItemLocationDao;
	private Dao<MissionOtherItem, Integer> MissionOtherItemDao;
	private Dao<CurrentMission, Integer> currentMissionDao;
	private Dao<OfflineEvent, Integer> offlineEventDao;
	private Dao<Note, Integer> noteDao;
	private Dao<AuditableMember, Integer> auditableMemberDao;
	private Dao<UserContact, Integer> userContactDao;
	private Dao<NewsPost, Integer> newsPostDao;
	private Dao<AppearanceSettings, Integer> appearanceSettingsDao;
	private Dao<JobDetails, Integer> jobDetailsDao;
	private Dao<Form, Integer> formDao;
	private Dao<FormVersion, Integer> formVersionDao;
	private Dao<ObservationMission, Integer> observationMissionDao;
	private Dao<ObservationAirplane, Integer> observationAirplaneDao;
	private Dao<PhotoStub, Integer> missionPhotoDao;
	/**
	 * This is the one DAO keyed by String rather than Integer, so ids passed to it, for example in
	 * queryForId, must be Strings.
	 */
	private Dao<ChannelMember, String> channelMemberDao;
	private Dao<Company, Integer> companyDao;
	private Dao<MissionOtherClass, Integer> missionOtherClassDao;



	/**
	 * onCreate never assigns these two fields. They are set only when getNewsPostVersionDao and
	 * getAuditOutcomeUserChoiceDao are first called.
	 */
	private Dao<NewsPostRedesign, Integer> newsPostVDao;
	private Dao<AuditOutcomeUserChoice, Integer> userChoicesDao;

	/**
	 * Passing null as the cursor factory gives SQLite's default cursors. No file is opened here;
	 * SQLiteOpenHelper opens it, and runs onCreate or onUpgrade if needed, on the first
	 * getWritableDatabase or getReadableDatabase call.
	 */
	public OfflineDatabaseHelper(Context context) {

		super(context, DATABASE_NAME, null, DATABASE_VERSION);

	}

	/**
	 * Runs on a database with no schema and again at the end of onUpgrade. createTable is called
	 * without an if-not-exists option, so it throws when a table is already present. Because the
	 * catch below only logs, the open still succeeds when a table is missing, and the failure
	 * shows up later on the first query against that table.
	 */
	@Override
	public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
		// Create all table
		try {
			TableUtils.createTable(connectionSource, Airline.class);
			TableUtils.createTable(connectionSource, Airport.class);
			TableUtils.createTable(connectionSource, UserJob.class);
			TableUtils.createTable(connectionSource, TaskType.class);
			TableUtils.createTable(connectionSource, UserRight.class);
			TableUtils.createTable(connectionSource, Job.class);
			TableUtils.createTable(connectionSource, TeamMember.class);
			TableUtils.createTable(connectionSource, Mission.class);
			TableUtils.createTable(connectionSource, TeamMissionMember.class);
			TableUtils.createTable(connectionSource, UserTask.class);
			TableUtils.createTable(connectionSource, MissionOtherItem.class);
			TableUtils.createTable(connectionSource, CurrentMission.class);
			TableUtils.createTable(connectionSource, AirplaneItemLocation.class);
			TableUtils.createTable(connectionSource, OfflineEvent.class);
			TableUtils.createTable(connectionSource, Note.class);
			// Scorecard and the profile and award classes after it have tables but no DAO field or
			// getter; the getDao calls further down are the only DAO work this class does for
			// them.
			TableUtils.createTable(connectionSource, Scorecard.class);
			TableUtils.createTable(connectionSource, Award.class);
			TableUtils.createTable(connectionSource, CompanyUserProfile.class);
			TableUtils.createTable(connectionSource, ProfileExperience.class);
			TableUtils.createTable(connectionSource, Certification.class);
			TableUtils.createTable(connectionSource, AwardComment.class);
			TableUtils.createTable(connectionSource, AwardDetails.class);
			TableUtils.createTable(connectionSource, MissionType.class);
			TableUtils.createTable(connectionSource, NewScorecard.class);
			TableUtils.createTable(connectionSource, AuditOutcomeUserChoice.class);
			TableUtils.createTable(connectionSource, AuditableMember.class);
			TableUtils.createTable(connectionSource, UserContact.class);
			TableUtils.createTable(connectionSource, NewsPost.class);
			TableUtils.createTable(connectionSource, NewsPostRedesign.class);
			TableUtils.createTable(connectionSource, AppearanceSettings.class);
			TableUtils.createTable(connectionSource, JobDetails.class);
			TableUtils.createTable(connectionSource, Form.class);
			TableUtils.createTable(connectionSource, FormVersion.class);
			TableUtils.createTable(connectionSource,ObservationMission.class);
			TableUtils.createTable(connectionSource, ObservationAirplane.class);
			TableUtils.createTable(connectionSource, PhotoStub.class);
			TableUtils.createTable(connectionSource, ChannelMember.class);
			TableUtils.createTable(connectionSource, Company.class);
			TableUtils.createTable(connectionSource, MissionOtherClass.class);

			// Init dao
			this.airlineDao = getDao(Airline.class);
			this.airportDao = getDao(Airport.class);
			this.userJobDao = getDao(UserJob.class);
			this.taskTypeDao = getDao(TaskType.class);
			this.userRightDao = getDao(UserRight.class);
			this.jobDao = getDao(Job.class);
			this.teamMemberDao = getDao(TeamMember.class);
			this.missionDao = getDao(Mission.class);
			this.teamMissionMemberDao = getDao(TeamMissionMember.class);
			this.taskDao = getDao(UserTask.class);
			this.MissionOtherItemDao = getDao(MissionOtherItem.class);
			this.currentMissionDao = getDao(CurrentMission.class);
			this.airplaneItemLocationDao = getDao(AirplaneItemLocation.class);
			this.offlineEventDao = getDao(OfflineEvent.class);
			this.noteDao = getDao(Note.class);
			this.auditableMemberDao = getDao(AuditableMember.class);
			this.userContactDao = getDao(UserContact.class);
			this.newsPostDao = getDao(NewsPost.class);
			this.appearanceSettingsDao = getDao(AppearanceSettings.class);
			this.jobDetailsDao = getDao(JobDetails.class);
			formDao = getDao(Form.class);
			formVersionDao = getDao(FormVersion.class);
			this.observationMissionDao =getDao(ObservationMission.class);
			this.observationAirplaneDao = getDao(ObservationAirplane.class);
			this.missionPhotoDao = getDao(PhotoStub.class);
			this.channelMemberDao = getDao(ChannelMember.class);
			this.companyDao = getDao(Company.class);
			this.missionOtherClassDao = getDao(MissionOtherClass.class);
			
			// These DAOs are built but not stored. OrmLite's getDao caches DAOs by connection
			// source and class, so a later getDao for the same class, such as the one in
			// getAuditOutcomeUserChoiceDao, gets the instance made here.
			getDao(AuditOutcomeUserChoice.class);
			getDao(Scorecard.class);
			getDao(Award.class);
			getDao(CompanyUserProfile.class);
			getDao(ProfileExperience.class);
			getDao(Certification.class);
			getDao(AwardComment.class);
			getDao(AwardDetails.class);
			getDao(MissionType.class);
			getDao(NewScorecard.class);
			getDao(NewsPostRedesign.class);
			

		} catch (SQLException e) {
			// Fail to init a table
			CyririoErrorHelper.logException("Failed to create a table", e);
			// The exception is reported to CyririoErrorHelper and to OrmLite's logger and is not
			// rethrown.
			logger.log(Log.Level.ERROR, "Failed to create a table", e);
		}
	}

	/**
	 * oldVersion and newVersion are not read, so any version increase, for example from 58 to 59,
	 * discards all data and rebuilds the schema from scratch. Passing true as the ignore-errors
	 * argument of dropTable lets a drop go through when the table was never created, as happens
	 * for a class added in the new version. Errors are caught here, so the method returns normally
	 * and SQLiteOpenHelper then records the new version; a rebuild that failed partway is not run
	 * again on the next open.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase database,
			ConnectionSource connectionSource, int oldVersion, int newVersion) {
		//Drop table
		try {
			TableUtils.dropTable(connectionSource, Airline.class, true);
			TableUtils.dropTable(connectionSource, Airport.class, true);
			TableUtils.dropTable(connectionSource, UserJob.class, true);
			TableUtils.dropTable(connectionSource, TaskType.class, true);
			TableUtils.dropTable(connectionSource, UserRight.class, true);
			TableUtils.dropTable(connectionSource, Job.class, true);
			TableUtils.dropTable(connectionSource, TeamMember.class, true);
			TableUtils.dropTable(connectionSource, Mission.class, true);
			TableUtils.dropTable(connectionSource, TeamMissionMember.class, true);
			TableUtils.dropTable(connectionSource, UserTask.class, true);
			TableUtils.dropTable(connectionSource, MissionOtherItem.class, true);
			TableUtils.dropTable(connectionSource, CurrentMission.class, true);
			TableUtils.dropTable(connectionSource, AirplaneItemLocation.class, true);
			TableUtils.dropTable(connectionSource, OfflineEvent.class, true);
			TableUtils.dropTable(connectionSource, Note.class, true);
			TableUtils.dropTable(connectionSource, Scorecard.class, true);
			TableUtils.dropTable(connectionSource, Award.class, true);
			TableUtils.dropTable(connectionSource, CompanyUserProfile.class, true);
			TableUtils.dropTable(connectionSource, ProfileExperience.class, true);
			TableUtils.dropTable(connectionSource, Certification.class, true);
			TableUtils.dropTable(connectionSource, AwardComment.class, true);
			TableUtils.dropTable(connectionSource, AwardDetails.class, true);
			TableUtils.dropTable(connectionSource, MissionType.class, true);
			TableUtils.dropTable(connectionSource, NewScorecard.class, true);
			TableUtils.dropTable(connectionSource, AuditOutcomeUserChoice.class, true);
			TableUtils.dropTable(connectionSource, AuditableMember.class, true);
			TableUtils.dropTable(connectionSource, UserContact.class, true);
			TableUtils.dropTable(connectionSource, NewsPost.class, true);
			TableUtils.dropTable(connectionSource, NewsPostRedesign.class, true);
			TableUtils.dropTable(connectionSource, AppearanceSettings.class, true);
			TableUtils.dropTable(connectionSource, JobDetails.class, true);
			TableUtils.dropTable(connectionSource, Form.class, true);
			TableUtils.dropTable(connectionSource, FormVersion.class, true);
			TableUtils.dropTable(connectionSource,ObservationMission.class, true);
			TableUtils.dropTable(connectionSource, ObservationAirplane.class, true);
			TableUtils.dropTable(connectionSource, PhotoStub.class, true);
			TableUtils.dropTable(connectionSource, ChannelMember.class, true);
			TableUtils.dropTable(connectionSource, Company.class, true);
			TableUtils.dropTable(connectionSource, MissionOtherClass.class, true);
			// The drops must finish first, because onCreate's createTable calls throw on any table
			// still present. Failures inside onCreate are caught there, not by the catch below.
			onCreate(database, connectionSource);
		} catch (SQLException e) {
			// Fail to drop a table
			CyririoErrorHelper.logException("Failed to drop a table", e);
			logger.log(Log.Level.ERROR, "Failed to drop a table", e);
		}
	}

	/**
	 * Empties the listed tables by dropping and recreating them, instead of deleting rows, so each
	 * comes back empty with the schema its class currently maps. If the writable database cannot
	 * be opened, this only logs and returns, and the caller gets no exception and no data is
	 * cleared. If a drop or create throws, the transaction is rolled back and the SQLException
	 * reaches the caller.
	 */
	public void clearDataExceptQueue() throws SQLException {
		ConnectionSource connectionSource = getConnectionSource();
		SQLiteDatabase db;
		// Open database in transaction
		try {
			// On the first open this call can itself run onCreate or onUpgrade before the clearing
			// starts.
			db = getWritableDatabase();
		} catch (SQLiteException e) {
			CyririoErrorHelper.logException("ClearOffline", "Failed to open writable database", e);
			return;
		}
		// OrmLite's Android connection source works on this helper's writable database, so the DDL
		// below runs in this transaction and is committed or rolled back as a whole.
		db.beginTransaction();
		try {
			// Recreate the tables, keeping the offline event queue
			TableUtils.dropTable(connectionSource, Airline.class, true);
			TableUtils.createTable(connectionSource, Airline.class);
			TableUtils.dropTable(connectionSource, Airport.class, true);
			TableUtils.createTable(connectionSource, Airport.class);
			TableUtils.dropTable(connectionSource, UserJob.class, true);
			TableUtils.createTable(connectionSource, UserJob.class);
			TableUtils.dropTable(connectionSource, TaskType.class, true);
			TableUtils.createTable(connectionSource, TaskType.class);
			TableUtils.dropTable(connectionSource, UserRight.class, true);
			TableUtils.createTable(connectionSource, UserRight.class);
			TableUtils.dropTable(connectionSource, Job.class, true);
			TableUtils.createTable(connectionSource, Job.class);
			TableUtils.dropTable(connectionSource, TeamMember.class, true);
			TableUtils.createTable(connectionSource, TeamMember.class);
			TableUtils.dropTable(connectionSource, Mission.class, true);
			TableUtils.createTable(connectionSource, Mission.class);
			TableUtils.dropTable(connectionSource, TeamMissionMember.class,	true);
			TableUtils.createTable(connectionSource, TeamMissionMember.class);
			TableUtils.dropTable(connectionSource, UserTask.class, true);
			TableUtils.createTable(connectionSource, UserTask.class);
			TableUtils.dropTable(connectionSource, MissionOtherItem.class, true);
			TableUtils.createTable(connectionSource, MissionOtherItem.class);
			TableUtils.dropTable(connectionSource, CurrentMission.class, true);
			TableUtils.createTable(connectionSource, CurrentMission.class);
			TableUtils.dropTable(connectionSource, AirplaneItemLocation.class, true);
			TableUtils.createTable(connectionSource, AirplaneItemLocation.class);
			// OfflineEvent is left out between AirplaneItemLocation and Note, so its rows, the
			// queue this method keeps, survive the clear.
			TableUtils.dropTable(connectionSource, Note.class, true);
			TableUtils.createTable(connectionSource, Note.class);
			TableUtils.dropTable(connectionSource, Scorecard.class, true);
			TableUtils.createTable(connectionSource, Scorecard.class);
			TableUtils.dropTable(connectionSource, Award.class, true);
			TableUtils.createTable(connectionSource, Award.class);
			TableUtils.dropTable(connectionSource, CompanyUserProfile.class, true);
			TableUtils.createTable(connectionSource, CompanyUserProfile.class);
			TableUtils.dropTable(connectionSource, ProfileExperience.class, true);
			TableUtils.createTable(connectionSource, ProfileExperience.class);
			TableUtils.dropTable(connectionSource, Certification.class, true);
			TableUtils.createTable(connectionSource, Certification.class);
			TableUtils.dropTable(connectionSource, AwardComment.class, true);
			TableUtils.createTable(connectionSource, AwardComment.class);
			TableUtils.dropTable(connectionSource, AwardDetails.class, true);
			TableUtils.createTable(connectionSource, AwardDetails.class);
			TableUtils.dropTable(connectionSource, MissionType.class, true);
			TableUtils.createTable(connectionSource, MissionType.class);
			TableUtils.dropTable(connectionSource, NewScorecard.class, true);
			TableUtils.createTable(connectionSource, NewScorecard.class);
			TableUtils.dropTable(connectionSource, AuditOutcomeUserChoice.class, true);
			TableUtils.createTable(connectionSource, AuditOutcomeUserChoice.class);
			TableUtils.dropTable(connectionSource, AuditableMember.class, true);
			TableUtils.createTable(connectionSource, AuditableMember.class);
			TableUtils.dropTable(connectionSource, UserContact.class, true);
			TableUtils.createTable(connectionSource, UserContact.class);
			TableUtils.dropTable(connectionSource, NewsPost.class, true);
			TableUtils.createTable(connectionSource, NewsPost.class);
			TableUtils.dropTable(connectionSource, NewsPostRedesign.class, true);
			TableUtils.createTable(connectionSource, NewsPostRedesign.class);
			TableUtils.dropTable(connectionSource, AppearanceSettings.class, true);
			TableUtils.createTable(connectionSource, AppearanceSettings.class);
			TableUtils.dropTable(connectionSource, JobDetails.class, true);
			TableUtils.createTable(connectionSource, JobDetails.class);
			TableUtils.dropTable(connectionSource, Form.class, true);
			TableUtils.createTable(connectionSource, Form.class);
			TableUtils.dropTable(connectionSource, ObservationAirplane.class, true);
			TableUtils.createTable(connectionSource, ObservationAirplane.class);
			TableUtils.dropTable(connectionSource, ChannelMember.class, true);
			TableUtils.createTable(connectionSource, ChannelMember.class);
			TableUtils.dropTable(connectionSource, Company.class, true);
			TableUtils.createTable(connectionSource, Company.class);
			TableUtils.dropTable(connectionSource, MissionOtherClass.class, true);
			TableUtils.createTable(connectionSource, MissionOtherClass.class);
			// Set succesfull
			db.setTransactionSuccessful();
		} finally {
			// Close transaction
			db.endTransaction();
		}
	}

	/**
	 * Lazy getter: it returns the cached DAO when onCreate or an earlier call has set it, and
	 * otherwise fetches one through getDao and keeps it. The getters below work the same way.
	 */
	public Dao<Airline, Integer> getAirlineDao() throws SQLException {
		if (airlineDao == null) {
			airlineDao = getDao(Airline.class);
		}
		return airlineDao;
	}
	
	public Dao<AuditableMember, Integer> getAuditableMemberDao() throws SQLException {
		if (auditableMemberDao == null) {
			auditableMemberDao = getDao(AuditableMember.class);
		}
		return auditableMemberDao;
	}

	/**
	 * Despite the name, this returns the DAO for AppearanceSettings, not a settings object.
	 */
	public Dao<AppearanceSettings, Integer> getAppearanceSettings() throws SQLException {
		if (appearanceSettingsDao == null) {
			appearanceSettingsDao = getDao(AppearanceSettings.class);
		}
		return appearanceSettingsDao;
	}

	public Dao<Airport, Integer> getAirportDao() throws SQLException {
		if (airportDao == null) {
			airportDao = getDao(Airport.class);
		}
		return airportDao;
	}

	public Dao<UserJob, Integer> getUserJobDao() throws SQLException {
		if (userJobDao == null) {
			userJobDao = getDao(UserJob.class);
		}
		return userJobDao;
	}

	/**
	 * This is the only place userChoicesDao is set; onCreate's getDao for AuditOutcomeUserChoice
	 * does not store its result in a field.
	 */
	public Dao<AuditOutcomeUserChoice, Integer> getAuditOutcomeUserChoiceDao() throws SQLException {
		if (userChoicesDao == null) {
			userChoicesDao = getDao(AuditOutcomeUserChoice.class);
		}
		return userChoicesDao;
	}
	public Dao<UserContact, Integer> getUserContactDao() throws SQLException {
		if (userContactDao == null) {
			userContactDao = getDao(UserContact.class);
		}
		return userContactDao;
	}
	public Dao<NewsPost, Integer> getNewsPostDao() throws SQLException {
		if (newsPostDao == null) {
			newsPostDao = getDao(NewsPost.class);
		}
		return newsPostDao;
	}

	public Dao<JobDetails, Integer> getJobDetailsDao() throws SQLException {
		if (jobDetailsDao == null) {
			jobDetailsDao = getDao(JobDetails.class);
		}
		return jobDetailsDao;
	}
	
	public Dao<Form, Integer> getFormDao() throws SQLException {
		if (formDao == null) {
			formDao = getDao(Form.class);
		}
		return formDao;
	}
	public Dao<FormVersion, Integer> getFormVersionDao() throws SQLException {
		if (formVersionDao == null) {
			formVersionDao = getDao(FormVersion.class);
		}
		return formVersionDao;
	}
	
	public Dao<ObservationMission, Integer> getObservationMissionDao() throws SQLException {
        if (observationMissionDao == null) {
        	observationMissionDao = getDao(ObservationMission.class);
        }
        return observationMissionDao;
    }


	public Dao<ObservationAirplane, Integer> getObservationAirplaneDao() throws SQLException{
		if(observationAirplaneDao == null)
		{
			observationAirplaneDao = getDao(ObservationAirplane.class);
		}
		return observationAirplaneDao;
	}
	
	public Dao<PhotoStub, Integer> getMissionPhotoDao() throws SQLException {
        if (missionPhotoDao == null) {
            missionPhotoDao = getDao(PhotoStub.class);
        }
        return missionPhotoDao;
    }
	
	
	/**
	 * Returns the DAO for NewsPostRedesign, kept in newsPostVDao, which is separate from the
	 * NewsPost DAO.
	 */
	public Dao<NewsPostRedesign, Integer> getNewsPostVersionDao() throws SQLException {
		if (newsPostVDao == null) {
			newsPostVDao = getDao(NewsPostRedesign.class);
		}
		return newsPostVDao;
	}
	
	/**
	 * Returns the String-keyed DAO, so lookups by id take the member's String key.
	 */
	public Dao<ChannelMember, String> getChannelMemberDao() throws SQLException {
		if (channelMemberDao == null) {
			channelMemberDao = getDao(ChannelMember.class);
		}
		return channelMemberDao;
	}

	public Dao<Company, Integer> getCompanyDao() throws SQLException {
		if (companyDao == null) {
			companyDao = getDao(Company.class);
		}
		return companyDao;
	}

	public Dao<MissionOtherClass, Integer> getMissionOtherClassDao() throws SQLException {
		if (missionOtherClassDao == null) {
			missionOtherClassDao = getDao(MissionOtherClass.class);
		}
		return missionOtherClassDao;
	}

}
