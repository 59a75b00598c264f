package com.cyririo.android.offline;

import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cyririo.android.sync.OfflineEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the queued offline events: type and status, then when it was queued, its retries and
 * its last error.
 */
public class QueuedEventsAdapter extends BaseAdapter {

	private final List<OfflineEvent> events = new ArrayList<OfflineEvent>();

	/**
	 * A null list adds nothing.
	 */
	public void add(List<OfflineEvent> newEvents) {
		if (newEvents != null) {
			events.addAll(newEvents);
			notifyDataSetChanged();
		}
	}

	@Override
	public int getCount() {
		return events.size();
	}

	@Override
	public Object getItem(int position) {
		return events.get(position);
	}

	@Override
	public long getItemId(int position) {
		return events.get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
		}
		OfflineEvent event = events.get(position);
		((TextView) convertView.findViewById(android.R.id.text1)).setText(event.getType() + " - " + event.getStatus());
		((TextView) convertView.findViewById(android.R.id.text2)).setText(
				DateFormat.format("yyyy-MM-dd HH:mm:ss", event.getTimeAdded()) + ", retries: " + event.getRetries()
						+ (event.getError() != null ? ", " + event.getError() : ""));
		return convertView;
	}
}
