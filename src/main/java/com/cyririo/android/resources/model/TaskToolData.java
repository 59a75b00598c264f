/*
 * Holds one tool (id, rank, name, description, photo) in public fields. It builds the tool from a
 * server JSON object and moves it to and from a Bundle or a Parcel. The Bundle keys reuse the JSON
 * attribute names, so getBundle and the Bundle constructor round-trip the same five values.
 */
package com.cyririo.android.resources.model;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.cyririo.android.util.StringUtil;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Value object that holds a task tool data.
 */
final public class TaskToolData implements Serializable, ResourceData {

	private static final long serialVersionUID = 1L;

	private static final String JSON_ATTR_ID = "Id";
	private static final String JSON_ATTR_RANK = "Rank";
	private static final String JSON_ATTR_NAME = "Name";
	private static final String JSON_ATTR_DESCRIPTION = "Description";
	private static final String JSON_ATTR_PHOTO = "Photo";

	public int id;
	public int rank;
	public String name;
	public String description;
	public String photo;

	public TaskToolData(int id, int rank, String name, String description, String photo) {
		this.id = id;
		this.rank = rank;
		this.name = name;
		this.description = description;
		this.photo = photo;
	}

	/**
	 * A key missing from the Bundle gives 0 for id or rank and null for the strings. A description
	 * of "null" in any letter case becomes a real null, which fromJSON does not do.
	 */
	public TaskToolData(Bundle bundle) {
		id = bundle.getInt(JSON_ATTR_ID);
		rank = bundle.getInt(JSON_ATTR_RANK);
		name = bundle.getString(JSON_ATTR_NAME);
		description = bundle.getString(JSON_ATTR_DESCRIPTION);
		if ("null".equalsIgnoreCase(description)) this.description = null; 
		photo = bundle.getString(JSON_ATTR_PHOTO);
	}
	
	/**
	 * Uses opt lookups, so missing keys give 0 or an empty string and nothing is thrown. Only the
	 * name goes through StringUtil.title.
	 */
	public static final TaskToolData fromJSON(JSONObject json) throws JSONException {
		return new TaskToolData(json.optInt(JSON_ATTR_ID), json.optInt(JSON_ATTR_RANK), StringUtil.title(json.optString(JSON_ATTR_NAME)),
				json.optString(JSON_ATTR_DESCRIPTION), json.optString(JSON_ATTR_PHOTO));
	}
	
	public Bundle getBundle() {
		Bundle bundle = new Bundle();
		bundle.putInt(JSON_ATTR_ID, id);
		bundle.putInt(JSON_ATTR_RANK, rank);
		bundle.putString(JSON_ATTR_NAME, name);
		bundle.putString(JSON_ATTR_DESCRIPTION, description);
		bundle.putString(JSON_ATTR_PHOTO, photo);
		return bundle;
	}
	
	/**
	 * Reads the fields in exactly the order writeToParcel writes them: id, rank, name,
	 * description, photo.
	 */
	public TaskToolData(Parcel in) {
		id = in.readInt();
		rank = in.readInt();
		name = in.readString();
		description = in.readString();
		photo = in.readString();
	}
	
	public static Parcelable.Creator<TaskToolData> CREATOR = new Parcelable.Creator<TaskToolData>() {
		
		public TaskToolData[] newArray(int size) {
			return new TaskToolData[size];
		}
		
		public TaskToolData createFromParcel(Parcel in) {
			return new TaskToolData(in);
		}
	};
	
	public int describeContents() {
		return 0;
	}
	
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(id);
		out.writeInt(rank);
		out.writeString(name);
		out.writeString(description);
		out.writeString(photo);
	}

	@Override
	public int getId() {
		return id;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getDescription() {
		return description;
	}

}
