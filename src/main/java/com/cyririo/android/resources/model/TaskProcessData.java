/*
 * Holds one task process (id, name, description and its list of outcomes) built from a server JSON
 * object, and passes it between Android components as a Parcel or, without its outcomes, as a
 * Bundle. Both the JSON constructor and the Parcel constructor leave the outcome list non-null,
 * which toString relies on. The open flag changes only through setOpen. It is neither parsed from
 * JSON nor parceled, so a copy rebuilt from a Parcel starts with it false.
 */
package com.cyririo.android.resources.model;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.cyririo.android.errors.CyririoErrorHelper;
import com.cyririo.android.util.StringUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TaskProcessData implements Parcelable, ResourceData {

	private int Id;
	private String Description, Name;
	private ArrayList<TaskOutcomeData> outcomes;
	private boolean isOpen;

	@Override
	public int getId() {
		return Id;
	}

	@Override
	public String getDescription() {
		return Description;
	}

	@Override
	public String getName() {
		return Name;
	}
	
	/**
	 * Carries only Id, Name and Description, so the outcomes and the open flag do not travel in
	 * the Bundle.
	 */
	public Bundle getBundle() {
		Bundle bundle = new Bundle();
		bundle.putInt("Id", Id);
		bundle.putString("Name", Name);
		bundle.putString("Description", Description);
		return bundle;
	}

	public TaskProcessData(JSONObject json) {
		try {
			this.Id = json.getInt("Id");
			this.Description = json.getString("Description");
			// The literal text "null", in any letter case, is stored as a real null description.
			if (Description.equalsIgnoreCase("null")) this.Description = null; 
			// Names are normalised with StringUtil.title before being stored.
			this.Name = StringUtil.title(json.getString("Name"));
			JSONArray parsedOutcomes = json.optJSONArray("Outcomes");
			if (parsedOutcomes != null) {
				this.outcomes = new ArrayList<TaskOutcomeData>(parsedOutcomes.length());
				for (int i = 0; i < parsedOutcomes.length(); i++) {
					outcomes.add(new TaskOutcomeData(parsedOutcomes.getJSONObject(i)));
				}
			} else {
				this.outcomes = new ArrayList<TaskOutcomeData>();
			}
		} catch (JSONException e) {
			CyririoErrorHelper.logException(e);
			if (outcomes == null) this.outcomes = new ArrayList<TaskOutcomeData>();
		}
	}
	
	@Override
	public String toString() {
		return Name + " - " + Description + " " + outcomes.toString();
		
	}

	public TaskProcessData(Parcel in) {
		this.Id = in.readInt();
		this.Description = in.readString();
		this.Name = in.readString();
		this.outcomes = new ArrayList<TaskOutcomeData>();
		in.readTypedList(outcomes, TaskOutcomeData.CREATOR);
	}

	public static Parcelable.Creator<TaskProcessData> CREATOR = new Parcelable.Creator<TaskProcessData>() {
		@Override
		public TaskProcessData createFromParcel(Parcel in) {
			return new TaskProcessData(in);
		}

		@Override
		public TaskProcessData[] newArray(int size) {
			return new TaskProcessData[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The order Id, Description, Name, outcomes must match the reads in the Parcel constructor
		// exactly, or the fields come back shifted.
		dest.writeInt(Id);
		dest.writeString(Description);
		dest.writeString(Name);
		dest.writeTypedList(outcomes);
	}

	public boolean isOpen() {
		return isOpen;
	}

	public void setOpen(boolean isOpen) {
		this.isOpen = isOpen;
	}

	public ArrayList<TaskOutcomeData> getOutcomes() {
		return outcomes;
	}

	public void setOutcomes(ArrayList<TaskOutcomeData> outcomes) {
		this.outcomes = outcomes;
	}
}
