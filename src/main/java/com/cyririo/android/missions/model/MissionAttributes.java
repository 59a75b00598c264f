package com.cyririo.android.missions.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *	Mission Attributes
 */
public class MissionAttributes implements Parcelable {

	/* Airplane Configuration */
	private AirplaneConfiguration airplaneConfiguration;
	/* Airport Location */
	private AirportLocation airportLocation;
	/* Mission Type */
	private MissionType missionType;

	/**
	 * Constructor from JSON Object
	 * @param jsonObject the JSON Object from which the Mission Attributes are to be obtained
	 * @throws JSONException in case JSON parsing encounters errors
	 */
	public MissionAttributes(JSONObject jsonObject) throws JSONException {
		// Each of the three keys must be present as a JSON object, because getJSONObject throws
		// JSONException otherwise and the constructor fails as a whole.
		this.airplaneConfiguration = new AirplaneConfiguration(jsonObject.getJSONObject("AirplaneConfiguration"));
		this.airportLocation = new AirportLocation(jsonObject.getJSONObject("AirportLocation"));
		this.missionType = new MissionType(jsonObject.getJSONObject("MissionType"));
	}

	/**
	 * Constructor from Parcel
	 * @param parcel the Parcel from which the Mission Attributes are to be obtained
	 */
	private MissionAttributes(Parcel parcel) {
		readFromParcel(parcel);
	}

	public static final Parcelable.Creator<MissionAttributes> CREATOR = new Parcelable.Creator<MissionAttributes>() {
		@Override
		public MissionAttributes createFromParcel(Parcel source) {
			return new MissionAttributes(source);
		}

		@Override
		public MissionAttributes[] newArray(int size) {
			return new MissionAttributes[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order (configuration, location, type) must match the read order in
		// readFromParcel, since Parcel values are positional.
		dest.writeParcelable(this.airplaneConfiguration,flags);
		dest.writeParcelable(this.airportLocation,flags);
		dest.writeParcelable(this.missionType,flags);
	}

	private void readFromParcel(Parcel parcel) {
		// Each read uses the nested class's own loader so its Parcelable type can be resolved.
		this.airplaneConfiguration = parcel.readParcelable(AirplaneConfiguration.class.getClassLoader());
		this.airportLocation = parcel.readParcelable(AirportLocation.class.getClassLoader());
		this.missionType = parcel.readParcelable(MissionType.class.getClassLoader());
	}
}
