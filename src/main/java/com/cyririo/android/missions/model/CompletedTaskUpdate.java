/*
 * Records one completed task update: its own id, the task id, and start and end dates kept as the
 * strings received.
 */
package com.cyririo.android.missions.model;

import org.json.JSONException;
import org.json.JSONObject;

public class CompletedTaskUpdate {
	
	public int id;
	public int taskId;
	public String startDate;
	public String endDate;
	
	public CompletedTaskUpdate(int id, int taskId, String startDate, String endDate) {
		super();
		this.id = id;
		this.taskId = taskId;
		this.startDate = startDate;
		this.endDate = endDate;
	}

	/**
	 * getInt and getString throw JSONException when a key is missing, so the exception reaches the
	 * caller instead of a partly filled object.
	 */
	public CompletedTaskUpdate(JSONObject jsonObject) throws JSONException {
		this.id = jsonObject.getInt("Id");
		this.taskId = jsonObject.getInt("TaskId");
		this.startDate = jsonObject.getString("StartDate");
		this.endDate = jsonObject.getString("EndDate");		
	}
	
}
