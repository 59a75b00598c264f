package com.cyririo.android.auditor.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One audit process (an entry of the audit's "Processes" array) with the standard outcomes a
 * location is rated on under it.
 */
public class Activity implements Parcelable {

	@SerializedName("Id")
	private int id;

	@SerializedName("Name")
	private String name;

	@SerializedName("Description")
	private String description;

	@SerializedName("Outcomes")
	private ArrayList<StandardAuditOutput> standardOutputs;

	/**
	 * Missing keys give 0 and null; a missing Outcomes array gives an empty list.
	 */
	public Activity(JSONObject json) {
		id = json.optInt("Id");
		name = json.isNull("Name") ? null : json.optString("Name");
		description = json.isNull("Description") ? null : json.optString("Description");
		standardOutputs = new ArrayList<StandardAuditOutput>();
		JSONArray outcomes = json.optJSONArray("Outcomes");
		if (outcomes != null) {
			for (int i = 0; i < outcomes.length(); i++) {
				JSONObject outcome = outcomes.optJSONObject(i);
				standardOutputs.add(new StandardAuditOutput(outcome.optInt("Id"),
						outcome.isNull("Name") ? null : outcome.optString("Name"),
						outcome.isNull("Description") ? null : outcome.optString("Description"),
						outcome.optBoolean("IsPhotoRequiredFailed"),
						outcome.optBoolean("IsCommentRequiredFailed")));
			}
		}
	}

	private Activity(Parcel in) {
		id = in.readInt();
		name = in.readString();
		description = in.readString();
		standardOutputs = new ArrayList<StandardAuditOutput>();
		in.readTypedList(standardOutputs, StandardAuditOutput.CREATOR);
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	/**
	 * The outcome with this id, or null when this process has none.
	 */
	public StandardAuditOutput getStandardOutput(int outcomeId) {
		if (standardOutputs != null) {
			for (StandardAuditOutput output : standardOutputs) {
				if (output.getId() == outcomeId) {
					return output;
				}
			}
		}
		return null;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeString(name);
		dest.writeString(description);
		dest.writeTypedList(standardOutputs);
	}

	public static final Parcelable.Creator<Activity> CREATOR = new Parcelable.Creator<Activity>() {
		public Activity createFromParcel(Parcel in) {
			return new Activity(in);
		}

		public Activity[] newArray(int size) {
			return new Activity[size];
		}
	};

	@Override
	public String toString() {
		return "Activity{id=" + id + ", name='" + name + "', standardOutputs=" + standardOutputs + '}';
	}
}
