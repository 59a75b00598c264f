package com.cyririo.android.notificationservice;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.cyririo.android.CyriRioApplication;
import com.cyririo.android.errors.CyririoErrorHelper;
import com.cyririo.android.missions.model.Mission;
import com.cyririo.android.missions.model.MissionStatus;
import com.cyririo.android.missions.service.GlobalMissionService;
import com.cyririo.android.notification.NotificationConstants;
import com.cyririo.android.services.ActivityNotification;
import com.cyririo.android.services.ActivityType;
import com.cyririo.android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Throttles MissionStatusChanged broadcasts. While one mission is being processed, later statuses
 * for that same mission wait in a single slot. The 10 s timer or the next send releases them.
 */
public class NotificationQueueController
{
    public static final String TAG = "QueueController";

    /**
     * In milliseconds, so the release timer fires every 10 s.
     */
    public static final int RELEASE_NOTIFICATION_INTERVAL = 10000;

    private final Context mContext;

    private int processedMissionId = -1;
    private boolean processingNotification;
    private QueuedNotification queuedNotification;
    private final Runnable releaseNotificationRunnable;

    private Handler handler;

    public NotificationQueueController(Context context)
    {
    	this.mContext = context;

        // new Handler() binds to the Looper of the thread that creates the instance, so the first
        // getInstance call must come from a thread that has one. The release timer runs on that
        // thread.
        handler = new Handler();

        releaseNotificationRunnable = new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "Releasing notification periodically");

                // The runnable reschedules itself first. Both outcomes of the release then cancel
                // and repost it, so only one callback stays pending.
                handler.postDelayed(releaseNotificationRunnable, RELEASE_NOTIFICATION_INTERVAL);

                releaseNotificationFromQueue();
            }
        };

        handler.postDelayed(releaseNotificationRunnable, RELEASE_NOTIFICATION_INTERVAL);
    }

    /**
     * Drops the queued notification and the mission lock, then restarts the timer. The timer calls
     * this when the slot is empty, so the lock ends at the first tick that finds nothing queued.
     */
    public void reset() {
        queuedNotification = null;
        processingNotification = false;
        processedMissionId = -1;

        handler.removeCallbacks(releaseNotificationRunnable);

        handler.postDelayed(releaseNotificationRunnable, RELEASE_NOTIFICATION_INTERVAL);

        Log.d(TAG, "I've reset the queue");
    }

    /**
     * Holder class: the instance is created on the first getInstance call, with the application
     * context.
     */
    private static class NotificationQueueControllerWrapper {
        public static NotificationQueueController INSTANCE = new NotificationQueueController(CyriRioApplication.getInstance().getApplicationContext());
    }

    public static NotificationQueueController getInstance() {
        return NotificationQueueControllerWrapper.INSTANCE;
    }

    /**
     * Returns true for every MissionStatusChanged, meaning the controller has taken it and the
     * caller must not deliver it. Other types return false.
     */
    public boolean review(ActivityNotification notification) {
        switch (notification.type) {

            case MissionStatusChanged: {
                JSONObject metadata = notification.jsonData.optJSONObject(NotificationConstants.METADATA);
                String newStatus = metadata.optString(NotificationConstants.NEW_STATUS);
                int missionId = notification.jsonData.optInt(NotificationConstants.ENTITY_ID);

                if (newStatus != null) {
                    this.review(notification, newStatus, missionId);
                }

                return true;
            }
            default:
                return false;
        }
    }

    /**
     * Sends the queued notification even while its mission is still locked. A queued Arrived,
     * Completed or Deleted also ends the lock, so the next status goes straight through.
     */
    public void releaseNotificationFromQueue() {
        if (queuedNotification != null) {
            Log.d(TAG, "Releasing a notification from queue: " + queuedNotification.notification.type + ", " + queuedNotification.missionStatus);

            // Arrived, completed and deleted notifications end the processing of the current one
            if (MissionStatus.ARRIVED.equalsIgnoreCase(queuedNotification.missionStatus) || MissionStatus.COMPLETED.equalsIgnoreCase(queuedNotification.missionStatus) || MissionStatus.DELETED.equalsIgnoreCase(queuedNotification.missionStatus)) {
                this.processingNotification = false;
            }

            this.sendReviewed(queuedNotification.notification);
        } else {
            reset();
        }
    }

    /**
     * Sends at once when no mission is locked, or when the status belongs to a mission other than
     * the locked one. Otherwise the notification competes by priority for the single queue slot.
     */
    private void review(ActivityNotification notification, String newStatus, int missionId) {
        Log.d(TAG, "Reviewing " + notification.type.toString() + ", new status " + newStatus + " mission id " + missionId);

        // We process mission immediately if we're not processing a mission already.
        if (!this.processingNotification) {
            this.sendReviewed(notification);

            // Take note that we're processing a notification
            // Deleted, arrived and completed notifications never set the processingNotification flag to true
            if (!MissionStatus.DELETED.equalsIgnoreCase(newStatus) && !MissionStatus.ARRIVED.equalsIgnoreCase(newStatus) && !MissionStatus.COMPLETED.equalsIgnoreCase(newStatus)) {
                this.processingNotification = true;

                // Set the processed mission id to the missionId we're processing right now
                this.processedMissionId = missionId;
            }

            // Mark the current mission of Global Mission Service to reflect the new status changes

            if (MissionStatus.STARTED.equalsIgnoreCase(newStatus)) {
                Mission currentMission = GlobalMissionService.getInstance().getCurrentMission();

                if (currentMission != null && currentMission.getId() == missionId) {
                    JSONObject metadata = notification.jsonData.optJSONObject(NotificationConstants.METADATA);
                    String officialStartDate = metadata.optString(NotificationConstants.OFFICIAL_START_DATE);

                    GlobalMissionService.getInstance().getCurrentMission().setStatus(MissionStatus.STARTED);
                    GlobalMissionService.getInstance().getCurrentMission().setStartDate(officialStartDate);
                }
            }

            Log.d(TAG, "No notification being processed, I'm sending it through");
        } else {
            // If we get another mission for a different id, just send it through, we'll treat it as a different mission
            if (this.processedMissionId != missionId) {
                Log.d(TAG, "New mission id, " + missionId + ", is different than processed mission id, " + this.processedMissionId + ". Sending reviewed notification");

                this.sendReviewed(notification);

                return;
            }

            // We process the ones that are currently being process here
            if (this.queuedNotification == null) {
                this.queuedNotification = new QueuedNotification(notification, newStatus);

                Log.d(TAG, "Queue empty, but currently processing a notification, I've queued it.");
            } else {
                // We get the priority from the respective queued notification, in case one is a mission status changed notification and the other isn't

                int queueNotificationPriority = this.getNotificationQueuePriority(this.queuedNotification.notification.type, this.queuedNotification.missionStatus);
                // Equal priority also replaces, so the newest of two same-status notifications
                // wins. Example: with Started (3) queued, Paused (4) replaces it and Accepted (1)
                // is dropped.
                int receivedNotificationPriority = this.getNotificationQueuePriority(notification.type, newStatus);

                // If a notification with an equal or greater priority has been received, we replace it
                if (queueNotificationPriority <= receivedNotificationPriority) {
                    Log.d(TAG, "The queued notification (" + this.queuedNotification.notification.type.toString() + ", " + this.queuedNotification.missionStatus + ") has a lesser or equal priority, I've replaced it");

                    this.queuedNotification = new QueuedNotification(notification, newStatus);
                } else {
                    Log.d(TAG, "The queued notification (" + this.queuedNotification.notification.type.toString() + ", " + this.queuedNotification.missionStatus + ") has a greater priority, I've ignored the new one");
                }
            }
        }
    }

    /**
     * Sending the queued notification empties the queue slot. Every send restarts the 10 s timer,
     * including direct sends for another mission id.
     */
    private void sendReviewed(ActivityNotification notification) {
        try {
            notification.setReviewed(true);

            Intent sendIntent = new Intent();
            // The action is the notification prefix plus the type value, the same form
            // CyririoNotificationIntent.getAction builds.
            sendIntent.setAction(ServiceIntents.NOTIFICATION_INTENT + notification.type.getValue());
            // Limits delivery to receivers in this app's package.
            sendIntent.setPackage(this.mContext.getPackageName());

            sendIntent.putExtra(ServiceIntents.NOTIFICATION_DATA, notification.jsonData.toString());

            // Broadcast this as an ordered broadcast, so the receiver with the higher priority
            // (activity, 100) gets it before the one with the lower priority (service, 99)
            this.mContext.sendOrderedBroadcast(sendIntent, null);

            if (this.queuedNotification != null && this.queuedNotification.notification == notification) {
                this.queuedNotification = null;
            }

            // Restart the release timer
            handler.removeCallbacks(releaseNotificationRunnable);
            handler.postDelayed(releaseNotificationRunnable, RELEASE_NOTIFICATION_INTERVAL);
        } catch (JSONException exc) {

            CyririoErrorHelper.logException(TAG, "Json exception on sending reviewed notification", exc);
        }
    }

    /**
     * Higher numbers win the queue slot. Unknown statuses and non-status types score 0, so they
     * never displace a queued known status and are displaced by anything.
     */
    public static int getNotificationQueuePriority(ActivityType type, String status) {
        switch (type) {

            case MissionStatusChanged: {
                if (MissionStatus.ACCEPTED.equalsIgnoreCase(status))
                    return 1;

                if (MissionStatus.ARRIVED.equalsIgnoreCase(status))
                    return 2;

                if (MissionStatus.STARTED.equalsIgnoreCase(status))
                    return 3;

                if (MissionStatus.PAUSED.equalsIgnoreCase(status))
                    return 4;

                if (MissionStatus.RESUMED.equalsIgnoreCase(status))
                    return 5;

                if (MissionStatus.COMPLETED.equalsIgnoreCase(status))
                    return 6;

                if (MissionStatus.DELETED.equalsIgnoreCase(status))
                    return 7;

                return 0;
            }

            default: {
                return 0;
            }
        }
    }

    /**
     * Keeps the status beside the notification so the priority and release checks need not reread
     * the metadata.
     */
    private class QueuedNotification {
        public ActivityNotification notification;
        public String missionStatus;

        public QueuedNotification(ActivityNotification notification, String status) {
            this.notification = notification;
            this.missionStatus = status;
        }
    }
}
