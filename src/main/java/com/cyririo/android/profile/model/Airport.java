package com.cyririo.android.profile.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Comparator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Airport stored through ORMLite, read by Gson or org.json, and passed between screens as a
 * Parcelable. The id is the table key.
 */
@DatabaseTable
public class Airport implements Parcelable {

	/**
	 * Orders airports by code, as the airport pickers list them.
	 */
	public static final Comparator<Airport> airportComparator = new Comparator<Airport>() {
		@Override
		public int compare(Airport a, Airport b) {
			return String.valueOf(a.code).compareToIgnoreCase(String.valueOf(b.code));
		}
	};

	@SerializedName("Id")
	@DatabaseField(id = true)
	private int id;

	@SerializedName("Code")
	@DatabaseField
	private String code;

	@SerializedName("Name")
	@DatabaseField
	private String name;

	@SerializedName("City")
	@DatabaseField
	private String city;

	@SerializedName("StateCode")
	@DatabaseField
	private String stateCode;

	@SerializedName("Zip")
	@DatabaseField
	private String zip;

	@SerializedName("IanaTimeZone")
	@DatabaseField
	private String ianaTimeZone;

	public Airport() {
	}

	public Airport(int id, String code) {
		this.id = id;
		this.code = code;
	}

	/**
	 * Id and Code are required; the other keys are optional.
	 */
	public Airport(JSONObject json) throws JSONException {
		id = json.getInt("Id");
		code = json.getString("Code");
		name = json.optString("Name", null);
		city = json.optString("City", null);
		stateCode = json.optString("StateCode", null);
		zip = json.optString("Zip", null);
		ianaTimeZone = json.optString("IanaTimeZone", null);
	}

	/**
	 * The keys of the JSON constructor; a null value leaves its key out.
	 */
	public JSONObject toJsonObject() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("Id", id);
		json.put("Code", code);
		json.put("Name", name);
		json.put("City", city);
		json.put("StateCode", stateCode);
		json.put("Zip", zip);
		json.put("IanaTimeZone", ianaTimeZone);
		return json;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public String getCity() {
		return city;
	}

	public String getStateCode() {
		return stateCode;
	}

	public String getZip() {
		return zip;
	}

	public String getIanaTimeZone() {
		return ianaTimeZone;
	}

	/**
	 * Two airports are the same airport when their ids are equal, wherever they were read from.
	 */
	@Override
	public boolean equals(Object o) {
		return o instanceof Airport && ((Airport) o).id == id;
	}

	@Override
	public int hashCode() {
		return id;
	}

	@Override
	public String toString() {
		return "Airport{id=" + id + ", code='" + code + "'}";
	}

	// #region Parcel
	public static final Parcelable.Creator<Airport> CREATOR = new Parcelable.Creator<Airport>() {
		public Airport createFromParcel(Parcel in) {
			return new Airport(in);
		}

		public Airport[] newArray(int size) {
			return new Airport[size];
		}
	};

	private Airport(Parcel in) {
		id = in.readInt();
		code = in.readString();
		name = in.readString();
		city = in.readString();
		stateCode = in.readString();
		zip = in.readString();
		ianaTimeZone = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Same order as the Parcel constructor.
		dest.writeInt(id);
		dest.writeString(code);
		dest.writeString(name);
		dest.writeString(city);
		dest.writeString(stateCode);
		dest.writeString(zip);
		dest.writeString(ianaTimeZone);
	}
	// #endregion
}
