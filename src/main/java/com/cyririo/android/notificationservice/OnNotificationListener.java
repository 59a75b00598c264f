/*
 * Callbacks the activity receiver uses to hand over parsed notifications, background operation
 * results and parse error messages.
 */
package com.cyririo.android.notificationservice;

import android.os.Bundle;

import com.cyririo.android.services.ActivityNotification;

public interface OnNotificationListener {
	public void onNotification(ActivityNotification activityNotification);
	public void onBackgroundOperationComplete(Bundle extras);
	public void onError(String error);
}
