/*
 * Wraps a QueuedEventsAdapter in an EndlessAdapter that fills the list from the EventQueue.
 * cacheInBackground reads all queued OfflineEvents into tempElements and returns false, so the
 * endless adapter loads once and then stops asking for more; appendCachedData then hands that list
 * to the wrapped adapter.
 */
package com.cyririo.android.offline;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;

import com.commonsware.cwac.endless.EndlessAdapter;
import com.cyririo.android.R;
import com.cyririo.android.sync.EventQueue;
import com.cyririo.android.sync.OfflineEvent;

import java.util.List;

public class EndlessQueuedEventsAdapter extends EndlessAdapter {

	/**
	 * Holds the batch read in the background until appendCachedData passes it to the wrapped
	 * adapter.
	 */
	private List<OfflineEvent> tempElements;
	
	public EndlessQueuedEventsAdapter() {
		super(new QueuedEventsAdapter());
	}
	
	@Override
	protected boolean cacheInBackground() throws Exception {
		tempElements = EventQueue.getInstance().elements();
		return false;
	}

	@Override
	protected void appendCachedData() {
		((QueuedEventsAdapter)getWrappedAdapter()).add(tempElements);
		
	}

	@Override
	protected View getPendingView(ViewGroup parent) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_pending_item, null);
		// The pending row shows a rotating loading icon while the queue is being read.
		view.findViewById(R.id.loadingAnimation).startAnimation(AnimationUtils.loadAnimation(parent.getContext(), R.anim.rotation));
		return view;
	}

	
}
