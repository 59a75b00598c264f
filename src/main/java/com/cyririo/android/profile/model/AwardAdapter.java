/*
 * Binds a list of Award objects to rows of the award layout for a ListView, recycling row views
 * through a ViewHolder stored in each view's tag. Each row shows the title, an icon loaded by
 * Picasso with placeholder and error drawables, a count badge and a "new" label. The list can be
 * appended to, replaced, cleared or filtered by icon ref code.
 */
package com.cyririo.android.profile.model;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.cyririo.android.R;
import com.cyririo.android.util.BitmapCache;
import com.cyririo.android.util.JsonDateHelper;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

public class AwardAdapter extends BaseAdapter implements ListAdapter {

	private List<Award> awards;

	public AwardAdapter(Context context) {
		awards = new ArrayList<Award>();
	}

	@Override
	public int getCount() {
		return awards.size();
	}

	@Override
	public Object getItem(int position) {
		return awards.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Item ids are positions, so they are not stable once remove shifts later awards down.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			convertView = inflater.inflate(R.layout.award_layout, parent,
					false);
			ViewHolder holder=new ViewHolder(convertView);
			convertView.setTag(holder);
		}
		ViewHolder holder = (ViewHolder) convertView.getTag();
		Award award = awards.get(position);
		// The badge appears only for counts above one: a count of 3 shows "3", while a count of 1
		// or 0 hides it with INVISIBLE, which keeps its space in the layout.
		if (award.getCount() > 1) {
			holder.count.setText(String.valueOf(award.getCount()));
			holder.count.setVisibility(View.VISIBLE);
		} else {
			holder.count.setVisibility(View.INVISIBLE);
		}
		DateTime dateTime=new DateTime(JsonDateHelper.parseDate(award.getDateCreated()));
		// 168 hours is seven days. An award created 100 hours ago shows the new label; one created
		// 200 hours ago hides it with GONE.
		if(dateTime.isAfter(new DateTime().minusHours(168))){
			holder.newLabel.setVisibility(View.VISIBLE);
		}else{
			holder.newLabel.setVisibility(View.GONE);
		}
		holder.title.setText(award.getTitle());
		BitmapCache.getPicassoInstance(parent.getContext())
			.load(award.getIconUrl())
			.error(R.drawable.task_icon_security_seal_blue)
			.placeholder(R.drawable.task_icon_security_seal)
			.into(holder.icon);
		return convertView;
	}

	public void add(List<Award> awards){
		this.awards.addAll(awards);
	}

	/**
	 * Keeps the caller's list object itself, so later changes the caller makes to that list show
	 * up here.
	 */
	public void setAwards(List<Award> awards) {
		this.awards = awards;
	}

	public List<Award> getAwards() {
		return awards;
	}

	public void clear() {
		awards.clear();
	}

	/**
	 * The match ignores case. Every award's iconRefCode must be non-null, since equalsIgnoreCase
	 * is called on it. Callers refresh the list view themselves afterwards.
	 */
	public void remove(String refCode) {
		for(int i=0;i<awards.size();i++){
			Award award=awards.get(i);
			if(award.getIconRefCode().equalsIgnoreCase(refCode)){
				awards.remove(i);
				// stay on the same index, the next award has shifted into it
				i--;
			}
		}
	}

	private class ViewHolder {

		public TextView newLabel;
		public ImageView icon;
		public TextView title;
		public TextView count;

		public ViewHolder(View v) {
			newLabel=(TextView)v.findViewById(R.id.newAwardLabel);
			icon = (ImageView) v.findViewById(R.id.awardIcon);
			title = (TextView) v.findViewById(R.id.awardTitle);
			count = (TextView) v.findViewById(R.id.awardCount);
		}
	}

}
