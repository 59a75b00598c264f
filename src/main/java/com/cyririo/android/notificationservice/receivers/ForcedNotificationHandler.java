/*
 * Reacts to server push notifications by reading their JSON payload (top-level fields plus a
 * nested metadata object). It then updates the shared mission and user state held by
 * GlobalMissionService, PreferencesHelper and UserAccountInfo, opens a screen or dialog, or starts
 * a BackgroundOperationService operation. Each handler receives the activity or context that was
 * showing when the notification arrived. Most handlers catch JSONException and log it through
 * CyririoErrorHelper; handleMissionOtherAdded declares it instead. Mission reloads go through
 * reloadMissionWithConfirmation, which picks between a confirmation dialog activity and opening
 * WorkActivity directly. One shared instance keeps the last team-member request dialog so that a
 * later response can dismiss it.
 */
package com.cyririo.android.notificationservice.receivers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.widget.Toast;

import com.cyririo.android.NotificationActionBarActivity;
import com.cyririo.android.R;
import com.cyririo.android.CyriRioApplication;
import com.cyririo.android.contacts.model.UserContact;
import com.cyririo.android.errors.AsyncRequestException;
import com.cyririo.android.errors.CyririoErrorHelper;
import com.cyririo.android.firebase.AlertDialogActivity;
import com.cyririo.android.jobapps.missions.AbstractBaseActivity;
import com.cyririo.android.jobapps.missions.MissionAccept;
import com.cyririo.android.jobapps.missions.MissionArrive;
import com.cyririo.android.jobapps.missions.MissionConstants;
import com.cyririo.android.jobapps.missions.MissionScreenConstants;
import com.cyririo.android.jobapps.missions.MissionTimeActivity;
import com.cyririo.android.jobapps.missions.database.TasksDatabaseAccess;
import com.cyririo.android.jobapps.missions.lead.MissionStart;
import com.cyririo.android.jobapps.missions.lead.WorkActivity;
import com.cyririo.android.lead.manageteam.model.AddTeammateLeadAnswer;
import com.cyririo.android.lead.manageteam.model.TeamMissionMember;
import com.cyririo.android.lead.mission.util.MissionOtherDialogCreator;
import com.cyririo.android.login.model.GlobalUserService;
import com.cyririo.android.login.model.Job;
import com.cyririo.android.login.model.LogoutRequest;
import com.cyririo.android.missions.model.Mission;
import com.cyririo.android.missions.model.MissionOtherItem;
import com.cyririo.android.missions.model.MissionStatus;
import com.cyririo.android.missions.model.UserTask;
import com.cyririo.android.missions.service.GlobalMissionService;
import com.cyririo.android.missions.service.MissionAlert;
import com.cyririo.android.notification.NotificationConstants;
import com.cyririo.android.notificationservice.NotificationQueueController;
import com.cyririo.android.profile.model.Airport;
import com.cyririo.android.profile.model.Award;
import com.cyririo.android.profile.model.UserAccountInfo;
import com.cyririo.android.profile.view.NewAwardsDialogFragment;
import com.cyririo.android.server.MissionService;
import com.cyririo.android.server.NewsService;
import com.cyririo.android.server.UserService;
import com.cyririo.android.services.ActivityNotification;
import com.cyririo.android.services.BackgroundOperationService;
import com.cyririo.android.talk.views.IncomingCallDialog;
import com.cyririo.android.util.BundleBuilder;
import com.cyririo.android.util.DateUtil;
import com.cyririo.android.util.JsonDateHelper;
import com.cyririo.android.util.Log;
import com.cyririo.android.util.PreferencesHelper;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ForcedNotificationHandler {
	private static final String TAG = ForcedNotificationHandler.class.getName();
	/**
	 * Dialog from the latest handleDisposeTeamMemberRequest call, null until the first one.
	 * handleDisposeTeamMemberResponse dismisses it if it is still showing before it shows its own
	 * answer. Because the instance is shared, this field outlives the activity that built the
	 * dialog.
	 */
	private Dialog existingDialog;
    /**
     * Separator for note comments. In refreshKDChange, the number starting the text after the first
     * "to " is read. For example, "moved to 15 minutes" gives 15.
     */
    private static final String KD_PARSE = "to ";
	
	/**
	 * Note type value in the note metadata that makes handleNoteAdded refresh the open mission
	 * screen after a departure time change.
	 */
	private static final int KITCHEN_DEPARTURE_TIME_CHANGED = 5;
	private static final int TO_SECONDS = 1000;

	/**
	 * Returns the instance created when ForcedNotificationHandlerWrapper is first initialized. JVM
	 * class initialization runs once, so concurrent first callers get the same object.
	 */
	public static ForcedNotificationHandler getInstance() {
	    return ForcedNotificationHandlerWrapper.INSTANCE;
	}

	/**
	 * Handles when the current Lead is added to a new team, and redirects to work mission list
	 * 
	 * */
	public static void handleLeadAddedToNewTeam(Context context) {
		// CLEAR_TOP brings an existing WorkActivity to the front and closes the activities above
		// it, so the user lands on the work mission list.
		Intent activityIntent = new Intent(context, WorkActivity.class);
		activityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(activityIntent);
		// After switching screens, the team data is refreshed in the background with the
		// UpdateMyTeamData operation.
		Intent backgroundService = new Intent(context, BackgroundOperationService.class);
		backgroundService.putExtra(BackgroundOperationService.EXTRA_OPERATION_TYPE,
				BackgroundOperationService.BackgroundOperationType.UpdateMyTeamData);
		context.startService(backgroundService);
	}

	public void handleMissionStatusChanged(Activity from, ActivityNotification notification) {
		// Passes modifyGlobalData true, so the cached mission is updated as well as the screen
		// being chosen.
		handleMissionStatusChanged(from, notification, true);
	}

	public void handleMissionStatusChanged(final Activity from, ActivityNotification notification, boolean modifyGlobalData) {
		try {
			// getJSONObject throws when metadata is absent. Control then jumps to the catch at the
			// end of the method, and no state changes.
			JSONObject metadata = notification.jsonData.getJSONObject(NotificationConstants.METADATA);
			// The user metadata arrives as a JSON string inside the payload. It is parsed only
			// when HAS_USER_METADATA is true; otherwise userMetadata stays null and HaveActualData
			// is later treated as false.
			final boolean hasUserMetadata = notification.jsonData.optBoolean(NotificationConstants.HAS_USER_METADATA);
			final String userMetadataString = hasUserMetadata?notification.jsonData.optString(NotificationConstants.USER_METADATA):null;
			final JSONObject userMetadata = userMetadataString!=null?new JSONObject(userMetadataString):null;
			final int id = notification.jsonData.getInt(NotificationConstants.ENTITY_ID);
			final String newStatus = metadata.getString(NotificationConstants.NEW_STATUS);
			final int jobId = notification.jsonData.getInt(NotificationConstants.JOB_ID);
			// optLong gives 0 when the field is absent. The value is only used in the
			// stale-notification log message.
			final Long dateModifiedInSeconds = notification.jsonData.optLong(NotificationConstants.DATE_CREATED);
			Mission currentMission = GlobalMissionService.getInstance().getCurrentMission();
			// A notification for the cached mission that already has the new status repeats known
			// state. It is logged and dropped without changing data or the screen.
			if (currentMission != null && currentMission.getId() == id && currentMission.statusIn(newStatus)) {
				CyririoErrorHelper.logMessage("This mission notification is stale: "
					+ notification.jsonData.toString()
					+ " the times are: last mission update "
					+ GlobalMissionService.getInstance()
						.getStaleNotificationDate().getTimeInMillis()/1000 + " notification time "
					+ dateModifiedInSeconds);
				return;
			}

			// The global mission state changes only when the notification is about the cached
			// mission and the app's current job is that mission's job. With modifyGlobalData false
			// this block is skipped, but the screen handling below still runs.
			if (modifyGlobalData && currentMission != null && currentMission.getId() == id
					&& PreferencesHelper.getCurrentJobId(from)==currentMission.getJobId()) {
				// Statuses are compared case-insensitively. A status that matches no branch leaves
				// the cached mission as it is.
				if (MissionStatus.NOT_STARTED.equalsIgnoreCase(newStatus)) {
					GlobalMissionService.getInstance().resetMissionToAssigned();
				} else if (MissionStatus.ACCEPTED.equalsIgnoreCase(newStatus)) {
					GlobalMissionService.getInstance().acceptMission(metadata.optString(NotificationConstants.ASSIGNED_DATE));
				} else if (MissionStatus.ARRIVED.equalsIgnoreCase(newStatus)) {
					GlobalMissionService.getInstance().arriveMission(metadata.optString(NotificationConstants.ARRIVAL_DATE));
				} else if (MissionStatus.STARTED.equalsIgnoreCase(newStatus)) {
					// The old allotted time is kept so a reload is flagged only on a real change.
					// For example, 30 to 45 sets needsReload, while 30 to 30 does not. A missing
					// ALLOTTED_TIME throws and skips the rest of the handler.
					int before = currentMission.getAllottedTime();
					currentMission.setAllottedTime(metadata.getInt(NotificationConstants.ALLOTTED_TIME));
					if (before != currentMission.getAllottedTime()) {
						GlobalMissionService.getInstance().setNeedsReload(true);
					}
					// The mission with the new allotted time is written back to the service before
					// startMission applies the official start date.
					GlobalMissionService.getInstance().setCurrentMission(currentMission);
					GlobalMissionService.getInstance().startMission(metadata.optString(NotificationConstants.OFFICIAL_START_DATE));
				} else if (MissionStatus.PAUSED.equalsIgnoreCase(newStatus)) {
					GlobalMissionService.getInstance().pauseMission(metadata.optString(NotificationConstants.PAUSED_DATE));
				} else if (MissionStatus.RESUMED.equalsIgnoreCase(newStatus)) {
					GlobalMissionService.getInstance().resumeMission(metadata.optString(NotificationConstants.RESUMED_DATE));
				} else if (MissionStatus.COMPLETED.equalsIgnoreCase(newStatus)) {
					// The completion date comes from the notification's DATE_CREATED field, not
					// from metadata.
					GlobalMissionService.getInstance().completeMission(
							notification.jsonData.optString(NotificationConstants.DATE_CREATED));
				} else if (MissionStatus.DELETED.equalsIgnoreCase(newStatus)) {

					// A deleted mission is removed from the cache under the current job id, not
					// the job id from the notification.
					GlobalMissionService.getInstance().removeCachedMission(
							PreferencesHelper.getCurrentJobId(from), id);
				}
			}
			// The notification is about a mission other than the cached one. When no mission is
			// cached, control goes to the else branch instead.
			if (currentMission != null && currentMission.getId() != id) {
				Log.d("ConfirmStart", "Reloading mission because status 1 " + newStatus);
				// Changes made by another user go through the confirmation path. Changes sent by
				// the current user reload directly.
				if (notification.jsonData.getInt(NotificationConstants.SENDER_ID) != PreferencesHelper.getUserId(from)) {
					// For deleted or completed missions, reloadMission receives -1 as the selected
					// mission id instead of the notification's id.
					if (!newStatus.equals(MissionStatus.DELETED) && !newStatus.equals(MissionStatus.COMPLETED)) {
						// The dialog title fills the status_changed_mission_title format with the
						// mission type name from metadata and the new status.
						reloadMissionWithConfirmation(from, id, jobId,
								String.format(from.getString(R.string.status_changed_mission_title),
										notification.jsonData.getJSONObject(NotificationConstants.METADATA).optString(NotificationConstants.MISSION_TYPE_NAME),
										newStatus),
								from.getString(R.string.status_changed_mission_message));
					} else
							reloadMission(from, -1, jobId);
				} else {

					Log.d(TAG, "Status " + newStatus);
					if (!newStatus.equals(MissionStatus.DELETED) && !newStatus.equals(MissionStatus.COMPLETED))
						reloadMission(from, id, jobId);
					else
						reloadMission(from, -1, jobId);
				}
			} else {					
				// The notification is about the cached mission, or no mission is cached.
				if (newStatus.equalsIgnoreCase(MissionStatus.ACCEPTED)) {
					Log.d("ConfirmStart", "Reloading mission because status 2" + newStatus);
					if (notification.jsonData.getInt(NotificationConstants.SENDER_ID) != PreferencesHelper.getUserId(from)) {
						reloadMissionWithConfirmation(
								from,
								id,
								jobId,
								String.format(from.getString(R.string.status_changed_mission_title),
										notification.jsonData.getJSONObject(NotificationConstants.METADATA).optString(NotificationConstants.MISSION_TYPE_NAME),
										newStatus),
								from.getString(R.string.status_changed_mission_message));
					} else
						reloadMission(from, id, jobId);
				} else if (newStatus.equalsIgnoreCase(MissionStatus.ARRIVED)
						|| newStatus.equalsIgnoreCase(MissionStatus.RESUMED)) {
					// When the showing activity is an AbstractBaseActivity or MissionStart
					// subclass, no reload happens. The queued notification is released instead.
					if (AbstractBaseActivity.class.isAssignableFrom(from.getClass())
							|| MissionStart.class.isAssignableFrom(from.getClass())) {
						NotificationQueueController.getInstance().releaseNotificationFromQueue();
					} else {
						Log.d("ConfirmStart", "Reloading mission because status 3" + newStatus);
						reloadMissionWithConfirmation(
								from,
								id,
								jobId,String.format(from.getString(R.string.status_changed_mission_title), notification.jsonData.getJSONObject(NotificationConstants.METADATA).optString(NotificationConstants.MISSION_TYPE_NAME),
										newStatus),
								from.getString(R.string.status_changed_mission_message));
					}
				} else if (currentMission != null && newStatus.equalsIgnoreCase(MissionStatus.STARTED)) {
					// subType 32: task start dates of the team mission were updated
					if (currentMission.getId() == id
							&& notification.jsonData.getInt(NotificationConstants.SUB_TYPE) == NotificationConstants.TASK_START_END_DATES_CHANGED) {
						// For a task date change on the cached mission, the mission's allotted
						// time and the current user's task durations are replaced from metadata.
						currentMission.setAllottedTime(metadata.getInt(NotificationConstants.ALLOTTED_TIME));
						// TASKS_DURATIONS holds a JSON array serialized as a string, so it is
						// parsed separately from metadata.
						JSONArray taskDurations = new JSONArray(metadata.getString(NotificationConstants.TASKS_DURATIONS));
						try {
							for (int i = 0; i < taskDurations.length(); i++) {
								// getTeamMembers is keyed by user id. Only entries whose MEMBER_ID
								// equals the current user's team member id change tasks; entries
								// for other members are skipped.
								if (currentMission.getTeamMembers().get(PreferencesHelper
										.getUserId(from)).getMemberId() == taskDurations.getJSONObject(i).getInt(
										NotificationConstants.MEMBER_ID)) {
									UserTask task = currentMission.getTaskById(taskDurations.getJSONObject(i).getInt(
											NotificationConstants.TASK_ID));

									// Task ids that are not in the cached mission are ignored.
									if (task != null) {
										task.setAllottedTime(taskDurations.getJSONObject(i).getInt(NotificationConstants.TASK_DURATION));
										// The updated task is saved so the task database matches
										// the in-memory mission.
										TasksDatabaseAccess.getInstance().saveTaskInDb(task);
									}
								}
							}
						} catch (JSONException e) {
							// A malformed entry ends the loop early, but the mission is still
							// stored back on the next line with the entries processed so far.
							CyririoErrorHelper.logException("Deserialization issue", e);
						}
						GlobalMissionService.getInstance().setCurrentMission(currentMission);
					}
					// HaveActualData is read from the user metadata and is false when there is no
					// user metadata or the key is absent.
					final boolean actual = userMetadata!=null?userMetadata.optBoolean("HaveActualData"):false;
					// With actual data and no reload already pending, the confirm/reload path
					// runs. A ConfirmStart background operation is also started for this mission
					// id and the current job id.
					if ((actual && !GlobalMissionService.getInstance().needsReload())) {
						reloadMissionWithConfirmation(from, id, jobId,String.format(from.getString(R.string.status_changed_mission_title), notification.jsonData.getJSONObject(NotificationConstants.METADATA).optString(NotificationConstants.MISSION_TYPE_NAME),
								newStatus), from.getString(R.string.status_changed_mission_message));
						from.startService(BackgroundOperationService.createIntent(
								from,
								BackgroundOperationService.BackgroundOperationType.ConfirmStart,
								new BundleBuilder().putInt(Mission.EXTRA_ID, id)
										.putInt(Job.EXTRA_ID, PreferencesHelper.getCurrentJobId(from))
										.build(), true));
					} else {
						Log.d("ConfirmStart", "Reloading mission because status 4" + newStatus);

						if (!newStatus.equalsIgnoreCase(MissionStatus.DELETED)) {
							if (notification.jsonData.getInt(NotificationConstants.SENDER_ID) != PreferencesHelper.getUserId(from)) {
								reloadMissionWithConfirmation(
										from,
										id,
										jobId,
										String.format(from.getString(R.string.status_changed_mission_title),
												notification.jsonData.getJSONObject(NotificationConstants.METADATA).optString(NotificationConstants.MISSION_TYPE_NAME),
												newStatus),
										from.getString(R.string.status_changed_mission_message));
							} else {
								// A start sent by the current user reloads only when the mission
								// has a lead who is someone else. If the current user is the lead,
								// or there is no lead, nothing happens.
								if (currentMission.getLead() != null
										&& currentMission.getLead().getUserId() != PreferencesHelper
												.getUserId(from))
									reloadMission(from, id, jobId);
							}
						} else
							reloadMission(from, -1, jobId);
					}

				} else if (newStatus.equalsIgnoreCase(MissionStatus.COMPLETED)) {
					// Completion of the cached mission causes no reload; the queued notification
					// is released.
					NotificationQueueController.getInstance().releaseNotificationFromQueue();
				}

			}
		} catch (JSONException e) {
			// Any missing required field aborts the rest of the handler. State changes already
			// made earlier in the try block stay in place.
			Log.e(TAG, "exception " + e.toString());
			CyririoErrorHelper.logException(TAG, "Couldn't parse notification metadata", e);
		}
	}

	/**
	 * Chooses between asking the user and reloading at once. A dialog appears when the
	 * notification is about a mission other than the cached one and WorkActivity is not showing.
	 * If WorkActivity is showing, the mission reloads directly, and the same happens when the ids
	 * match or nothing is cached. Example: cached mission 7, notification for 9, MissionArrive
	 * showing gives the dialog; the same on WorkActivity reloads mission 9.
	 */
	public void reloadMissionWithConfirmation(Context from, int id, int jobId, String title, String message) {
		try {
			// The first test also requires at least one running mission in the database for the
			// user's airport and current job. Without one, the third branch still shows the dialog
			// when the ids differ.
			if (!MissionService.getInstance()
					.getRunningMissionListFromDb(UserAccountInfo.getInstance().getAirport().getId(),
							PreferencesHelper.getCurrentJobId(from)).isEmpty()
					&& GlobalMissionService.getInstance().getCurrentMission() != null
					&& GlobalMissionService.getInstance().getCurrentMission().getId() != id
					&& !(CyriRioApplication.getInstance().getCurrentActivity() instanceof WorkActivity)) {

				showDialog(from, id, jobId, title, message);
			} else if (CyriRioApplication.getInstance().getCurrentActivity() != null
					&& CyriRioApplication.getInstance().getCurrentActivity() instanceof WorkActivity) {
				getInstance().reloadMission(from, id, jobId);
			} else if (GlobalMissionService.getInstance().getCurrentMission() != null
					&& GlobalMissionService.getInstance().getCurrentMission().getId() != id) {
				showDialog(from, id, jobId, title, message);

			} else {
				getInstance().reloadMission(from, id, jobId);
			}
		} catch (AsyncRequestException e) {
			// If the database query throws AsyncRequestException, it is logged and neither a
			// dialog nor a reload happens.
			CyririoErrorHelper.logException("AsyncRequestException ", e);
			Log.e(TAG, "exception " + e.toString());
		}
	}

	/**
	 * Show an dialog to inform about mission change
	 */
	private void showDialog(Context from, int id, int jobId, String title, String message) {
		// AlertDialogActivity receives the title, message, mission id and job id so it can reload
		// the mission after the user confirms.
		Intent intent = new Intent(from, AlertDialogActivity.class);
		 intent.putExtra("dialogConfirmation",true);
		 intent.putExtra("title",title);	 
		 intent.putExtra("message",message);	 
		 intent.putExtra("missionId", id);
		 intent.putExtra("jobId", jobId);
		 // NEW_TASK is needed because Android rejects startActivity from a non-activity context
		 // without it. SINGLE_TOP with CLEAR_TOP reuses a dialog activity that is already on top.
		 intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
				 | Intent.FLAG_ACTIVITY_CLEAR_TOP
				 | Intent.FLAG_ACTIVITY_NEW_TASK);
		from.startActivity(intent);
	}

	/**
	 * Opens the work screen for the given mission, loaded from the server
	 */
	public void reloadMission(Context from,int missionId, int jobId) {

		// setFlags replaces any earlier flags. SINGLE_TOP with CLEAR_TOP reuses an existing
		// WorkActivity instead of stacking a new one, and NEW_TASK allows a plain Context caller.
		Intent intent = new Intent(from, WorkActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
				| Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra(MissionScreenConstants.NOTIFICATION_EXTRA, true);
		intent.putExtra(MissionScreenConstants.SELECTED_MISSION_ID_EXTRA, missionId);
		intent.putExtra(MissionScreenConstants.SELECTED_MISSION_JOB_ID_EXTRA, jobId);
		// The mission source is passed as the enum ordinal, so reordering
		// WorkActivity.MissionSource would change what this value means.
		intent.putExtra(WorkActivity.EXTRA_MISSION_FROM_CACHE, WorkActivity.MissionSource.Server.ordinal());
		from.startActivity(intent);
	}

	public void handleSessionExpired(Context context, ActivityNotification notification) {
		Log.d(TAG, "From " + context.getClass().getSimpleName());

		// isSilent starts false, so a payload with missing or unreadable metadata still shows the
		// toast.
		boolean isSilent = false;

		try {
			JSONObject metadata = notification.jsonData.getJSONObject("metadata");

			metadata.optString("ExpiredToken");

			isSilent = metadata.optBoolean("isSilent");
		} catch (JSONException e) {
			CyririoErrorHelper.logException("JSON exception ", e);
		}
		// The token expiry and logout run even when parsing failed. Only the toast depends on the
		// parsed isSilent flag.
		GlobalUserService.getInstance().setTokenExpired();
		UserService.getInstance().logOut(LogoutRequest.DontSend);
		if (!isSilent)
			Toast.makeText(context,
					R.string.session_expired,
					Toast.LENGTH_LONG).show();
	}

	public void handleMissionOtherAdded(Activity context,
			ActivityNotification notification) throws JSONException {
		// A missing SENDER_ID throws to the caller. Items added by the current user cause no
		// refresh.
		int senderId = notification.jsonData.getInt(NotificationConstants.SENDER_ID);
		if (senderId != PreferencesHelper.getUserId(context)) {
			refreshMissionOtherList(context);
		}
	}
	
	public void handleNewMissionOtherDownloaded(Activity context, MissionOtherItem.ReportedEvent event) {
		// Shows the dialog for the reported item over the given activity.
		MissionOtherDialogCreator.displayDialog(context, event);
	}

	private void refreshMissionOtherList(Context context) {
		// The application context builds the intent. LoadUnrecoveredItems gets an empty bundle
		// because it needs no arguments.
		context.startService(BackgroundOperationService.createIntent(
				context.getApplicationContext(),
				BackgroundOperationService.BackgroundOperationType.LoadUnrecoveredItems, new Bundle()));
	}

	public void handleTeamMissionMemberPositionChanged(Activity context,
			ActivityNotification notification) {
		// The position-change flag is stored and the cached missions are cleared before
		// WorkActivity is brought to the front with CLEAR_TOP.
		PreferencesHelper.setTeamPositionChanged(context, true);
		GlobalMissionService.getInstance().clearCachedMissions();
		Intent activityIntent = new Intent(context, WorkActivity.class);
		activityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(activityIntent);
	}

	/**
	 * Asks the user to accept or reject another lead's request to move an agent between teams.
	 * Each button starts a resolve request in the background with the answer and the job id read
	 * from metadata at click time. Accepting when the moved agent is the current user also stores
	 * the new team, clears the lead flag and opens the work list.
	 */
	public void handleDisposeTeamMemberRequest(final Activity notificationActivity, final ActivityNotification notification) {
		
		try {
			JSONObject metadata = notification.jsonData.getJSONObject(NotificationConstants.METADATA);
			final int affectedUserId = metadata.getInt(NotificationConstants.REQUESTED_AGENT_ID);
			final int teamId = metadata.getInt(NotificationConstants.SOURCE_TEAM_ID);
			// The lead name joins the sender's first and last name with one space. A missing name
			// field throws and no dialog is shown.
			String sourceLeadName = notification.jsonData.getString(NotificationConstants.SENDER_FIRST_NAME)+" "+notification.jsonData.getString(NotificationConstants.SENDER_LAST_NAME);
			final UserContact agent = new UserContact(affectedUserId, "", metadata.getString(NotificationConstants.REQUESTED_AGENT_FIRST_NAME), metadata.getString(NotificationConstants.REQUESTED_AGENT_LAST_NAME));
			String requestedAgentName = agent.getFullName();
			AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(notificationActivity);
			// The string resource contains the literal placeholders {source_lead_user_name} and
			// {requested_agent_user_name}, which are replaced here.
			String msg = notificationActivity.getString(R.string.notification_request_team_member).replace("{source_lead_user_name}", sourceLeadName).replace("{requested_agent_user_name}", requestedAgentName);
			dlgBuilder.setMessage(msg);
			dlgBuilder.setPositiveButton(notificationActivity.getString(
					R.string.alert_dialog_yes),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							try {
								notificationActivity.startService(BackgroundOperationService.
										createResolveTeammateRequestIntent(
												notificationActivity, agent, teamId, true, notification.jsonData.getJSONObject(NotificationConstants.METADATA).getInt(NotificationConstants.METADATA_JOB_ID)));
							} catch (JSONException e) {
								CyririoErrorHelper.logException("JSONException ", e);
							}
							// Only when the affected agent is the current user does the local team
							// membership change.
							if (affectedUserId == PreferencesHelper.getUserId(notificationActivity.getApplicationContext())) {
								// The team id is stored and the lead flag cleared before the work
								// list opens, so the screen uses the new team settings.
								PreferencesHelper.setTeamJobGroupId(notificationActivity, teamId);
								PreferencesHelper.setUserIsTeamLead(notificationActivity, false);
								handleLeadAddedToNewTeam(notificationActivity);
							}
						}
					});

			dlgBuilder.setNegativeButton(notificationActivity.getString(R.string.no),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							try {
								// Rejection sends the same request with false and leaves local
								// preferences untouched.
								notificationActivity.startService(BackgroundOperationService.
										createResolveTeammateRequestIntent(
												notificationActivity, agent, teamId, false, notification.jsonData.getJSONObject(NotificationConstants.METADATA).getInt(NotificationConstants.METADATA_JOB_ID)));
							} catch (JSONException e) {
								CyririoErrorHelper.logException("JSONException ", e);
							}
						}
					});
			// Kept in the field so a later response notification can dismiss this dialog.
			existingDialog = dlgBuilder.create();
			existingDialog.show();
		} catch (JSONException e) {
			CyririoErrorHelper.logException(TAG, "Dispose team member notification json error", e);
		}
	}

	/**
	 * Shows the outcome of a team move request, but only when the source team is the user's
	 * current team. A request dialog that is still open is dismissed first, so only the answer
	 * stays on screen.
	 */
	public void handleDisposeTeamMemberResponse(final Activity notificationActivity, final ActivityNotification notification) {
		try {
			JSONObject meta = notification.jsonData.getJSONObject(NotificationConstants.METADATA);
			if (meta.getInt(NotificationConstants.SOURCE_TEAM_ID) == PreferencesHelper.getTeamJobGroupId(notificationActivity)) {
				AddTeammateLeadAnswer parsedNotification = new AddTeammateLeadAnswer(notification.jsonData);
				AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(notificationActivity);
				dlgBuilder.setMessage(parsedNotification.getTimeoutAutoAcceptParsedMessage(notificationActivity));
				// A null listener lets OK just close the dialog.
				dlgBuilder.setPositiveButton(notificationActivity.getString(R.string.ok), null);
				if (existingDialog !=null && existingDialog.isShowing()) {
					existingDialog.dismiss();
				}
				dlgBuilder.create().show();
			}
		} catch (JSONException e) {
			CyririoErrorHelper.logException(TAG, "Add team member response notification json error", e);
		}
	}

	/**
	 * Applies a new allotted time only while the cached mission is in ARRIVED status and has the
	 * notification's entity id. optInt gives 0 when ADJUST_ALLOTTED_TIME is absent, and 0 is then
	 * stored.
	 */
	public void handleMissionAllottedTimeChanged(Context context, ActivityNotification notification) {
		try {
			JSONObject metadata;
			if (GlobalMissionService.getInstance().getCurrentMission() !=null && MissionStatus.ARRIVED.equalsIgnoreCase(GlobalMissionService.getInstance().getCurrentMission().getStatus())) {
				int missionId = notification.jsonData.getInt(NotificationConstants.ENTITY_ID);
				if (GlobalMissionService.getInstance().getCurrentMission().getId() == missionId) {
					metadata = notification.jsonData.optJSONObject(NotificationConstants.METADATA);
					int adjustedAllottedTime = metadata.optInt(NotificationConstants.ADJUST_ALLOTTED_TIME);
					GlobalMissionService.getInstance().getCurrentMission().setAllottedTime(adjustedAllottedTime);
				}
			}			
		} catch (JSONException e) {
			Log.e(TAG, "exception " + e.toString());
			CyririoErrorHelper.logException(TAG, "Couldn't parse notification metadata", e);
			// Unlike most handlers, a parse failure here is also shown to the user as a toast.
			Toast.makeText(context, "Couldn't parse notification metadata", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Stores the new team and its airport when the current user is added to a team
	 * @param context			The current context  
	 * @param notification		The notification to be processed and acted upon
	 */
	public void handleTeamMemberAdded(Context context, ActivityNotification notification) {
		JSONObject metadata = null;
		try {
			metadata = notification.jsonData.getJSONObject(NotificationConstants.METADATA);
	
			int airportId = metadata.getInt(NotificationConstants.TEAM_AIRPORT_ID);
			int teamId = metadata.getInt(NotificationConstants.TEAM_ID);
	
		    // The team id is stored first, so it is kept even if a later step throws.
		    PreferencesHelper.setTeamJobGroupId(context, teamId);
			
			UserAccountInfo currentUserInfo = PreferencesHelper.getUserAccountInfo(context);
			
			// When the airport list is known, the matching airport replaces the user's airport; no
			// match leaves it unchanged. When the list is null, only the id of the existing
			// airport is overwritten.
			ArrayList<Airport> airports = GlobalUserService.getInstance().getAirports();
			if (airports != null) {
				for (int i = 0; i < airports.size(); i++) {
					if (airports.get(i).getId() == airportId) {
						Airport airportObj = airports.get(i);
						currentUserInfo.setAirport(airportObj);
						PreferencesHelper.setUserAccountInfo(context, currentUserInfo);		
						break;
					}
				}				
			} else {
				Airport airportObj = currentUserInfo.getAirport();
				airportObj.setId(airportId);
				PreferencesHelper.setUserAccountInfo(context, currentUserInfo);		
			}
			
			// The account info is saved again on every path, including when no airport matched.
			PreferencesHelper.setUserAccountInfo(context, currentUserInfo);			
		} catch (JSONException e) {
			Log.e(TAG, "exception " + e.toString());
			CyririoErrorHelper.logException(TAG, "Couldn't parse notification metadata", e);							
		}
	}
	
	public void handleTeamMissionMissionTypeChanged(Context context, ActivityNotification notification) {
		try {
			// A missing SUB_TYPE throws, and the change is logged and dropped.
			int subType = notification.jsonData.getInt(NotificationConstants.SUB_TYPE);	
			// subType 32: task start dates of the team mission were updated
			if (subType != 32) {
				handleMissionConfigurationChange(context, notification);
			} else {
				handleTasksInfoChanged(notification);
				// The notification is posted to EventBus after the task database and cached
				// mission are updated, so subscribers read the new task dates.
				EventBus.getDefault().post(notification);
			}
		} catch (JSONException e) {
			Log.e(TAG, "exception " + e.toString());
			CyririoErrorHelper.logException(TAG, "Couldn't parse notification metadata", e);			
		}
	}

	/**
	 * Applies new planned task dates from the PLANNED_MISSION_START_TIME array. Each entry updates
	 * the task row in the database, then replaces the matching task in the cached mission with the
	 * database copy. The mission is stored back even when it is null.
	 */
	private void handleTasksInfoChanged(ActivityNotification notification) throws JSONException {
		JSONArray startDatesArray = notification.jsonData.getJSONObject(NotificationConstants.METADATA).getJSONArray(
				NotificationConstants.PLANNED_MISSION_START_TIME);
		Mission currentMission = GlobalMissionService.getInstance().getCurrentMission();
		for (int i = 0; i < startDatesArray.length(); i++) {
			JSONObject task = startDatesArray.getJSONObject(i);
			// if teamMissionTask doesn't start before actual start and its
			// status has to be updated.
			boolean statusRefreshNeeded = task.optString(NotificationConstants.PREVIOUS_PLANNED_START_DATE).isEmpty()
					|| task.optString(NotificationConstants.PREVIOUS_PLANNED_START_DATE).equalsIgnoreCase("null")
					|| DateUtil.computeDateDifferences(JsonDateHelper.parseDate(task
							.optString(NotificationConstants.PREVIOUS_PLANNED_START_DATE)), new Date()) < 0;
			// The new start date uses optString and may be empty, while the end date, task id and
			// duration use getters that throw when absent and stop processing the remaining
			// entries.
			TasksDatabaseAccess.getInstance().updateTask(task.getInt(NotificationConstants.TEAM_MISSION_TASK_ID),
					task.optString(NotificationConstants.CURRENT_PLANNED_START_DATE), task.getString(NotificationConstants.CURRENT_PLANNED_END_DATE),
					task.getInt(NotificationConstants.TASK_DURATION), statusRefreshNeeded, currentMission != null && currentMission.allowCompleteTaskNonSequential());

			if (currentMission != null
					&& currentMission.containsTaskId(task.getInt(NotificationConstants.TEAM_MISSION_TASK_ID))) {
				UserTask userTask = TasksDatabaseAccess.getInstance().getUserTaskFromDbByMissionTaskId(
						task.getInt(NotificationConstants.TEAM_MISSION_TASK_ID));
				currentMission.updateTask(userTask);
			}
		}
		GlobalMissionService.getInstance().setCurrentMission(currentMission);
	}

	/**
	 * Tells the user that a team mission's type changed, then reopens the current mission screen.
	 * WorkActivity is started plainly, MissionAccept gets the new type id and mission id, and
	 * MissionArrive opens its Home screen; any other screen is left as it is. NEW_TASK lets a
	 * non-activity context start these screens.
	 */
	private void handleMissionConfigurationChange(final Context context, ActivityNotification notification) throws JSONException {
		JSONObject metadata = notification.jsonData.getJSONObject(NotificationConstants.METADATA);
		String newMission = metadata.optString(NotificationConstants.DEFAULT_MISSION_TYPE);
		final int newMissionId = metadata.optInt(NotificationConstants.DEFAULT_MISSION_TYPE_ID);
		final int missionId = notification.jsonData.getInt(NotificationConstants.ENTITY_ID);		
		int tailNumber = metadata.getInt(NotificationConstants.TAIL_NUMBER_CODE);		
		String oldMission = metadata.optString(NotificationConstants.OLD_DEFAULT_MISSION_TYPE_NAME);
		
		// The placeholder constants are replaced with the tail number and the new and old type
		// names. optString yields an empty string for a missing name.
		String dialogMessage = context.getString(R.string.notification_mission_team_type_changed_body).replace(NotificationConstants.TAIL_NUMBER, ""+tailNumber).replace(NotificationConstants.MISSION_TYPE_STRING, ""+newMission).replace(NotificationConstants.OLD_MISSION_TYPE_STRING, ""+oldMission);
		
		final AlertDialog.Builder alert = new AlertDialog.Builder(context)
		.setTitle(context.getString(R.string.notification_mission_team_type_changed_header))
		.setMessage(dialogMessage).setNeutralButton("OK", new DialogInterface.OnClickListener() {
		   @Override
		public void onClick(final DialogInterface dialog, final int which) {
				dialog.dismiss();
				Activity currentActivity =CyriRioApplication.getInstance().getCurrentActivity();
				if (currentActivity != null) {
					if (currentActivity instanceof WorkActivity) {
						Intent i = new Intent(context, WorkActivity.class);
						i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(i);
					} else if (currentActivity instanceof MissionAccept){						
						Intent i = new Intent(context,MissionAccept.class);
				        // CLEAR_TOP reuses the existing MissionAccept, which reads the new
				        // MissionTypeId and MissionId extras.
				        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
				        i.putExtra("MissionTypeId", newMissionId);
				        i.putExtra("MissionId", missionId);
				        context.startActivity(i);
					} else if (currentActivity instanceof MissionArrive) {
						Intent i = new Intent(context,MissionArrive.class);
				        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				        i.putExtra(MissionConstants.MISSION_SCREEN, "Home");
				        context.startActivity(i);
					}
				}
		      }
		});
		alert.create().show();
	}

	public void handleMissionOtherRecovered(final Context context,	ActivityNotification notification) {		
		// The XP alert is shown before parsing, so it appears even when the bonus metadata is
		// unreadable.
		GlobalMissionService.getInstance().displayNotification(
				MissionAlert.createAlert(context, GlobalMissionService.MissionAlertType.XpEarned));		
		try {
			JSONObject metadata = notification.jsonData.getJSONObject(NotificationConstants.METADATA);
			int recoveredXp = metadata.getInt(NotificationConstants.BONUS_XP);			
			// {xp} in the resource string is replaced with the bonus XP count.
			String message = context.getString(R.string.notification_mission_other_item_recovered_bonus).replace("{xp}",""+recoveredXp);
			Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
		} catch (JSONException e) {
			Log.e(TAG, "exception " + e.toString());
			CyririoErrorHelper.logException(TAG, "Couldn't parse notification metadata", e);
		}
	}

	public void handleAuditStatusChanged(Context context, ActivityNotification notification) {
		JSONObject metadata = notification.jsonData.optJSONObject(NotificationConstants.METADATA);
		// The status is read without failing. If the sender id cannot be parsed, ownedByMe stays
		// false and the counter may still be lowered.
		String newStatus = metadata.optString(NotificationConstants.NEW_STATUS);
		boolean ownedByMe = false;
		try {
			int senderId = notification.jsonData.getInt(NotificationConstants.SENDER_ID);
		    ownedByMe = (UserContact.getCurrent(context).getUserId() == senderId);
		} catch (JSONException e) {
			Log.e(TAG, "exception " + e.toString());
			CyririoErrorHelper.logException(TAG, "Couldn't parse notification metadata", e);
		}
		
		// An audit mission that someone else completed or deleted lowers the pending audit update
		// count by one. Statuses are compared case-insensitively.
		if (!ownedByMe && ("Completed".equalsIgnoreCase(newStatus) || "Deleted".equalsIgnoreCase(newStatus))) {
			NewsService.getInstance().incrementPendingUpdates(NewsService.UpdateType.NewMissionsForAudit, -1);
		}
	}

	/**
	 * Runs only on a FragmentActivity because the call dialog is added through its support
	 * fragment manager. Calls sent by the current user are ignored.
	 */
	public void handleAgentCalling(Context context, ActivityNotification notification) {
		if (FragmentActivity.class.isAssignableFrom(context.getClass())) {
			if (notification.getSenderId() == PreferencesHelper.getUserId(context))
				return;
			// Placeholder caller used when the sender fields cannot be parsed.
			UserContact agent = new UserContact(0, "", "Unknown", "Agent");
			Date dateSent = null;
			Date dateNow = new Date(); 
			try {
				agent = new UserContact(notification.jsonData.getInt(NotificationConstants.SENDER_ID), "", notification.jsonData.getString(NotificationConstants.SENDER_FIRST_NAME), notification.jsonData.getString(NotificationConstants.SENDER_LAST_NAME), notification.jsonData.getString(NotificationConstants.SENDER_PHOTO));
				dateSent = JsonDateHelper.parseDate(notification.jsonData.getString(NotificationConstants.DATE_CREATED));
			} catch (JSONException e) {
				CyririoErrorHelper.logException(TAG, "Couldn't parse notification metadata", e);
				CyririoErrorHelper.logException(e);
			}
			
			if (dateSent != null) {
				long timeDifference = dateNow.getTime() - dateSent.getTime();
				// Calls older than 22000 ms are dropped. For example, one created 30 seconds ago
				// is logged and ignored. If the send date could not be read, no age check is made.
				if(timeDifference > 22000L) {
					Log.i(TAG, "Expired incoming call notification: " + notification.jsonData);
					return;
				}
			}

			IncomingCallDialog dialog = new IncomingCallDialog();
			dialog.setAgent(agent);
			
			((FragmentActivity)context).getSupportFragmentManager().beginTransaction()
			.add(dialog, "callDialog")
			.commitAllowingStateLoss();
		}
	}

	public void handleMissionCreated(Context context, ActivityNotification notification) {
		// A new mission only brings the work list to the front; the notification content is not
		// read.
		Intent activityIntent = new Intent(context, WorkActivity.class);
		activityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
		context.startActivity(activityIntent);
	}

	/**
	 * Handles the notification posted when a team member's position (lead or
	 * not) changes and updates the current user's lead flag if needed. If the
	 * new lead is the current user, the current user is marked as lead
	 */
	public void handleTeamMemberPositionChanged(Activity context,
			ActivityNotification notification) {
		try {
			// Nothing changes when metadata is absent or IS_LEAD is missing or null. If another
			// member becomes lead, the current user's lead flag is cleared. Demoting another
			// member leaves the flag as it is.
			JSONObject metadata = notification.jsonData.optJSONObject(NotificationConstants.METADATA);
			if(metadata!=null && !metadata.isNull(NotificationConstants.IS_LEAD)) {
				Log.d(TAG, metadata.toString());
				boolean isLead = metadata.getBoolean(NotificationConstants.IS_LEAD);
				UserContact teamMember = new UserContact(notification.jsonData.getInt(NotificationConstants.ENTITY_ID), "", metadata.getString(NotificationConstants.FIRST_NAME), metadata.getString(NotificationConstants.LAST_NAME));
				UserContact me = GlobalUserService.getInstance().getMe();
				if(isLead) {
					if(me.getUserId() == teamMember.getUserId()){
						PreferencesHelper.setUserIsTeamLead(context, true);
					} else {
						PreferencesHelper.setUserIsTeamLead(context, false);
					}
				} else {
					if(me.getUserId() == teamMember.getUserId()){
						PreferencesHelper.setUserIsTeamLead(context, false);
					}
				}
			}
		} catch (JSONException e) {
			CyririoErrorHelper.logException("PositionChanged", "Failed to parse notification", e);
		}
	}

	public void handleLateMissionStart(final Context context) {
		// One-button alert with no click action.
		new AlertDialog.Builder(context)
				.setMessage(
						context.getString(R.string.late_mission_start_alert))
				.setPositiveButton(R.string.ok, null).create().show();
	}

	public void handleReloadMission(Context context, ActivityNotification lastNotification) {
		// The reload uses the cached mission's id; JOB_ID defaults to 0 when absent.
		if (!GlobalMissionService.getInstance().isFinished())
			reloadMission(context, GlobalMissionService.getInstance().getCurrentMission().getId(),  lastNotification.jsonData.optInt(NotificationConstants.JOB_ID));
	}

	public void handleJoinLeaveNotification(Context context, ActivityNotification notification) {
		// SUB_TYPE defaults to 0 when absent, which counts as a join.
		int subType = notification.jsonData.optInt(NotificationConstants.SUB_TYPE);
		switch (subType) {
		case 0:
		case 1:
			try {
				int senderId = notification.jsonData.getInt(NotificationConstants.SENDER_ID);
				// Joins are applied only while the cached mission is not finished.
				if (!GlobalMissionService.getInstance().isFinished()) {
					TeamMissionMember member = null;
					if (GlobalMissionService.getInstance().getCurrentMission() != null
							&& GlobalMissionService.getInstance().getCurrentMission()
									.getTeamMembers() != null) {
						member = GlobalMissionService.getInstance()
								.getCurrentMission().getTeamMembers().get(senderId);
					}
					// A member already in the cached team is marked Joined locally. An unknown
					// member is fetched by the GetTeamMissionMember background operation for the
					// current mission id.
					if (member != null) {
						member.setMembershipStatus(Mission.MembershipStatus.Joined);
					} else {
						context.getApplicationContext().startService(
								BackgroundOperationService.createIntent(
										context,
										BackgroundOperationService.BackgroundOperationType.GetTeamMissionMember,
										new BundleBuilder().putInt(
												Mission.EXTRA_ID,
												GlobalMissionService.getInstance().getCurrentMission()
														.getId()).putInt(TeamMissionMember.EXTRA_ID, senderId)
												.build(), true));
					}
				}
			} catch (JSONException e) {
				CyririoErrorHelper.logException(TAG, "Failed to parse notification ", e);
			}
			break;
		case 2:
			try {
				int senderId = notification.jsonData.getInt(NotificationConstants.SENDER_ID);
				// A leave marks a cached member as Left. Senders not in the team map are ignored.
				Mission currentMission = GlobalMissionService.getInstance().getCurrentMission();
				if (currentMission != null) {
					TeamMissionMember member = currentMission.getTeamMembers().get(
							senderId);
					if (member != null) {
						member.setMembershipStatus(Mission.MembershipStatus.Left);
					}
				}
			} catch (JSONException e) {
				CyririoErrorHelper.logException(TAG, "Failed to get leave senderId ", e);
			}
			break;
		default:
			// Unknown subtypes are logged as exceptions with no other effect.
			CyririoErrorHelper.logException(TAG, new Throwable("Undefined join notification subtype: "+subType));
			break;
		}
	}
	
	public void displayNewAwardsDialog(FragmentActivity context, final ArrayList<Award> awardList) {
		// A null or empty list shows nothing.
		if (awardList!=null && awardList.size() > 0) {
			NewAwardsDialogFragment dialog = new NewAwardsDialogFragment();
			dialog.setNewAwards(awardList);
			dialog.show(context.getSupportFragmentManager(), "newAwardsDialog");
		}
	}

	public void handleNewAward(final FragmentActivity context, ActivityNotification notification) {
		try {
			JSONObject metadata = notification.jsonData.getJSONObject(NotificationConstants.METADATA);
			Award award = new Award();
			// The award belongs to the current user, and its issuer is built from the FROM_USER
			// object in metadata.
			award.setUserId(GlobalUserService.getInstance().getMe().getUserId());
			award.setJobId(metadata.getInt(NotificationConstants.METADATA_JOB_ID));
			award.setId(metadata.getInt(NotificationConstants.AWARD_ID));
			award.setCategory(metadata.getString(NotificationConstants.CATEGORY));
			award.setTitle(metadata.getString(NotificationConstants.TITLE));
			award.setIconUrl(metadata.getString(NotificationConstants.ICON_URL));
			award.setIssuer(new UserContact(metadata.getJSONObject(NotificationConstants.FROM_USER)));
			// The award starts unviewed. A missing required field throws and no dialog is shown.
			award.setViewed(false);
			award.setIconRefCode(metadata.optString(NotificationConstants.REF_CODE));
							
			ArrayList<Award> awardList = new ArrayList<Award>();
			// The single award is wrapped in a list because the dialog takes a list.
			awardList.add(award);

			displayNewAwardsDialog(context, awardList);
		} catch (JSONException e) {
			CyririoErrorHelper.logException(e);
		}
	}
	
	public void handleNoteAdded(Context context,
			ActivityNotification notification) {
		JSONObject metadata = notification.jsonData.optJSONObject(NotificationConstants.METADATA);
		if (metadata != null) {
			// messageType defaults to 0 and noteType to 0 when absent. A note can trigger both the
			// routing dialog and the departure time refresh.
			int messageType = metadata.optInt(NotificationConstants.METADATA_TYPE, 0);
			int noteType = metadata.optInt(NotificationConstants.METADATA_NOTE_TYPE);
			String String = metadata.optString(NotificationConstants.COMMENT);
			if (messageType == 2) {
				// The comment is shown as HTML through Html.fromHtml.
				new AlertDialog.Builder(context)
						.setTitle(
								context.getString(R.string.routing_change))
						.setMessage(
								Html.fromHtml(metadata.optString(NotificationConstants.COMMENT)))
						.setPositiveButton(R.string.ok, null).create().show();
			}
			if (noteType == KITCHEN_DEPARTURE_TIME_CHANGED) {
				refreshActivitiesOnKDTimeChange(context, String);
			}
		}
	}
	
	private void setHomeBaseDepartureNewTime(String parsedMessage){
		// Only the number at the start of the text after the separator is read, so "15 minutes"
		// gives 15. Text that does not start with a number leaves the offset unchanged.
		Matcher minutes = Pattern.compile("^\\s*(-?\\d+)").matcher(parsedMessage);
		// A leading minus sign is accepted, so " -10 min" sets -10. A number too large for an int
		// makes parseInt throw NumberFormatException, which is not caught here.
		if (minutes.find()) { 
			GlobalMissionService.getInstance().getCurrentMission()
			.setHomeBaseDepartureOffset(Integer
					.parseInt(minutes.group(1)));
		}
	}
	
	private void refreshActivitiesOnKDTimeChange(Context context,
			String string) {
		// On WorkActivity the screen is restarted without reading an offset. On the three mission
		// screens the offset is parsed first and the screen is then restarted; other screens are
		// left alone.
		Activity currentActivity = CyriRioApplication.getInstance().getCurrentActivity();
		if (currentActivity != null) {			
			if (currentActivity instanceof WorkActivity) {
				refreshActivity(currentActivity, context,WorkActivity.class);				
			}			
			else if (currentActivity instanceof MissionArrive) {
				refreshKDChange(currentActivity, context, string, MissionArrive.class);
			} else if (currentActivity instanceof MissionTimeActivity) {
				refreshKDChange(currentActivity, context, string, MissionTimeActivity.class);
			} else if (currentActivity instanceof MissionStart) {	
				refreshKDChange(currentActivity, context, string, MissionStart.class);
			}
		}
	}

	private void refreshActivitiesOnFoodCodeChange(Context context,
			int flightId, String newPropertyValue) {
		// Same screen dispatch as the departure time refresh. On WorkActivity the food code is not
		// stored, only the screen restarted.
		Activity currentActivity = CyriRioApplication.getInstance().getCurrentActivity();
		if (currentActivity != null) {			
			if (currentActivity instanceof WorkActivity) {
				refreshActivity(currentActivity, context,WorkActivity.class);				
			}			
			else if (currentActivity instanceof MissionArrive) {
				refreshFoodCode(currentActivity, context, flightId, newPropertyValue, MissionArrive.class);
			} else if (currentActivity instanceof MissionTimeActivity) {
				refreshFoodCode(currentActivity, context, flightId, newPropertyValue, MissionTimeActivity.class);
			} else if (currentActivity instanceof MissionStart) {	
				refreshFoodCode(currentActivity, context, flightId, newPropertyValue, MissionStart.class);
			}
		}
	}

	private void refreshFoodCode(Activity currentActivity, Context context,
			int flightId, String newPropertyValue, Class<?> cla) {
		setFlightFoodCode(flightId, newPropertyValue);
		refreshActivity(currentActivity, context, cla);
	}

	private void setFlightFoodCode(int flightId, String newPropertyValue) {
		// The new value is written into the flight of the cached mission for the given flight id.
		GlobalMissionService.getInstance().getCurrentMission().getFlight().setFoodCodeProperty(flightId, newPropertyValue);
	}

	private void refreshKDChange(Activity currentActivity, Context context,
			String string, Class<?> cla) {
		// split takes a regex, but "to " has no special characters, so it splits on the literal
		// text. Element 1 is the text between the first and second "to ". For example, "moved to
		// 15 then to 20" yields "15 then ", which gives 15.
		if (string.contains(KD_PARSE)) {
			String [] textSplitted = string.split(KD_PARSE);
			setHomeBaseDepartureNewTime(textSplitted[1]);
		}
		
		// The screen is restarted even when the text has no "to " and the offset was not changed.
		refreshActivity(currentActivity, context, cla);
	}

	private void refreshActivity(Activity currentActivity, Context context, Class<?> cla) {
		// The current screen is finished and a new instance started with NEW_TASK, so the screen
		// is recreated after the data change.
		currentActivity.finish();			
		Intent activityIntent = new Intent(context, cla);
		activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(activityIntent);	
	}

	public void handleFoodCodeChanges(NotificationActionBarActivity context, ActivityNotification notification) {
		JSONObject metadata = notification.jsonData.optJSONObject(NotificationConstants.METADATA);
		if (metadata != null) {
			// flightId defaults to 0, and the property name is compared case-insensitively; only
			// foodCode changes are acted on.
			int flightId = metadata.optInt(NotificationConstants.FLIGHT_ID, 0);
			String newPropertyValue = metadata.optString(NotificationConstants.NEW_PROPERTY_VALUE);
			String propertyName = metadata.optString(NotificationConstants.PROPERTY_NAME);
			
			if (propertyName != null && propertyName.equalsIgnoreCase("foodCode")) {
				refreshActivitiesOnFoodCodeChange(context, flightId, newPropertyValue);				
			}
		}
    }
	
	public static final class ForcedNotificationHandlerWrapper {
	    /**
	     * Created when this holder class is first initialized, which happens on the first
	     * getInstance call.
	     */
	    public static final ForcedNotificationHandler INSTANCE = new ForcedNotificationHandler();
	}

}
