/*
 * Handles notification broadcasts in the background, but only those the activity receiver has not
 * already marked as handled. That receiver has the higher filter priority and aborts most
 * broadcasts, so this one sees a type only when the type propagates or no activity receiver is
 * registered. It parses the JSON extra and, depending on the type, queues the notification in the
 * mission service's queue or applies mission status changes to the current mission. Other types go
 * to the user service or the forced-notification handler. Ordered broadcasts are then tagged with
 * this receiver's result code.
 */
package com.cyririo.android.notificationservice.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cyririo.android.errors.CyririoErrorHelper;
import com.cyririo.android.jobapps.missions.lead.WorkActivity;
import com.cyririo.android.login.model.GlobalUserService;
import com.cyririo.android.missions.model.Mission;
import com.cyririo.android.missions.model.MissionStatus;
import com.cyririo.android.missions.service.GlobalMissionService;
import com.cyririo.android.notification.NotificationConstants;
import com.cyririo.android.notificationservice.ServiceIntents;
import com.cyririo.android.services.ActivityNotification;
import com.cyririo.android.services.BackgroundOperationService;
import com.cyririo.android.util.PreferencesHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class BackgroundNotificationReceiver extends BroadcastReceiver {

	public static final String TAG = BackgroundNotificationReceiver.class.getName();
    @Override
    public void onReceive(Context context, Intent intent) {

    	// In an ordered broadcast this holds the code set by the previous receiver;
    	// NotificationReceiver sets PASSED_THROUGH_ACTIVITY_RECEIVER whenever it runs.
    	int resultCode = getResultCode();
    	// Skip notifications already handled by the activity receiver
    	if (resultCode != NotificationReceiver.PASSED_THROUGH_ACTIVITY_RECEIVER) {
    		
    		String action = intent.getAction();
    		
    		// A prefix match covers every notification type, because the type number follows the
    		// shared prefix.
    		if (action.startsWith(ServiceIntents.NOTIFICATION_INTENT)) {
    			
    			// Process notification
    			String extra = intent.getStringExtra(ServiceIntents.NOTIFICATION_DATA);
    			if (extra != null) {
    				try {
    					
    					ActivityNotification notification = new ActivityNotification(new JSONObject(extra));

                        // A missing sender id throws here; the catch below logs it and the
                        // notification is dropped.
                        int sender = notification.jsonData.getInt(NotificationConstants.SENDER_ID);
	    				JSONObject metadata;
                        String userMetadata;
	    				
	    				switch (notification.type) {

                            case MissionCreated:
                                // Missions the current user created are not queued, and others are
                                // queued only when shouldNotifyCurrentTeam says the team should
                                // hear of them.
                                if (sender != PreferencesHelper.getUserId(context)) {
                                    if (notification.shouldNotifyCurrentTeam(context)) {
                                        GlobalMissionService.getInstance().getNotificationQueue().add(notification);
                                    }
                                }
                                break;
	    					case MissionStatusChanged:

                                // Only queuing is skipped for the user's own changes; the status
                                // handling below still runs for them.
                                if (sender != PreferencesHelper.getUserId(context)) {
                                    GlobalMissionService.getInstance().getNotificationQueue().add(notification);
                                }

	    						// The queue add above happens first, so a missing or non-object
	    						// metadata field leaves the notification queued but skips every
	    						// state update.
	    						metadata = notification.jsonData.getJSONObject(NotificationConstants.METADATA);

                                userMetadata = null;

                                // User metadata is read only when the flag says it is present, and
                                // it arrives as text that is parsed into an object.
                                if (notification.jsonData.optBoolean(NotificationConstants.HAS_USER_METADATA)) {
                                    userMetadata = notification.jsonData.optString(NotificationConstants.USER_METADATA);
                                }

                                JSONObject userMetadataJson = null;
                                if (userMetadata != null)
                                    userMetadataJson = new JSONObject(userMetadata);

	    						String newStatus = metadata.getString(NotificationConstants.NEW_STATUS);
	    						int missionId = notification.jsonData.getInt(NotificationConstants.ENTITY_ID);
	    						Mission currentMission = GlobalMissionService.getInstance().getCurrentMission();

								// Status changes are applied to local mission state only when the
								// notification is about the mission currently held in memory.
								if (currentMission != null && currentMission.getId() == missionId) {

                                    // Statuses are compared case-insensitively; a status that
                                    // matches none of these branches changes nothing.
                                    if (MissionStatus.NOT_STARTED.equalsIgnoreCase(newStatus)) {
                                        GlobalMissionService.getInstance().resetMissionToAssigned();
                                    } else if (MissionStatus.ACCEPTED.equalsIgnoreCase(newStatus)) {
										GlobalMissionService.getInstance().acceptMission(metadata.optString(NotificationConstants.ASSIGNED_DATE));
									} else if (MissionStatus.ARRIVED.equalsIgnoreCase(newStatus)) {
										GlobalMissionService.getInstance().arriveMission(metadata.optString(NotificationConstants.ARRIVAL_DATE));
									} else if (MissionStatus.STARTED.equalsIgnoreCase(newStatus)) {
                                        // HaveActualData picks the load source further down: true
                                        // loads from cache, and false or no user metadata loads
                                        // from the server.
                                        boolean haveActualData = false;
                                        if (userMetadataJson != null) {
                                            haveActualData = userMetadataJson.optBoolean("HaveActualData");
                                        }

                                        // A missing allotted time throws here, before
                                        // startMission, so the mission is not started with partial
                                        // data.
                                        GlobalMissionService.getInstance().getCurrentMission().setAllottedTime(metadata.getInt(NotificationConstants.ALLOTTED_TIME));
                                        GlobalMissionService.getInstance().startMission(metadata.optString(NotificationConstants.OFFICIAL_START_DATE));

                                        // Loading status is reset first so the new load starts
                                        // from a clean state.
                                        GlobalMissionService.getInstance().resetLoadingStatus();
										GlobalMissionService.getInstance().startLoadingMission(missionId, haveActualData ? WorkActivity.MissionSource.Cache : WorkActivity.MissionSource.Server);

                                    } else if (MissionStatus.PAUSED.equalsIgnoreCase(newStatus)) {
										GlobalMissionService.getInstance().pauseMission(metadata.optString(NotificationConstants.PAUSED_DATE));
									} else if (MissionStatus.RESUMED.equalsIgnoreCase(newStatus)) {
										GlobalMissionService.getInstance().resumeMission(metadata.optString(NotificationConstants.RESUMED_DATE));
									} else if (MissionStatus.COMPLETED.equalsIgnoreCase(newStatus)) {
										// Completion uses the notification's creation date, not a
										// date from metadata.
										GlobalMissionService.getInstance().completeMission(notification.jsonData.optString(NotificationConstants.DATE_CREATED));
									} else if (MissionStatus.DELETED.equalsIgnoreCase(newStatus)) {
                                        // The cache entry is keyed by the current job id and the
                                        // mission id, which is the same entity id used for
                                        // missionId.
                                        GlobalMissionService.getInstance().removeCachedMission(PreferencesHelper.getCurrentJobId(context), notification.jsonData.optInt(NotificationConstants.ENTITY_ID));

									}
								} else {

                                    // Load any other mission unless it was only assigned, completed or deleted
                                    if (!MissionStatus.NOT_STARTED.equalsIgnoreCase(newStatus) && !MissionStatus.COMPLETED.equalsIgnoreCase(newStatus) && !MissionStatus.DELETED.equalsIgnoreCase(newStatus)) {
                                        // Missions other than the current one are always loaded
                                        // from the server.
                                        GlobalMissionService.getInstance().startLoadingMission(missionId, WorkActivity.MissionSource.Server);
                                    }
								}

	    						break;
	    					// Position changes are queued with no sender check, unlike mission
	    					// notifications.
	    					case TeamMissionMemberPositionChanged:

                                GlobalMissionService.getInstance().getNotificationQueue().add(notification);

	    						break;
	    					case AgentCalling:
	    						GlobalUserService.getInstance().setCallingAgentNotification(notification);
	    						break;
                            case SessionExpired:
                                GlobalUserService.getInstance().setTokenExpired();
                                break;
                            case MissionAllottedTimeChanged:
                                ForcedNotificationHandler.getInstance().handleMissionAllottedTimeChanged(context.getApplicationContext(), notification);
                                break;
	    				}
	    				
    				} catch (JSONException e) {

                        // Parse failures are logged only; the result code below is still set.
                        CyririoErrorHelper.logException(TAG, "Failed to parse notification", e);
    				}
    				
    			}
    		} else if (action.equalsIgnoreCase(BackgroundOperationService.ACTION_OPERATION_COMPLETE)) {
    			// Nothing to do when a background operation completes
    		}
            // Only ordered broadcasts carry result codes, so the tag is set only for them.
            if (isOrderedBroadcast()) {
                setResultCode(NotificationReceiver.PASSED_THROUGH_BACKGROUND_RECEIVER);
            }
    	}
    }
}
