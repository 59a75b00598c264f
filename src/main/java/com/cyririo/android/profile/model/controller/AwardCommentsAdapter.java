/*
 * Feeds a list view with award comments, one row per comment showing the issuer's name and photo,
 * the comment text and its creation date. Rows are inflated once and then recycled, with their
 * child views cached in a ViewHolder kept as the row's tag.
 */
package com.cyririo.android.profile.model.controller;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.cyririo.android.R;
import com.cyririo.android.profile.model.AwardComment;
import com.cyririo.android.server.ProfileService;
import com.cyririo.android.util.ForcedMonth;

import java.util.ArrayList;

import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.DateTimeFormatterBuilder;

public class AwardCommentsAdapter extends BaseAdapter implements ListAdapter {
	
	private final DateTimeFormatter dateTimeFormatter;
	private ArrayList<AwardComment> awardComments;

	public AwardCommentsAdapter(Context context){
		awardComments = new ArrayList<AwardComment>();
		
		DateTimeFormatterBuilder builder = new DateTimeFormatterBuilder();
		// Dates format as the short month text, a space, then the day without zero padding;
		// getView then upper-cases the result.
		builder.appendShortText(new ForcedMonth()).appendLiteral(' ').
		appendDayOfMonth(1);
		
		dateTimeFormatter = builder.toFormatter();
	}
	
	@Override
	public int getCount() {
		return awardComments.size();
	}

	@Override
	public Object getItem(int position) {
		return awardComments.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Only a fresh row needs inflating; a recycled row already carries its ViewHolder in the
		// tag, and the cast below depends on that.
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());

			convertView = inflater.inflate(
					R.layout.award_comment, parent, false);

			convertView.setTag(new ViewHolder(convertView));
		}

		ViewHolder viewHolder = (ViewHolder) convertView.getTag();
		AwardComment awardComment = awardComments.get(position);

		viewHolder.awardSenderName.setText(awardComment.getIssuer().getFullName());
		viewHolder.awardComment.setText(awardComment.getComment());
		viewHolder.awardDate.setText(awardComment.getDateCreated().toString(dateTimeFormatter).toUpperCase());

		// The issuer photo is requested through ProfileService on every bind, recycled rows
		// included.
		ProfileService.getInstance().setUserProfilePhoto(awardComment.getIssuer().getAmazonPhoto(),
				viewHolder.awardCommentIcon);
		
		return convertView;
	}
	
	public ArrayList<AwardComment> getAwardComments() {
		return awardComments;
	}

	/**
	 * Replaces the list by reference without notifying observers, so the list view refreshes only
	 * after notifyDataSetChanged.
	 */
	public void setAwardComments(ArrayList<AwardComment> awardComments) {
		this.awardComments = awardComments;
	}

	public class ViewHolder {
		public final ImageView awardCommentIcon;
		public final TextView awardSenderName;
		public final TextView awardDate;
		public final TextView awardComment;
		public final View root;

		public ViewHolder(View root) {
			awardCommentIcon = (ImageView) root
					.findViewById(R.id.awardCommentIcon);
			awardSenderName = (TextView) root.findViewById(R.id.awardSenderName);
			awardDate = (TextView) root.findViewById(R.id.awardDate);
			awardComment = (TextView) root.findViewById(R.id.awardComment);
			this.root = root;
		}
	}
}
