/*
 * Groups four numeric ids (task type, mission type, airplane section, airline) read from a JSON
 * object and lets the group be passed between Android components as a Parcel. The four longs are
 * written and read in one fixed order, so writeToParcel and readFromParcel must be changed
 * together.
 */
package com.cyririo.android.resources.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class TaskResourceCombination implements Parcelable {

	private long taskTypeId, missionTypeId, airplaneSectionId, airlineId;

	public TaskResourceCombination(JSONObject json) {
		// optLong gives 0 for a key that is missing or cannot be read as a number, so an absent id
		// becomes 0 and the parse does not fail.
		taskTypeId = json.optLong("TaskTypeId");
		missionTypeId = json.optLong("MissionTypeId");
		airplaneSectionId = json.optLong("AirplaneSectionId");
		airlineId = json.optLong("AirlineId");
	}
	
	public TaskResourceCombination(Parcel in) {
		readFromParcel(in);
	}
	
	@Override
	public String toString() {
		// Prints the ids in field order, so the output is {3, 0, 12, 5} when the JSON had no
		// MissionTypeId.
		return "{" + taskTypeId + ", " + missionTypeId + ", " + airplaneSectionId + ", " + airlineId + "}";
	}

	public long getTaskTypeId() {
		return taskTypeId;
	}

	public void setTaskTypeId(long taskTypeId) {
		this.taskTypeId = taskTypeId;
	}

	public long getMissionTypeId() {
		return missionTypeId;
	}

	public void setMissionTypeId(long missionTypeId) {
		this.missionTypeId = missionTypeId;
	}

	public long getAirplaneSectionId() {
		return airplaneSectionId;
	}

	public void setAirplaneSectionId(long airplaneSectionId) {
		this.airplaneSectionId = airplaneSectionId;
	}

	public long getAirlineId() {
		return airlineId;
	}

	public void setAirlineId(long airlineId) {
		this.airlineId = airlineId;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(taskTypeId);
		dest.writeLong(missionTypeId);
		dest.writeLong(airplaneSectionId);
		dest.writeLong(airlineId);
	}
	
	private void readFromParcel(Parcel in) {
		taskTypeId = in.readLong();
		missionTypeId = in.readLong();
		airplaneSectionId = in.readLong();
		airlineId = in.readLong();
	}
	
	/**
	 * Rebuilds instances through the Parcel constructor, which reads the longs in the same order
	 * that writeToParcel writes them.
	 */
	public static final Parcelable.Creator<TaskResourceCombination> CREATOR = new Parcelable.Creator<TaskResourceCombination>() {

		@Override
		public TaskResourceCombination[] newArray(int size) {
			return new TaskResourceCombination[size];
		}

		@Override
		public TaskResourceCombination createFromParcel(Parcel in) {
			return new TaskResourceCombination(in);
		}
	};
}
