/*
 * Holds one set of leaderboard header figures: three ids plus user sums, averages and maxima,
 * airport totals and averages, and two goals. Instances come from a JSON object, from a Parcel, or
 * start all-zero from the empty constructor. The JSON constructor multiplies every speed and
 * quality score by 100, but not the two goals. writeToParcel and readFromParcel walk the fields in
 * the same order, so a parcelled copy reads back with the same values and no second scaling.
 */
package com.cyririo.android.stats.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class HeaderData implements Parcelable {
	
	public long companyId;
	public long airportId;
	public long jobId;
	public double userSumXp;
	public double userAverageSpeedScore;
	public double userAverageQualityScore;
	
	public double userSumMissionOther;
	public double airportTotalXp;
	public double airportAverageXp;
	public double airportAverageSpeedScore;
	
	public double airportAverageQualityScore;
	public double airportTotalMissionOther;
	public double airportAverageMissionOther;
	public double userMaxXp;
	
	public double userMaxSpeedScore;
	public double userMaxQualityScore;
	public double userMaxMissionOther;
	public double goalSpeedScore;
	public double goalQualityScore;
	
	/**
	 * Every key except AirportAverageMissionOther is required. Any missing required key throws
	 * JSONException and no object is built.
	 */
	public HeaderData(JSONObject jo) throws JSONException {
		companyId = jo.getLong("CompanyId");
		airportId = jo.getLong("AirportId");
		jobId = jo.getLong("JobId");
		
		userSumXp = jo.getDouble("UserSumXp");
		// Speed and quality scores are multiplied by 100 as they are read, e.g. 0.875 in the JSON
		// is stored as 87.5; the airport averages and user maxima below get the same treatment.
		userAverageSpeedScore = jo.getDouble("UserAverageSpeedScore") * 100D;
		userAverageQualityScore = jo.getDouble("UserAverageQualityScore") * 100D;
		userSumMissionOther = jo.getDouble("UserSumMissionOther");
		
		airportTotalXp = jo.getDouble("AirportTotalXp");
		airportAverageXp = jo.getDouble("AirportAverageXp");
		airportAverageSpeedScore = jo.getDouble("AirportAverageSpeedScore") * 100D;
		airportAverageQualityScore = jo.getDouble("AirportAverageQualityScore") * 100D;
		
		airportTotalMissionOther = jo.getDouble("AirportTotalMissionOther");
		// This is the only optional key: when it is absent the field becomes 0.0 instead of the
		// constructor throwing.
		airportAverageMissionOther = jo.optDouble("AirportAverageMissionOther", 0D);
		userMaxXp = jo.getDouble("UserMaxXp");
		userMaxSpeedScore = jo.getDouble("UserMaxSpeedScore") * 100D;
		userMaxQualityScore = jo.getDouble("UserMaxQualityScore") * 100D;
		
		userMaxMissionOther = jo.getDouble("UserMaxMissionOther");
		// Goals are stored exactly as received, without the ×100 applied to the averages and
		// maxima above.
		goalSpeedScore = jo.getDouble("GoalSpeedScore");
		goalQualityScore = jo.getDouble("GoalQualityScore");
	}
	
	public HeaderData(Parcel in) {
		readFromParcel(in);
	}
	
	/**
	 * Leaves every long and double at 0.
	 */
	public HeaderData() {
		super();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Writes three longs, then sixteen doubles. A Parcel carries no field names, so
		// readFromParcel must read them in exactly this order; moving one line here shifts every
		// later value.
		dest.writeLong(companyId);
		dest.writeLong(airportId);
		dest.writeLong(jobId);
		dest.writeDouble(userSumXp);
		dest.writeDouble(userAverageSpeedScore);
		dest.writeDouble(userAverageQualityScore);
		dest.writeDouble(userSumMissionOther);
		dest.writeDouble(airportTotalXp);
		dest.writeDouble(airportAverageXp);
		dest.writeDouble(airportAverageSpeedScore);
		
		dest.writeDouble(airportAverageQualityScore);
		dest.writeDouble(airportTotalMissionOther);
		dest.writeDouble(airportAverageMissionOther);
		dest.writeDouble(userMaxXp);
		dest.writeDouble(userMaxSpeedScore);
		
		dest.writeDouble(userMaxQualityScore);
		dest.writeDouble(userMaxMissionOther);
		dest.writeDouble(goalSpeedScore);
		dest.writeDouble(goalQualityScore);
	}

    /**
     * Android uses this to rebuild instances from a Parcel, delegating to the Parcel constructor.
     */
    public static Parcelable.Creator<HeaderData> CREATOR = new Parcelable.Creator<HeaderData>() {
	    public HeaderData createFromParcel(Parcel in) {
	        return new HeaderData(in);
	    }

	    public HeaderData[] newArray(int size) {
	        return new HeaderData[size];
    	}
	};
	
	/**
	 * Mirrors the order in writeToParcel. Values are read as-is, so scores that were scaled when
	 * parsed from JSON are not scaled again.
	 */
	private void readFromParcel(Parcel in) {
		companyId = in.readLong();
		airportId = in.readLong();
		jobId = in.readLong();
		userSumXp = in.readDouble();
		userAverageSpeedScore = in.readDouble();
		userAverageQualityScore = in.readDouble();
		userSumMissionOther = in.readDouble();
		airportTotalXp = in.readDouble();
		airportAverageXp = in.readDouble();
		airportAverageSpeedScore = in.readDouble();
		
		airportAverageQualityScore = in.readDouble();
		airportTotalMissionOther = in.readDouble();
		airportAverageMissionOther = in.readDouble();
		userMaxXp = in.readDouble();
		userMaxSpeedScore = in.readDouble();
		
		userMaxQualityScore = in.readDouble();
		userMaxMissionOther = in.readDouble();
		goalSpeedScore = in.readDouble();
		goalQualityScore = in.readDouble();
	}
}
