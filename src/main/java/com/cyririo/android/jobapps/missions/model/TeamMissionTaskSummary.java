package com.cyririo.android.jobapps.missions.model;

import com.cyririo.android.errors.CyririoErrorHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Summary of one team mission task, parsed from JSON.
 */
public class TeamMissionTaskSummary {
	private int TaskId;
	private String Name;
	private int XP;
	private int AllottedTime;
	private int TaskOrder;
	private int TaskTypeId;
	private int OrientationPattern;
	private String Description;
	private String iconBlack;
	private String iconBlue;
	
	
	public TeamMissionTaskSummary(JSONObject task) {
		// Fields are read in this order, and the first missing one stops parsing with only a log
		// entry. For example, a missing XP leaves AllottedTime, TaskOrder, TaskTypeId and
		// OrientationPattern at 0, and Description and both icons null.
		try {
			TaskId = task.getInt("TaskId");
			Name = task.getString("Name");
			XP = task.getInt("XP");
			AllottedTime = task.getInt("AllottedTime");
			TaskOrder = task.getInt("TaskOrder");
			TaskTypeId = task.getInt("TaskTypeId");
			OrientationPattern = task.getInt("OrientationPattern");
			Description = task.getString("Description");
			
			// The icon URLs are optional, and an absent one becomes an empty string. They are read
			// only if every required field above parsed.
			iconBlack = task.optString("IconUrlBlack");
			iconBlue = task.optString("IconUrlBlue");
		} catch (JSONException e) {
			CyririoErrorHelper.logException(e);
		}
	}
	
	/**
	 * @return the taskId
	 */
	public int getTaskId() {
		return this.TaskId;
	}

	/**
	 * @param taskId the taskId to set
	 */
	public void setTaskId(int taskId) {
		this.TaskId = taskId;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return this.Name;
	}

	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.Name = name;
	}

	/**
	 * @return the xP
	 */
	public int getXP() {
		return this.XP;
	}

	/**
	 * @param xP the xP to set
	 */
	public void setXP(int xP) {
		this.XP = xP;
	}

	/**
	 * @return the allottedTime
	 */
	public int getAllottedTime() {
		return this.AllottedTime;
	}

	/**
	 * @param allottedTime the allottedTime to set
	 */
	public void setAllottedTime(int allottedTime) {
		this.AllottedTime = allottedTime;
	}

	/**
	 * @return the taskTypeId
	 */
	public int getTaskTypeId() {
		return this.TaskTypeId;
	}

	/**
	 * @param taskTypeId the taskTypeId to set
	 */
	public void setTaskTypeId(int taskTypeId) {
		this.TaskTypeId = taskTypeId;
	}

	/**
	 * @return the description
	 */
	public String getDescription() {
		return this.Description;
	}

	/**
	 * @param description the description to set
	 */
	public void setDescription(String description) {
		this.Description = description;
	}

	/**
	 * @return the iconBlue
	 */
	public String getIconBlue() {
		return iconBlue;
	}

	/**
	 * @param iconBlue the iconBlue to set
	 */
	public void setIconBlue(String iconBlue) {
		this.iconBlue = iconBlue;
	}

	/**
	 * @return the iconBlack
	 */
	public String getIconBlack() {
		return iconBlack;
	}

	/**
	 * @param iconBlack the iconBlack to set
	 */
	public void setIconBlack(String iconBlack) {
		this.iconBlack = iconBlack;
	}
}
