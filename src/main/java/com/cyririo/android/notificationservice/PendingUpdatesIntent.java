/*
 * An Intent with the get-updates action that carries the pending update counts as a parcelable
 * list.
 */
package com.cyririo.android.notificationservice;

import android.content.Intent;

import com.cyririo.android.server.NewsService;

import java.util.ArrayList;

public class PendingUpdatesIntent extends Intent {

	public static final String ACTION_GET_UPDATES = "actionGetUpdates";
    public static final String EXTRA_UPDATES = "extraUpdates";
    
    public PendingUpdatesIntent(ArrayList<NewsService.UpdateTypeCount> updates) {
		super();
		setAction(ACTION_GET_UPDATES);
		
		// PendingUpdatesReceiver reads the list back under this same key.
		this.putParcelableArrayListExtra(EXTRA_UPDATES, updates);
	}
}
