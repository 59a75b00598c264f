/*
 * Activity-side receiver for ordered notification broadcasts; it forwards background-operation
 * results and notifications to a listener. Notifications not yet reviewed go first to
 * NotificationQueueController.review. That method returns false for every type except mission
 * status changes, so those other types reach the listener at once. For a mission status change the
 * controller takes over delivery and broadcasts it again after marking it reviewed. Afterwards an
 * ordered broadcast is tagged and, unless its type propagates, aborted so lower-priority receivers
 * never see it.
 */
package com.cyririo.android.notificationservice.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.cyririo.android.errors.CyririoErrorHelper;
import com.cyririo.android.notificationservice.NotificationQueueController;
import com.cyririo.android.notificationservice.OnNotificationListener;
import com.cyririo.android.notificationservice.ServiceIntents;
import com.cyririo.android.services.ActivityNotification;
import com.cyririo.android.services.ActivityType;
import com.cyririo.android.services.BackgroundOperationService;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationReceiver extends BroadcastReceiver {
	
	private static final String TAG = NotificationReceiver.class.getName();
	
	private OnNotificationListener notificationListener;
    
    private List<ActivityType> propagatingNotifications;

    private List<ActivityType> mutedNotifications;

	@Override
	public void onReceive(Context context, Intent intent) {

		if (intent.getAction().equalsIgnoreCase(BackgroundOperationService.ACTION_OPERATION_COMPLETE)) {
			if (notificationListener != null) {
				notificationListener.onBackgroundOperationComplete(intent.getExtras());
			}
		} else {

            // Aborting is the default, so only types listed in propagatingNotifications reach the
            // background receiver.
            Boolean abort = true;
			try {
				Bundle extras = intent.getExtras();
				if (extras != null) {
					
					String extra = extras.getString(ServiceIntents.NOTIFICATION_DATA);
					if (extra != null) {
						// With no listener nothing is parsed and abort stays true, so the
						// broadcast is still consumed.
						if (notificationListener != null) {
							
							JSONObject jsonObject = new JSONObject(extra);
			    			ActivityNotification notification = new ActivityNotification(jsonObject);
			    			
			    			// This should allow the propagation of this notification type to another Receiver
                            if(propagatingNotifications != null && propagatingNotifications.contains(notification.type)){
                            	abort = false;
                            }


                            // Muting overrides propagation: a muted type is aborted and not
                            // delivered to the listener.
                            if (mutedNotifications != null && mutedNotifications.contains(notification.type)) {
                                abort = true;
                            } else {

                                // A notification read back as reviewed skips review, so one that
                                // has already gone through the queue is not queued again.
                                if (!notification.isReviewed()) {
                                    boolean success = NotificationQueueController.getInstance().review(notification);

                                    if (!success) {
                                        notificationListener.onNotification(notification);
                                    }
                                } else {
                                    notificationListener.onNotification(notification);
                                }
                            }
                        }
					}
				}
				
			} catch (JSONException e) {
				e.printStackTrace();

                CyririoErrorHelper.logException(e);

                // Parse errors go to the listener as a message, and the broadcast is still aborted
                // below.
                if (notificationListener != null) {
					notificationListener.onError(e.getMessage());
				}
			}
			
			// The tag is set even when no listener is registered, so the background receiver still
			// skips the notification.
			if (isOrderedBroadcast()) {
				setResultCode(PASSED_THROUGH_ACTIVITY_RECEIVER);
				if (abort) {
					abortBroadcast();
				}
			}
		}
	}
	
	public void setNotificationListener(OnNotificationListener listener) {
		this.notificationListener = listener;
	}
	
	public OnNotificationListener getNotificationListener() {
		return this.notificationListener;
	}
	
	public List<ActivityType> getPropagatingNotifications() {
		return propagatingNotifications;
	}

	public void setPropagatingNotifications(
			List<ActivityType> propagatingNotifications) {
		// The list is stored as given, so later changes the caller makes to it change filtering.
		this.propagatingNotifications = propagatingNotifications;
	}

    public void setMutedNotifications(List<ActivityType> mutedNotifications) {
        this.mutedNotifications = mutedNotifications;
    }

    /**
     * Result codes passed between the two receivers of one ordered broadcast.
     */
    public static final int PASSED_THROUGH_ACTIVITY_RECEIVER = 1;
    public static final int PASSED_THROUGH_BACKGROUND_RECEIVER = 2;
	
	/**
	 * The higher priority receives an ordered broadcast first, so the activity receiver runs
	 * before the service one.
	 */
	public static final int ACTIVITY_NOTIFICATION_FILTER_PRIORITY = 100;
	public static final int SERVICE_NOTIFICATION_FILTER_PRIORITY = 99;
}
