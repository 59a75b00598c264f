/*
 * Connects mission screens to a server HTTP API and to a local ORMLite SQLite cache, following
 * three patterns. Asynchronous calls build a request with ServiceRequestCreator, run it through
 * JsonAsyncRequestWithError and report the outcome to an overridable Callback. Blocking calls use
 * AsyncRequestWithError.doRequest and throw AsyncRequestException when the response is not
 * successful. Offline actions are written as OfflineEvent records into EventQueue and followed by
 * SyncService.tickle, and matching sync methods later replay them with a token derived from the
 * event's user id. Reads that check connectivity fall back to the database when offline, and every
 * database method pairs OpenHelperManager.getHelper with releaseHelper in a finally block.
 */
package com.cyririo.android.server;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.dao.RawRowMapper;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.cyririo.android.R;
import com.cyririo.android.CyriRioApplication;
import com.cyririo.android.cache.controller.WakeServiceController;
import com.cyririo.android.cache.controller.WakeServiceController.Operation;
import com.cyririo.android.errors.ApplicationException;
import com.cyririo.android.errors.AsyncRequestException;
import com.cyririo.android.errors.CyririoErrorHelper;
import com.cyririo.android.jobapps.missions.database.MissionDatabaseAccess;
import com.cyririo.android.jobapps.missions.database.TasksDatabaseAccess;
import com.cyririo.android.lead.manageteam.model.TeamMember;
import com.cyririo.android.lead.manageteam.model.TeamMissionMember;
import com.cyririo.android.missions.model.AcceptServerResult;
import com.cyririo.android.missions.model.AirplaneTailNumber;
import com.cyririo.android.missions.model.CurrentMission;
import com.cyririo.android.missions.model.Flight;
import com.cyririo.android.missions.model.Mission;
import com.cyririo.android.missions.model.MissionAdjustmentTime;
import com.cyririo.android.missions.model.MissionOtherItem;
import com.cyririo.android.missions.model.MissionOtherItem.Action;
import com.cyririo.android.missions.model.MissionStatus;
import com.cyririo.android.missions.model.MissionVariant;
import com.cyririo.android.missions.model.NewScorecard;
import com.cyririo.android.missions.model.Note;
import com.cyririo.android.missions.model.NotificationCounter;
import com.cyririo.android.missions.model.PauseEvent;
import com.cyririo.android.missions.model.Scorecard;
import com.cyririo.android.missions.model.TaskWithPoints;
import com.cyririo.android.missions.model.UpdateMissionData;
import com.cyririo.android.missions.model.UserTask;
import com.cyririo.android.missions.service.GlobalMissionService;
import com.cyririo.android.network.CheckNetworkConnectivity;
import com.cyririo.android.offline.OfflineDatabaseHelper;
import com.cyririo.android.offline.SqlRequestException;
import com.cyririo.android.profile.model.UserType;
import com.cyririo.android.server.ServerErrorCodes.ServerError;
import com.cyririo.android.services.BackgroundOperationService;
import com.cyririo.android.services.BackgroundOperationService.BackgroundOperationType;
import com.cyririo.android.sync.EventQueue;
import com.cyririo.android.sync.OfflineEvent;
import com.cyririo.android.sync.OfflineEvent.Type;
import com.cyririo.android.sync.SyncService;
import com.cyririo.android.util.AsyncDownloadRequest;
import com.cyririo.android.util.AsyncRequestResponse;
import com.cyririo.android.util.AsyncRequestWithError;
import com.cyririo.android.util.AsyncRequestWithErrorListener;
import com.cyririo.android.util.BitmapCache;
import com.cyririo.android.util.BundleBuilder;
import com.cyririo.android.util.JsonAsyncRequestWithError;
import com.cyririo.android.util.JsonDateHelper;
import com.cyririo.android.util.Log;
import com.cyririo.android.util.PreferencesHelper;
import com.cyririo.android.util.TokenGenerator;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.joda.time.DateTime;
import org.joda.time.Seconds;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A single shared instance is reached through getInstance, although the public constructor also
 * allows separate instances bound to another Context.
 */
public class MissionService {

	/**
	 * Every hook has an empty body, so a caller overrides only the hooks for the requests it
	 * issues, and a result sent to a hook it leaves alone is dropped.
	 */
	public static class Callback {
		/**
		 * result is null when the request or parsing failed; resultMessage holds the raw body on
		 * success or parse failure, and "errorCode message" on a server error.
		 */
		public void onGetTeamMissionMembers(List<TeamMember> result, String resultMessage, Throwable err) {

		}

		/**
		 * Shared by acceptMission and createAndAcceptMission, with three outcomes: a parsed result
		 * with a null err; a null result with the JSONException when the body is not an object; or
		 * a null result and null err on a failed request, where response carries the error.
		 */
		public void onAcceptMissionResult(AcceptServerResult result, AsyncRequestResponse response, Throwable err) {

		}

		/**
		 * Receives the parsed adjustment list, or null with an ApplicationException for bad JSON
		 * or an AsyncRequestException wrapping a failed response.
		 */
		public void onMissionAdjustments(ArrayList<MissionAdjustmentTime> result, Throwable exc) {

		}

		/**
		 * Either a parsed ServiceResult with a null exc, or null with the wrapped parse or request
		 * failure.
		 */
		public void onSetMissionAdjustment(ServiceResult result, Throwable exc) {

		}

		/**
		 * Same three-outcome shape as onAcceptMissionResult, with the body parsed as a
		 * ServiceResult.
		 */
		public void onArriveToLocationResult(ServiceResult result, AsyncRequestResponse response, Throwable exc) {

		}

		/**
		 * Called from the photo download task; on completion exc is null and the result flags
		 * whether any bytes arrived, while on error the result carries the error message and exc
		 * carries the cause.
		 */
		public void onMissionOtherItemPhoto(ServiceResult result, Throwable exc) {

		}
	}

	/**
	 * Log tag for this class; some methods log under their own literal tags instead.
	 */
	protected static final String TAG = "MissionService";

	/**
	 * 20 * 1000 = 20000 ms, so the late-start alarm fires 20 seconds after a start is queued
	 * unless startMission cancels it once the server accepts the start.
	 */
	public static final int LATE_MISSION_START_DELAY_ALERT = 20 * 1000;

	/**
	 * The only instance state; it is used for preferences, the database helper, request objects
	 * and string resources, and the shared instance passes the application object here.
	 */
	private Context mContext;

	public MissionService(Context context) {
		mContext = context;
	}

	/*
	 * Singleton holder
	 */
	public static final class MissionServiceWrapper {
		/**
		 * Created when the holder class is first initialized, which happens on the first
		 * getInstance call, so the JVM's class-initialization lock makes the construction run
		 * once.
		 */
		public static MissionService INSTANCE = new MissionService(CyriRioApplication.getInstance());
	}

	public final static MissionService getInstance() {
		return MissionServiceWrapper.INSTANCE;
	}

	/*
	 * Start service network calls
	 */

	public void acceptMission(final Callback callback, String accessToken, int missionVariantId, int departureAirportId,
			String scannedTailNumber, int scheduleId, int teamMissionId, int position) throws UnsupportedEncodingException,
			JSONException {
		// A scanned tail number equal to "default", in any letter case, is sent as null so the
		// request carries no tail number; the current job id is read from preferences at call
		// time.
		HttpPost request = ServiceRequestCreator.createAcceptMissionRequest(accessToken, PreferencesHelper.getCurrentJobId(mContext),
				String.valueOf(missionVariantId), departureAirportId, "default".equalsIgnoreCase(scannedTailNumber) ? null
						: scannedTailNumber, scheduleId, teamMissionId, position);
		JsonAsyncRequestWithError requestWithError = new JsonAsyncRequestWithError(mContext, "AcceptMissionRequest",
				new AsyncRequestWithErrorListener() {

					@Override
					public void onResult(AsyncRequestResponse response, Object extraData) {
						// The success body must be a JSON object; a malformed body is reported
						// through the callback rather than thrown, since this runs after
						// acceptMission has already returned.
						try {
							AcceptServerResult result = new AcceptServerResult(new JSONObject(response.getMessage()));
							callback.onAcceptMissionResult(result, response, null);
						} catch (JSONException je) {
							callback.onAcceptMissionResult(null, response, je);
						}
					}

					@Override
					public void onErrorResult(AsyncRequestResponse response, Object extraData) {
						// A failed request reaches the callback with both result and exception
						// null, so callers inspect response for the error code and message.
						callback.onAcceptMissionResult(null, response, null);
					}
				}, null);
		// execute starts the request in the background and returns at once; the outcome arrives
		// later through one of the two listener methods.
		requestWithError.execute(request);
	}

	/**
	 * Creates the mission and accepts it in one call. departureAirportId comes before
	 * missionVariantId here, the reverse of acceptMission, and a flight id is added. Results
	 * arrive through the same onAcceptMissionResult hook.
	 */
	public void createAndAcceptMission(final Callback callback, String accessToken, int departureAirportId, int missionVariantId,
			String scannedTailNumber, int scheduleId, int teamMissionId, int position, int flightId) throws UnsupportedEncodingException,
			JSONException {
		// Same "default" tail number rule as acceptMission, but the job id is passed after
		// position rather than second.
		HttpPost request = ServiceRequestCreator.createAndAcceptMission(accessToken, departureAirportId, missionVariantId,
				"default".equalsIgnoreCase(scannedTailNumber) ? null : scannedTailNumber, scheduleId, teamMissionId, position,
				PreferencesHelper.getCurrentJobId(mContext), flightId);
		JsonAsyncRequestWithError requestWithError = new JsonAsyncRequestWithError(mContext, "CreateAndAcceptMission",
				new AsyncRequestWithErrorListener() {

					@Override
					public void onResult(AsyncRequestResponse response, Object extraData) {
						try {
							AcceptServerResult result = new AcceptServerResult(new JSONObject(response.getMessage()));
							callback.onAcceptMissionResult(result, response, null);
						} catch (JSONException je) {
							callback.onAcceptMissionResult(null, response, je);
						}
					}

					@Override
					public void onErrorResult(AsyncRequestResponse response, Object extraData) {
						callback.onAcceptMissionResult(null, response, null);
					}
				}, null);

		requestWithError.execute(request);

	}

	public void getTeamMissionMembers(final Callback callback, String accessToken, int missionId) {
		// Asks for the members of one mission within the current job.
		HttpGet request = ServiceRequestCreator.createGetTeamMissionMembers(accessToken, missionId, PreferencesHelper.getCurrentJobId(mContext));
		JsonAsyncRequestWithError requestWithError = new JsonAsyncRequestWithError(mContext, "GetTeamMissionMembers",
				new AsyncRequestWithErrorListener() {

					@Override
					public void onResult(AsyncRequestResponse response, Object extraData) {
						try {
							// The body is a JSON array with one object per member; for example,
							// three entries produce a list of three TeamMember objects in server
							// order.
							JSONArray jsonMembers = new JSONArray(response.getMessage());
							ArrayList<TeamMember> members = new ArrayList<TeamMember>(jsonMembers.length());
							for (int i = 0; i < jsonMembers.length(); ++i) {
								members.add(new TeamMember(jsonMembers.getJSONObject(i)));
							}
							callback.onGetTeamMissionMembers(members, response.getMessage(), null);
						} catch (JSONException je) {
							callback.onGetTeamMissionMembers(null, response.getMessage(), je);
						}
					}

					@Override
					public void onErrorResult(AsyncRequestResponse response, Object extraData) {
						// Combines code and body into one string, e.g. "404 " followed by the
						// server message, and passes a null list with a null exception.
						callback.onGetTeamMissionMembers(null, response.getErrorCode() + " " + response.getMessage(), null);
					}
				}, null);
		requestWithError.execute(request);
	}

	/*
	 * Complete task offline
	 */
	public void addSyncTaskCompleteEventToQueue(int teamMissionId, final UserTask task, final UserTask nextTask,
			String additionalCleaningReason, Boolean requireAdditionalCleaning, Boolean allCoachTrayTablesCleaned,
			Boolean allTrayTablesCleaned, Boolean allSecurityChecksPerformedByLead, int tailScanOnComplete,
			Boolean isSafetyCardMarkedCorrectly, String safetyCardComment, JSONArray questionAnswers) throws AsyncRequestException {
		// Queues a task completion for the sync service instead of calling the server directly. It
		// builds a JSON payload, saves the current and next task locally, adds a TaskComplete
		// event and wakes the sync service. syncTaskCompleteList later sends these payloads as a
		// batch.
		try {
			// Both dates are needed to fill StartDate and EndDate; without them the error is
			// logged and the method returns without saving tasks or queuing anything.
			if (task.getStartDate() == null || task.getEndDate() == null) {
				Toast.makeText(CyriRioApplication.getInstance().getApplicationContext(), R.string.something_went_wrong, Toast.LENGTH_LONG);
				CyririoErrorHelper.logException(new Exception("Task complete missing start or end date " + task.getMissionTaskId()));
				return;
			}
			// Each stored date string is parsed to a Date and then reformatted as a GMT string for
			// the server.
			String startDate = JsonDateHelper.parseDateToGMT(JsonDateHelper.parseDate(task.getStartDate()));
			String endDate = JsonDateHelper.parseDateToGMT(JsonDateHelper.parseDate(task.getEndDate()));

			JSONObject taskComplete = new JSONObject();
			taskComplete.putOpt("TeamMissionId", teamMissionId);
			taskComplete.putOpt("EntityId", task.getMissionTaskId());
			// Mission-level answers collected with the task go into a nested object. Each nullable
			// argument is added only when it is non-null, so an unanswered question is absent from
			// the payload instead of being sent as false.
			JSONObject jsonCompleteTeamMission = new JSONObject();
			if (allTrayTablesCleaned != null) {
				jsonCompleteTeamMission.put("AllTrayTablesCleaned", allTrayTablesCleaned);
			}
			if (allCoachTrayTablesCleaned != null) {
				jsonCompleteTeamMission.put("AllCoachTrayTablesCleaned", allCoachTrayTablesCleaned);
			}
			if (additionalCleaningReason != null) {
				jsonCompleteTeamMission.putOpt("AdditionalCleaningReason", additionalCleaningReason);
			}
			if (requireAdditionalCleaning != null) {
				jsonCompleteTeamMission.putOpt("RequireAdditionalCleaning", requireAdditionalCleaning);
			}
			if (allSecurityChecksPerformedByLead != null) {
				jsonCompleteTeamMission.putOpt("AllSecurityChecksPerformedByLead", allSecurityChecksPerformedByLead);
			}
			if (isSafetyCardMarkedCorrectly != null) {
				jsonCompleteTeamMission.putOpt("IsSafetyCardPlacedCorrect", isSafetyCardMarkedCorrectly);
			}
			if (safetyCardComment != null) {
				jsonCompleteTeamMission.putOpt("SafetyCardComment", safetyCardComment);
			}
			// Zero or a negative value means no tail scan was recorded, so the field is omitted.
			if (tailScanOnComplete > 0) {
				jsonCompleteTeamMission.put("TailScanOnComplete", tailScanOnComplete);
			}
			if (questionAnswers != null) {
				jsonCompleteTeamMission.putOpt("QuestionAnswers", questionAnswers);
			}
			// The nested object is attached only when at least one answer was set, so an ordinary
			// task completion sends no CompleteTeamMission key.
			if (jsonCompleteTeamMission.length() > 0) {
				taskComplete.put("CompleteTeamMission", jsonCompleteTeamMission);
			}
			// Status is compared ignoring case, so "expired" or "EXPIRED" also marks the
			// completion as expired.
			if ("Expired".equalsIgnoreCase(task.getStatus())) {
				taskComplete.putOpt("IsExpired", true);
			}
			taskComplete.putOpt("StartDate", startDate);
			taskComplete.putOpt("EndDate", endDate);
			// Sent only when a following task exists; its id travels with this completion.
			if (nextTask != null) {
				taskComplete.putOpt("NextStartedTeamMissionTaskId", nextTask.getMissionTaskId());
			}
			// The event carries the user id, later used for the sync token, and the current time
			// in milliseconds.
			OfflineEvent event = new OfflineEvent(PreferencesHelper.getUserId(mContext), Type.TaskComplete, taskComplete,
					System.currentTimeMillis());

			// Local rows are written before the event is queued, so the database shows the
			// completed task and the next task while the sync is still pending.
			TasksDatabaseAccess.getInstance().saveTaskInDb(task);
			if (nextTask != null) {
				TasksDatabaseAccess.getInstance().saveTaskInDb(nextTask);
			}
			EventQueue.getInstance().add(event);
			Log.d(TAG, "Added task complete event to queue " + taskComplete.toString());
			// Wakes the sync service so the queued event is sent without waiting for its next run.
			SyncService.tickle(mContext);
		} catch (JSONException je) {
			CyririoErrorHelper.logException(TAG, "Failed to add task complete event ", je);
			// JSON building happens before the database writes, so when this catch runs no task
			// has been saved and no event has been queued.
			throw new AsyncRequestException(new ApplicationException(je));
		}
	}

	/**
	 * Sends all queued task completions in one request and returns the per-task failures.
	 * Successful entries update XP and the local scorecard as a side effect.
	 */
	public ArrayList<UserTask.SyncError> syncTaskCompleteList(List<OfflineEvent> events) throws AsyncRequestException {
		// Payloads are sent in the order of the event list.
		JSONArray taskArray = new JSONArray();
		for (OfflineEvent event : events) {
			taskArray.put(event.getData());
		}

		try {
			Log.i(TAG, "Syncing task complete " + taskArray.toString());
			// The sync token is made from the first event's user id, so the list must hold at
			// least one event; an empty list makes get(0) throw, and the final catch wraps that
			// exception.
			String token = TokenGenerator.generateSynchronizationToken(events.get(0).getUserId());
			HttpPost request = ServiceRequestCreator.MissionService.createSyncTaskComplete(token, taskArray,
					PreferencesHelper.getCurrentJobId(mContext));
			AsyncRequestWithError requestWithError = new AsyncRequestWithError(mContext, "SyncTaskComplete");
			AsyncRequestResponse response = requestWithError.doRequest(request);
			if (!response.isSuccessful()) {
				throw new AsyncRequestException(response);
			} else {
				// The success body is a JSON array of per-task results, each with a Success flag,
				// so a successful batch can still contain failed tasks.
				JSONArray errorsJson = new JSONArray(response.getMessage());
				ArrayList<UserTask.SyncError> errors = new ArrayList<UserTask.SyncError>();
				for (int i = 0; i < errorsJson.length(); ++i) {
					JSONObject errorJson = errorsJson.getJSONObject(i);
					if (errorJson.optBoolean("Success")) {

						// Publishes the earned XP as an Integer on the default EventBus for any
						// subscriber; a missing XpPoints value posts 0.
						EventBus.getDefault().post(new Integer(errorJson.optInt("XpPoints")));
						int teamMissionId = errorJson.optInt("TeamMissionId");
						// optDouble returns NaN when SpeedScore is missing or not numeric, so NaN
						// is turned into 0.0 before it reaches the scorecard average.
						double speedScore = errorJson.optDouble("SpeedScore");
						if (Double.isNaN(speedScore))
							speedScore = 0.0;
						int teamMissionTaskId = errorJson.optInt("EntityId");
						TaskWithPoints taskWithPoints = new TaskWithPoints(teamMissionTaskId, speedScore);
						// The loaded task is looked up only while the global mission is still
						// running; its mission task id then replaces the id the scorecard entry
						// was built with.
						if (!GlobalMissionService.getInstance().isFinished()) {

							UserTask task = GlobalMissionService.getInstance().getCurrentMission().getTaskByMissionTaskId(teamMissionTaskId);
							if (task != null) {
								taskWithPoints.setTaskId(task.getMissionTaskId());
							}

						}
						// A missing scorecard or a database error is logged and skipped, so the
						// remaining results are still processed and the call as a whole still
						// succeeds.
						try {
							// TeamMissionId serves as the scorecard key, matching getScorecard,
							// which caches scorecards under their mission id.
							addCompleteTaskToScorecard(teamMissionId, taskWithPoints);
						} catch (SqlRequestException se) {
							CyririoErrorHelper.logException(TAG, "Failed to add completed task to scorecard", se);
						}

					} else {
						// Failed entries become SyncError objects holding the parsed error code,
						// the task's EntityId and the raw JSON; getString and getInt throw when
						// those fields are missing.
						ServerError error = ServerErrorCodes.parseError(errorJson.getString("ErrorCode"));
						errors.add(new UserTask.SyncError(error, errorJson.getInt("EntityId"), errorJson.toString()));
					}
				}
				Log.i(TAG, "Synced task complete successfully with " + errors.size() + " errors: " + errors.toString());
				// Only failures are returned, so an empty list means every task in the batch was
				// accepted.
				return errors;
			}
		} catch (JSONException je) {
			CyririoErrorHelper.logException(TAG, "Failed to sync task complete", je);
			throw new AsyncRequestException(new ApplicationException(je));
		} catch (UnsupportedEncodingException e) {
			CyririoErrorHelper.logException(TAG, "Failed to sync task complete", e);
			throw new AsyncRequestException(new ApplicationException(e));
		} catch (Exception ex) {
			throw new AsyncRequestException(new ApplicationException(ex));
		}
	}

	/**
	 * Online, downloads the scorecard, stamps it with missionId and caches it; offline, returns
	 * the cached copy, which is null when none was saved. jobId is used only for the request.
	 */
	public Scorecard getScorecard(int missionId, int jobId) throws AsyncRequestException {
		if (CheckNetworkConnectivity.checkNow(mContext)) {
			HttpGet scorecardGet = ServiceRequestCreator.createGetMissionScorecard(PreferencesHelper.getToken(mContext), missionId, jobId);
			AsyncRequestResponse response = new AsyncRequestWithError(mContext, "GetScorecard").doRequest(scorecardGet);
			if (!response.isSuccessful()) {
				throw new AsyncRequestException(response);
			} else {
				try {
					// missionId is set by hand so the cached row is keyed by mission, which lets
					// the offline branch find it by the same id.
					Scorecard scorecard = new Scorecard(new JSONObject(response.getMessage()));
					scorecard.setMissionId(missionId);
					saveScorecardToDb(scorecard);
					return scorecard;
				} catch (JSONException je) {
					throw new AsyncRequestException(new ApplicationException("Failed to parse the scorecard response", je));
				}
			}
		}
		// Reached only when there is no connection.
		return getScorecardFromDb(missionId);
	}

	/**
	 * queryForId returns null when no row exists; every call shown passes a mission id.
	 */
	public Scorecard getScorecardFromDb(int scorecardId) throws SqlRequestException {
		Scorecard result = null;
		OfflineDatabaseHelper dbHelper = OpenHelperManager.getHelper(mContext, OfflineDatabaseHelper.class);
		try {
			Dao<Scorecard, Integer> scorecardDao = dbHelper.getDao(Scorecard.class);
			result = scorecardDao.queryForId(scorecardId);
		} catch (SQLException se) {
			throw new SqlRequestException(se);
		} finally {
			OpenHelperManager.releaseHelper();
		}

		return result;
	}

	/**
	 * createOrUpdate inserts a new row or replaces the one with the same id, so repeated downloads
	 * overwrite rather than duplicate.
	 */
	public void saveScorecardToDb(Scorecard scorecard) throws SqlRequestException {
		OfflineDatabaseHelper dbHelper = OpenHelperManager.getHelper(mContext, OfflineDatabaseHelper.class);
		try {
			Dao<Scorecard, Integer> scorecardDao = dbHelper.getDao(Scorecard.class);
			scorecardDao.createOrUpdate(scorecard);
		} catch (SQLException se) {
			throw new SqlRequestException(se);
		} finally {
			OpenHelperManager.releaseHelper();
		}
	}

	/**
	 * Merges one completed task into the cached scorecard. If a task with the same id is already
	 * listed, its speed score is replaced; otherwise the task is appended. The overall speed score
	 * is then recomputed and saved. For example, tasks [5] plus task 5 keeps one entry with the
	 * new score, while adding task 7 gives [5, 7].
	 */
	public void addCompleteTaskToScorecard(int scorecardId, TaskWithPoints task) throws SqlRequestException {
		OfflineDatabaseHelper dbHelper = OpenHelperManager.getHelper(mContext, OfflineDatabaseHelper.class);
		try {
			Dao<Scorecard, Integer> scorecardDao = dbHelper.getDao(Scorecard.class);
			Scorecard scorecard = scorecardDao.queryForId(scorecardId);
			if (scorecard != null) {
				ArrayList<TaskWithPoints> completeTasks = scorecard.getTasks();
				// A scorecard with no task list yet gets a fresh one attached, so the new task has
				// somewhere to go.
				if (completeTasks == null) {
					completeTasks = new ArrayList<TaskWithPoints>(1);
					scorecard.setTasks(completeTasks);
				}
				boolean replaced = false;
				for (TaskWithPoints addedTask : completeTasks) {
					if (addedTask.getTaskId() == task.getTaskId()) {
						addedTask.setSpeedScore(task.getSpeedScore());
						replaced = true;
						break;
					}
				}
				if (!replaced) {
					completeTasks.add(task);
				}
				scorecard.calculateOverallSpeedScore();
				scorecardDao.createOrUpdate(scorecard);
			} else {
				// A missing scorecard raises SqlRequestException instead of creating one, so
				// completions can only be merged after getScorecard has cached that mission.
				throw new SqlRequestException(new Throwable("Scorecard not found for mission id " + scorecardId));
			}

		} catch (SQLException se) {
			throw new SqlRequestException(se);
		} finally {
			// Runs on every path, keeping getHelper and releaseHelper calls paired.
			OpenHelperManager.releaseHelper();
		}
	}

	/*
	 * Complete mission offline
	 */
	public void addCompleteMissionEventToQueue(int teamMissionId, String completeDate, boolean requireAdditionalCleaning,
			String additionalCleaningReason, int tailScanOnComplete, Boolean allTrayTablesCleaned, Boolean allCoachTrayTablesCleaned,
			Boolean allSecurityChecksPerformedByLead, Boolean isSafetyCardMarkedCorrectly, String safetyCardComment, JSONArray questionAnswers)
			throws AsyncRequestException {
		// Queues a MissionComplete event whose payload is sent unchanged by
		// syncCompleteMissionEvent. Unlike the task version, the mission-level fields sit at the
		// top level and RequireAdditionalCleaning is always sent.
		try {
			JSONObject taskComplete = new JSONObject();
			taskComplete.putOpt(Mission.EXTRA_ID, teamMissionId);
			taskComplete.putOpt("CompleteDate", completeDate);
			taskComplete.putOpt("RequireAdditionalCleaning", requireAdditionalCleaning);
			// putOpt skips a null value, so a null reason leaves the key out.
			taskComplete.putOpt("AdditionalCleaningReason", additionalCleaningReason);
			if (allTrayTablesCleaned != null) {
				taskComplete.putOpt("AllTrayTablesCleaned", allTrayTablesCleaned);
			}
			if (allCoachTrayTablesCleaned != null) {
				taskComplete.putOpt("AllCoachTrayTablesCleaned", allCoachTrayTablesCleaned);
			}
			if (allSecurityChecksPerformedByLead != null) {
				taskComplete.putOpt("AllSecurityChecksPerformedByLead", allSecurityChecksPerformedByLead);
			}
			if (isSafetyCardMarkedCorrectly != null) {
				taskComplete.putOpt("IsSafetyCardPlacedCorrect", isSafetyCardMarkedCorrectly);
			}
			if (safetyCardComment != null) {
				taskComplete.putOpt("SafetyCardComment", safetyCardComment);
			}
			if (tailScanOnComplete > 0) {
				taskComplete.putOpt("TailScanOnComplete", tailScanOnComplete);
			}
			if (questionAnswers != null) {
				taskComplete.putOpt("QuestionAnswers", questionAnswers);
			}
			// getMissionList checks queued MissionComplete events by the id stored here to hide
			// missions completed offline.
			OfflineEvent event = new OfflineEvent(PreferencesHelper.getUserId(mContext), Type.MissionComplete, taskComplete,
					System.currentTimeMillis());
			EventQueue.getInstance().add(event);
			Log.i(TAG, "Added complete mission sync event");
			SyncService.tickle(mContext);
		} catch (JSONException je) {
			CyririoErrorHelper.logException(TAG, "Failed to add mission complete sync event", je);
			throw new AsyncRequestException(new ApplicationException("Failed to create mission complete event", je));
		}
	}

	/**
	 * Sends one queued mission completion. Unlike the batch sync methods, it removes the event
	 * from EventQueue itself after success. On failure the event stays queued, and the error is
	 * logged and thrown.
	 */
	public void syncCompleteMissionEvent(OfflineEvent event) throws AsyncRequestException {
		try {
			Log.i(TAG, "Syncing mission complete event " + event.getData());
			String token = TokenGenerator.generateSynchronizationToken(event.getUserId());
			// The mission id is read back from the payload under the same key
			// addCompleteMissionEventToQueue wrote; a missing key throws JSONException.
			HttpPost request = ServiceRequestCreator.MissionService.createSyncCompleteMission(token, event.getData().getInt(Mission.EXTRA_ID),
					PreferencesHelper.getCurrentJobId(mContext), event.getData());

			AsyncRequestWithError requestWithError = new AsyncRequestWithError(mContext, "SyncCompleteMission");
			AsyncRequestResponse response = requestWithError.doRequest(request);
			if (!response.isSuccessful()) {
				AsyncRequestException re = new AsyncRequestException(response);
				CyririoErrorHelper.logException(TAG, "Failed to sync mission complete event", re);
				throw re;
			} else {
				// Removal happens only after a successful response, so a failed attempt leaves the
				// event for a later retry.
				EventQueue.getInstance().remove(event);
				Log.i(TAG, "Synced mission complete event");
				return;
			}
		} catch (JSONException je) {

			throw new AsyncRequestException(new ApplicationException("Failed to parse mission complete offline event", je));
		} catch (UnsupportedEncodingException e) {
			throw new AsyncRequestException(new ApplicationException("Failed to create mission complete request event", e));
		} catch (Exception ex) {
			throw new AsyncRequestException(new ApplicationException(ex));
		}
	}

	/**
	 * @param dateFilter
	 *            yyyy-MM-dd'T'HH:mm:ss format
	 */
	private HttpUriRequest getMissionListRequest(String accessToken, String userRole, String dateFilter, int airportId) throws ParseException,
			UnsupportedEncodingException, JSONException {
		// The filter string is read in the device's default time zone, so the same string can mean
		// different instants on devices set to different zones.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		sdf.setTimeZone(TimeZone.getDefault());
		Date fromDate = sdf.parse(dateFilter);
		Log.i(TAG, "Downloading missions for " + userRole);
		HttpUriRequest request = null;
		// Agents, supervisors and leads all get the worker mission request with the current job,
		// airport and start date. Auditors get the audit request, which takes only the token. Any
		// other role leaves the request null.
		if (userRole.equals(UserType.AGENT)) {
			request = ServiceRequestCreator.createGetWorkerMissions(accessToken, PreferencesHelper.getCurrentJobId(mContext), airportId,
					fromDate);
		} else if (userRole.equals(UserType.SUPERVISOR)) {
			request = ServiceRequestCreator.createGetWorkerMissions(accessToken, PreferencesHelper.getCurrentJobId(mContext), airportId,
					fromDate);
		} else if (userRole.equals(UserType.LEAD)) {
			request = ServiceRequestCreator.createGetWorkerMissions(accessToken, PreferencesHelper.getCurrentJobId(mContext), airportId,
					fromDate);
		} else if (userRole.equals(UserType.AUDITOR)) {
			request = ServiceRequestCreator.createGetMissionsForAudit(accessToken);
		}
		return request;
	}

	/**
	 * Online, downloads missions, drops those completed offline, sets assignment and airport, then
	 * saves the list and prunes the local cache. Offline, returns the cached list for the airport
	 * and job. Date, encoding and JSON failures become ApplicationException.
	 */
	public ArrayList<Mission> getMissionList(String accessToken, String userRole, String dateFilter, int airportId, int jobId)
			throws AsyncRequestException, ApplicationException {
		ArrayList<Mission> result = null;
		try {
			if (CheckNetworkConnectivity.checkNow(mContext)) {
				HttpUriRequest request = getMissionListRequest(accessToken, userRole, dateFilter, airportId);
				AsyncRequestWithError requestWithError = new AsyncRequestWithError(mContext, "MissionListRequest");
				AsyncRequestResponse response = requestWithError.doRequest(request);
				if (!response.isSuccessful()) {
					throw new AsyncRequestException(response);
				} else {
					result = parseMissionListResult(response.getMessage());

					// remove from the list missions that we have completed
					// offline
					List<OfflineEvent> completeMissionEvents = EventQueue.getInstance().elements(Type.MissionComplete);
					for (OfflineEvent event : completeMissionEvents) {
						for (int i = 0; i < result.size(); ++i) {
							Mission m = result.get(i);
							// For each queued completion, only the first mission with that id is
							// removed; e.g. a queued event for 12 turns [10, 12, 15] into [10,
							// 15].
							if (event.getData().getInt(Mission.EXTRA_ID) == m.getId()) {
								result.remove(i);
								break;
							}
						}
					}

					for (Mission mission : result) {
						// Placeholder missions are not yet assigned to this user; every other
						// downloaded status counts as assigned.
						if (mission.statusIn(MissionStatus.PLACEHOLDER)) {
							mission.setAssignedToMe(false);
						} else {
							mission.setAssignedToMe(true);
						}

						// The stored airport comes from the user's account info, not from the
						// airportId argument used for the request.
						mission.setAirportId(PreferencesHelper.getUserAccountInfo(mContext).getAirport().getId());
					}
					// The filtered list is saved, and cached active missions missing from it are
					// deleted.
					saveInProgressMissionListToDb(result, airportId, jobId);
				}

			} else {
				result = getMissionListFromDb(airportId, jobId);
			}
		} catch (ParseException pe) {
			throw new ApplicationException("Failed to parse the date", pe);
		} catch (UnsupportedEncodingException e) {
			throw new ApplicationException("Unsupported JSON encoding", e);
		} catch (JSONException je) {
			throw new ApplicationException("Failed to parse the JSON data", je);
		}

		return result;
	}

	/**
	 * Returns cached missions that are neither completed nor audited, belong to the airport and
	 * job, and were created within the last 12 hours, ordered by departure date with the earliest
	 * first.
	 */
	public ArrayList<Mission> getMissionListFromDb(int airportId, int jobId) throws AsyncRequestException {
		ArrayList<Mission> result = null;
		OfflineDatabaseHelper dbHelper = OpenHelperManager.getHelper(mContext, OfflineDatabaseHelper.class);
		try {
			Dao<Mission, Integer> missionDao = dbHelper.getDao(Mission.class);
			Where<Mission, Integer> where = missionDao.queryBuilder().where();
			where.not().in("status", MissionStatus.COMPLETED, MissionStatus.AUDITED);
			where.and().eq("airportId", airportId);
			where.and().eq("jobId", jobId);
			// The cutoff is now minus 12 hours, formatted with JsonDateHelper.parseDate and
			// compared against the createdDate column in SQL.
			String filterDate = JsonDateHelper.parseDate(new DateTime().minusHours(12).toDate());
			where.and().ge("createdDate", filterDate);
			// The conditions were built on one query builder and are moved to this second builder,
			// which carries the ordering.
			QueryBuilder<Mission, Integer> query = missionDao.queryBuilder();
			query.setWhere(where);
			query.orderBy("departureDate", true);
			result = (ArrayList<Mission>) missionDao.query(query.prepare());
		} catch (SQLException se) {
			// Database errors are raised as an AsyncRequestException with code 500 and
			// ClientSqlError, so callers handle them like a failed server request.
			throw new AsyncRequestException(500, ServerErrorCodes.ClientSqlError, ServerErrorCodes.ClientSqlError, se.getMessage(), null, se);
		} finally {
			OpenHelperManager.releaseHelper();
		}

		return result;
	}

	/**
	 * Uses the same 12-hour window as getMissionListFromDb, but keeps only started or paused
	 * missions assigned to this user, ordered by departure date.
	 */
	public ArrayList<Mission> getRunningMissionListFromDb(int airportId, int jobId) throws AsyncRequestException {
		ArrayList<Mission> result = null;
		OfflineDatabaseHelper dbHelper = OpenHelperManager.getHelper(mContext, OfflineDatabaseHelper.class);
		try {
			Dao<Mission, Integer> missionDao = dbHelper.getDao(Mission.class);
			QueryBuilder<Mission, Integer> query = missionDao.queryBuilder();
			Where<Mission, Integer> where = missionDao.queryBuilder().where();
			where.in("status", MissionStatus.STARTED, MissionStatus.PAUSED);
			where.and().eq("assignedToMe", true);
			where.and().eq("airportId", airportId);
			where.and().eq("jobId", jobId);
			String filterDate = JsonDateHelper.parseDate(new DateTime().minusHours(12).toDate());
			where.and().ge("createdDate", filterDate);
			query.setWhere(where);
			query.orderBy("departureDate", true);
			result = (ArrayList<Mission>) missionDao.query(query.prepare());
		} catch (SQLException se) {
			throw new AsyncRequestException(500, ServerErrorCodes.ClientSqlError, ServerErrorCodes.ClientSqlError, se.getMessage(), null, se);
		} finally {
			OpenHelperManager.releaseHelper();
		}

		return result;
	}

	/**
	 * Returns completed or audited missions for the job, optionally only those completed on or
	 * after date, with no ordering.
	 */
	public ArrayList<Mission> getCompletedMissionListFromDb(DateTime date, int jobId) throws AsyncRequestException {
		ArrayList<Mission> result = null;
		OfflineDatabaseHelper dbHelper = OpenHelperManager.getHelper(mContext, OfflineDatabaseHelper.class);
		try {
			Dao<Mission, Integer> missionDao = dbHelper.getDao(Mission.class);
			Where<Mission, Integer> where = missionDao.queryBuilder().where();
			where = where.in("status", MissionStatus.COMPLETED, MissionStatus.AUDITED);
			if (date != null) {
				String filterDate = JsonDateHelper.parseDate(date.toDate());
				where = where.and().ge("completedDate", filterDate);
			}

			int airportId = PreferencesHelper.getUserAccountInfo(mContext).getAirport().getId();
			// An account airport id of zero or less skips the airport filter, which returns
			// completed missions from every airport.
			if (airportId > 0) {
				where.and().eq("airportId", airportId);
			}
			where.and().eq("jobId", jobId);

			PreparedQuery<Mission> preparedQuery = where.prepare();
			result = (ArrayList<Mission>) missionDao.query(preparedQuery);
		} catch (SQLException se) {
			throw new AsyncRequestException(500, ServerErrorCodes.ClientSqlError, ServerErrorCodes.ClientSqlError, se.getMessage(), null, se);
		} finally {
			OpenHelperManager.releaseHelper();
		}

		return result;
	}

	/**
	 * Upserts the missions as one batch through callBatchTasks and deletes nothing, unlike
	 * saveInProgressMissionListToDb.
	 */
	public void saveMissionListToDb(final List<Mission> missions) throws AsyncRequestException {
		OfflineDatabaseHelper dbHelper = OpenHelperManager.getHelper(mContext, OfflineDatabaseHelper.class);
		try {
			final Dao<Mission, Integer> missionDao = dbHelper.getDao(Mission.class);

			missionDao.callBatchTasks(new Callable<Void>() {
				public Void call() throws Exception {
					for (Mission mission : missions) {
						missionDao.createOrUpdate(mission);
					}
					return null;
				}
			});
		} catch (SQLException se) {
			throw new AsyncRequestException(500, ServerErrorCodes.ClientSqlError, ServerErrorCodes.ClientSqlError, se.getMessage(), null, se);
		} catch (Exception e) {
			// The batch callable may throw any exception, so non-SQL failures are wrapped here.
			throw new AsyncRequestException(new ApplicationException("Failed to insert missions", e));
		} finally {
			OpenHelperManager.releaseHelper();
		}
	}

	/**
	 * Makes the cache match a fresh download. Missions in the cached window of
	 * getMissionListFromDb that are absent from the download are deleted after the download is
	 * upserted. For example, cache {1, 2, 3} and download {2, 3, 4} upsert 2, 3 and 4 and delete
	 * 1. Rows outside the window, such as completed ones, are never touched.
	 */
	public void saveInProgressMissionListToDb(final List<Mission> missions, final int airportId, final int jobId) throws AsyncRequestException {
		OfflineDatabaseHelper dbHelper = OpenHelperManager.getHelper(mContext, OfflineDatabaseHelper.class);
		try {
			final Dao<Mission, Integer> missionDao = dbHelper.getDao(Mission.class);

			// This nested call takes and releases its own helper; OpenHelperManager counts
			// acquisitions, so the outer helper stays open.
			List<Mission> dbMissions = getMissionListFromDb(airportId, jobId);
			List<Integer> deletedIds = new ArrayList<Integer>();

			// A plain nested loop compares ids, so the cost grows with cache size times download
			// size.
			for (Mission dbMission : dbMissions) {
				boolean stillExists = false;
				for (Mission mission : missions) {
					if (mission.getId() == dbMission.getId()) {
						stillExists = true;
						break;
					}
				}
				if (stillExists == false) {
					deletedIds.add(dbMission.getId());
				}
			}

			missionDao.callBatchTasks(new Callable<Void>() {
				public Void call() throws Exception {
					for (Mission mission : missions) {
						missionDao.createOrUpdate(mission);
					}
					return null;
				}
			});

			// deleteIds is skipped for an empty list.
			if (deletedIds.size() > 0) {
				missionDao.deleteIds(deletedIds);
			}
			Log.d("SqlMission", "Deleted missions " + deletedIds.size());

		} catch (SQLException se) {
			throw new AsyncRequestException(500, ServerErrorCodes.ClientSqlError, ServerErrorCodes.ClientSqlError, se.getMessage(), null, se);
		} catch (Exception e) {
			throw new AsyncRequestException(new ApplicationException("Failed to insert missions", e));
		} finally {
			OpenHelperManager.releaseHelper();
		}
	}

	/**
	 * Returns how many rows were deleted, which is 0 when the mission was not cached.
	 */
	public int deleteMissionInDb(int missionId) throws AsyncRequestException {
		int result = 0;
		OfflineDatabaseHelper dbHelper = OpenHelperManager.getHelper(mContext, OfflineDatabaseHelper.class);
		try {
			final Dao<Mission, Integer> missionDao = dbHelper.getDao(Mission.class);
			result = missionDao.deleteById(missionId);
		} catch (SQLException se) {
			throw new AsyncRequestException(500, ServerErrorCodes.ClientSqlError, ServerErrorCodes.ClientSqlError, se.getMessage(), null, se);
		} catch (Exception e) {
			throw new AsyncRequestException(new ApplicationException("Failed to insert missions", e));
		} finally {
			OpenHelperManager.releaseHelper();
		}

		return result;
	}

	/**
	 * The body must be a JSON array of mission objects; anything else throws JSONException, which
	 * getMissionList turns into ApplicationException.
	 */
	private ArrayList<Mission> parseMissionListResult(String message) throws JSONException {
		JSONArray missionsJson = new JSONArray(message);
		ArrayList<Mission> missionList = new ArrayList<Mission>(missionsJson.length());
		for (int i = 0; i < missionsJson.length(); ++i) {
			Mission mission = new Mission(missionsJson.getJSONObject(i));
			missionList.add(mission);
		}
		return missionList;
	}

	/*
	 * mission start network calls
	 */
	public ServiceResult startMission(int teamMissionId, String startDate, int userId, int position) throws AsyncRequestException {
		// Reports a mission start to the server, either directly or when syncStartMission replays
		// a queued start. The token comes from the user id rather than the stored access token.
		try {
			String token = TokenGenerator.generateSynchronizationToken(userId);
			HttpPost request = ServiceRequestCreator.MissionService.createStartMissionRequest(token, teamMissionId, startDate, position,
					PreferencesHelper.getCurrentJobId(mContext));
			AsyncRequestWithError requestWithError = new AsyncRequestWithError(mContext, "StartMissionRequest");
			AsyncRequestResponse response = requestWithError.doRequest(request);
			if (!response.isSuccessful()) {
				throw new AsyncRequestException(response);
			}

			try {
				// After the server accepts the start, the late-start alarm set by
				// addStartMissionToQueue for this mission is cancelled; a failed request leaves
				// the alarm running.
				WakeServiceController.cancelAlarm(mContext, Operation.LateStartMission, teamMissionId);
				return new ServiceResult(new JSONObject(response.getMessage()));
			} catch (JSONException e) {
				throw new AsyncRequestException(new ApplicationException(e));
			}

		} catch (JSONException je) {
			throw new AsyncRequestException(new ApplicationException("Failed to create the mission start request", je));
		} catch (UnsupportedEncodingException e) {
			throw new AsyncRequestException(new ApplicationException("Failed to create the mission start request", e));
		} catch (Exception ex) {
			// An AsyncRequestException from an unsuccessful response or a bad body is passed on
			// unchanged, so callers keep the server's error details; only other exceptions are
			// wrapped.
			if (ex instanceof AsyncRequestException) {

				throw (AsyncRequestException) ex;
			}
			throw new AsyncRequestException(new ApplicationException(ex));
		}
	}

	/*
	 * arrive to mission location
	 */
	public void arriveToLocation(final Callback callback, String accessToken, int missionId, int position) throws ApplicationException {
		// Only request creation can fail synchronously, as ApplicationException; the server's
		// answer arrives later through onArriveToLocationResult.
		try {
			HttpPost request = ServiceRequestCreator.createArriveMissionRequest(accessToken, missionId, position,
					PreferencesHelper.getCurrentJobId(mContext));
			JsonAsyncRequestWithError requestWithError = new JsonAsyncRequestWithError(mContext, "ArriveMissionRequest",
					new AsyncRequestWithErrorListener() {

						@Override
						public void onResult(AsyncRequestResponse response, Object extraData) {
							try {
								ServiceResult result = new ServiceResult(new JSONObject(response.getMessage()));
								callback.onArriveToLocationResult(result, response, null);
							} catch (JSONException je) {
								callback.onArriveToLocationResult(null, response, je);
							}
						}

						@Override
						public void onErrorResult(AsyncRequestResponse response, Object extraData) {
							callback.onArriveToLocationResult(null, response, null);
						}
					});
			requestWithError.execute(request);
		} catch (UnsupportedEncodingException e) {
			throw new ApplicationException("Couldn't create start mission request", e);
		} catch (JSONException je) {
			throw new ApplicationException("Couldn't create start mission request", je);
		}

	}

	/*
	 * network call to download mission other item photo from the server
	 */
	public void getMissionOtherItemPhoto(final Callback callback, String accessToken, final int missionId, final int itemId, int position) {
		// Downloads an item photo in the background. The bytes go into the found-items bitmap
		// cache keyed by mission and item, and the callback then learns whether any data arrived.
		// A null callback is allowed.
		HttpGet request = ServiceRequestCreator.MissionService.createGetMissionOtherItemPhotoRequest(accessToken, missionId, itemId);
		AsyncDownloadRequest dr = new AsyncDownloadRequest(mContext) {

			@Override
			protected void onDownloadError(Throwable error) {
				if (callback != null) {
					callback.onMissionOtherItemPhoto(new ServiceResult(false, error.getMessage()), error);
				}
			}

			@Override
			protected void doBackgroundWork(byte[] buffer) throws Exception {
				// Stores the downloaded bytes under missionId and itemId.
				BitmapCache.getFoundItemsCache(MissionService.this.mContext).setBitmap(buffer, missionId, itemId);
			}

			@Override
			protected void onDownloadComplete(byte[] buffer) {
				if (callback != null) {
					// A null buffer is reported as a failed result with "No data" and no
					// exception.
					if (buffer != null) {
						callback.onMissionOtherItemPhoto(new ServiceResult(true, ""), null);
					} else {
						callback.onMissionOtherItemPhoto(new ServiceResult(false, "No data"), null);
					}
				}
			}
		};

		dr.execute(request);

	}

	public ArrayList<MissionVariant> getMissionVariants(String accessToken, int clientId, int locationId, int serviceTypeId,
			int typeOfAirplaneId, int specialRequirementsId, int statusId, int termsId) throws AsyncRequestException, ApplicationException {
		// Blocking call; all filter ids go to the request as given, and the body must be a JSON
		// array of variants.
		HttpGet request = ServiceRequestCreator.MissionService.createGetMissionVariants(accessToken, clientId, locationId, serviceTypeId,
				typeOfAirplaneId, specialRequirementsId, statusId, termsId);
		AsyncRequestWithError requestWithError = new AsyncRequestWithError(mContext, "GetMissionVariants");
		AsyncRequestResponse response = requestWithError.doRequest(request);
		if (!response.isSuccessful()) {
			throw new AsyncRequestException(response);
		} else {
			try {
				JSONArray missionVariantsJson = new JSONArray(response.getMessage());
				ArrayList<MissionVariant> missionVariants = new ArrayList<MissionVariant>(missionVariantsJson.length());
				for (int i = 0; i < missionVariantsJson.length(); ++i) {
					JSONObject missionVariantJson = missionVariantsJson.getJSONObject(i);
					missionVariants.add(new MissionVariant(missionVariantJson));
				}
				return missionVariants;

			} catch (JSONException e) {
				throw new ApplicationException("Failed to parse mission variants", e);
			}
		}

	}

	public ServiceResult deleteMission(String accessToken, int missionId, int userId) throws ApplicationException, AsyncRequestException {
		// The body is parsed into a ServiceResult; a malformed body raises ApplicationException.
		HttpDelete request = ServiceRequestCreator.MissionService.createDeleteMission(accessToken, missionId, userId);
		AsyncRequestWithError requestWithError = new AsyncRequestWithError(mContext);
		AsyncRequestResponse response = requestWithError.doRequest(request);
		if (!response.isSuccessful()) {
			throw new AsyncRequestException(response);
		} else {

			try {
				return new ServiceResult(new JSONObject(response.getMessage()));
			} catch (JSONException e) {
				throw new ApplicationException("Couldn't parse delete mission response", e);
			}
		}
	}

	/*
	 * mission time adjustment
	 */
	public void getMissionAdjustmentTime(final Callback callback, String accessToken, int teamMissionId) {
		// Fetches the adjustment options for a team mission in the current job and reports them
		// through onMissionAdjustments.
		HttpGet request = ServiceRequestCreator.MissionService.createGetMissionTimeConfig(accessToken, teamMissionId,
				PreferencesHelper.getCurrentJobId(mContext));
		JsonAsyncRequestWithError requestWithError = new JsonAsyncRequestWithError(mContext, "GetTimeAdjust",
				new AsyncRequestWithErrorListener() {

					@Override
					public void onResult(AsyncRequestResponse response, Object extraData) {
						try {
							JSONArray adjustmentTimesJson = new JSONArray(response.getMessage());
							ArrayList<MissionAdjustmentTime> adjustmentTimes = new ArrayList<MissionAdjustmentTime>(adjustmentTimesJson.length());
							for (int i = 0; i < adjustmentTimesJson.length(); ++i) {
								JSONObject adjustmentTimeJson = adjustmentTimesJson.getJSONObject(i);
								adjustmentTimes.add(new MissionAdjustmentTime(adjustmentTimeJson));
							}
							callback.onMissionAdjustments(adjustmentTimes, null);
						} catch (JSONException e) {
							callback.onMissionAdjustments(null, new ApplicationException("Failed to parse mission adjustments", e));
						}
					}

					@Override
					public void onErrorResult(AsyncRequestResponse response, Object extraData) {
						callback.onMissionAdjustments(null, new AsyncRequestException(response));
					}
				});
		requestWithError.execute(request);
	}

	public void setMissionAdjustmentTime(final Callback callback, String accessToken, int timeConfigId, MissionAdjustmentTime.Type type,
			int secondsAddSubtract) {
		HttpPost request;
		// Only a user-provided adjustment sends a seconds value; other types send just the type.
		// The type goes over the wire as its enum ordinal, so reordering
		// MissionAdjustmentTime.Type changes what the server receives.
		if (type == MissionAdjustmentTime.Type.UserProvided) {
			request = ServiceRequestCreator.MissionService.createSetMissionTimeAdjustment(accessToken, timeConfigId, type.ordinal(),
					secondsAddSubtract, PreferencesHelper.getCurrentJobId(mContext));
		} else {
			request = ServiceRequestCreator.MissionService.createSetMissionTimeAdjustment(accessToken, timeConfigId, type.ordinal(),
					PreferencesHelper.getCurrentJobId(mContext));
		}
		JsonAsyncRequestWithError requestWithError = new JsonAsyncRequestWithError(mContext, "GetTimeAdjust",
				new AsyncRequestWithErrorListener() {

					@Override
					public void onResult(AsyncRequestResponse response, Object extraData) {
						try {
							ServiceResult result = new ServiceResult(new JSONObject(response.getMessage()));
							callback.onSetMissionAdjustment(result, null);
						} catch (JSONException e) {
							callback.onSetMissionAdjustment(null, new ApplicationException("Failed to parse set adjustment result", e));
						}
					}

					@Override
					public void onErrorResult(AsyncRequestResponse response, Object extraData) {
						callback.onSetMissionAdjustment(null, new AsyncRequestException(response));
					}
				});
		requestWithError.execute(request);
	}

	/*
	 * create flight with mission
	 */
	public Mission createFlightWithMission(String accessToken, int airportId, Flight newFlight, int missionVariantId, int position)
			throws ApplicationException, AsyncRequestException {
		try {
			// Creates a flight and its mission in one request and returns the server's mission
			// object; JSON and encoding failures both become ApplicationException.
			HttpPost request = ServiceRequestCreator.MissionService.createFlightWithMission(accessToken, airportId, newFlight, missionVariantId,
					PreferencesHelper.getCurrentJobId(mContext), position);
			AsyncRequestWithError requestWithError = new AsyncRequestWithError(mContext, "CreateFlightMission");
			AsyncRequestResponse response = requestWithError.doRequest(request);
			if (!response.isSuccessful()) {
				throw new AsyncRequestException(response);
			} else {
				return new Mission(new JSONObject(response.getMessage()));
			}
		} catch (JSONException e) {
			Log.e(TAG, "!!! error " + e.toString());
			throw new ApplicationException("Wrong request parameters", e);
		} catch (UnsupportedEncodingException e) {
			throw new ApplicationException("Wrong request parameters", e);
		}

	}

	/*
	 * queues a new mission note for sync
	 */
	public ServiceResult addSyncNote(Note note, int teamMissionId) throws AsyncRequestException {
		// Queues a note creation with no explicit timestamp and returns a successful result as
		// soon as it is queued; the server's answer comes later through syncNotes.
		ServiceResult result;
		try {
			int userId = PreferencesHelper.getUserId(mContext);
			JSONObject noteJson = note.getCreateJson(teamMissionId);
			OfflineEvent event = new OfflineEvent(userId, Type.CreateMissionNote, noteJson);
			EventQueue.getInstance().add(event);
			SyncService.tickle(mContext);
			result = new ServiceResult(true, "");
		} catch (JSONException je) {
			throw new AsyncRequestException(new ApplicationException(je));
		}
		return result;
	}

	/*
	 * gets a list of notes for the mission and caches it into SQLite for an
	 * offline usage
	 */
	public ArrayList<Note> getNotes(int teamMissionId, int pageIndex, int pageSize, boolean isSummary) throws AsyncRequestException,
			ApplicationException {
		ArrayList<Note> notes;
		if (CheckNetworkConnectivity.checkNow(mContext)) {

			// Online, downloads one page of notes, tags each note with the mission, and replaces
			// the cached notes with the page. Offline, returns every cached note.
			HttpGet request = ServiceRequestCreator.MissionService.createGetMissionNotesRequest(PreferencesHelper.getToken(mContext),
					teamMissionId, pageIndex, pageSize, isSummary, PreferencesHelper.getCurrentJobId(mContext));
			AsyncRequestWithError requestWithError = new AsyncRequestWithError(mContext, "GetNotes");
			AsyncRequestResponse response = requestWithError.doRequest(request);
			if (!response.isSuccessful()) {
				throw new AsyncRequestException(response);
			} else {
				try {
					JSONObject responseJson = new JSONObject(response.getMessage());
					// The notes sit under the List key of a JSON object, not at the top level of
					// the body.
					JSONArray notesJson = responseJson.getJSONArray("List");
					notes = new ArrayList<Note>(notesJson.length());
					for (int i = 0; i < notesJson.length(); ++i) {
						Note note = new Note(notesJson.getJSONObject(i));
						note.setMissionId(teamMissionId);
						notes.add(note);
					}
					// saveNotesToDb first deletes all cached notes, so only the most recent page
					// remains for offline use.
					saveNotesToDb(notes);
				} catch (JSONException je) {
					throw new ApplicationException("Failed to parse the response", je);
				}
			}

		} else {
			// The cached notes are not filtered by mission or page; all of them are returned,
			// newest first.
			notes = getNotesFromDb();
		}

		return notes;
	}

	private ArrayList<Note> getNotesFromDb() throws SqlRequestException {
		OfflineDatabaseHelper helper = OpenHelperManager.getHelper(mContext, OfflineDatabaseHelper.class);
		try {
			Dao<Note, Integer> notesDao = helper.getDao(Note.class);
			// false selects descending order, so the newest createdDate comes first.
			QueryBuilder<Note, Integer> builder = notesDao.queryBuilder().orderBy("createdDate", false);
			return (ArrayList<Note>) notesDao.query(builder.prepare());

		} catch (SQLException e) {
			throw new SqlRequestException(e);
		} finally {
			OpenHelperManager.releaseHelper();
		}

	}

	public void addNoteToDb(Note note) throws SqlRequestException {
		OfflineDatabaseHelper helper = OpenHelperManager.getHelper(mContext, OfflineDatabaseHelper.class);
		try {
			Dao<Note, Integer> notesDao = helper.getDao(Note.class);
			// The note is upserted before counting, so it is included in the unread count.
			notesDao.createOrUpdate(note);
			// update unread notes count
			String lastReadNoteTime = PreferencesHelper.getNotesReadDate(mContext);
			// A missing read date is replaced so the query gets a non-null argument.
			if (lastReadNoteTime == null) {
				lastReadNoteTime = "";
			}
			// Counts notes updated at or after the last read time and stores that count in
			// preferences.
			int count = (int) notesDao.countOf(notesDao.queryBuilder().setCountOf(true).where().ge("updatedDate", lastReadNoteTime)
					.prepare());
			PreferencesHelper.setUnreadNotes(mContext, count);
		} catch (SQLException e) {
			throw new SqlRequestException(e);
		} catch (Exception e) {
			throw new SqlRequestException(e);
		} finally {
			OpenHelperManager.releaseHelper();
		}
	}

	public void saveNotesToDb(final List<Note> notes) throws SqlRequestException {
		OfflineDatabaseHelper helper = OpenHelperManager.getHelper(mContext, OfflineDatabaseHelper.class);
		try {
			final Dao<Note, Integer> notesDao = helper.getDao(Note.class);
			// Every cached note, for any mission, is deleted before the new list is inserted in
			// one batch.
			notesDao.delete(notesDao.deleteBuilder().prepare());
			notesDao.callBatchTasks(new Callable<Void>() {
				public Void call() throws Exception {
					for (Note note : notes) {
						notesDao.createOrUpdate(note);
					}
					return null;
				}
			});

			// update unread notes count
			String lastReadNoteTime = PreferencesHelper.getNotesReadDate(mContext);
			if (lastReadNoteTime == null) {
				lastReadNoteTime = "";
			}
			// Same unread recount as addNoteToDb, run after the replacement so it reflects only
			// the new list.
			int count = (int) notesDao.countOf(notesDao.queryBuilder().setCountOf(true).where().ge("updatedDate", lastReadNoteTime)
					.prepare());
			PreferencesHelper.setUnreadNotes(mContext, count);

		} catch (SQLException e) {
			throw new SqlRequestException(e);
		} catch (Exception e) {
			throw new SqlRequestException(e);
		} finally {
			OpenHelperManager.releaseHelper();
		}
	}

	/**
	 * Tells the server that the mission's notes were read. When the request succeeds and the body
	 * parses, the read time is set to now in GMT and the unread count to 0, before the server's
	 * success flag is checked.
	 */
	public boolean markNotesRead(int teamMissionId) throws AsyncRequestException, ApplicationException {
		ServiceResult result;

		HttpGet request = ServiceRequestCreator.MissionService.createMarkNotesRead(PreferencesHelper.getToken(mContext), teamMissionId,
				PreferencesHelper.getCurrentJobId(mContext));
		AsyncRequestWithError requestWithError = new AsyncRequestWithError(mContext, "MarkNotesRead");
		AsyncRequestResponse response = requestWithError.doRequest(request);
		if (!response.isSuccessful()) {
			throw new AsyncRequestException(response);
		} else {
			try {
				JSONObject responseJson = new JSONObject(response.getMessage());
				PreferencesHelper.setNotesReadDate(mContext, JsonDateHelper.parseDateToGMT(new Date()));
				PreferencesHelper.setUnreadNotes(mContext, 0);
				result = new ServiceResult(responseJson);
			} catch (JSONException je) {
				throw new ApplicationException(je);
			}
		}

		// Returns the server's success flag, even though the local read state was already updated
		// above.
		return result.isSuccess();
	}

	/**
	 * Downloads the full mission through the lead or member endpoint, fits it to the current user
	 * and caches it; member loads then confirm the download to the server.
	 */
	public Mission getCompleteMission(int missionId, boolean isLead) throws AsyncRequestException {
		CurrentMission result = null;
		HttpGet request;
		if (!isLead) {
			request = ServiceRequestCreator.MissionService.createGetCompleteMission(PreferencesHelper.getToken(mContext), missionId);
		} else {
			request = ServiceRequestCreator.MissionService.createGetCompleteLeadMission(PreferencesHelper.getToken(mContext), missionId);
		}
		AsyncRequestWithError requestWithError = new AsyncRequestWithError(mContext, "GetMemberMission");
		AsyncRequestResponse response = requestWithError.doRequest(request);
		if (!response.isSuccessful()) {
			throw new AsyncRequestException(response);
		} else {

			try {
				result = new CurrentMission(new JSONObject(response.getMessage()), true);
				// The current user's member entry supplies the mission's task list; when the user
				// is not listed, the tasks stay as parsed from the JSON.
				TeamMissionMember theMember = result.getTeamMembers().get(PreferencesHelper.getUserId(mContext));
				if (theMember != null) {
					result.setTasks(theMember.getTasks());
				}
				// Statuses are compared ignoring case; any of these four statuses leads to
				// setFirstStart(true).
				if (MissionStatus.ACCEPTED.equalsIgnoreCase(result.getStatus()) || MissionStatus.ARRIVED.equalsIgnoreCase(result.getStatus())
						|| MissionStatus.PLACEHOLDER.equalsIgnoreCase(result.getStatus())
						|| MissionStatus.NOT_STARTED.equalsIgnoreCase(result.getStatus())) {
					result.setFirstStart(mContext, true);
				}
				// Carries over the pause/resume sync id stored locally by addPauseMissionToQueue
				// onto the freshly downloaded mission.
				result.updatePauseResumeSyncId(getPauseResumeSyncIdFromDb(result.getId()));
				// Saved before the confirmation below, so a failed confirmation still throws but
				// leaves the new data cached.
				MissionDatabaseAccess.getInstance().saveMissionToDb(result);
				if (!isLead) {
					// confirmation type: 3 on the first load after start, 1 otherwise
					if (isFirstLoadAfterStartingMission(result)) {
						confirmFreshMissionData(missionId, 3);
					} else {
						confirmFreshMissionData(missionId, 1);
					}
				}
			} catch (JSONException e) {
				CyririoErrorHelper.logException(e);
				Log.e(TAG, "JSONException " + e.toString());

				throw new AsyncRequestException(new ApplicationException("Failed to parse mission", e));
			}
		}

		return result;
	}

	/**
	 * True only when the user is a member, has no confirmed start date yet, and the status equals
	 * STARTED exactly; this check is case-sensitive, unlike the status checks in
	 * getCompleteMission.
	 */
	private boolean isFirstLoadAfterStartingMission(Mission mission) {
		return mission.getTeamMembers().get(PreferencesHelper.getUserId(mContext)) != null
				&& mission.getTeamMembers().get(PreferencesHelper.getUserId(mContext)).getConfirmStartDate() == null
				&& mission.getStatus().equals(MissionStatus.STARTED);
	}

	/**
	 * Updates only the teamMemberIds column of the cached CurrentMission row; no row changes when
	 * the id is not cached.
	 */
	public void updateTeamMissionMemberIds(int missionId, JSONArray teamMemberIds) throws AsyncRequestException {
		OfflineDatabaseHelper helper = OpenHelperManager.getHelper(mContext, OfflineDatabaseHelper.class);
		try {
			Dao<CurrentMission, Integer> missionDao = helper.getDao(CurrentMission.class);
			UpdateBuilder<CurrentMission, Integer> builder = missionDao.updateBuilder();
			builder.where().idEq(missionId);
			builder.updateColumnValue("teamMemberIds", teamMemberIds);
			missionDao.update(builder.prepare());
		} catch (SQLException e) {
			throw new SqlRequestException(e);
		} catch (Exception e) {
			throw new AsyncRequestException(new ApplicationException("Failed to create or update mission"), e);
		} finally {
			OpenHelperManager.releaseHelper();
		}

	}

	/**
	 * Writes the membership status and the assignment flag to both the CurrentMission and the
	 * Mission tables, so both cached copies agree; the two updates run as separate statements.
	 */
	public void updateMissionMembership(Mission mission) throws AsyncRequestException {
		OfflineDatabaseHelper helper = OpenHelperManager.getHelper(mContext, OfflineDatabaseHelper.class);
		try {
			Dao<CurrentMission, Integer> currentMissionDao = helper.getDao(CurrentMission.class);
			{
				UpdateBuilder<CurrentMission, Integer> builder = currentMissionDao.updateBuilder();
				builder.where().idEq(mission.getId());
				builder.updateColumnValue("membershipStatus", mission.getMembershipStatus().getValue());
				builder.updateColumnValue("assignedToMe", mission.isAssignedToMe());
				currentMissionDao.update(builder.prepare());
			}

			Dao<Mission, Integer> missionDao = helper.getDao(Mission.class);
			{
				UpdateBuilder<Mission, Integer> builder = missionDao.updateBuilder();
				builder.where().idEq(mission.getId());
				builder.updateColumnValue("membershipStatus", mission.getMembershipStatus().getValue());
				builder.updateColumnValue("assignedToMe", mission.isAssignedToMe());
				missionDao.update(builder.prepare());
			}

		} catch (SQLException e) {
			throw new SqlRequestException(e);
		} catch (Exception e) {
			throw new AsyncRequestException(new ApplicationException("Failed to create or update mission"), e);
		} finally {
			OpenHelperManager.releaseHelper();
		}

	}

	/**
	 * Returns the list-level Mission row, or null when the id is not cached.
	 */
	public Mission loadMissionSummaryFromDb(int missionId) throws AsyncRequestException {

		OfflineDatabaseHelper helper = OpenHelperManager.getHelper(mContext, OfflineDatabaseHelper.class);
		try {
			Dao<Mission, Integer> missionDao = helper.getDao(Mission.class);
			return missionDao.queryForId(missionId);
		} catch (SQLException e) {
			throw new AsyncRequestException(500, ServerErrorCodes.ClientSqlError, ServerErrorCodes.ClientSqlError, e.getMessage(), null, e);
		} catch (Exception e) {
			throw new AsyncRequestException(new ApplicationException("Failed to retrieve mission from db"), e);
		} finally {
			OpenHelperManager.releaseHelper();
		}
	}

	/**
	 * Loads the detailed mission and attaches its team members using the same helper. A null
	 * member list raises SQLException, which is reported as a 500 ClientSqlError. A missing
	 * mission returns null.
	 */
	public Mission loadFullMissionFromDb(int missionId) throws AsyncRequestException {
		CurrentMission result = null;
		OfflineDatabaseHelper helper = OpenHelperManager.getHelper(mContext, OfflineDatabaseHelper.class);
		try {
			Dao<CurrentMission, Integer> missionDao = helper.getDao(CurrentMission.class);
			result = missionDao.queryForId(missionId);
			if (result != null) {

				result.setTeamMembers(MissionDatabaseAccess.getInstance().loadTeamMissionMembersFromDb(helper,
						result.getTeamMemberIds()));
				if (result.getTeamMembers() == null) {
					throw new SQLException("Failed to load tasks from the db");
				}
			}
		} catch (SQLException e) {
			throw new AsyncRequestException(500, ServerErrorCodes.ClientSqlError, ServerErrorCodes.ClientSqlError, e.getMessage(), null, e);
		} catch (Exception e) {
			throw new AsyncRequestException(new ApplicationException("Failed to retrieve mission from db"), e);
		} finally {
			OpenHelperManager.releaseHelper();
		}
		return result;
	}

	public void switchTeamMembersAssignmentsInDb(int firstMemberId, int secondMemberId, int missionId) throws SqlRequestException {
		Mission refreshedMission = GlobalMissionService.getInstance().getCurrentMission();
		// The check runs before a helper is taken, so the IllegalArgumentException leaves nothing
		// to release.
		if (refreshedMission == null || refreshedMission.getId() != missionId) {
			throw new IllegalArgumentException("The mission is not loaded");
		}
		OfflineDatabaseHelper helper = OpenHelperManager.getHelper(mContext, OfflineDatabaseHelper.class);

		try {
			TeamMissionMember firstMember = MissionDatabaseAccess.getInstance().loadTeamMissionMemberFromDb(helper, firstMemberId);
			TeamMissionMember secondMember = MissionDatabaseAccess.getInstance().loadTeamMissionMemberFromDb(helper, secondMemberId);
			// switchAssignments changes both members, so both rows are written back.
			firstMember.switchAssignments(secondMember);
			Dao<TeamMissionMember, Integer> missionDao = helper.getDao(TeamMissionMember.class);
			missionDao.update(firstMember);
			missionDao.update(secondMember);
		} catch (SQLException e) {
			throw new SqlRequestException(e);
		} finally {
			OpenHelperManager.releaseHelper();
		}
	}

	/*
	 * mission items network call
	 */

	public ArrayList<MissionOtherItem> loadUnrecoveredItems(int accountId, DateTime date, int airportId) throws AsyncRequestException {
		// elapsed is the absolute number of seconds between now and date, e.g. a date two hours
		// ago gives 7200; this span is sent in place of the date itself.
		DateTime currentDate = new DateTime();
		int elapsed = Seconds.secondsBetween(currentDate, date).getSeconds();
		elapsed = Math.abs(elapsed);
		HttpGet request = ServiceRequestCreator.MissionService.createGetUnrecoveredMissionItems(PreferencesHelper.getToken(mContext), accountId,
				elapsed, airportId);
		// Taken before the request is sent, so the stored refresh time is never later than the
		// moment the server was asked.
		DateTime dateRefreshed = new DateTime();
		AsyncRequestWithError requestWithError = new AsyncRequestWithError(mContext, "GetUnrecovered");
		AsyncRequestResponse response = requestWithError.doRequest(request);
		if (!response.isSuccessful()) {
			throw new AsyncRequestException(response);
		} else {
			try {
				JSONObject jsonResult = new JSONObject(response.getMessage());
				JSONArray teamMissionsJson = jsonResult.getJSONArray("TeamMissions");
				ArrayList<Mission> missions = new ArrayList<Mission>(teamMissionsJson.length());
				ArrayList<MissionOtherItem> items = new ArrayList<MissionOtherItem>();
				for (int i = 0; i < teamMissionsJson.length(); ++i) {
					JSONObject missionJson = teamMissionsJson.getJSONObject(i);
					Mission mission = new Mission(missionJson);
					mission.setAirportId(airportId);
					missions.add(mission);

					// Missions without a MissionOthers array add no items; each item is tagged
					// with its mission's id, and the missions themselves are cached too.
					JSONArray itemsJson = missionJson.optJSONArray("MissionOthers");
					if (itemsJson != null) {
						for (int k = 0; k < itemsJson.length(); ++k) {
							MissionOtherItem item = new MissionOtherItem(itemsJson.getJSONObject(k));
							item.missionId = mission.getId();
							items.add(item);
						}
					}
				}
				saveMissionListToDb(missions);
				saveMissionOtherItemList(items);
				// The refresh time is recorded only after both saves succeed.
				PreferencesHelper.setLastUnrecoveredItemsRefresh(mContext, dateRefreshed);
				return items;
			} catch (JSONException e) {
				throw new AsyncRequestException(new ApplicationException("Failed to parse mission items", e));
			}
		}

	}

	/**
	 * Upserts all items in one batch. Inside the same batch it recounts open items per category
	 * and pushes the counters to GlobalMissionService.
	 */
	public void saveMissionOtherItemList(final List<MissionOtherItem> items) throws AsyncRequestException {
		OfflineDatabaseHelper helper = OpenHelperManager.getHelper(mContext, OfflineDatabaseHelper.class);
		try {
			final Dao<MissionOtherItem, Integer> itemDao = helper.getDao(MissionOtherItem.class);
			itemDao.callBatchTasks(new Callable<Void>() {
				public Void call() throws Exception {
					for (MissionOtherItem item : items) {
						itemDao.createOrUpdate(item);
					}
					GlobalMissionService.getInstance().setOtherItemsCounters(getOtherItemsCountForAllCategories(itemDao));
					return null;
				}
			});

		} catch (SQLException e) {
			throw new SqlRequestException(e);
		} catch (Exception e) {
			throw new AsyncRequestException(new ApplicationException("Failed to save mission items", e));
		} finally {
			OpenHelperManager.releaseHelper();
		}
	}

	public int deleteMissionOtherItemList(final List<Integer> itemIds) throws AsyncRequestException {
		OfflineDatabaseHelper helper = OpenHelperManager.getHelper(mContext, OfflineDatabaseHelper.class);
		try {
			final Dao<MissionOtherItem, Integer> itemDao = helper.getDao(MissionOtherItem.class);
			// Returns the number of rows removed.
			return itemDao.deleteIds(itemIds);
		} catch (SQLException e) {
			throw new SqlRequestException(e);
		} catch (Exception e) {
			throw new AsyncRequestException(new ApplicationException("Failed to save mission items", e));
		} finally {
			OpenHelperManager.releaseHelper();
		}
	}

	/**
	 * Returns open items, meaning neither recovered nor deleted, ordered by newest mission first
	 * and, within a mission, newest report first. A positive accountId is matched against the
	 * category column; zero or less returns all categories.
	 */
	public List<MissionOtherItem> loadUnrecoveredMissionOtherItemsFromDb(int accountId) throws AsyncRequestException {
		List<MissionOtherItem> result = null;
		OfflineDatabaseHelper helper = OpenHelperManager.getHelper(mContext, OfflineDatabaseHelper.class);
		try {
			Dao<MissionOtherItem, Integer> itemDao = helper.getDao(MissionOtherItem.class);
			String date = JsonDateHelper.parseDate(new DateTime().minusHours(12).toDate());
			QueryBuilder<MissionOtherItem, Integer> query = itemDao.queryBuilder();
			if (accountId > 0) {
				query.where().eq("category", accountId).and().eq("isRecovered", false).and()
						.eq("isDeleted", false);
			} else {
				query.where().eq("isRecovered", false).and().eq("isDeleted", false);
			}
			query.orderBy("missionId", false);
			query.orderBy("reportedDate", false);
			result = itemDao.query(query.prepare());
			for (MissionOtherItem item : result) {
				// Each item rebuilds its team member from stored JSON; a parse failure aborts the
				// whole load.
				item.refreshTeamMember();
			}
		} catch (SQLException e) {
			throw new SqlRequestException(e);
		} catch (JSONException je) {
			throw new AsyncRequestException(new ApplicationException("Failed to parse team member json", je));
		} finally {
			OpenHelperManager.releaseHelper();
		}

		return result;
	}

	/**
	 * Sends newly reported items in one batch. Each accepted item shows a toast and, when its
	 * payload had a photo, queues the photo upload under the server id. Rejected items are
	 * returned as SyncError with their SyncId.
	 */
	public List<MissionOtherItem.SyncError> syncReportMissionOther(List<OfflineEvent> items) throws AsyncRequestException {
		try {
			Log.i(TAG, "Syncing other items list, length " + items.size());
			JSONArray jsonItems = new JSONArray();
			for (OfflineEvent event : items) {
				jsonItems.put(event.getData());
			}
			AsyncRequestWithError requestWithError = new AsyncRequestWithError(mContext, "SubmitMissionOther");
			AsyncRequestResponse response = requestWithError.doRequest(ServiceRequestCreator.MissionService.createUpdateMissionOtherList(
					TokenGenerator.generateSynchronizationToken(items.get(0).getUserId()), jsonItems, PreferencesHelper.getCurrentJobId(mContext)));
			if (!response.isSuccessful()) {
				CyririoErrorHelper.logMessage(TAG, response.toString());
				throw new AsyncRequestException(response);
			} else {
				JSONArray responses = new JSONArray(response.getMessage());
				List<MissionOtherItem.SyncError> errors = new ArrayList<MissionOtherItem.SyncError>();
				for (int i = 0; i < responses.length(); ++i) {
					JSONObject singleResponse = responses.getJSONObject(i);
					if (singleResponse.optBoolean("Success")) {
						// A Toast must be shown from the main thread, so it is posted to the
						// current activity, one toast per accepted item.
						CyriRioApplication.getInstance().getCurrentActivity().runOnUiThread(new Runnable() {

							@Override
							public void run() {
								Toast.makeText(CyriRioApplication.getInstance().getBaseContext(),
										mContext.getString(R.string.successfully_submitted), Toast.LENGTH_SHORT).show();
							}
						});

						int missionOtherItemId = singleResponse.getInt("EntityId");
						String uniqueId = singleResponse.getString("SyncId");
						Log.i(TAG, "Synced other item " + uniqueId);
						// Matches the response back to its queued payload by SyncId to learn
						// whether a photo was attached.
						boolean hasPhoto = shouldSubmitPhoto(items, uniqueId);
						if (hasPhoto) {
							addSubmitMissionOtherPictureToQueue(missionOtherItemId, uniqueId);
						}
					} else {
						ServerError error = ServerErrorCodes.parseError(singleResponse.getString("ErrorCode"));
						String uniqueId = singleResponse.getString("SyncId");
						errors.add(new MissionOtherItem.SyncError(error, uniqueId));
						CyririoErrorHelper.logMessage(TAG, "Failed to sync item " + uniqueId + " because " + error);
					}

				}
				return errors;
			}
		} catch (JSONException je) {
			throw new AsyncRequestException(new ApplicationException("Couldn't get the item submit json", je));
		} catch (UnsupportedEncodingException e) {
			throw new AsyncRequestException(new ApplicationException("Couldn't create report item request", e));
		} catch (Exception ex) {
			throw new AsyncRequestException(new ApplicationException(ex));
		}
	}

	/**
	 * Returns the HasPhoto flag of the last event whose SyncId matches, or true when none matches;
	 * a matching payload without HasPhoto makes getBoolean throw.
	 */
	private boolean shouldSubmitPhoto(List<OfflineEvent> events, String uniqueId) throws JSONException {
		boolean result = true;
		for (OfflineEvent event : events) {
			JSONObject missionOtherJson = event.getData();
			if (missionOtherJson.getString("SyncId").equals(uniqueId)) {
				result = missionOtherJson.getBoolean("HasPhoto");
			}
		}
		return result;
	}

	/**
	 * True only when the item is cached and marked deleted or recovered; a missing row counts as
	 * not closed.
	 */
	private boolean isClosedMissionOtherItemInDb(int itemId) throws SqlRequestException {
		OfflineDatabaseHelper helper = OpenHelperManager.getHelper(mContext, OfflineDatabaseHelper.class);
		try {
			Dao<MissionOtherItem, Integer> itemDao = helper.getDao(MissionOtherItem.class);
			MissionOtherItem item = itemDao.queryForId(itemId);
			return item != null && (item.isDeleted || item.isRecovered);
		} catch (SQLException e) {
			throw new SqlRequestException(e);
		} finally {
			OpenHelperManager.releaseHelper();
		}
	}

	/**
	 * Sends edits, deletions and recoveries in one batch and removes accepted items from the
	 * cache. After each accepted item the open items are reloaded. When none remain open, the item
	 * is removed; otherwise it is removed only when its own row is closed. For example, with open
	 * items left, recovered item 42 is removed while edited, still-open item 43 stays.
	 */
	public List<MissionOtherItem.SyncError> syncUpdateMissionOther(List<OfflineEvent> items) throws AsyncRequestException {
		try {
			Log.i(TAG, "Syncing other items list, length " + items.size());
			JSONArray jsonItems = new JSONArray();
			for (OfflineEvent event : items) {
				jsonItems.put(event.getData());
			}
			AsyncRequestWithError requestWithError = new AsyncRequestWithError(mContext, "SubmitMissionOther");
			AsyncRequestResponse response = requestWithError.doRequest(ServiceRequestCreator.MissionService.createUpdateMissionOtherList(
					TokenGenerator.generateSynchronizationToken(items.get(0).getUserId()), jsonItems, PreferencesHelper.getCurrentJobId(mContext)));
			if (!response.isSuccessful()) {
				CyririoErrorHelper.logMessage(TAG, response.toString());
				throw new AsyncRequestException(response);
			} else {
				JSONArray responses = new JSONArray(response.getMessage());
				List<MissionOtherItem.SyncError> errors = new ArrayList<MissionOtherItem.SyncError>();
				List<Integer> updatedItemIds = new ArrayList<Integer>();
				for (int i = 0; i < responses.length(); ++i) {
					JSONObject singleResponse = responses.getJSONObject(i);
					if (singleResponse.optBoolean("Success")) {
						int missionOtherItemId = singleResponse.getInt("EntityId");
						String uniqueId = singleResponse.getString("SyncId");
						Log.i(TAG, "Synced other item " + uniqueId);
						// The open-item list is reloaded from the database for every accepted
						// response, so the cost grows with batch size.
						List<MissionOtherItem> itemsToSync = loadUnrecoveredMissionOtherItemsFromDb(0);
						if (itemsToSync.isEmpty()) {
							updatedItemIds.add(missionOtherItemId);
						}
						if (!itemsToSync.isEmpty() && isClosedMissionOtherItemInDb(missionOtherItemId)) {
							updatedItemIds.add(missionOtherItemId);
						}
					} else {
						ServerError error = ServerErrorCodes.parseError(singleResponse.getString("ErrorCode"));
						String uniqueId = singleResponse.getString("SyncId");
						errors.add(new MissionOtherItem.SyncError(error, uniqueId));
						CyririoErrorHelper.logMessage(TAG, "Failed to sync item " + uniqueId + " because " + error);
					}
				}
				// Removal happens once, after all responses, and covers only accepted items.
				deleteMissionOtherItemList(updatedItemIds);
				return errors;
			}
		} catch (JSONException je) {

			throw new AsyncRequestException(new ApplicationException("Couldn't get the item recover json", je));
		} catch (UnsupportedEncodingException e) {
			throw new AsyncRequestException(new ApplicationException("Couldn't create recover item request", e));
		} catch (Exception ex) {
			throw new AsyncRequestException(new ApplicationException(ex));
		}
	}

	public static enum OtherPendingNotificationType {
		None, OtherItems, Notes;

	}

	/*
	 * add mission start offline event into a queue
	 */

	public void addStartMissionToQueue(int teamMissionId, String startDate, int position) throws AsyncRequestException {
		// Queues a mission start with the mission id, the start date converted to GMT and the scan
		// source, then wakes the sync service; syncStartMission reads the same three keys back.
		// The alarm uses the mission id as its unique code, which is what startMission cancels by.
		try {

			JSONObject data = new JSONObject();
			data.put(Mission.EXTRA_ID, teamMissionId);
			data.put(Mission.EXTRA_DATE, JsonDateHelper.parseDateToGMT(JsonDateHelper.parseDate(startDate)));
			data.put(Mission.EXTRA_SCAN_SOURCE, position);
			Log.i(TAG, "Adding mission start to queue: " + data.toString());
			OfflineEvent event = new OfflineEvent(PreferencesHelper.getUserId(mContext), Type.MissionStart, data, System.currentTimeMillis());
			EventQueue.getInstance().add(event);
			SyncService.tickle(mContext);

			// create delayed alert that fires after LATE_MISSION_START_DELAY_ALERT ms;
			// it is cancelled once the start is synced
			WakeServiceController.setAlarm(
					mContext,
					Operation.LateStartMission,
					new BundleBuilder().putInt(WakeServiceController.EXTRA_OPERATION_UNIQUE_CODE, teamMissionId)
							.putInt(Mission.EXTRA_ID, teamMissionId).build(), LATE_MISSION_START_DELAY_ALERT);
		} catch (JSONException je) {
			throw new AsyncRequestException(new ApplicationException("Failed to create mission start offline event", je));
		}
	}

	public void addReportMissionOtherEventToQueue(MissionOtherItem item) throws AsyncRequestException {
		try {
			// The payload is the item's submit JSON; syncReportMissionOther later reads its SyncId
			// and HasPhoto keys.
			JSONObject data = item.getSubmitJson();
			OfflineEvent event = new OfflineEvent(PreferencesHelper.getUserId(mContext), Type.ReportMissionOther, data, System.currentTimeMillis());
			EventQueue.getInstance().add(event);
			SyncService.tickle(mContext);
		} catch (JSONException e) {
			throw new AsyncRequestException(new ApplicationException("Failed to generate item JSON", e));
		}
	}

	public void addUpdateMissionOtherEventToQueue(MissionOtherItem item, Action action) throws AsyncRequestException {
		// Queues an item change and updates the cached row. Update sends the edit JSON without
		// changing flags. Delete and Recover also mark the item, so the cached row and the
		// category counters drop it at once. Report clears isRecovered but builds no payload, so
		// it ends in the IllegalArgumentException below with nothing queued or saved.
		try {
			Log.d(TAG, "Adding recover item to queue");
			JSONObject data = null;
			switch (action) {
			case Report:
				item.isRecovered = false;
				break;
			case Update:
				data = item.getEditJson();
				break;
			case Delete:
				data = item.getDeleteJson();
				item.isDeleted = true;
				break;
			case Recover:
				data = item.getRecoverJson();
				item.isRecovered = true;
				break;
			default:
				break;
			}
			if (data != null) {
				OfflineEvent event = new OfflineEvent(PreferencesHelper.getUserId(mContext), Type.UpdateMissionOther, data, System.currentTimeMillis());
				EventQueue.getInstance().add(event);
				// The cached row is updated after the event is queued, which also refreshes the
				// per-category counters.
				updateMissionOtherItemInDb(item);
				Log.d(TAG, "Added recover item to queue " + item.getRecoverJson().toString());
				SyncService.tickle(mContext);
			} else {
				throw new IllegalArgumentException("Unsupported action: " + action.toString());
			}
		} catch (JSONException e) {
			throw new AsyncRequestException(new ApplicationException("Failed to generate item JSON", e));
		}
	}

	public void updateMissionOtherItemInDb(MissionOtherItem item) throws AsyncRequestException {
		OfflineDatabaseHelper helper = OpenHelperManager.getHelper(mContext, OfflineDatabaseHelper.class);
		try {
			Dao<MissionOtherItem, Integer> itemsDao = helper.getDao(MissionOtherItem.class);
			// update writes the row by id, and the counters are recomputed from the table right
			// after.
			itemsDao.update(item);
			GlobalMissionService.getInstance().setOtherItemsCounters(getOtherItemsCountForAllCategories(itemsDao));
		} catch (SQLException se) {
			throw new AsyncRequestException(500, ServerErrorCodes.ClientSqlError, ServerErrorCodes.ClientSqlError, se.getMessage(), null, se);
		} finally {
			OpenHelperManager.releaseHelper();
		}
	}

	/**
	 * Counts open items in one category; reset clears the builder's settings after the count has
	 * run.
	 */
	private int getOtherItemCount(int category, Dao<MissionOtherItem, Integer> otherItemsDao) throws SQLException {
		QueryBuilder<MissionOtherItem, Integer> query = otherItemsDao.queryBuilder();
		int count = (int) otherItemsDao.countOf(query.setCountOf(true).where().eq("category", category).and()
				.eq("isRecovered", false).and().eq("isDeleted", false).prepare());
		query.reset();
		return count;
	}

	/**
	 * Groups open items by category in one raw SQL query and maps each row to a counter of
	 * category and count. For example, three open items in category 2 and one in category 5 give
	 * [(2, 3), (5, 1)]; categories with no open items are absent.
	 */
	private ArrayList<NotificationCounter> getOtherItemsCountForAllCategories(Dao<MissionOtherItem, Integer> otherItemsDao) throws SQLException {
		// Raw query arguments are strings, so both flags are bound as "0", selecting rows whose
		// flags are stored as 0.
		String isRecoverd = new Integer(0).toString();
		String isDeleted = new Integer(0).toString();
		GenericRawResults<NotificationCounter> results = otherItemsDao
				.queryRaw(
						"select category, count(id) from MissionOtherItem where isRecovered = ? and isDeleted = ? group by category",
						new RawRowMapper<NotificationCounter>() {
							@Override
							public NotificationCounter mapRow(String[] columnNames, String[] resultColumns) {
								return new NotificationCounter(Integer.parseInt(resultColumns[0]), Integer.parseInt(resultColumns[1]));
							}
						}, isRecoverd, isDeleted);

		ArrayList<NotificationCounter> counters = new ArrayList<NotificationCounter>();
		for (NotificationCounter event : results) {
			counters.add(event);
		}
		// The raw results hold a cursor, so they are closed once copied into the list.
		results.close();
		return counters;
	}

	/**
	 * Queues a photo upload that links the server item id to the local unique id, which locates
	 * the photo file.
	 */
	public void addSubmitMissionOtherPictureToQueue(int missionOtherItemId, String uniqueId) throws AsyncRequestException {
		try {
			JSONObject data = new JSONObject();
			data.putOpt("ItemId", missionOtherItemId);
			data.putOpt("UniqueId", uniqueId);
			OfflineEvent event = new OfflineEvent(PreferencesHelper.getUserId(mContext), Type.SubmitMissionOtherPicture, data,
					System.currentTimeMillis());
			EventQueue.getInstance().add(event);
			SyncService.tickle(mContext);
		} catch (JSONException je) {
			throw new AsyncRequestException(new ApplicationException("Failed to create submit picture events", je));
		}
	}

	// syncs

	public Boolean syncSubmitMissionOtherPicture(OfflineEvent event) throws AsyncRequestException {
		try {
			int missionOtherItemId = event.getData().getInt("ItemId");
			String uniqueId = event.getData().getString("UniqueId");

			// The photo is located by the unique id; a missing file raises FileNotFoundException.
			File photo = MissionOtherItem.getPhoto(mContext, uniqueId);
			Log.i(TAG, "Syncing other item picture with id " + missionOtherItemId + ", unique id " + uniqueId + " and file " + photo.getName());
			AsyncRequestWithError requestWithError = new AsyncRequestWithError(mContext, "SubmitOtherPicture");
			AsyncRequestResponse response = requestWithError.doRequest(ServiceRequestCreator.UtilService.createSubmitMissionOtherPicture(
					TokenGenerator.generateSynchronizationToken(event.getUserId()), missionOtherItemId, photo));
			if (!response.isSuccessful()) {
				throw new AsyncRequestException(response);
			} else {
				// The local file is deleted only after a successful upload, so a failed upload
				// keeps it for the retry.
				photo.delete();
				return true;
			}
		} catch (JSONException je) {
			throw new AsyncRequestException(new ApplicationException("Failed to parse item data", je));
		} catch (FileNotFoundException e) {
			throw new AsyncRequestException(new ApplicationException("Couldn't find image file", e));
		} catch (Exception ex) {
			throw new AsyncRequestException(new ApplicationException(ex));
		}
	}

	/*
	 * mission start sync call
	 */
	public ServiceResult syncStartMission(JSONObject data, int userId) throws JSONException, AsyncRequestException {
		// Reads back the three keys written by addStartMissionToQueue; a missing key throws
		// JSONException directly to the caller, without wrapping.
		int missionId = data.getInt(Mission.EXTRA_ID);
		String startDate = data.getString(Mission.EXTRA_DATE);
		int position = data.getInt(Mission.EXTRA_SCAN_SOURCE);
		Log.i(TAG, "Syncing mission start for mission id " + missionId + " started at " + startDate);
		// Delegates to startMission, which also cancels the late-start alarm once the server
		// accepts the start.
		return startMission(missionId, startDate, userId, position);
	}

	public void addConfirmMissionStartToQueue(int teamMissionId, int jobId) throws AsyncRequestException {
		try {
			// Queues a start confirmation for the mission and job; confirmMissionStart reads the
			// same two keys back.
			JSONObject data = new JSONObject();
			data.putOpt("TeamMissionId", teamMissionId);
			data.putOpt("JobId", jobId);

			OfflineEvent event = new OfflineEvent(PreferencesHelper.getUserId(mContext), OfflineEvent.Type.ConfirmMissionStart, data,
					new java.util.Date().getTime());
			EventQueue.getInstance().add(event);
			SyncService.tickle(mContext);
			Log.d(TAG, "Added report time changed to queue with date ");
		} catch (JSONException je) {
			throw new AsyncRequestException(je);
		}
	}

	public ServiceResult confirmMissionStart(OfflineEvent event) throws AsyncRequestException {
		try {

			// Both ids come from the queued payload and the token comes from the event's user id;
			// the body of a successful response is parsed into a ServiceResult.
			HttpPost request = ServiceRequestCreator.MissionService.createConfirmMissionStart(
					TokenGenerator.generateSynchronizationToken(event.getUserId()), event.getData().getInt("TeamMissionId"), event.getData()
							.getInt("JobId"));
			AsyncRequestWithError requestWithError = new AsyncRequestWithError(mContext, "ConfirmStart");
			AsyncRequestResponse response = requestWithError.doRequest(request);
			if (!response.isSuccessful()) {
				CyririoErrorHelper.logMessage("ConfirmStart", "Didn't confirm StartMission");
				throw new AsyncRequestException(response);
			} else {
				Log.d("ConfirmStart", "Start confirmed");
				return new ServiceResult(new JSONObject(response.getMessage()));
			}
		} catch (JSONException je) {
			throw new AsyncRequestException(new ApplicationException(je));
		} catch (UnsupportedEncodingException e) {
			throw new AsyncRequestException(new ApplicationException(e));
		} catch (Exception ex) {
			throw new AsyncRequestException(new ApplicationException(ex));
		}

	}

	/**
	 * Fetches updated data for the given mission.
	 */
	public UpdateMissionData getUpdatedMissionInfo(int missionId, boolean isLoad) throws AsyncRequestException {
		// Blocking fetch of mission changes; isLoad is passed to the request as given, and the
		// body must be a JSON object.
		HttpGet request = ServiceRequestCreator.MissionService.createGetUpdatedMissionData(PreferencesHelper.getToken(mContext), missionId,
				isLoad, PreferencesHelper.getCurrentJobId(mContext));
		AsyncRequestWithError requestWithError = new AsyncRequestWithError(mContext, "GetUpdatedMission");
		AsyncRequestResponse response = requestWithError.doRequest(request);
		if (!response.isSuccessful()) {
			throw new AsyncRequestException(response);
		} else {
			try {
				UpdateMissionData missionData = new UpdateMissionData(new JSONObject(response.getMessage()));
				return missionData;
			} catch (JSONException e) {
				throw new AsyncRequestException(new ApplicationException("Couldn't parse updated mission data", e));
			}
		}
	}

	/**
	 * Sends queued notes in one batch and returns the failures, each holding the parsed error code
	 * and the SyncId; optString means missing fields do not throw here.
	 */
	public List<MissionOtherItem.SyncError> syncNotes(List<OfflineEvent> events) throws AsyncRequestException {
		List<MissionOtherItem.SyncError> errors = new ArrayList<MissionOtherItem.SyncError>();
		try {
			JSONArray notesArray = new JSONArray();
			for (OfflineEvent event : events) {
				JSONObject notesJson = event.getData();
				notesArray.put(notesJson);
			}
			AsyncRequestWithError requestWithError = new AsyncRequestWithError(mContext, "SyncNotes");
			AsyncRequestResponse response = requestWithError.doRequest(ServiceRequestCreator.MissionService.createSyncNotes(
					TokenGenerator.generateSynchronizationToken(events.get(0).getUserId()), notesArray, PreferencesHelper.getCurrentJobId(mContext)));
			if (!response.isSuccessful()) {
				throw new AsyncRequestException(response);
			} else {
				JSONArray responses = new JSONArray(response.getMessage());
				for (int i = 0; i < responses.length(); ++i) {
					JSONObject item = responses.getJSONObject(i);
					if (!item.optBoolean("Success")) {
						MissionOtherItem.SyncError error = new MissionOtherItem.SyncError(ServerErrorCodes.parseError(item.optString("ErrorCode")),
								item.optString("SyncId"));
						errors.add(error);
					}
				}
				// After a successful batch, the sync service is woken again.
				SyncService.tickle(mContext);
				return errors;
			}

		} catch (JSONException je) {
			throw new AsyncRequestException(new ApplicationException(je));
		} catch (UnsupportedEncodingException e) {
			throw new AsyncRequestException(new ApplicationException(e));
		} catch (Exception ex) {
			throw new AsyncRequestException(new ApplicationException(ex));
		}
	}

	/**
	 * Queues a pause and stores its sync id on the cached CurrentMission row, which
	 * getCompleteMission later copies onto freshly downloaded missions.
	 */
	public void addPauseMissionToQueue(int teamMissionId, String pauseDate, String syncId) throws AsyncRequestException {
		try {

			JSONObject data = new JSONObject();
			data.put("PauseDate", pauseDate);
			data.put("TeamMissionId", teamMissionId);
			data.put("SyncId", syncId);

			Log.d(TAG, "Added pause event to queue " + data.toString());
			EventQueue.getInstance().add(new OfflineEvent(PreferencesHelper.getUserId(mContext), Type.PauseMission, data));

			updateSyncIdInDb(teamMissionId, syncId);
			SyncService.tickle(mContext);
			Log.d(TAG, "Added pause mission to queue with date " + pauseDate);
		} catch (JSONException je) {
			throw new AsyncRequestException(new ApplicationException(je));
		}
	}

	/**
	 * Queues a resume with its own sync id; unlike the pause, it leaves the cached sync id
	 * unchanged.
	 */
	public void addResumeMissionToQueue(int teamMissionId, String resumeDate, String syncId) throws AsyncRequestException {
		try {

			JSONObject data = new JSONObject();
			data.put("ResumeDate", resumeDate);
			data.put("TeamMissionId", teamMissionId);
			data.put("SyncId", syncId);

			Log.d(TAG, "Added resume event to queue " + data.toString());
			EventQueue.getInstance().add(new OfflineEvent(PreferencesHelper.getUserId(mContext), Type.ResumeMission, data));

			SyncService.tickle(mContext);
			Log.d(TAG, "Added pause mission to queue with date " + resumeDate);
		} catch (JSONException je) {
			throw new AsyncRequestException(new ApplicationException(je));
		}
	}

	/**
	 * Sends a queued pause with its date and sync id; every exception, including the one for a
	 * failed response, is wrapped in a new AsyncRequestException.
	 */
	public ServiceResult syncMissionPause(OfflineEvent event) throws AsyncRequestException {
		try {
			HttpPost request = ServiceRequestCreator.MissionService.createSyncMissionPause(TokenGenerator.generateSynchronizationToken(event
					.getUserId()), event.getData().getInt("TeamMissionId"), event.getData().getString("PauseDate"), event.getData().getString(
					"SyncId"), PreferencesHelper.getCurrentJobId(mContext));
			AsyncRequestWithError requestWithError = new AsyncRequestWithError(mContext, "PauseMission");
			AsyncRequestResponse response = requestWithError.doRequest(request);
			if (!response.isSuccessful()) {
				throw new AsyncRequestException(response);
			} else {
				return new ServiceResult(new JSONObject(response.getMessage()));
			}
		} catch (Exception je) {

			throw new AsyncRequestException(new ApplicationException(je));
		}
	}

	/**
	 * Resume counterpart to syncMissionPause, with the same payload shape and error handling.
	 */
	public ServiceResult syncMissionResume(OfflineEvent event) throws AsyncRequestException {
		try {
			HttpPost request = ServiceRequestCreator.MissionService.createSyncMissionResume(TokenGenerator.generateSynchronizationToken(event
					.getUserId()), event.getData().getInt("TeamMissionId"), event.getData().getString("ResumeDate"), event.getData().getString(
					"SyncId"), PreferencesHelper.getCurrentJobId(mContext));
			AsyncRequestWithError requestWithError = new AsyncRequestWithError(mContext, "ResumeMission");
			AsyncRequestResponse response = requestWithError.doRequest(request);
			if (!response.isSuccessful()) {
				throw new AsyncRequestException(response);
			} else {
				return new ServiceResult(new JSONObject(response.getMessage()));
			}
		} catch (Exception je) {

			throw new AsyncRequestException(new ApplicationException(je));
		}
	}

	/**
	 * True only when exactly one row changed, so it is false when the mission is not cached.
	 */
	public boolean updateSyncIdInDb(int missionId, String syncId) throws SqlRequestException {
		boolean result = false;
		OfflineDatabaseHelper helper = OpenHelperManager.getHelper(mContext, OfflineDatabaseHelper.class);
		try {
			Dao<CurrentMission, Integer> missionDao = helper.getDao(CurrentMission.class);
			UpdateBuilder<CurrentMission, Integer> updateBuilder = missionDao.updateBuilder();
			updateBuilder.updateColumnValue("syncId", syncId).where().idEq(missionId);
			int updated = missionDao.update(updateBuilder.prepare());
			result = (updated == 1);
		} catch (SQLException se) {
			throw new SqlRequestException(se);
		} finally {
			OpenHelperManager.releaseHelper();
		}
		return result;
	}

	public String getPauseResumeSyncIdFromDb(int teamMissionId) throws SqlRequestException {
		String result = null;
		OfflineDatabaseHelper helper = OpenHelperManager.getHelper(mContext, OfflineDatabaseHelper.class);
		GenericRawResults<String[]> queryResults = null;
		try {
			Dao<CurrentMission, Integer> missionsDao = helper.getDao(CurrentMission.class);
			QueryBuilder<CurrentMission, Integer> builder = missionsDao.queryBuilder();
			// Selects only the syncId column of the mission row; the raw results come back as
			// string arrays.
			builder.selectColumns("syncId");
			builder.where().idEq(teamMissionId);
			queryResults = missionsDao.queryRaw(builder.prepareStatementString());
			// The first row's first column is the sync id; when there is no row, the result stays
			// null.
			String[] resultArray = queryResults.getFirstResult();
			if (resultArray != null) {
				result = resultArray[0];
			}
		} catch (SQLException e) {
			throw new SqlRequestException(e);
		} finally {
			// Results are closed before the helper is released; a close failure is logged, not
			// thrown.
			if (queryResults != null) {
				try {
					queryResults.close();
				} catch (SQLException e) {
					CyririoErrorHelper.logException(TAG, "Failed to close pause resume sync id results", e);
				}
			}
			OpenHelperManager.releaseHelper();
		}
		return result;
	}

	/**
	 * Replaces the stored pause event list and returns true when any row changed.
	 */
	public boolean updatePauseEventListInDb(int teamMissionId, List<PauseEvent> pauseEvents) throws SqlRequestException {
		boolean result = false;
		OfflineDatabaseHelper helper = OpenHelperManager.getHelper(mContext, OfflineDatabaseHelper.class);
		try {
			Dao<CurrentMission, Integer> missionDao = helper.getDao(CurrentMission.class);
			UpdateBuilder<CurrentMission, Integer> updateBuilder = missionDao.updateBuilder();
			updateBuilder.updateColumnValue("pauseEvents", pauseEvents).where().idEq(teamMissionId);
			int updated = missionDao.update(updateBuilder.prepare());
			result = (updated > 0);
		} catch (SQLException e) {
			throw new SqlRequestException(e);
		} finally {
			OpenHelperManager.releaseHelper();
		}
		return result;
	}

	/*
	 * network calls to confirm fresh download of current mission data from the
	 * server
	 */
	public ServiceResult confirmFreshMissionData(int missionId, int type) throws AsyncRequestException {
		HttpPost request = ServiceRequestCreator.MissionService.createConfirmMissionData(PreferencesHelper.getToken(mContext), missionId,
				PreferencesHelper.getCurrentJobId(mContext), type);
		AsyncRequestWithError requestWithError = new AsyncRequestWithError(mContext, "ConfirmDownloadData");
		AsyncRequestResponse response = requestWithError.doRequest(request);
		if (!response.isSuccessful()) {
			throw new AsyncRequestException(response);
		} else {
			try {
				return new ServiceResult(new JSONObject(response.getMessage()));
			} catch (JSONException e) {
				throw new AsyncRequestException(new ApplicationException(e));
			}
		}
	}

	/**
	 * Marks the cached mission completed with the given date, which removes it from
	 * getMissionListFromDb and adds it to getCompletedMissionListFromDb.
	 */
	public void completeMissionInDb(int missionId, String dateComplete) throws AsyncRequestException {
		OfflineDatabaseHelper helper = OpenHelperManager.getHelper(mContext, OfflineDatabaseHelper.class);
		try {

			Dao<Mission, Integer> missionDao = helper.getDao(Mission.class);
			UpdateBuilder<Mission, Integer> updateBuilder = missionDao.updateBuilder();
			updateBuilder.updateColumnValue("status", MissionStatus.COMPLETED);
			updateBuilder.updateColumnValue("completedDate", dateComplete);
			updateBuilder.where().idEq(missionId);
			missionDao.update(updateBuilder.prepare());
		} catch (SQLException se) {
			throw new AsyncRequestException(500, ServerErrorCodes.ClientSqlError, ServerErrorCodes.ClientSqlError, se.getMessage(), null, se);
		} finally {
			OpenHelperManager.releaseHelper();
		}
	}

	/**
	 * Queues a report-time offset with Operation fixed at 1 and a fresh random UUID as SyncId on
	 * each call.
	 */
	public void addReportTimeChangedToQueue(int teamMissionId, int offset, String occurredDate) throws AsyncRequestException {
		try {
			JSONObject data = new JSONObject();
			data.putOpt("Offset", offset);
			data.putOpt("TeamMissionId", teamMissionId);

			data.putOpt("Operation", 1);

			data.putOpt("OccurredDate", occurredDate);
			data.putOpt("SyncId", UUID.randomUUID().toString());
			OfflineEvent event = new OfflineEvent(PreferencesHelper.getUserId(mContext), Type.ReportTimeChanged, data,
					new java.util.Date().getTime());
			EventQueue.getInstance().add(event);
			SyncService.tickle(mContext);
			Log.d(TAG, "Added report time changed to queue with date " + occurredDate);
		} catch (JSONException je) {
			throw new AsyncRequestException(je);
		}

	}

	public ServiceResult reportTimeChanged(OfflineEvent event) throws AsyncRequestException {
		try {

			// Sends the mission id, offset, SyncId and date from the payload; the Operation key
			// written when queuing is not read here.
			HttpPost request = ServiceRequestCreator.MissionService.createRegisterTimeChange(
					TokenGenerator.generateSynchronizationToken(event.getUserId()), event.getData().getInt("TeamMissionId"), event.getData().getInt(
							"Offset"), event.getData().getString("SyncId"), event.getData().getString("OccurredDate"));
			AsyncRequestWithError requestWithError = new AsyncRequestWithError(mContext, "ReportTimeChanged");
			AsyncRequestResponse response = requestWithError.doRequest(request);
			if (!response.isSuccessful()) {
				throw new AsyncRequestException(response);
			} else {
				Log.d(TAG, "Synced time changed");
				return new ServiceResult(new JSONObject(response.getMessage()));
			}
		} catch (JSONException je) {
			throw new AsyncRequestException(new ApplicationException("Failed to create request", je));
		} catch (UnsupportedEncodingException e) {
			throw new AsyncRequestException(new ApplicationException("Failed to create request", e));
		} catch (Exception ex) {
			throw new AsyncRequestException(new ApplicationException(ex));
		}
	}

	/**
	 * Queues a join stamped with the current time in GMT; userId serves both in the payload and as
	 * the event's owner for the sync token.
	 */
	public void addJoinMissionToQueue(int userId, int missionId, int position, String flightNumber) throws AsyncRequestException {
		JSONObject data = new JSONObject();
		try {
			data.put("UserId", userId);
			data.put("MissionId", missionId);
			data.put("OccurredDate", JsonDateHelper.parseDateToGMT(new Date()));
			data.put("ArriveSource", position);
			data.put("ScannedId", flightNumber);
			OfflineEvent event = new OfflineEvent(userId, Type.JoinMission, data);
			EventQueue.getInstance().add(event);
			SyncService.tickle(mContext);
			Log.d(TAG, "Added join event to queue: " + data.toString());
		} catch (JSONException e) {
			throw new AsyncRequestException(new ApplicationException("Failed to create join mission event", e));
		}
	}

	public ServiceResult syncJoinMission(OfflineEvent event) throws AsyncRequestException {
		try {

			// optString tolerates a missing ScannedId, while the other keys must be present.
			return joinMission(event.getData().getInt("UserId"), event.getData().getInt("MissionId"), event.getData().getString("OccurredDate"),
					event.getData().getInt("ArriveSource"), event.getData().optString("ScannedId"));
		} catch (JSONException e) {
			throw new AsyncRequestException(new ApplicationException("Failed to parse join event", e));
		}
	}

	/**
	 * Any successful response yields a fixed success result, and the body is not parsed.
	 */
	public ServiceResult joinMission(int userId, int missionId, String occurredDate, int position, String flightNumber)
			throws AsyncRequestException {
		try {
			String token = TokenGenerator.generateSynchronizationToken(userId);
			HttpPost request = ServiceRequestCreator.MissionService.createJoinMissionRequest(token, missionId, occurredDate, position,
					flightNumber, PreferencesHelper.getCurrentJobId(mContext));
			AsyncRequestWithError requestWithError = new AsyncRequestWithError(mContext, "JoinMission");
			AsyncRequestResponse response = requestWithError.doRequest(request);
			if (!response.isSuccessful()) {
				throw new AsyncRequestException(response);
			} else {
				return new ServiceResult(true, "");
			}

		} catch (AsyncRequestException arE) {
			// Rethrown unchanged so the response details survive; other exceptions are wrapped
			// with a message about token generation whatever their cause.
			throw arE;
		} catch (Exception e) {
			throw new AsyncRequestException(new ApplicationException("Failed to generate sync token", e));
		}
	}

	public void addLeaveMissionToQueue(int missionId) throws AsyncRequestException {
		// Queues a leave for the current user, stamped with the current time in GMT.
		JSONObject data = new JSONObject();
		try {
			data.put("TeamMissionId", missionId);
			data.put("OccurredDate", JsonDateHelper.parseDateToGMT(new Date()));
			OfflineEvent event = new OfflineEvent(PreferencesHelper.getUserId(mContext), Type.LeaveMission, data);
			EventQueue.getInstance().add(event);
			SyncService.tickle(mContext);
			Log.d(TAG, "Leave event added to queue: " + event.toString());
		} catch (JSONException e) {
			throw new AsyncRequestException(new ApplicationException("Failed to create offline event", e));
		}
	}

	public ServiceResult syncLeaveMission(OfflineEvent event) throws AsyncRequestException {
		try {
			// The user id comes from the event, not from preferences, so the replay uses the token
			// of the user who queued it.
			return leaveMission(event.getUserId(), event.getData().getInt("TeamMissionId"), event.getData().getString("OccurredDate"));
		} catch (JSONException e) {
			throw new AsyncRequestException(new ApplicationException("Failed to parse the leave offline event", e));
		}
	}

	public ServiceResult leaveMission(int userId, int missionId, String occurredDate) throws AsyncRequestException {
		// JSON failures are caught first, then AsyncRequestException is passed through, and
		// anything else is wrapped.
		try {
			String token = TokenGenerator.generateSynchronizationToken(userId);
			HttpPost request = ServiceRequestCreator.MissionService.createLeaveMissionRequest(token, missionId, occurredDate,
					PreferencesHelper.getCurrentJobId(mContext));
			AsyncRequestWithError requestWithError = new AsyncRequestWithError(mContext, "LeaveMission");
			AsyncRequestResponse response = requestWithError.doRequest(request);
			if (!response.isSuccessful()) {
				throw new AsyncRequestException(response);
			} else {
				return new ServiceResult(new JSONObject(response.getMessage()));
			}

		} catch (JSONException e) {
			throw new AsyncRequestException(new ApplicationException("Failed to parse response", e));
		} catch (AsyncRequestException arE) {
			throw arE;
		} catch (Exception e) {
			throw new AsyncRequestException(new ApplicationException("Failed to generate sync token", e));
		}
	}

	public TeamMissionMember getTeamMissionMember(int teamMissionId, int... userIds) throws AsyncRequestException {
		// Fetches member records for the given user ids but builds only the first. It returns null
		// when nothing came back or when no mission is loaded, even though the request is still
		// sent in that case.
		TeamMissionMember result;
		HttpGet request = ServiceRequestCreator.MissionService.createGetTeamMissionMember(PreferencesHelper.getToken(mContext), teamMissionId,
				userIds);
		AsyncRequestWithError requestWithError = new AsyncRequestWithError(mContext, "GetTeamMissionMember");
		AsyncRequestResponse response = requestWithError.doRequest(request);
		if (!response.isSuccessful()) {
			throw new AsyncRequestException(response);
		}
		Mission mission = GlobalMissionService.getInstance().getCurrentMission();
		if (mission != null) {
			try {
				JSONArray teamMembersJson = new JSONArray(response.getMessage());
				if (teamMembersJson.length() == 0) {
					return null;
				}
				// Whether tasks may be completed out of order is taken from the loaded mission.
				result = new TeamMissionMember(teamMembersJson.getJSONObject(0), null, mission.allowCompleteTaskNonSequential());

			} catch (JSONException e) {
				throw new AsyncRequestException(new ApplicationException("Failed to parse team mission member data", e));
			}
		} else {
			result = null;
		}
		return result;
	}

	/*
	 * new scorecard
	 */
	public NewScorecard getNewScorecard(int teamMissionId, int userId, boolean includeAll) throws AsyncRequestException {
		// Online, downloads and parses the scorecard with Gson, fills XP for completed tasks that
		// the server scored 0, and caches the result. Offline, loads the cached copy and fills
		// zero XP from local task data without saving it.
		Mission mission;
		if (CheckNetworkConnectivity.checkNow(mContext)) {
			AsyncRequestResponse response = new AsyncRequestWithError(mContext, "GetScorecard")
					.doRequest(ServiceRequestCreator.MissionService.createGetNewScorecard(PreferencesHelper.getToken(mContext), teamMissionId,
							userId, includeAll));
			if (!response.isSuccessful()) {
				throw new AsyncRequestException(response);
			} else {
				if (TextUtils.isEmpty(response.getMessage())) {
					throw new AsyncRequestException(new ApplicationException("No scorecard data", ApplicationException.EmptyResponse));
				}
				// UPPER_CAMEL_CASE maps PascalCase JSON keys onto camelCase fields, e.g. AwardedXp
				// onto awardedXp.
				Gson gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE).create();
				try {
					NewScorecard scorecard = gson.fromJson(response.getMessage(), NewScorecard.class);
					mission = GlobalMissionService.getInstance().getCurrentMission();
					if (mission != null) {
						scorecard.setMissionId(mission.getId());
						for (NewScorecard.Task task : scorecard.getTasks()) {
							// A task is filled only when its id matches a mission task whose
							// status is Completed, ignoring case; XP then comes from fromUserTask,
							// flagged as on time when the remaining time is zero or more.
							if (task.getAwardedXp() == 0 && mission.getTasks() != null) {
								for (UserTask missionTask : mission.getTasks()) {
									if (missionTask.getId() == task.getTaskId()
											&& "Completed".equalsIgnoreCase(missionTask.getStatus())) {
										NewScorecard.Task preparedPseudoTask = NewScorecard.Task.fromUserTask(missionTask,
												mission.getTaskRemainingTime(missionTask) >= 0);
										task.setAwardedXp(preparedPseudoTask.getAwardedXp());
									}
								}
							}
						}
						scorecard.calculateOverallXp();
					}
					// Saved even when no mission is loaded, in which case the XP fill-in above is
					// skipped.
					saveScorecardToDb(scorecard);
					return scorecard;
				} catch (JsonSyntaxException jse) {

					throw new AsyncRequestException(new ApplicationException("Bad server data", ApplicationException.EXCEPTION_TYPE, jse));
				}
			}
		} else {
			NewScorecard scorecard = getNewScorecardFromDb(teamMissionId);
			if (scorecard == null) {
				// Offline with nothing cached raises NoDataStored rather than returning null.
				throw new AsyncRequestException(new ApplicationException("No scorecard found in db", ApplicationException.NoDataStored));
			} else {

				mission = GlobalMissionService.getInstance().getCurrentMission();
				if (mission != null) {
					scorecard.setMissionId(mission.getId());
					ArrayList<NewScorecard.Task> tasks = scorecard.getTasks();
					// Offline XP comes from the current user's member tasks; without a member
					// entry, zero-XP tasks stay at 0.
					TeamMissionMember theMember = mission.getTeamMembers().get(PreferencesHelper.getUserId(mContext));
					for (NewScorecard.Task task : tasks) {
						if (task.getAwardedXp() == 0 && theMember != null) {
							for (UserTask missionTask : theMember.getTasks()) {
								computeOfflineXpEarned(theMember.getMembershipStatus(), missionTask, task);
							}
						}
					}
					scorecard.calculateOverallXp();
				}
				return scorecard;
			}
		}
	}

	private void computeOfflineXpEarned(Mission.MembershipStatus membershipStatus, UserTask missionTask, NewScorecard.Task task) {
		// Joined members get XP scaled by time worked, while others get the task's full XP; both
		// cases apply only when the ids match and the mission task's status is Completed.
		if (membershipStatus != null && membershipStatus.equals(Mission.MembershipStatus.Joined) && (missionTask.getId() == task.getTaskId())
				&& "Completed".equalsIgnoreCase(missionTask.getStatus())) {
			task.setAwardedXp(computeEarnedXpForJoinedMissions(JsonDateHelper.parseDate(missionTask.getStartDate()).getTime(),
					JsonDateHelper.parseDate(missionTask.getEndDate()).getTime(), missionTask.getAllottedTime(), missionTask.getXp()));
		} else if (missionTask.getId() == task.getTaskId() && "Completed".equalsIgnoreCase(missionTask.getStatus())) {
			task.setAwardedXp(missionTask.getXp());
		}
	}

	public int computeEarnedXpForJoinedMissions(long startDateInMillis, long endDateInMillis, long taskExpectedTime, int xp) {
		// Scales xp by the share of expected time worked, capped at full xp, and both divisions
		// are integer divisions. For expected 600 s and xp 50: 300 s elapsed gives 25, 900 s gives
		// 50, and 100 s gives 5000 / 600 = 8. An expected time of 0 or less gives 0, and an end
		// before the start gives a negative result.
		int result = 0;
		// Dividing the millisecond difference by 1000 truncates before rounding, so 1999 ms counts
		// as 1 second.
		long elapsedSeconds = Math.round((endDateInMillis - startDateInMillis) / 1000);
		if (taskExpectedTime > 0) {
			long timeWorked = taskExpectedTime;
			if (elapsedSeconds < taskExpectedTime) {
				timeWorked = elapsedSeconds;
			}
			result = Math.round((timeWorked * xp) / taskExpectedTime);
		}
		return result;
	}

	/**
	 * Upserted by its id; getNewScorecardFromDb later queries it back by team mission id.
	 */
	public void saveScorecardToDb(NewScorecard scorecard) throws SqlRequestException {
		OfflineDatabaseHelper dbHelper = OpenHelperManager.getHelper(mContext, OfflineDatabaseHelper.class);
		try {
			Dao<NewScorecard, Integer> newScorecardDao = dbHelper.getDao(NewScorecard.class);
			newScorecardDao.createOrUpdate(scorecard);
		} catch (SQLException se) {
			throw new SqlRequestException(se);
		} finally {
			OpenHelperManager.releaseHelper();
		}
	}

	/**
	 * Returns null when nothing is cached for that id.
	 */
	public NewScorecard getNewScorecardFromDb(int missionId) throws SqlRequestException {
		NewScorecard result;
		OfflineDatabaseHelper dbHelper = OpenHelperManager.getHelper(mContext, OfflineDatabaseHelper.class);
		try {
			Dao<NewScorecard, Integer> newScorecardDao = dbHelper.getDao(NewScorecard.class);
			result = newScorecardDao.queryForId(missionId);
		} catch (SQLException se) {
			throw new SqlRequestException(se);
		} finally {
			OpenHelperManager.releaseHelper();
		}

		return result;
	}

	/**
	 * Hands the diagram download to BackgroundOperationService and returns immediately; the URL
	 * travels as an intent extra.
	 */
	public void downloadAirplaneDiagram(String diagramUrl) {
		Intent downloadServiceIntent = new Intent(mContext, BackgroundOperationService.class);
		downloadServiceIntent.putExtra(BackgroundOperationService.EXTRA_OPERATION_TYPE, BackgroundOperationType.DownloadAirplaneDiagram);
		downloadServiceIntent.putExtra(AirplaneTailNumber.EXTRA_DIAGRAM_URL, diagramUrl);
		mContext.startService(downloadServiceIntent);
	}
}
