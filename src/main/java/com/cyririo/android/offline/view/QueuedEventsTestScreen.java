/*
 * Shows an EndlessQueuedEventsAdapter in a plain list screen; onCreate builds a new adapter each
 * time and does no other setup.
 */
package com.cyririo.android.offline.view;

import android.app.ListActivity;
import android.os.Bundle;

import com.cyririo.android.offline.EndlessQueuedEventsAdapter;

public class QueuedEventsTestScreen extends ListActivity {

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setListAdapter(new EndlessQueuedEventsAdapter());
	}
	
}
