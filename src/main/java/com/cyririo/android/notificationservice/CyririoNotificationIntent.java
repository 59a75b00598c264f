/*
 * Wraps a notification JSON string in an Intent whose action is the notification prefix followed
 * by the numeric activity type, with the raw string kept as an extra. The constructor also pulls
 * out the type, sub type, id and, when present, the metadata object.
 */
package com.cyririo.android.notificationservice;

import android.content.Intent;
import android.util.Log;

import com.cyririo.android.errors.CyririoErrorHelper;
import com.cyririo.android.notification.NotificationConstants;
import com.cyririo.android.services.ActivityType;

import org.json.JSONException;
import org.json.JSONObject;

public class CyririoNotificationIntent extends Intent {

	private final String TAG = CyririoNotificationIntent.class.getName();
	
	/**
	 * Stays null unless the metadata field holds text that parses as a JSON object.
	 */
	private JSONObject metadataObject;
	private int activityType;
	
	private int subType = 0;
	/**
	 * Remains -1 when the no-argument constructor is used or the JSON fails to parse; after a
	 * successful parse a missing id gives 0.
	 */
	private int activityFeedId = -1;
	
	public CyririoNotificationIntent() { }
	
	public CyririoNotificationIntent(String stringExtra) throws JSONException {
		try {
			JSONObject notification = new JSONObject(stringExtra);

			if (!notification.isNull(NotificationConstants.METADATA)) {
                try {
                    String array = notification.getString(NotificationConstants.METADATA).trim();
                    // Only text wrapped in braces is parsed, so plain strings or arrays are left
                    // alone without raising an error.
                    if(array.startsWith("{") && array.endsWith("}")){
                        metadataObject = new JSONObject(array);
                        // Only the local object sees this replacement; the extra stored below is
                        // the caller's original string.
                        notification.put(NotificationConstants.METADATA, metadataObject);
                    }
                }
                catch (JSONException e) {
                    android.util.Log.e(TAG, "couldn't parse json object " + e.toString());
                    CyririoErrorHelper.logException("Couldn't parse json object ", e);
                }
			}

			// A missing type gives 0.
			this.activityType = notification.optInt(NotificationConstants.TYPE);
			this.subType = notification.optInt(NotificationConstants.SUB_TYPE, 0);
			this.setNotificationId(notification.optInt(NotificationConstants.ID));
			// For example, type 3 yields the action prefix with 3 appended, the same form
			// getAction builds from an ActivityType.
			this.setAction(ServiceIntents.NOTIFICATION_INTENT + this.activityType);
			this.putExtra(ServiceIntents.NOTIFICATION_DATA, stringExtra);
			
		} catch (JSONException e) {
			android.util.Log.e(TAG, "Couldn't parse notification " + e.toString());
		}
	}

	public static String getAction(ActivityType type){
		return ServiceIntents.NOTIFICATION_INTENT + type.getValue();
	}
	
	public ActivityType getActivityType() {
		return ActivityType.valueOf(this.activityType);
	}

	public JSONObject getMetadataObject() {
		return metadataObject;
	}

	public int getNotificationId() {
		return activityFeedId;
	}

	public void setNotificationId(int notificationId) {
		this.activityFeedId = notificationId;
	}

	public int getSubType() {
		return this.subType;
	}

    private static final long HANDSHAKE_DELAY = 10 * 60 * 1000; // 10 minutes
}
