/*
 * Shows history items in a list; each row gives the item type name, the aircraft type and tail
 * code, the item image, the reported date and the XP earned. Items build up through add and are
 * dropped by clear. Rows are inflated once and recycled through a ViewHolder stored as the view
 * tag. Images load through the Picasso instance from BitmapCache, from a URI built from a stored
 * base URL and each item's image name.
 */
package com.cyririo.android.profile.model.controller;

import android.content.Context;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.cyririo.android.R;
import com.cyririo.android.profile.model.MissionOtherHistoryItem;
import com.cyririo.android.util.BitmapCache;
import com.cyririo.android.util.ForcedMonth;
import com.cyririo.android.util.JsonDateHelper;
import com.cyririo.android.util.PreferencesHelper;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.DateTimeFormatterBuilder;

public class ItemHistoryAdapter extends BaseAdapter implements ListAdapter {

	private ArrayList<MissionOtherHistoryItem> items;
	private final DateTimeFormatter dateTimeFormatter;
	
	public ItemHistoryAdapter(Context context){
		items =  new ArrayList<MissionOtherHistoryItem>();
		
		DateTimeFormatterBuilder builder = new DateTimeFormatterBuilder();
		// Dates format as the text of the ForcedMonth field, a space, the day without zero
		// padding, a comma and a space, then a year of exactly four digits.
		builder.appendText(new ForcedMonth()).
		appendLiteral(' ').
		appendDayOfMonth(1).
		appendLiteral(", ").
		appendYear(4, 4);
		
		dateTimeFormatter = builder.toFormatter();	}
	
	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public MissionOtherHistoryItem getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are row positions, so they are not stable across clear.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());

			convertView = inflater.inflate(
					R.layout.profile_stats_history_mission_item, parent, false);

			convertView.setTag(new ViewHolder(convertView));
		}

		ViewHolder viewHolder = (ViewHolder) convertView.getTag();

		MissionOtherHistoryItem item = items.get(position);

		viewHolder.itemNameText.setText(item.getItemTypeName());
		viewHolder.airplaneInfoText.setText(item.getAircraftTypeCode()+" #"+item.getAirplaneTailCode());

		// Picasso shows the call_error drawable if loading fails, and fit scales the image to the
		// view's size.
		BitmapCache
		.getPicassoInstance(parent.getContext())
		.load(getItemPhotoUri(parent, item))
		.error(R.drawable.call_error)
		.fit()
		.into(viewHolder.itemIcon);
		
		// The reported date arrives as a string and is parsed by JsonDateHelper before formatting.
		DateTime date = new DateTime(JsonDateHelper.parseDate(item.getReportedDate()));
		viewHolder.dateText.setText(date.toString(dateTimeFormatter));
		
		// With 120 XP the text is "120 XP", six characters long, so the span covers positions 4 to
		// 6 and "XP" is drawn at half size.
		SpannableString spannableString = new SpannableString(item.getXpEarned()+" XP");
		spannableString.setSpan(new RelativeSizeSpan(0.5f), spannableString.length() - 2, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		viewHolder.valueText.setText(spannableString);
		
		return convertView;
	}

	private Uri getItemPhotoUri(ViewGroup parent, MissionOtherHistoryItem missionOtherHistoryItem) {
		return BitmapCache.buildBitmapUri(PreferencesHelper.
				getAmazonImagesUrl(parent.getContext()),
				missionOtherHistoryItem.getItemImage());
	}
	
	public void clear(){
		items.clear();
	}

	/**
	 * A null list is ignored. Neither add nor clear notifies observers, so the list updates only
	 * after notifyDataSetChanged.
	 */
	public void add(List<MissionOtherHistoryItem> data) {

		if (data != null){ 
			items.addAll(data);
		}
	}
	
	public class ViewHolder {
		public final ImageView itemIcon;
		public final TextView itemNameText;
		public final TextView dateText;
		public final TextView airplaneInfoText;
		public final TextView valueText;
		public final View root;

		public ViewHolder(View root) {
			itemIcon = (ImageView) root.findViewById(R.id.airlineIcon);
			itemNameText = (TextView) root.findViewById(R.id.missionTypeText);
			dateText = (TextView) root.findViewById(R.id.aircraftInfoText);
			airplaneInfoText = (TextView) root.findViewById(R.id.completedDateText);
			valueText = (TextView) root.findViewById(R.id.valueText);
			this.root = root;
		}
	}
}
