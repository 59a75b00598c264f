/*
 * Records the timing of one task in a team mission: the ids, a duration, start and end date
 * strings, and the next task id. It is built either from explicit values or from a JSONObject that
 * must contain all six keys.
 */
package com.cyririo.android.missions.model;

import org.json.JSONException;
import org.json.JSONObject;

public class TaskProgress {
	private int taskId;
	private int teamMissionId;
	private int taskDuration;
	private String startDate;
	private String endDate;
	/**
	 * Kept as a string and read with getString, which converts a numeric JSON value to its text.
	 */
	private String nextTaskId;
	
	/**
	 * Does not take a next task id, so nextTaskId stays null.
	 */
	public TaskProgress(int teamMissionId, int taskId, int taskDuration, String startDate, String endDate) {
		this.teamMissionId = teamMissionId;
		this.taskId = taskId;
		this.taskDuration = taskDuration;
		this.startDate = startDate;
		this.endDate = endDate;
	}
	
	/**
	 * Each getter throws JSONException if its key is missing.
	 */
	public TaskProgress(JSONObject json) throws JSONException {
		teamMissionId = json.getInt("TeamMissionId");
		taskId = json.getInt("TaskId");
		taskDuration = json.getInt("TaskDuration");
		startDate = json.getString("StartDate");
		endDate = json.getString("EndDate");
		nextTaskId = json.getString("NextTaskId");
	}
	
	public String toString() {
		return "TeamMissionId = " + teamMissionId + 
			"; TaskId = " + taskId + 
			"; TaskDuration = " + taskDuration + 
			"; StartDate = " + startDate + 
			"; EndDate = " + endDate +
			"; NextTaskId = " + nextTaskId;
	}

	public int getTeamMissionId() {
		return teamMissionId;
	}
	
	public void setTeamMissionId(int teamMissionId) {
		this.teamMissionId = teamMissionId;
	}

	public int getTaskId() {
		return taskId;
	}
	
	public void setTaskId(int taskId) {
		this.taskId = taskId;
	}

	public int getTaskDuration() {
		return taskDuration;
	}
	
	public void setTaskDuration(int taskDuration) {
		this.taskDuration = taskDuration;
	}
	
	public String getStartDate() {
		return startDate;
	}
	
	public void setStartDate(String startDate) {
		this.startDate = startDate;
	}
	
	public String getEndDate() {
		return endDate;
	}
	
	public void setEndDate(String endDate) {
		this.endDate = endDate;
	}
	
	public String getNextTaskId() {
		return nextTaskId;
	}

	public void setNextTaskId(String nextTaskId) {
		this.nextTaskId = nextTaskId;
	}
}
