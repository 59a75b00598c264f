package com.cyririo.android.jobapps.missions.model;

import com.cyririo.android.contacts.model.UserContact;
import com.cyririo.android.errors.CyririoErrorHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Team member with their assigned tasks, parsed from JSON with capitalised keys. IsSelected and
 * loading are list state only and are never read from JSON.
 */
public class TeamMissionMemberWithTasksSummary {
	private int Id;
	private UserContact User;
	private int PositionId;
	private String PositionName;
	private int SubPosition;
	private boolean IsTeamMissionLead;
	private List<TeamMissionTaskSummary> AssignedTasks;
	private boolean IsSelected;
	private boolean loading;
	private String displayPositionName;

	public TeamMissionMemberWithTasksSummary(JSONObject member) {
		
		// Parsing stops at the first missing or mistyped field, and later fields keep their
		// defaults. For example, a missing PositionName leaves SubPosition at 0 and
		// IsTeamMissionLead false. The error is only logged, so a partly built member is still
		// returned.
		try {
			Id = member.getInt("Id");
			User = new UserContact(member.getJSONObject("User"));
			PositionId = member.getInt("PositionId");
			PositionName = member.getString("PositionName");
			// DisplayPosition is optional. When it is absent, the value is an empty string rather
			// than null.
			displayPositionName = member.optString("DisplayPosition");
			SubPosition = member.getInt("SubPosition");
			IsTeamMissionLead = member.getBoolean("IsTeamMissionLead");
			
			// The list is created before the array is read, so a missing AssignedTasks key still
			// gives an empty list, not null.
			AssignedTasks = new ArrayList<TeamMissionTaskSummary>();
			JSONArray tasks = member.getJSONArray("AssignedTasks");
			for (int i = 0; i < tasks.length(); i++) {
				// A task with missing fields is still added, partly filled, because its own
				// constructor catches the error.
				AssignedTasks.add(new TeamMissionTaskSummary(tasks.getJSONObject(i)));
			}
		} catch (JSONException e) {
			CyririoErrorHelper.logException(e);
		}
		
	}

	/**
	 * @return the id
	 */
	public int getId() {
		return this.Id;
	}

	/**
	 * @param id
	 *            the id to set
	 */
	public void setId(int id) {
		this.Id = id;
	}

	/**
	 * @return the user
	 */
	public UserContact getUser() {
		return this.User;
	}

	/**
	 * @param user
	 *            the user to set
	 */
	public void setUser(UserContact user) {
		this.User = user;
	}

	/**
	 * @return the positionId
	 */
	public int getPositionId() {
		return this.PositionId;
	}

	/**
	 * @param positionId
	 *            the positionId to set
	 */
	public void setPositionId(int positionId) {
		this.PositionId = positionId;
	}

	/**
	 * @return the positionName
	 */
	public String getPositionName() {
		return this.PositionName;
	}

	/**
	 * @param positionName
	 *            the positionName to set
	 */
	public void setPositionName(String positionName) {
		this.PositionName = positionName;
	}

	/**
	 * @return the subPosition
	 */
	public int getSubPosition() {
		return this.SubPosition;
	}

	/**
	 * @param subPosition
	 *            the subPosition to set
	 */
	public void setSubPosition(int subPosition) {
		this.SubPosition = subPosition;
	}

	/**
	 * @return the isTeamMissionLead
	 */
	public boolean isIsTeamMissionLead() {
		return IsTeamMissionLead;
	}

	/**
	 * @param isTeamMissionLead
	 *            the isTeamMissionLead to set
	 */
	public void setIsTeamMissionLead(boolean isTeamMissionLead) {
		this.IsTeamMissionLead = isTeamMissionLead;
	}

	/**
	 * @return the assignedTasks
	 */
	public List<TeamMissionTaskSummary> getAssignedTasks() {
		// Returns the live list, so changes made through it change this member.
		return this.AssignedTasks;
	}

	/**
	 * @param assignedTasks
	 *            the assignedTasks to set
	 */
	public void setAssignedTasks(List<TeamMissionTaskSummary> assignedTasks) {
		this.AssignedTasks = assignedTasks;
	}

	/**
	 * @return the isSelected
	 */
	public boolean isSelected() {
		return IsSelected;
	}

	/**
	 * @param isSelected the isSelected to set
	 */
	public void setSelected(boolean isSelected) {
		IsSelected = isSelected;
	}

	/**
	 * @return the loading
	 */
	public boolean isLoading() {
		return loading;
	}

	/**
	 * @param loading the loading to set
	 */
	public void setLoading(boolean loading) {
		this.loading = loading;
	}

	/**
	 * @return the displayPositionName
	 */
	public String getDisplayPositionName() {
		return displayPositionName;
	}

	/**
	 * @param displayPositionName the displayPositionName to set
	 */
	public void setDisplayPositionName(String displayPositionName) {
		this.displayPositionName = displayPositionName;
	}

}
