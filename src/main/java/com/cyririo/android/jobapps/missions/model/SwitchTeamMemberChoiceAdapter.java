/*
 * Backs a list that offers team members by full name for a single choice. The choice is kept in
 * two places: each member's selected flag, which getView mirrors onto the name view, and the
 * selectedItem field, which callers read. setSelected keeps both in step and then refreshes the
 * list.
 */
package com.cyririo.android.jobapps.missions.model;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.cyririo.android.R;

import java.util.ArrayList;

public class SwitchTeamMemberChoiceAdapter extends BaseAdapter implements
	ListAdapter {
	private Context context;
	/**
	 * The caller's list is stored as is, not copied. Changes the caller makes show up here after
	 * notifyDataSetChanged.
	 */
	private ArrayList<TeamMissionMemberWithTasksSummary> members;
	private TeamMissionMemberWithTasksSummary selectedItem;

	public SwitchTeamMemberChoiceAdapter(Context context, ArrayList<TeamMissionMemberWithTasksSummary> members) {
		this.context = context;
		this.members = members;
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getCount()
	 */
	@Override
	public int getCount() {
		return members.size();
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getItem(int)
	 */
	@Override
	public Object getItem(int position) {
		return members.get(position);
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getItemId(int)
	 */
	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids shift whenever the list order changes.
		return position;
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		
		if (view == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// A row is inflated only when no recycled view is offered. Passing a null parent means
			// the root layout params of the inflated view are ignored.
			view = inflater.inflate(R.layout.switch_team_member_choice, null);
		}
		((TextView)view.findViewById(R.id.switchName)).setText(members.get(position).getUser().getFullName());
		view.findViewById(R.id.switchName).setSelected(members.get(position).isSelected());
		return view;
	}
	
	/**
	 * Marks only the member at the given position as selected; a negative position just clears the marks.
	 */
	public void setSelected(int position) {
		for (TeamMissionMemberWithTasksSummary member: members) {
			member.setSelected(false);
		}
		// A non-negative position must be below getCount, or get throws.
		if (position >= 0) {
			members.get(position).setSelected(true);
			selectedItem = members.get(position);
		} else {
			selectedItem = null;
		}
		this.notifyDataSetChanged();
	}

	public TeamMissionMemberWithTasksSummary getSelectedItem() {
		// Returns null before any selection and after setSelected is called with a negative
		// position.
		return selectedItem;
	}

}
