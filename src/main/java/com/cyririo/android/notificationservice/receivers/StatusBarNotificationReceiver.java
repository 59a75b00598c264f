/*
 * Receives a broadcast whose extras carry notification data as a JSON string, parses it, builds a
 * Notification through StatusBarNotificationCreator and posts it to the status bar. Two other
 * entry points, for an ActivityNotification or a ready-made Notification, post through the same
 * NotificationManager path. Every post uses one fixed id, so a new notification replaces the one
 * already shown.
 */
package com.cyririo.android.notificationservice.receivers;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.cyririo.android.errors.CyririoErrorHelper;
import com.cyririo.android.notificationservice.ServiceIntents;
import com.cyririo.android.services.ActivityNotification;
import com.cyririo.android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class StatusBarNotificationReceiver extends BroadcastReceiver {
	private static final String TAG = StatusBarNotificationReceiver.class.getName();
	/**
	 * Shared by all three posting paths, so only one notification from this receiver is visible at
	 * a time.
	 */
	public static final int NOTIFICATION_ID = 42;
	
    @Override
    public void onReceive(Context context, Intent intent) {
    	
    	Bundle extras = intent.getExtras();
    	Log.d(TAG,"Received "+intent.getAction());
    	
		// If the extras or the NOTIFICATION_DATA string are missing, nothing is posted, but the
		// broadcast is still aborted below.
		if (extras != null) {
	    	String jsonDataStr  =  extras.getString(ServiceIntents.NOTIFICATION_DATA);
	    	
	    	if (jsonDataStr != null) {
	    		
			    // Malformed JSON is logged and reported, and no notification is posted.
			    try {
					JSONObject jsonData  =  new JSONObject(jsonDataStr);
					displayStatusBarNotification(context.getApplicationContext(), jsonData);
					
				} catch (JSONException e) {
					Log.e(TAG,"Exception "+e.toString());
					CyririoErrorHelper.logException(e);
				}
	    	}
		}
		
		// Runs on every path, including failures, so lower-priority receivers of an ordered
		// broadcast never get this intent.
		abortBroadcast();
    }
	
	private void displayStatusBarNotification(Context ctx, JSONObject jsonData){
		
		Notification note  =  StatusBarNotificationCreator.create(ctx, jsonData);
		// The creator may return null for data it cannot turn into a notification; in that case
		// nothing is posted.
		if (note != null) {
			NotificationManager notificationManager  =(NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE); 
			notificationManager.notify(NOTIFICATION_ID, note);
		}
	}

	/**
	 * Public entry for callers that already hold an ActivityNotification; only its jsonData is
	 * used to build the notification.
	 */
	public static void displayStatusBarNotification(Context ctx, ActivityNotification activityNotification){
		
		Notification note  =  StatusBarNotificationCreator.create(ctx, activityNotification.jsonData);
		if (note != null) {
			NotificationManager notificationManager  =(NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE); 
			notificationManager.notify(NOTIFICATION_ID, note);
		}
	}

	/**
	 * Package-level entry for a notification built elsewhere; a null notification is ignored.
	 */
	static void displayStatusBarNotification(Context ctx, Notification note){
		if (note != null) {
			NotificationManager notificationManager  =(NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE); 
			notificationManager.notify(NOTIFICATION_ID, note);
		}
	}
}
