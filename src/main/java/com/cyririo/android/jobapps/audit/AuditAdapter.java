/*
 * Renders MissionAudit objects as rows of audit_item_layout in a list. getView inflates a row only
 * when no recycled view is given and caches its child views in a ViewHolder tag. populateViews
 * then fills each field on every call and hides optional fields whose data is null, and
 * populateAuditStatusType picks the status text and colour from the audit's type and status. The
 * backing list is handed out and replaced by reference, and none of the mutators notify observers
 * themselves, so the wrapping adapter calls notifyDataSetChanged.
 */
package com.cyririo.android.jobapps.audit;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.cyririo.android.R;
import com.cyririo.android.auditor.model.MissionAudit;
import com.cyririo.android.missions.model.Mission;
import com.cyririo.android.util.JsonDateHelper;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.joda.time.DateTime;

public class AuditAdapter extends BaseAdapter implements ListAdapter {
	private ArrayList<MissionAudit> audits = new ArrayList<MissionAudit>();
	
	@Override
	public int getCount() {
		return audits.size();
	}

	@Override
	public Object getItem(int position) {
		return audits.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids are list positions, so an item's id changes when an earlier item is removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View layout = convertView;
		
		// A holder is built only for a freshly inflated row; a recycled convertView already
		// carries the holder from an earlier call.
		if(layout == null){
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			layout = inflater.inflate(R.layout.audit_item_layout, parent, false);
			
			ViewHolder holder = new ViewHolder();
			holder.airlineIcon = (ImageView) layout.findViewById(R.id.airlineIcon);
			holder.missionName = (TextView) layout.findViewById(R.id.missionName);
			holder.variant = (TextView) layout.findViewById(R.id.missionVariant);
			holder.completeTime = (TextView) layout.findViewById(R.id.missionCompleteTime);
			holder.tailNumber = (TextView) layout.findViewById(R.id.missionTailNumber);
			holder.location = (TextView) layout.findViewById(R.id.locationName);
			holder.auditorName = (TextView) layout.findViewById(R.id.auditorName);
			holder.lastSubmittedDate = (TextView) layout.findViewById(R.id.lastSubmittedDate);
			layout.setTag(holder);
		}
		
		// New and recycled rows both pass through here, so every field is set or hidden
		// explicitly; otherwise a recycled row would keep values from its previous audit.
		populateViews(layout, parent, position);
		
		return layout;
	}
	
	private void populateViews(View layout, ViewGroup parent, int position){
		ViewHolder holder = (ViewHolder) layout.getTag();
		MissionAudit audit = audits.get(position);
		
		// A missing tail number shows as "--". The airplane configuration itself is read without a
		// null check, here and for the logo below.
		String tailNumber = audit.getAirplaneConfiguration().getTailNumber() != null ? audit.getAirplaneConfiguration().getTailNumber().getCode() : "--";
		holder.tailNumber.setText(tailNumber);
		
		// Picasso loads the airline logo asynchronously, showing default_airline while loading and
		// call_error if the load fails.
		Picasso.with(parent.getContext()).load(audit.getAirplaneConfiguration().getAirline().logo)
		.error(R.drawable.call_error)
		.placeholder(R.drawable.default_airline)
		.into(holder.airlineIcon);
		
		
		holder.missionName.setText(audit.getMissionType().getName());
		
		if(audit.getTeamMission() != null && audit.getTeamMission().getVariant() != null){
			holder.variant.setVisibility(View.VISIBLE);
			holder.variant.setText(audit.getTeamMission().getVariant().displayCode);
		} else {
			holder.variant.setVisibility(View.GONE);
		}
		
		if(audit.getAirportLocation() != null){
			holder.location.setText(audit.getAirportLocation().getName().toUpperCase());
			holder.location.setVisibility(View.VISIBLE);
		}else{
			holder.location.setVisibility(View.GONE);
		}
		
		populateAuditStatusType(holder, parent, audit);
		
		
		
		if(audit.getCreator() != null){
			holder.auditorName.setText(audit.getCreator().getFirstName() + " " + audit.getCreator().getLastName());
			holder.auditorName.setVisibility(View.VISIBLE);
		}else{
			holder.auditorName.setVisibility(View.GONE);
		}
		
		
		if(audit.getAuditCompletedDate() != null){
			// The completed date is parsed by JsonDateHelper and formatted with a Joda pattern. hh
			// is a 12-hour clock with no AM/PM marker, so 14:05 shows as 02:05. The text is
			// appended straight after the last_submitted_date string, so any separating space must
			// be in that resource.
			DateTime date = new DateTime(JsonDateHelper.parseDate(audit.getAuditCompletedDate())); 
			String lastSubmittedDate = date.toString("MMM dd, yyyy 'at' hh:mm");
			holder.lastSubmittedDate.setText(parent.getContext().getResources().getString(R.string.last_submitted_date) + lastSubmittedDate);
			holder.lastSubmittedDate.setVisibility(View.VISIBLE);
		}else{
			holder.lastSubmittedDate.setVisibility(View.GONE);
		}
		
	}
	
	private void populateAuditStatusType(ViewHolder holder, ViewGroup parent, MissionAudit audit){
		// Types that map to neither MissionAudit nor AirplaneAudit reach the default case and
		// leave completeTime untouched.
		MissionAudit.AuditType auditType = MissionAudit.AuditType.obtainValue(audit.getType());
		
		
		switch (auditType) {
		case MissionAudit:
		
			// A mission audit not yet created takes its text from the team mission's status. A
			// completed mission shows its completion hour, substituted for "{hour}" (14:05 becomes
			// "02:05"); any other status shows mission-in-progress in blue.
			if(MissionAudit.NOT_CREATED.equalsIgnoreCase(audit.getStatus())){
				if(Mission.Status.Completed.name().equalsIgnoreCase(audit.getTeamMission().getStatus())){
					DateTime date = new DateTime(JsonDateHelper.parseDate(audit.getTeamMission().getCompletedDate())); 
					String completeTime = date.toString("hh:mm");
					String auditStatusMission = parent.getResources().getString(R.string.audit_status_mission_complete).replace("{hour}", completeTime);
					holder.completeTime.setText(auditStatusMission);
					holder.completeTime.setTextColor(parent.getResources().getColor(R.color.cyririoCharcoal));
				}else{
					holder.completeTime.setText(parent.getResources().getString(R.string.audit_status_mission_in_progress));
					holder.completeTime.setTextColor(parent.getResources().getColor(R.color.cyririoBlue));
				}
			} else if(MissionAudit.STARTED.equalsIgnoreCase(audit.getStatus())) {
				holder.completeTime.setText(parent.getResources().getString(R.string.audit_status_audit_in_progress));
				holder.completeTime.setTextColor(parent.getResources().getColor(R.color.cyririoGreen));
			} else if("Completed".equalsIgnoreCase(audit.getStatus()) ||
					"MarkedForCompletion".equalsIgnoreCase(audit.getStatus())){
				holder.completeTime.setText(parent.getResources().getString(R.string.audit_status_audit_complete));
				holder.completeTime.setTextColor(parent.getResources().getColor(R.color.cyririoBorderGray));
			}else{
				// An unrecognised status is formatted into unhandled_status, and this branch sets
				// no text colour.
				holder.completeTime.setText(String.format(parent.getResources().getString(R.string.unhandled_status), audit.getStatus()));
			}
			
		
			break;
			
		case AirplaneAudit:
			String createdByAuditor = parent.getContext().getString(R.string.audit_created_by_auditor);
			holder.completeTime.setText(createdByAuditor);
			// Airplane audits have no not-created branch: started, completed and any other status
			// are handled as for mission audits.
			if(MissionAudit.STARTED.equalsIgnoreCase(audit.getStatus())){
				holder.completeTime.setText(parent.getResources().getString(R.string.audit_status_audit_in_progress));
				holder.completeTime.setTextColor(parent.getResources().getColor(R.color.cyririoGreen));
			} else if("Completed".equalsIgnoreCase(audit.getStatus()) ||
					"MarkedForCompletion".equalsIgnoreCase(audit.getStatus())){
				holder.completeTime.setText(parent.getResources().getString(R.string.audit_status_audit_complete));
				holder.completeTime.setTextColor(parent.getResources().getColor(R.color.cyririoBorderGray));
			}else{
				holder.completeTime.setText(String.format(parent.getResources().getString(R.string.unhandled_status), audit.getStatus()));
			}
			
			break;
			

		default:
			break;
		}
		
	}
	
	/**
	 * Holds the row's child views so each lookup runs once per inflated row rather than on every
	 * bind.
	 */
	private static class ViewHolder {
		public ImageView airlineIcon;
		public TextView missionName;
		public TextView completeTime;
		public TextView tailNumber;
		public TextView location;
		public TextView auditorName;
		public TextView lastSubmittedDate;
		public TextView variant;
	}

	public ArrayList<MissionAudit> getAudits() {
		return audits;
	}

	public void setAudits(ArrayList<MissionAudit> audits) {
		this.audits = audits;
	}
	
	public void clearAll(){
		if(this.audits != null)
			this.audits.clear();
	}
	
	public void addItem(MissionAudit audit){
		// Null audits are skipped, and so are audits whose status equals "Completed" exactly; this
		// check, unlike those in populateAuditStatusType, is case-sensitive.
		if(this.audits != null && audit != null && !audit.getStatus().equals(Mission.Status.Completed.name()))
			this.audits.add(audit);
	}
	
	public void removeItem(int position){
		this.audits.remove(position);
	}
	
	/**
	 * Ids are compared with ==, and each match is removed through removeItem.
	 */
	public void removeItemWithId(int id){
		for (int i = 0; i < this.audits.size(); i++) {
			if(this.audits.get(i).getId() == id)
				removeItem(i);
		}
	}
}
