/*
 * Delivers the update-count list from a PendingUpdatesIntent to a registered listener.
 */
package com.cyririo.android.notificationservice.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cyririo.android.notificationservice.PendingUpdatesIntent;
import com.cyririo.android.server.NewsService;

import java.util.ArrayList;

public class PendingUpdatesReceiver extends BroadcastReceiver {
	
	private OnPendingUpdatesListener pendingUpdatesListener;
	

	public interface OnPendingUpdatesListener {
		public void onPendingUpdatesReceived(ArrayList<NewsService.UpdateTypeCount> updates);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		
		// Intents without the updates extra are ignored.
		if (intent.hasExtra(PendingUpdatesIntent.EXTRA_UPDATES)) {
			
			ArrayList<NewsService.UpdateTypeCount> parcelables = intent.getParcelableArrayListExtra(PendingUpdatesIntent.EXTRA_UPDATES);
			
	        // With no listener the list is read and then dropped.
	        if (getPendingUpdatesListener() != null) {
	        	getPendingUpdatesListener().onPendingUpdatesReceived(parcelables);
	        }
			
		}
		
	}

	public OnPendingUpdatesListener getPendingUpdatesListener() {
		return pendingUpdatesListener;
	}

	public void setPendingUpdatesListener(OnPendingUpdatesListener pendingUpdatesListener) {
		this.pendingUpdatesListener = pendingUpdatesListener;
	}

	/**
	 * Filter priority for registering this receiver; higher values receive ordered broadcasts
	 * earlier.
	 */
	public static final int NOTIFICATION_FILTER_PRIORITY = 42;
}
