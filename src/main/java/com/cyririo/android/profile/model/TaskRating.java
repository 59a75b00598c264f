/*
 * Carries one task type's performance rating, read from a JSON object or from a Parcel. The JSON
 * constructor uses getInt, getString and getDouble, so a missing or wrongly typed TaskTypeId,
 * TaskTypeName or PerformanceRating throws JSONException instead of falling back to a default.
 */
package com.cyririo.android.profile.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class TaskRating implements Parcelable {
	/**
	 * Android uses this to rebuild instances through the Parcel constructor.
	 */
	public static Parcelable.Creator<TaskRating> CREATOR = new Parcelable.Creator<TaskRating>() {
		public TaskRating[] newArray(int size) {
			return new TaskRating[size];
		}

		public TaskRating createFromParcel(Parcel source) {
			return new TaskRating(source);
		}
	};

	private int taskTypeId;
	private String taskTypeName;
	private double rating;

	public TaskRating(JSONObject jsonObject) throws JSONException {
		taskTypeId = jsonObject.getInt("TaskTypeId");
		taskTypeName = jsonObject.getString("TaskTypeName");
		// The rating comes from the PerformanceRating key.
		rating = jsonObject.getDouble("PerformanceRating");
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int arg1) {
		// Order is int, string, double; the Parcel constructor reads in the same order, and
		// changing one without the other garbles every field.
		out.writeInt(taskTypeId);
		out.writeString(taskTypeName);
		out.writeDouble(rating);
	}

	public TaskRating(Parcel source) {
		taskTypeId = source.readInt();
		taskTypeName = source.readString();
		rating = source.readDouble();
	}

	public int getTaskTypeId() {
		return taskTypeId;
	}

	public void setTaskTypeId(int taskTypeId) {
		this.taskTypeId = taskTypeId;
	}

	public String getTaskTypeName() {
		return taskTypeName;
	}

	public void setTaskTypeName(String taskTypeName) {
		this.taskTypeName = taskTypeName;
	}

	public double getRating() {
		return rating;
	}

	public void setRating(double rating) {
		this.rating = rating;
	}

}
